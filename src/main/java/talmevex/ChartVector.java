package talmevex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/***************************************************************************/
/**
 * Stores a vector of GPS coordinates.
 * This class has operations for storing a vector of
 * coordinates so that they can be drawn.
 */
public class ChartVector {
    /** This routine is called when abnormal conditions occur. */ 
    static void error(String msg) {
	System.err.println("ChartVector: "+msg);
	System.exit(0);
    }

    static void debug(String msg) {
    }

    public static void println(String s) {
	System.out.println(s);
    }

    /**
     * Ring buffer of trace points. A null entry ends a line segment, and the slot at traceIndex is
     * always null after storePos, marking the end of the trace.
     */
    public PosAndSpeed trace[] = new PosAndSpeed[256];
    public int traceIndex = 0;

    /**
     * Doubles capacity once traceIndex reaches the end, for example 256 to 512, so stored points
     * are kept rather than overwritten.
     */
    protected void resize() {
	// insure index is correct
	if (traceIndex >= trace.length) {
	    int len = trace.length;
	    PosAndSpeed tmp[] = new PosAndSpeed[len*2];
	    if (tmp == null) {
		return;
	    }
	    // Copy and swap happen under the same monitor as storePos and clearAll, so code holding
	    // the lock sees either the full old array or the full new one.
	    synchronized (this) {
		System.arraycopy(trace, 0, tmp, 0, len);
		trace = tmp;
	    }
	    debug("new size "+trace.length);
	}
    }
    
    /**
     * Hands every loaded position, in chart pixels, to the chart component's trace, and each null
     * entry as the end of a line segment.
     */
    public void plotVector(ChartComp gr, ChartData cd) {
	synchronized (this) {
	    for (int i = 0; i < trace.length; i++) {
		gr.storeOwnTrace(cd.transPos(trace[i]));
	    }
	}
    }

    /** 
     * Reads trace file and stores trace data. 
     */
    public void readFile(String filename) {
	println("reading file "+filename);
	if (filename.length() > 0) {
	    debug("Loading log file: "+filename);
	    try {
		FileReader newFileReader = new FileReader(filename);
		readFile(new BufferedReader(newFileReader));
		newFileReader.close();
	    }
	    catch (IOException e) {error(""+e);}
	}
	println("done with "+filename);
    }

    /** 
     * Reads trace data and stores it. 
     */
    public void readFile(BufferedReader il) throws IOException {
	boolean keStart = false;
	boolean readPosData = false;
	debug("load trace file");
	// Starts a new segment so the first point from the file is not joined to whatever the trace
	// already holds.
	storePos(null); // make sure last marks line-segment
	while (true) {
	    String line = il.readLine();
	    if (line == null) {
		break;
	    }
	    try {
		// Blank lines and lines starting with // or # are skipped without breaking the current
		// segment.
		if (line.length() == 0 || line.startsWith("//") || line.startsWith("#")) {// ignore
		}
		else if (line.startsWith("keStart")) {
		    debug("keStart");
		    keStart = true;
		    storePos(null);
		}
		else if (keStart && !line.startsWith("stop")) {
		    // format waypoint name 5904.26754N 00807.51147E TIME = 072229 
		    PosAndSpeed seg = new PosAndSpeed();		
		    seg.name = ChartWord.getWord(line, 0); // get waypoint name
		    seg.lat = ChartWord.parseLatLng(ChartWord.getWord(line, 1), 'N', 'S');
		    seg.lng = ChartWord.parseLatLng(ChartWord.getWord(line, 2), 'E', 'W');
		    debug("pos "+seg+" "+seg.name);
		    storePos(seg);
		}
		else if (line.startsWith("start")) {
		    debug("start");
		    readPosData = true;
		    storePos(null);
		}
		else if (line.startsWith("stop")) {
		    debug("stop");
		    readPosData = false;
		    keStart = false;
		    storePos(null);
		}
		else if (readPosData) {
		    // Malaga 4011.74621N 00355.03260W
		    PosAndSpeed seg = new PosAndSpeed();		
		    seg.lat = ChartWord.parseLatLng(ChartWord.getWord(line, 1), 'N', 'S');
		    seg.lng = ChartWord.parseLatLng(ChartWord.getWord(line, 2), 'E', 'W');
		    storePos(seg);
		}
		else if (line.startsWith("$")) {
		    PosAndSpeed seg = new PosAndSpeed();
		    NmeaReceiver.decodeNMEA(line, seg);
		    // Only sentences that leave speedAndTrackTimeStamp nonzero after decoding are stored;
		    // all others are dropped silently.
		    if (seg.speedAndTrackTimeStamp != 0) {
			debug("pos");
			storePos(seg);
		    }
		}
		else if (Character.isDigit(line.charAt(0))) {
		    PosAndSpeed seg = new PosAndSpeed();		
		    seg.lat = ChartWord.parseLatLng(ChartWord.getWord(line, 0), 'N', 'S');
		    seg.lng = ChartWord.parseLatLng(ChartWord.getWord(line, 1), 'E', 'W');
		    storePos(seg);
		}
		else { // not recognized
		    debug("unknown data "+line);
		    // An unrecognised line breaks the segment, so no line is drawn across the gap.
		    storePos(null); // we have probably lost data here anyway
		}
	    }
	    catch (NumberFormatException e) {
		println("NumberFormatException "+e);
	    }
	}
	// Closes the last segment so later points are not joined to the file's last point.
	storePos(null); // this line-segment ends here
    }

    /** 
     * Store currecnt position to trace. 
     */
    public void storePos(PosAndSpeed waypoint) {
	// A null waypoint ends the current line segment.
	debug("logPos "+traceIndex+" "+waypoint);
	synchronized (this) {
	    trace[traceIndex] = waypoint;
	    traceIndex++;
	    resize();
	    if (traceIndex >= trace.length) {
		// Reached only if resize did not grow the array; the oldest points are then overwritten.
		traceIndex = 0; // wraparound is OK.
	    }
	    trace[traceIndex] = null; // end of trace
	}
    }

    /** 
     * Clears all traces. 
     */
    public void clearAll() {
	debug("clearAll");
	synchronized (this) {
	    // Empties every slot but leaves traceIndex unchanged, so new points continue from the same
	    // index.
	    for (int i = 0; i < trace.length; i++) {
		trace[i] = null;
	    }
	}
    }

    /** 
     * Creates a new trace. 
     */
    public ChartVector() {
	debug("ChartVector");
    }
}

/***************************************************************************/
