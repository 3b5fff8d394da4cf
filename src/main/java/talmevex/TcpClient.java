package talmevex;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Reads lines of the form "<slot> <command> <args>" and keeps the latest report per slot, with
 * slots 0 to 63.
 */
class TcpClient extends Thread {

	public static final int DEFAULT_PORT=6789;
	
	final static int initialWaitingTime = 5000;
	
	//time to wait after a failing connection request
	int waitingTime = initialWaitingTime;
	
    private Socket s=null; 
	
    public int port= DEFAULT_PORT;
    public String hostname= null;
    
    private DataInputStream in=null; 
    private PrintStream out=null;
    
	public SubscriberList subscriberList = new SubscriberList(); 

	private SlotInfo[] slotInfo = new SlotInfo[64];
	
	int lastChangedSlotNumber=-1; //id of the boat, whose data was sent last
	
	// ----------------- error output ------------------
	static void error(String s){ 
		System.err.println("TcpClient: "+s);
	}

	static void debug(String s){
		System.out.println("TalkClient: "+s);
	}

	public static void println(String s){
		System.out.println(s);
	}
	
	// ---------- Constructor ----------------------------------
	
	public TcpClient(){
	}

	
	/**
	 * On failure the retry delay doubles, e.g. 5000 to 10000 to 20000 ms. A success resets it to
	 * 5000. No hostname means no attempt.
	 */
	public void connect(){
		if ( hostname!=null) {
			debug("trying to connect to " + hostname + ":" + port);
			try {
				// open TCP socket
				s = new Socket(hostname, port);
				// get data input stream
				in = new DataInputStream(s.getInputStream());         
				// get data output stream
				out = new PrintStream(s.getOutputStream());   
				
				println("Connected to "+s.getInetAddress()+":"+s.getPort());
				waitingTime=initialWaitingTime;
			}
			catch(java.io.IOException e){
				waitingTime*=2;
				error(""+e);
				error("will try again in "+waitingTime/1000+" seconds");
			}
		}
	}

	
	/**
	 * wait() requires this object's monitor, hence synchronized. An interrupt just ends the wait
	 * early.
	 */
	synchronized void myWait(int time){
		try{
			wait(time);
		}
		catch(InterruptedException e){		
		}
	}

	
	/** read a line of characters from input stream, remote side can send 
	 * en end of line byte \r or \n
	 * performs busy waiting, including delay of 100ms. could be redesigned so that
	 * the thread that contains readLine() is blocked at in.read() which could be better
	 * @return
	 */
	public String readLine(){
		// Each byte becomes one char, so multi-byte encodings are not decoded.
		int c;
		StringBuffer buffer = new StringBuffer();
		try{
			while(true){
				if (in==null){
					c=0;
				}
				else{					
					c=in.read();
				}
				// A CR LF pair yields an extra empty line, which run() skips.
				if (c==0x0d || c==0x0a){
					break;
				}
				else if (c>0){
					buffer.append((char)c);
				}
				else if (c<0){
					// End of stream: the server has closed the connection. close() sets s to
					// null, so run() goes back to reconnecting.
					close();
					break;
				}
				else{
					// No stream yet, or a zero byte: poll again after 100 ms.
					myWait(100);
				}
			}	
		}
		catch(java.io.IOException e){
			error("readLine "+e);
			// close() sets s to null, so run() goes back to reconnecting. The partial line read so
			// far is still returned.
			close();
		}
	    return buffer.toString();
	}
	
	public static String localHostName() {
		String hostname="unknown";
        try {
            InetAddress addr = InetAddress.getLocalHost();
            // Get hostname
            hostname = addr.getHostName();
        } catch (UnknownHostException e) {
        	error("localHostName "+e);
        }
        return hostname;
	}
	
	public void run(){
		debug("start");
		while(true){
			if (s==null){
				// there is no valid connection
				// try to connect
				myWait(waitingTime);
				connect();
				// write() does nothing while s is null, so a failed connect sends no greeting.
				write("iam "+ localHostName());
			}
			else{
				String line=readLine();
				debug("read "+line);
				if (line.length()>0){
					try{
						// scan id of boat
						int id = Integer.parseInt(ChartWord.getFirstWord(line));
						// Slot numbers outside 0 to 63 are rejected before indexing slotInfo.
						if (id<0||id>=slotInfo.length){
							error("Ignored "+line);
						}
						else{
							if (slotInfo[id]==null){
								// this is a new boat in this slot
								slotInfo[id]=new SlotInfo();
							}		
							String type=ChartWord.getWord(line,1);
							if (type.equals("pos")){
								PosAndSpeed posAndSpeed=new PosAndSpeed(
										ChartWord.skipWords(line, 2));
								posAndSpeed.timeStamp=System.currentTimeMillis();
								// The name comes from an earlier "iam" or "riam" line for this
								// slot. Without one the label is just the slot number, e.g. "3".
								if (slotInfo[id].name!=null)
									// set the name of the position report to val:name
									posAndSpeed.name=""+id +":"+slotInfo[id].name;
								else
									posAndSpeed.name=""+id;
								slotInfo[id].posAndSpeed=posAndSpeed;
								notifySubscribers(id);
							}
							else if (type.equals("iam")){
								// Boatname
								slotInfo[id].name= ChartWord.getWord(line,2);
								// reply to sender with riam
								write(" riam "+localHostName(),id);
							}
							else if (type.equals("riam")){
								// Boatname
								slotInfo[id].name= ChartWord.getWord(line,2);
							}
							else{
								error("unknown command "+ line);
							}
						}
					}
					catch(NumberFormatException e){
						error("could not parse number: \""+line+"\"");
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param i 0 for last object that was updated
	 * @return
	 */
	public int getId(int i){
		int val=-1;
		if(i==0){
			val=lastChangedSlotNumber;
		}
		return val;
	}
	
	
	/**gets the a copy of he requested position object
	 * 
	 * @param id slot index of boat
	 * @return
	 */
	synchronized public PosAndSpeed getPosAndSpeed(int id){
		return new PosAndSpeed(slotInfo[id].posAndSpeed);
	}
	
	/**
	 * The slot is recorded before notifying, so subscribers can read it with getId(0) and then
	 * getPosAndSpeed().
	 */
	synchronized private void notifySubscribers(int id){
		lastChangedSlotNumber=id;
		subscriberList.notifySubscribers();
	}   
	
	/** writes the argument string to the stream
	 * @param line
	 */
	synchronized public void write(String line){
		// Lines sent without a target slot carry the prefix "-1".
		if (s!=null){
			line="-1 "+line;
			debug("write "+line);
			out.println(line);
		}
	}
	
	/** writes string to a specific slot number (used locally)
	 * 
	 * @param line
	 * @param i
	 */
	synchronized public void write(String line, int i){
		if (s!=null){
			line=""+i+" "+line;
			debug("write "+line);
			out.println(line);
		}
	}

	synchronized public void close(){
		try{
			if (in!=null){
				in.close();
				in=null;
			}
			if (out!=null){
				out.close();
				out=null;
			}
			if (s!=null){
				s.close();
				s=null;
			}
		}
		catch(java.io.IOException e){
			error("reconnect "+e);
		}
	}
	
	public void finalize(){
		TcpClient.println("TcpClient: finalize");
		close();
	}
}
