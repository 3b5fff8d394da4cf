/*
 * Reads lines from a ComPortInterface on its own thread, decodes NMEA position sentences into a
 * shared PosAndSpeed, and notifies subscribers for every accepted line. The thread starts in the
 * constructor and loops in run. Accepted lines refresh the contact time and the timeout. A timeout
 * before any line has been accepted reopens the port at the next baud rate of a fixed cycle. close
 * only sets a flag, and the loop shuts the port down at its next timeout; getPosAndSpeed hands out
 * a copy taken under the object's lock.
 */
package talmevex;

public class NmeaReceiver extends Thread {

    final boolean DEBUG = false;


    static final int TimeOut = 5000; // if no NMEA line in 5 seconds assume connection lost and reconnect.

    /**
     * Negative codes returned by isChecksumOk and decodeNMEA; printNmeaError turns them back into
     * names.
     */
    static final int LineToShort = -1;
    static final int NotNmea     = -2;
    static final int BadChecksum = -3;
    static final int WrongChecksum = -4;
    static final int NoChecksum = -5;
    static final int WrongDatum = -6;
    static final int EmptyLine = -7;

    ComPortInterface com_port;
    public String portName = null;
    PosAndSpeed pos = new PosAndSpeed(); 

    /**
     * Milliseconds since the epoch of the last accepted line; 0 until one arrives.
     */
    long timeOfLastContact = 0;
    /**
     * Count of accepted lines; while it is 0, each timeout calls reconnect with a new baud rate.
     */
    int  nmeaLinesReceived = 0;

    public SubscriberList subscriberList = new SubscriberList();

    public int baudrate = 0;

    public boolean connectionNotNeeded = false; // will be set true if an instance of this object is no longer needed

    /**
     * The first timeout allows 10 seconds from construction instead of TimeOut.
     */
    long timeoutTime =  System.currentTimeMillis() + 10000;

    static void debug(String s) {
    }

    public void println(String s) {
	System.out.println("NmeaReceiver(" + portName + "): " + s);
    }

    /**
     * Opens the port in AUTO mode and returns null if that fails; a returned receiver is already
     * running.
     */
    static public NmeaReceiver startNmeaReceiver(String portName) {
        ComPortInterface com_port = ComPort.startCommunication(portName, ComPort.AUTO, 0);
	if (com_port == null)
	    return null;
	NmeaReceiver n = new NmeaReceiver(com_port);
	n.portName = portName;
	return n;
    }
    
    public NmeaReceiver(ComPortInterface com_port) {
	this.com_port = com_port;
	start();
    }

    protected synchronized void updatePos(PosAndSpeed pos) {
	notifySubscribers();
    }


    /**
     * 4800 goes to 38400, then 9600, then 115200 and back to 4800, because 115200 and any unlisted
     * value, including the initial 0, fall to the default.
     */
    public static int nextBaudrate(int baudrate) {
	switch (baudrate) {
	case 4800:
	    return 38400;
	case 9600:
	    return 115200;
	case 38400:
	    return 9600;
	default:
	    return 4800;
	}
    }
    
    /**
     * Reopens in TCPIP mode at the next baud rate; if startCommunication returns null, com_port
     * stays null and run returns at its next check.
     */
    protected void reconnect() {
	debug("reconnecting " + portName);

	if (com_port != null) {
	    com_port.close();
	    com_port = null;
        }
	    
	baudrate = nextBaudrate(baudrate);

	println("reconnecting, baudrate " + baudrate);

	com_port = ComPort.startCommunication(portName, ComPort.TCPIP,
					      baudrate);


	debug("reconnected, now trying baudrate " + baudrate);
    }


    protected synchronized void notifySubscribers() {
	subscriberList.notifySubscribers();
    }

    public synchronized PosAndSpeed getPosAndSpeed() {
	return new PosAndSpeed(pos);
    }

    public long getTimeOfLastContact() {
	return timeOfLastContact;
    }

    /**
     * Fields are split at ',' or '*', and field 0 is the sentence name. For "$GPGLL,5915.12,N*7A",
     * index 1 gives "5915.12", index 3 gives the checksum "7A", and an index past the end gives
     * "".
     */
    public static String getCol(String s, int index) {
	int first = 0;
	int last = s.length();
	int i = 0;

	for (int k = index; k > 0; k--) {
	    while (i < last && s.charAt(i) != ',' && s.charAt(i) != '*') i++;

	    if (i < last) {
		i++;
	    }
	    
	}
	first = i;
	while (i < last && s.charAt(i) != ',' && s.charAt(i) != '*') i++;

	return s.substring(first, i);
    }



    /**
     * The first index characters are whole degrees and the rest are minutes, and the result is in
     * minutes. "5915.12" with index 2 gives 60*59 + 15.12 = 3555.12, negated when sign equals
     * negSign.
     */
    public static double parseLatLng(String s, int index, String sign,
				     String negSign) throws NumberFormatException {

	double r = 60*Double.valueOf(s.substring(0, index)) +
	    Double.valueOf(s.substring(index));

	if (sign.equals(negSign))
	    r = -r;

	return r;
    }

