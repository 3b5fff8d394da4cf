package talmevex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

/***************************************************************************/
/**
 * Handles access to the serial port palus the network. 
 * This class uses IP to  communicates with the RS232Tcp protocol
 * to receive serial GPS data. The access is done using the methods
 * readLine() and close()
 */
class ComPortTcpIp implements ComPortInterface {
    /*****************************************************************/
    /** This routine identifies all strings starting with this
     * char as a command.
     */ 
    public static final int PREFIX = 58; // corresponds to ASCII ':'

    /** This command identifies the command reply
     */ 
    public static final String CMD_OK = ".";

    /*****************************************************************/
    /** This routine is called when abnormal conditions occur. */ 
    static void error(String msg) {
	System.err.println("ComPortTcpIp: "+msg);
    }

    static void println(String msg) {
	System.out.println(msg);
    }

    /*****************************************************************/
    static final String id = "www.plotter.example/hcpips";
    static final String pw = "PASSWORD_PLACEHOLDER";
    /**
     * 0 disables the network path: connect refuses it, and ComPort.startCommunication opens a
     * local port instead.
     */
    public static int tcpipPort = 0;
    public static String hostName = "localhost";

    /** Communication channel. */
    private Socket socket = null;
    private DataInputStream in = null;
    private PrintStream out = null;

    static int nPortNames = 0;
    /**
     * Static and never reset, so repeated collectPortNames calls keep appending until 100 names.
     */
    static String portNames[] = new String[100];

    /**************************************************/
    /**
     * Initialises the communications link.
     */
    public ComPortTcpIp(String portName) {
    }
    
    /** This routine prints debug messages. */
    protected void debug(String msg) {
    }

    /**************************************************/
    /**
     * This creates and opens a socket to the remote host.
     */
    public static ComPortTcpIp open(String portName, int baudRate) {
	ComPortTcpIp p = new ComPortTcpIp(portName);
	if (p.connect(hostName, tcpipPort) != 0) {
	    // cannot connect
	    return null;
	}
	// Protocol order is connect, then login, then open port. Each failed step closes the socket
	// before returning null.
	if (p.login(id, pw) != 0) {
	    p.close();
	    return null;
	}
	if (p.serialOpen(portName, baudRate) != 0) {
	    p.close();
	    return null; // could not open com port on other side
	}
	return p;
    }

    /** 
     * test communication port. 
     */
    public static int test() {
	// Returns -1 for connect, -2 for login, -4 for port names, and -3 for list.
	ComPortTcpIp p = new ComPortTcpIp("");
	if (p.connect(hostName, tcpipPort) != 0) {
	    // cannot connect
	    return -1;
	}
	if (p.login(id, pw) != 0) {
	    p.close();
	    return -2;
	}
	if (p.collectPortNames() != 0) {
	    p.close();
	    return -4;
	}
	if (p.list("Ports") != 0) {
	    p.close();
	    return -3;
	}

	// close the communication
	p.close();
	return 0;
    }

    /** 
     * Log into server. 
     */
    private int login(String serverId, String pWord) {
	// wait for welcome message
	debug("verify server type");
	// readLine returns "" on timeout and null only after an IOException. A timeout here therefore
	// shows up as a wrong server type.
	String rep = readLine10s();
	if (rep == null) {error("timeout waiting for server type "); return -5;}
	debug("server is "+rep);
	if (!rep.equals(serverId)) {
	    error("wrong server type");
	    close();
	    return -4;
	}

	// The password is sent only after the server identified itself with the expected id.
	writeLine(pWord);
	
	rep = readLine10s();
	if (rep == null) {debug("timeout waiting for pw reply "); return -3;}
	debug("on our pw server say "+rep);
	if (!rep.equals(CMD_OK)) {
	    error("server did not accept identification "+rep);
	    close();
	    return -2;
	}
	return 0;
    }

    /** 
     * open serial port on the other side. 
     */
    private int serialOpen(String portName, int baudRate) {
	// Asks the server to open its own port; "." means success.
	writeLine("p "+portName+" "+baudRate);

	String rep = readLine10s();
	if (rep == null) {debug("timeout waiting for open port reply"); return -3;}
	debug("on open com port server say "+rep);
	if (!rep.equals(CMD_OK)) {
	    error("could not open port "+portName);
	    debug("server said: "+rep);
	    close();
	    return -1;
	}
	return 0;
    }

