/*
 * Marks another tracked position with a green cross, red rings and an optional name, all drawn in
 * XOR mode so a second draw erases the first. updatePosAndDrawTrace adds to the trace and stores
 * copies of the new points while the mark is hidden. draw then paints the trace and the mark and
 * records the mark as visible. setMarkVisibility toggles the mark only when its state changes.
 */
package talmevex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

class OtherPosition extends MovableMark {

    final int redCircle = 10;
    /**
     * (int)(1.2 * 10) makes the cross arms 12 pixels long.
     */
    final int markerSize = (int)(1.2 * redCircle);
 
    public Point predPoint = null;
    public String name = null;
    public Trace trace = new Trace();

    static void debug(String s) {
    }

    static void error(String s) {
	System.err.println("OtherPosition: error: " + s);
    }

    public synchronized void updatePosAndDrawTrace(Graphics g, 
						   Point p, 
						   Point pred,
						   String id) {
	trace.drawAndStoreTracePos(g, p);
	if (visible) {
	  error("Mark should not be visible when updating position");
	    // The mark is erased before posPoint changes, because an XOR erase must redraw at the old
	    // position.
	    setMarkVisibility(g, false);
	}
	posPoint = new Point(p);
	predPoint = pred == null ? null:(new Point(pred)); 
	name = id;
    }

    public synchronized void clear() {
	trace.clear();
    }

    public synchronized void draw(Graphics g) {
	trace.draw(g);
	drawXorMark(g);	
	visible = true;
    }
   
    protected void drawXorMark(Graphics g) {
	if (posPoint != null) {
	    g.setXORMode(Color.white);
	    g.setColor(Color.green);
	    g.drawLine(posPoint.x - markerSize, posPoint.y,
			 posPoint.x + markerSize, posPoint.y);
	    g.drawLine(posPoint.x, posPoint.y - markerSize,
			 posPoint.x, posPoint.y + markerSize);
	    g.setColor(Color.red);
	    // Draws thickness/2 rings from radius redCircle outward, so the default thickness 1 draws
	    // none and thickness 4 draws radii 10 and 11.
	    for (int i = 0; i < thickness/2; i++) {  
		g.drawOval(posPoint.x - (redCircle + i), 
			     posPoint.y - (redCircle + i),
			     2 * (redCircle + i),
			     2 * (redCircle + i));
	    }
            if (name != null) {
                g.drawString(name, posPoint.x + redCircle + 1, posPoint.y - 1);
	    }
	}
    }

    public synchronized void setMarkVisibility(Graphics g, boolean b) {
	// XOR drawing toggles the mark, so only draw on a state change
	if (visible != b) {
	    drawXorMark(g);
	    visible = b;
	}
    }
}