    /**
     * Turns hhmmss into milliseconds since midnight and ignores anything after the sixth
     * character: "123456" gives (43200 + 2040 + 56) * 1000 = 45296000.
     */
    public static int parseTime(String s) throws NumberFormatException {
	return (3600*Integer.parseInt(s.substring(0, 2)) + 
				60*Integer.parseInt(s.substring(2, 4)) + 
	    Integer.parseInt(s.substring(4, 6)))*1000;
    }

    /**
     * GLL fields are 1 and 2 latitude and hemisphere, 3 and 4 longitude and hemisphere, 5 time and
     * 6 status. Position fields no longer than their degree digits leave pos untouched. An empty
     * status field throws StringIndexOutOfBoundsException after lat and lng are already written,
     * and decodeNMEA catches it.
     */
    public static void GPGLL(String nmeaLine, PosAndSpeed pos) {
	String intLat =  getCol(nmeaLine, 1);
	String intLng =  getCol(nmeaLine, 3);

	String sign =  getCol(nmeaLine, 2);
	String signLng =  getCol(nmeaLine, 4);

	if (intLat.length() <= 2 || intLng.length() <= 3)
	    return;

	pos.timeStamp = System.currentTimeMillis();

	pos.lat =  parseLatLng(intLat, 2, sign, "S");
	pos.lng =  parseLatLng(intLng, 3, signLng, "W");

	if (getCol(nmeaLine, 6).charAt(0) == 'A')
            pos.gpsTimeOfDay =  parseTime(getCol(nmeaLine, 5));
        else
            pos.gpsTimeOfDay = -1;
    }

    /**
     * RMC fields are 1 time, 2 status, 3 to 6 position, 7 speed and 8 track. Time of day is kept
     * only for status 'A' and is -1 otherwise. Speed and track, and then position, are updated
     * only when their fields are present, each with its own timestamp.
     */
    public static void GPRMC(String nmeaLine, PosAndSpeed pos) {
	String speed =  getCol(nmeaLine, 7);
	String track =  getCol(nmeaLine, 8);

	String intLat =  getCol(nmeaLine, 3);
	String sign =  getCol(nmeaLine, 4);

	String intLng =  getCol(nmeaLine, 5);
	String signLng =  getCol(nmeaLine, 6);
	
	if (getCol(nmeaLine, 2).charAt(0) == 'A')
	    pos.gpsTimeOfDay =  parseTime(getCol(nmeaLine, 1));
	else
	    pos.gpsTimeOfDay = -1;

	if (speed.length() > 0 && track.length() > 0) {
	    // use the time of this message. this is probably not very precise
	    pos.speedAndTrackTimeStamp = System.currentTimeMillis();

	    pos.speed = Double.valueOf(speed);
	    pos.track = Double.valueOf(track);
	}


	if (intLat.length() > 2 && intLng.length() > 3) {
	    pos.timeStamp = System.currentTimeMillis();

	    pos.lat =  parseLatLng(intLat, 2, sign, "S");
	    pos.lng =  parseLatLng(intLng, 3, signLng, "W");
	}
    }

    /**
     * Accepts only a datum field that is exactly "WGS 84".
     */
    public static int PGRMM(String nmeaLine) {
        String datum = getCol(nmeaLine, 1);

	if (!datum.equals("WGS 84")) {
	    debug("Warning datum is \"" + datum + "\". \"WGS 84\" is expected.");
	    return WrongDatum;
	}

	return 0;
    }

    public static void GPGGA(String nmeaLine) {
    }

    /**
     * Maps one hex digit of either case to 0 to 15; any other character gives Integer.MIN_VALUE.
     */
    public static int decodeHexChar(int c) {
        if (c >= '0' && c <= '9')
             return c - '0';
       
        if (c >= 'A' && c <= 'F')
             return c + 10 - 'A';
       
        if (c >= 'a' && c <= 'f')
             return c + 10 - 'a';
       
        debug("not a hex character");
        return Integer.MIN_VALUE;
    }

    public static String printableCharactersOnly(String s) {
	return "";
    }