    /** 
     * ask server for port names. 
     */
    private int collectPortNames() {
	writeLine("n");
	while (true) {
	    String rep = readLine10s();
	    // an empty reply means the read timed out
	    if (rep == null || rep.length() == 0) {debug("timeout waiting for port names reply"); return -1;}
	    if (rep.charAt(0) == PREFIX) {
		if (nPortNames >= portNames.length) {
		    debug("to many port names");
		    break;
		}
		portNames[nPortNames] = rep.substring(1);
		nPortNames++;
	    }
	    else if (rep.equals(CMD_OK)) { // command succeded
		break;
	    }
	    else { // command failed
		debug("server say "+rep);
		return -2;
	    }
	}
	return 0;
    }

    /** 
     * ask server for a list. 
     */
    private int list(String what) {
	writeLine("l "+what);
	while (true) {
	    String rep = readLine10s();
	    // an empty reply means the read timed out
	    if (rep == null || rep.length() == 0) {debug("timeout waiting for open port reply"); return -1;}
	    if (rep.charAt(0) == PREFIX) {
		println(rep);
	    }
	    else if (rep.equals(CMD_OK)) { // command succeded
		break;
	    }
	    else { // command failed
		debug("server say "+rep);
		return -2;
	    }
	}
	return 0;
    }

    /*****************************************************************/
    /** 
     * Connect to server. 
     */
    private int connect(String host, int port) {
	
	// Port 0 or a null host means no network, so no socket is opened.
	if (host == null || port == 0) {
	    debug("will not try to connect to "+host+":"+port);
	    return -1;
	}

	println("Connecting to "+host+":"+port);
	
	try {
	    socket = new Socket(host, port);
	    
	    if (socket!=null) {
		in = new DataInputStream(socket.getInputStream());
		out = new PrintStream(socket.getOutputStream());
		    
		debug("Connected to "+socket.getInetAddress()+":"+socket.getPort());
	    } else {
		println("Could not connect to "+host+":"+port);
	    }
	} 
	catch (IOException e) {
	    error(""+e);
	    close();
	    return -1;
	}

	return 0;
    }

    /**
     * Synchronized because wait needs the monitor; an interrupt ends the wait early and is
     * ignored.
     */
    synchronized void myWait(int time) {
	try {
	    this.wait(time);
	} 
	catch (java.lang.InterruptedException e){
	}
    }

    /***************************************************************************/
    /** 
     * Write a line to the server.
     */
    public synchronized int writeLine(String s) {
	if (out == null) { // no communication channel
	    return -1;
	}
	// PrintStream does not throw on write errors, so 0 means only that a stream exists.
	out.println(s);
	return 0;
    }

    /**
     * Read a line from server.
     */
    public String readLine10s() {
	return readLine(10000);
    }

    /**
     * Read a line from server.
     */
    public String readLine() {
	return readLine(5000);
    }

    /**
     * Read a line from server.
     */
    public String readLine(int timeOut) {
	// Deadline in absolute time; readLine10s gives ten seconds. Text received before the deadline
	// is returned even without a terminator.
	long t = System.currentTimeMillis()+timeOut;
	StringBuffer s = new StringBuffer(); // the string read from the port
	try {
	    while ((t-System.currentTimeMillis()) > 0) {
		// Polls available() every 100 ms so the read never blocks past the deadline.
		if (in == null || socket.getInputStream().available() <=0) {
		    myWait(100);
		}
		else {
		    int onCharInt = in.read();

		    // Any control character ends the line once text has been collected; leading ones, such
		    // as the LF of a CRLF, are skipped.
		    if (onCharInt < 32) {
			// control characters before any text are skipped
			if (s.length() > 0) {
			    break;
			}
		    } else {
			s.append((char) onCharInt);
		    }
		}
	    }
	}
	catch (IOException e) {
	    error("readLine "+e);
	    // Closes the connection, so later reads see in == null and only wait until timeout.
	    close();
	    return null;
	}
	return s.toString();
    }
    
    /**
     * Closes all file strams and communication stream.
     */
    public synchronized void close() {
	debug("close");
        try {
	    if (in != null) {
		in.close();
		in = null;
	    }
	    if (out != null) {
		out.close();
		out = null;
	    }
	    if (socket != null) {
		socket.close();
		socket = null;
	    }
	}
	catch (IOException e) {
	    error("reconnect "+e);
	}
    }
}

/***************************************************************************/
