package talmevex;

import java.io.FileInputStream;
import java.io.IOException;

/***************************************************************************/
/**
 * Handles access to serial port. 
 * This is a simple class to handle the communication over the serial
 * port. The access is done using the methods
 * readLine() and close(). 
 */
class ComPortProcess implements ComPortInterface {
    /** 
     * This routine is called when a serious system failure occurs. 
     */
    static void error(String msg) {
	System.err.println("ComPortProcess: "+msg);
	System.exit(0);
    }

    static void debug(String msg) {
    }

    static void println(String msg) {
	System.out.println(msg);
    }

    FileInputStream in = null;

    /** 
     * Prints instructions on how to configure the serial port.
     * Configuring is needed if access through serial port /dev/ttySXX 
     * is used, but not with some other access methods. It only needs 
     * to be done once, before starting this program.
     */
    public void setBaudRate(String portName) {
	// Only prints setup instructions; nothing is run, so the port must already be set to 4800
	// baud.
	debug("setBaudRate");
	try {	    
	    String modeString, stty;
	    
	    String osName = 
		System.getProperty("os.name").toUpperCase();
	    if (osName.indexOf("WINDOWS") >= 0) { // windows machine
		modeString =
		    "MODE.COM "+portName+" 4800,N,8,1 ";

		println("Remember to set baudrate before starting this program.");
		println("It is done like this:");
		println(modeString);
	    }
	    else { // assume unix
		stty = "stty 4800 pass8 -parenb  -inlcr  ixany -ixon < ";

		println("Remember to set baudrate before starting this program.");
		println("It is done like this:");
		println(stty+portName);
		println("Probably it is enough with just:");
		println("stty -F "+portName+" 4800");
		println("You need to be root to use the serial port.");
	    }
	}
	catch (SecurityException e) {
	    error("SecurityException "+e);
	}
    }

    /*****************************************************************/
    public String defaultPortName(int port) {
	String s = null;        
        
	try {	    
	    String osName = 
		System.getProperty("os.name").toUpperCase();
	    if (osName.indexOf("WINDOWS") >= 0) { // windows machine
		s = "COM"+(port+1); // count from zero
		println("Windows "+s);
	    }
	    else { // assume unix
		s = "/dev/ttyS"+port; // count from zero
		println("Unix"+s);
	    }
	}
	catch (SecurityException e) {
	    error("SecurityException "+e);
	}

        return s;
    }

    /**************************************************/
    /**
     * Initialises the communications link.
     */
    public ComPortProcess() {
    }

   /**************************************************/
    /**
     * This sets the path to the com-port.
     */
    public boolean open(String s) {
	if (null == s) {
	    // A null name probes ports 0 to 9 and keeps the first one that opens.
	    for (int port = 0; port < 10; port++) {
		if (serialOpen(defaultPortName(port))) {
		    return true;
		}
	    }
	    println("Did not find any com port");
	    return false;
	}
	
	setBaudRate(s);
	return serialOpen(s);
    }

    /** 
     * Opens the com port to read position data from GPS.
     */
    private boolean serialOpen(String s) {
	try {
	    println("Trying comport \""+s+"\"");
	    in = new FileInputStream(s);
	} 
	catch (java.io.IOException e) {
	    println("Comport "+s+" not found");
	    // Leaves in null, so a later readLine returns at once rather than reading.
	    close();
	    return false;
	}
	println("Comport "+s+" found");
	return true;
    }

   /**
     * reads serial data from port
     */
    public String readLine() {
	int onCharInt = 0;
	StringBuffer s = new StringBuffer(); // the string read from the port
	try {
	    while (true) {
		onCharInt = 0;
		if (in != null) {
		    onCharInt = in.read();
		} else {
		    break;	// closed: nothing more will come
		}
		// CR and LF each end a line, so a CRLF pair makes the next call return "".
		if ((onCharInt == '\r') || (onCharInt == '\n')) {
		    break;
		} 
		else if (onCharInt > 0) {
		    s.append((char) onCharInt);
		}
		else {
		    // wait for a new character
		    synchronized(this) {
			try {
			    this.wait(50);
			} 
			catch (java.lang.InterruptedException e){
			}
		    }
		}
	    }
	}
	catch (IOException e) {
	    error("read "+e);
	}
	String answer = s.toString();
	debug(answer);
	return answer;
    }
    
    /**
     * Closes files and streams related buffered reader.
     */
    public void close() {
	debug("close");
	try {
	    if (in != null) {
		debug("close");
		in.close();
		in = null;
	    }
	}
	catch (IOException e) {
	    error("close "+e);
	}
    }
}

/***************************************************************************/