    /**
     * Checks run in order: null or empty, shorter than 6, no leading '$', then the checksum. Only
     * the two characters after the first '*' are compared. For "$AB*03", 'A' (0x41) XOR 'B' (0x42)
     * is 0x03, so the result is 0.
     */
    public static int  isChecksumOk(String nmeaLine) {  
        int sum = 0;

        if (nmeaLine == null || nmeaLine.length() == 0)
	    return EmptyLine;

	if (nmeaLine.length() < 6) {
	  debug("line to short " + nmeaLine);
	    return LineToShort;
	} 

	if (nmeaLine.charAt(0) != '$') {
	  debug("line was not nmea " + nmeaLine);
	    return NotNmea;
	}
	
	// XOR of all characters between '$' and '*' must match the hex checksum after '*'
	for (int i = 1; i < nmeaLine.length(); i++) {
	  if (nmeaLine.charAt(i) == '*') {
	    if (nmeaLine.length() <= i + 2) {
	      debug("bad checksum in line " + nmeaLine);
	      return BadChecksum;
	    }

	    int n1 = decodeHexChar(nmeaLine.charAt(i+1));
	    int n2 = decodeHexChar(nmeaLine.charAt(i+2));
	    debug("checksum " + sum + " " + (n1*16 + n2));
	    if (sum != n1*16 + n2) {
	      debug("wrong checksum in line " + nmeaLine);
	      return WrongChecksum;
	    } 
	    return 0; // All ok
	  }

	  sum ^= nmeaLine.charAt(i);
	}
        debug("no checksum in line" + nmeaLine);
	return NoChecksum;
    }  

    /**
     * Returns a negative code for a rejected line, 1 to 4 for GLL, RMC, PGRMM and GGA, or 0 for
     * any other checksummed sentence. A parse exception is swallowed and the code set so far is
     * returned, which is still 0, so run counts such a line as contact.
     */
    public static int decodeNMEA(String nmeaLine, PosAndSpeed pos) {
	int stringError = isChecksumOk(nmeaLine);
	if (stringError < 0) {
		return stringError;
	}

        try {
            if (nmeaLine.substring(0, 6).equals("$GPGLL")) {
		GPGLL(nmeaLine, pos);
		stringError = 1;
            } else if (nmeaLine.substring(0, 6).equals("$GPRMC")) {
		GPRMC(nmeaLine, pos);
		stringError = 2;
            } else if (nmeaLine.substring(0, 6).equals("$PGRMM")) {
		if (PGRMM(nmeaLine) == 0) {
		    stringError = 3;
		} else {
		    return WrongDatum;
		}
            } else if (nmeaLine.substring(0, 6).equals("$GPGGA")) {
		GPGGA(nmeaLine); 
		stringError = 4;
            } else if (!nmeaLine.substring(0, 1).equals("$")) {
		debug("" + nmeaLine);
            }
	} catch (StringIndexOutOfBoundsException e) {
	  debug("" + e + " " + nmeaLine);
	} catch (NumberFormatException e) {
	  debug("" + e + " " + nmeaLine);
	}
        return stringError;
    }

    /**
     * Waits up to ms on this object's monitor; a notify from close can end it early, and an
     * interrupt is ignored.
     */
    synchronized void myWait(int ms) {
	try {wait(ms);} catch (InterruptedException e2) {}
    }

    public String printNmeaError(int err) {
	switch (err) {
	case BadChecksum: return "BadChecksum";
	case LineToShort: return "LineToShort";
	case  NotNmea: return "NotNmea";
	case WrongChecksum: return "WrongChecksum";
	case NoChecksum: return "NoChecksum";
	case WrongDatum: return "WrongDatum";
	case EmptyLine: return "EmptyLine";
	default:
	    return "unknown nmea decoding error " + err;
	}
    }

    public void run() {
	debug("start");
	for (;;) {
	    if (com_port == null)
		return;
	    String s = com_port.readLine();
	    // Any result of zero or more counts as contact, including sentences not decoded here. After
	    // close() no line counts, so the stop request below is reached within TimeOut.
	    int err = decodeNMEA(s, pos);
	    if (err >=0 && !connectionNotNeeded) {
		timeOfLastContact = System.currentTimeMillis();
		timeoutTime = timeOfLastContact + TimeOut;
		// Only the first accepted line prints the detection message.
		if (nmeaLinesReceived == 0) {
		    if (baudrate != 0) {
			println("NMEA GPS detected on: " + portName + ", baudrate " + baudrate);
                    } else {
			println("NMEA GPS detected on: " + portName);
		    }
                }
		nmeaLinesReceived++;
		// decodeNMEA has already filled pos in; this call just notifies subscribers under the
		// lock.
		updatePos(pos);
		continue;
	    }
	    
	    // The baud rate changes only while no valid line has been seen; after that a timeout just
	    // restarts the timer. The stop request is checked only here, at a timeout.
	    if (timeoutTime - System.currentTimeMillis() < 0) {
		if (connectionNotNeeded) {
		    com_port.close();
		    com_port = null;
		    println("closed"); 
		    break;
		}
		if (nmeaLinesReceived == 0) {
		    reconnect();
		}
		timeoutTime = System.currentTimeMillis() + TimeOut;
	    }
	    // Reached only after a rejected line; accepted lines loop straight back to readLine.
	    myWait(100); // do not busy wait
	}
    }

    /**
     * Wakes the thread from a pending 100 ms wait; run itself closes the port.
     */
    public synchronized void close() {
	connectionNotNeeded = true;
	notify();
    }

}
