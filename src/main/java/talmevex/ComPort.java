package talmevex;

/***************************************************************************/
/**
 * Handles access to serial port. 
 * This is an abstract class to handle the communication over the serial
 * port. The access is done using the methods
 * readLine() and close(). The static method startCommunication()
 * attempts to open the port. In addition to opening a local serial port
 * it is also possible to open the port using IP and a remote host. 
 * This class uses ComPortInterface, ComPortProcess and ComPortTcpIp to 
 * implement all capabilities.
 */
public abstract class ComPort {
    /**
     * Modes accepted by startCommunication; any other value reaches default and ends the program.
     */
    static final int PROCESS = 2;
    static final int TCPIP = 3;
    static final int AUTO = 4;

    static void println(String msg) {
	System.out.println("ComPort: "+msg);
    }

    static void debug(String msg) {
    }

    /**
     * Exits the JVM with status 1 after printing.
     */
    static void error(String msg) {
	System.err.println("ComPort: "+msg);
	System.exit(1);
    }

    /*******************************************************/
    /**
     * This is the call to connect.
     * @param mode PROCESS, AUTO, TCPIP
     */
    static ComPortInterface startCommunication(String portName, 
					       int mode, 
					       int baudRate) {
	ComPortInterface com = null;

	switch (mode) {
	case PROCESS: 
	    ComPortProcess p = new ComPortProcess();
	    if (p == null) {
		error("Failed to connect to port "+portName);
		return null;
	    }
	    else {
		if (!p.open(portName)) {
		    // error message is in open()
		    return null;
		}
	    }
	    com = p;
	    break;

	case TCPIP: 
	    com = ComPortTcpIp.open(portName, baudRate);
	    break;

	case AUTO:
	    // A nonzero tcpipPort selects the network path only. If it fails, null is returned and the
	    // local port is not tried.
	    if (ComPortTcpIp.tcpipPort != 0) { // try connection over network
		com = ComPortTcpIp.open(portName, baudRate);
		if (com == null) {debug("connection over ip failed");}
	    } else { // not using tcpip, try direct file access
		p = new ComPortProcess();
		if (p == null) {
		    error("direct file access failed");
		    return null;
		}
		else {
		    if (!p.open(portName)) {
			// error message is in open()
			return null;
		    }
		}
		com = p;
	    }
	    break;
	default: 
	    // Ends the program, so null is never returned from here.
	    error("COMM API not supported in this version");
	}
	return com;
    }
    
    /*****************************************************************/
    public static String defaultPortName(int port) {
	String s = null;        
        
	try {	    
	    String osName = 
		System.getProperty("os.name").toUpperCase();
	    if (osName.indexOf("WINDOWS") >= 0) { // windows machine
		// Port 0 gives "COM1" on Windows and "/dev/ttyS0" elsewhere.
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

    abstract public String readLine();
    abstract public void close();

}

/***************************************************************************/
