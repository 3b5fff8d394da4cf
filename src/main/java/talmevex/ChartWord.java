package talmevex;

import java.io.File;

/***************************************************************************/
/**
 * Utility class for string and numerical manipulation.
 * This is a collection of routines that are handy when doing 
 * string and number manipulation.
 */
public class ChartWord {
    /** This routine is called when abnormal conditions occur. */ 
    static void error(String msg) {
	System.err.println("ChartWord: "+msg);
    }

    /************************************************/
    /**
     * Pads with spaces up to length and appends one more space. 
     */
    public static String addSpace(String s, int length) {
	// Longer strings are not truncated, and one space is always added, e.g. ("ab", 4) gives "ab"
	// plus three spaces.
	String s1 = s;
	while (s1.length() < length) {
	    s1 = s1+" ";
	} 
	return s1+" ";
    }

    /************************************************/
    /**
     * Pads with leading zeros up to length. 
     */
    public static String addZero(String s, int length) {
	// Longer strings are returned unchanged, e.g. ("7", 2) gives "07" and ("123", 2) gives "123".
	String s1 = s;
	while (s1.length() < length) {
	    s1 = "0"+s1;
	} 
	return s1;
    }

    /************************************************/
    /**
     * Power. 
     */
    public static int pow(int n, int p) {
	int r = 1;
	// A negative exponent gives 0, not a fraction.
	if (p < 0) {
	    r = 0;
	} else {
	    for (int i = 0; i < p; i++) {
		r = r*n;
	    }
	}
	return r;
    }


    /************************************************/
    /**
     * Formats a floating point number with the specified
     * number of digits.
     */
    public static String doubleToString(double x, int digits) {
	String answer = "";
	int m = pow(10, digits);
	// When x*m would not fit in a long, falls back to Double.toString instead of fixed digits.
	if (2*Math.abs(x*m) >= Long.MAX_VALUE) {
	    answer += Double.toString(x);
	}
	else {
	    // The sign is taken off before rounding so that i%m is never negative: (-3.14159, 2) gives
	    // m = 100, i = 314, "-3.14".
	    if (x < 0) {
		answer += "-";
		x = -x;
	    }
	    long i = Math.round(x*m);
	    answer += ""+(i/m)+"."+addZero(""+(i%m), digits);
	}
	return answer;
    }

    /************************************************/
    /**
     * Skip first word(s) in a string. 
     */
    public static String skipWords(String source, int nWords) {
	// isSpaceChar is true for Unicode space separators but not for tab, so a tab counts as part of
	// a word. Fewer words than nWords gives "".
	int i;
	for (i = 0; 
	     i < source.length() && 
		 (Character.isSpaceChar(source.charAt(i))); 
	     i++) { } // skip first spaces
	for (; nWords > 0; nWords--) {
	    for (; 
		 i < source.length() && 
		     !(Character.isSpaceChar(source.charAt(i))); 
		 i++){ } // skip first word
	    for (; i < source.length() && 
		     (Character.isSpaceChar(source.charAt(i))); 
		 i++){ } // skip spaces
	}
	return source.substring(i);
    }

    /************************************************/
    /**
     * Return first space separated word in a string. 
     */
    public static String getFirstWord(String source) {
	int len;
	for (len = 0; 
	     len < source.length() && 
		 !(Character.isSpaceChar(source.charAt(len))); 
	     len++){ } // step through first word
	return source.substring(0,len);
    }

    /************************************************/
    /**
     * Return the space separated word at the given index in a string. 
     */
    public static String getWord(String source, int nWords) {
	// ("Malaga 40N11.7 03W55.0", 1) gives "40N11.7"; an index past the last word gives "".
	return getFirstWord(skipWords(source, nWords));
    }

    /************************************************/
    /** 
     * Create string with time as "hh:mm:ss"
     * @param delta time in milliseconds
     */
    public static String timeString(int delta) {
	// Hours wrap modulo 24: 3723000 ms gives "01:02:03"; 90000000 ms gives "01:00:00".
	if (delta < 0) {
	    return "--:--:--";
	}
	else {
	    return 
		(addZero(""+((delta/(1000l*3600l))%24l), 2)+":"+
		 addZero(""+((delta/(1000l*60l))%60l), 2)+":"+
		 addZero(""+((delta/(1000l))%60l), 2));
	}
    }

