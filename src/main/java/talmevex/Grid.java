/*
 * Collects drawable items for a picture in the tracePoints array and paints them on an AWT
 * Graphics. addLine drops segments that lie wholly off a 2000 by 2000 area, wraps the rest in a
 * GridLine, records it through storeInArray and draws it. draw later repaints the whole array in
 * index order, and clear empties it. clear, addLine and draw hold the object's lock; textAtPos and
 * the protected helpers do not.
 */
package talmevex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Keeps added items in one growing array. addLine draws a line at once, and draw repaints every
 * Point, PointAndString and GridLine entry.
 */
class Grid {
    /**
     * Bounds in pixels used by addLine: a segment is dropped only when both of its end points lie
     * past the same edge.
     */
    int maxImgWidth = 2000;
    int maxImgHeight = 2000;
    
    /**
     * Starts with 64 slots; slots at and after traceIndex stay null, and draw and textAtPos skip
     * them.
     */
    public Object[] tracePoints = new Object[64];

    public int traceIndex = 0;

    static void debug(String s) {    
    }
    
    static void error(String s) {
	System.err.println("Grid: error:" + s);
    }
    
    /**
     * Doubles the capacity once the next free index reaches the end, copying every entry; storing
     * the 64th item makes traceIndex 64, so the array grows to 128.
     */
    protected void resizeArray() {
	if (traceIndex >= tracePoints.length) {
	    Object[] newArray = new Object[2*tracePoints.length];
	    if (newArray != null) {
		System.arraycopy(tracePoints, 0, newArray, 0, tracePoints.length);
		tracePoints = newArray;
		debug("new textArray size " + tracePoints.length);
	    } else {
		error("We are out of memory");
	    }
	}
    }

    /**
     * Nulls every slot but keeps the current capacity, so a grown array is not shrunk.
     */
    public synchronized void clear() {
	for (int i = 0; i < tracePoints.length; i++) {
	    tracePoints[i] = null;
	}
	traceIndex = 0;
    }
    
    /**
     * Grows the array right after each store, so the following store finds a free slot.
     */
    protected void storeInArray(Object p) {
	tracePoints[traceIndex] = p;
	traceIndex++;

	resizeArray();

	if (traceIndex >= tracePoints.length) {
	    traceIndex = 0;
	}
    }

    /**
     * Linear scan for a PointAndString at exactly these coordinates, returning true on the first
     * match.
     */
    public boolean textAtPos(int x, int y) {
	for (int i = 0; i < tracePoints.length; i++) {
	    if (tracePoints[i] != null &&
		tracePoints[i] instanceof PointAndString) 
	    {
		PointAndString po = (PointAndString)tracePoints[i];
		if (x == po.x && y == po.y) {
		    debug("More than one text at " + po.x + " " + po.y);
		    return true;
		}
	    }
	}
	return false;
    }
    public synchronized void addLine(Graphics g, Point p1, Point p2, String text) {
	if (p1 == null || p2 == null) {
		error("null in grid?");
		return;
	}
	// skip lines lying completely outside the image
	if ((p1.x < 0 && p2.x < 0) ||
	    (p1.y < 0 && p2.y < 0) ||
	    (p1.x > maxImgWidth && p2.x > maxImgWidth) ||
	    (p1.y > maxImgHeight && p2.y > maxImgHeight)) {
		// For p1 (-5,10) and p2 (-1,300) both x values are negative, so nothing is stored; a line
		// from (-5,10) to (50,10) is kept.
		return;
	}

	GridLine l = new GridLine();
	l.point1 = p1;
	l.point2 = p2;
	l.name = text;

	// The line is stored before it is drawn, so a later draw call repaints it too.
	storeInArray(l);

	l.draw(g);
    }

    public synchronized void draw(Graphics g) {
	for (int i = 0; i < tracePoints.length; i++) {	
	    if (tracePoints[i] instanceof Point) {
		Point p = (Point)tracePoints[i];
		// Each Point becomes a 4 by 4 circle centred on it.
		g.drawOval(p.x - 2, p.y - 2, 4, 4);
	    } else if (tracePoints[i] instanceof PointAndString) {
		PointAndString po = (PointAndString)tracePoints[i];
		// Resets paint mode in case an earlier XOR setting is still active on this Graphics.
		g.setPaintMode();
		g.setColor(Color.blue);
		po.draw(g);
	    } else if (tracePoints[i] instanceof GridLine) {
		((GridLine)tracePoints[i]).draw(g);
	    }	
	}
    }
}