    /************************************************/
    /**
     * Parse string with time as "hh:mm:ss".
     */
    public static int parseTimeString(String s) {
	// Requires fixed positions "hh:mm:ss". A shorter string throws
	// StringIndexOutOfBoundsException; non-digits throw NumberFormatException.
	String h = s.substring(0,2);
	String min = s.substring(3,5);
	String sec = s.substring(6,8);
	int time = Integer.parseInt(h)*(1000*3600)+
	    Integer.parseInt(min)*(1000*60)+
	    Integer.parseInt(sec)*1000;
	// Round-trip check. "25:00:00" parses, but timeString returns "01:00:00", so a message is
	// printed and the unwrapped value is still returned.
	if (!timeString(time).equals(s)) {
	    error("parseTimeString error parsing "+s+" got "+timeString(time));
	}
	return time;
    }

    /** 
     * Return input string but with all '/' replaced with the platform file separator
     */
    public static String changeSeparator(String s) {
	// On Windows "a/b/c" becomes "a\b\c".
	if ( File.separator.equals("/") ) return s; // OK already
	int index = 0;
	String newS = "";
	for (index = 0; index < s.length(); index++) {
	    if ( s.charAt(index) == '/' ) {
		newS += File.separator; // replace with \\
	    } else {
		newS += s.charAt(index);
	    }
	}
	return newS;
    }

    /** 
     * Find length of first word consisting only of digits.
     */
    public static int numLen(String s) {
	// "4011.74N" gives 4 and "N12" gives 0.
	int len;
	for (len = 0; 
	     len < s.length() && 
		 (Character.isDigit(s.charAt(len))); 
	     len++){ } // step through first word
	return len;
    }
    
    /** 
     * Convert a lat/lng coordinate to a readable string.
     * Format x-c-yy
     * @param oldPos GPS coordinates (unit 1/60 deg, integers) 
     */
    public static String toStringLatLng(int oldPos, char pos, char neg) {
	// oldPos is in minutes: 3661 gives "61N01"; a negative value uses the neg character.
	char sign = pos;
	if (oldPos < 0) {
	    sign = neg;
	    oldPos = -oldPos;
	}
	
	int angle = oldPos/60;
	int min = oldPos-angle*60;
	return 
	    addZero(""+angle, 2)+sign+
	    addZero(""+min, 2);
    }

    /** 
     * Convert a lat/lng coordinate to a readable string.
     * Format x-c-yy.yyy
     * @param oldPos GPS coordinates (unit 1min) 
     */
    public static String toStringLatLng(double oldPos, char pos, char neg) {
	char sign = pos;
	// Truncates toward zero to thousandths of a minute before the sign is taken off: 2411.74621
	// gives xx = 2411746, which becomes "40N11.746".
	int xx = (int) (oldPos*1000);
	if (xx < 0) {
	    sign = neg;
	    xx = -xx;
	}
	
	int angle = xx/60000;
	int min = (xx-angle*60000)/1000;
	int sec = xx%1000;
	return 
	    addZero(""+angle, 2)+sign+
	    addZero(""+min, 2)+"."+
	    addZero(""+sec, 3);
    }

    /** 
     * Convert a readable string to a lat/lng coordinate.
     * Format xx-c-yy.yy
     * @return GPS coordinate in double precision
     */
    public static double parseLatLng(String s, char pos, char neg) 
	throws NumberFormatException {
	double pos1 = 0.0;
	int len = numLen(s);
	// The string must start with digits and have a hemisphere letter after them; "59" or "N04"
	// throw.
	if (len == 0 || len == s.length()) {
	    throw new NumberFormatException("No lat/lng found in: "+s);
	}
	double angle = Double.valueOf(s.substring(0, len)).doubleValue();
	// Minutes start after the single letter at position len: "59N04.267" gives angle 59, min
	// 4.267, result 3544.267 minutes.
	double min = Double.valueOf(s.substring(len+1)).doubleValue();
	// The 0.1 margins on degrees and minutes let values slightly past 180 and 60 through.
	if (angle > 180.1) {
	    throw new NumberFormatException("Out of range lat/lng: "+s);
	}
	if (min > 60.1) {
	    throw new NumberFormatException("Bad minutes in lat/lng: "+s);
	}
	pos1 = angle*60.0+min;
	// A letter that matches neither pos nor neg throws, for example 'E' when parsing latitude.
	if (s.charAt(len) == neg) {
	    pos1 = -pos1;
	} else if (s.charAt(len) != pos) {
	    throw new NumberFormatException("Wrong format lat/lng: "+s);
	}
	return pos1;
    }
}

/***************************************************************************/
