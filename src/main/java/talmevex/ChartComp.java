/*
 * An AWT component that shows a chart image with markers drawn over it: the own position, up to 64
 * other boats, grid lines and a mark set by mouse clicks. Most public methods are synchronized,
 * draw at once through a temporary graphics context and dispose it afterwards. paint(Graphics)
 * instead redraws from stored state in a fixed order: the image, then the grid, the other boats,
 * the mouse cross and the own position. Mouse presses only move the mark and set a flag, which a
 * polling caller reads and clears through getMousePressed. loadChart clears traces, grid and other
 * boats before sizing the component to the new image.
 */
package talmevex;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * The component where we graphically display the chart and a position marker.
 */

public class ChartComp extends Component {

	private static final long serialVersionUID = 4448942833272577913L;
	/**
	 * Half-length in pixels of the waypoint cross arms; the square around the cross uses this
	 * minus 2, so with 12 the square is 20 pixels wide.
	 */
	final int waypointCrossSize = 12;
    Image img = null; //This is the image
    Image oldImg = null;
    OwnPosition ownPos = new OwnPosition();                 // own position
    Frame parent = null;				// Not used...
    final int BORDER = 5;				// Added outside the chart

    MouseMark mouseMark = new MouseMark();

    boolean mousePressed = false;

    /**
     * Indexed by boat number, so only numbers 0 to 63 are accepted; a slot is created the first
     * time a position or trace for that boat arrives.
     */
    OtherPosition[] otherPositions = new OtherPosition[64]; // Postitions for other boats
    Grid grid = new Grid(); // Helper class

    static void error(String s) {
        System.err.println("ChartComp: " + s);
    }

    /**
     * Debug output is switched off; messages passed here are discarded.
     */
    static void debug(String s) {
    }

    static void println(String s) {
        System.out.println("ChartComp: " + s);
    }

    /**
     * Changes the stored scale only; nothing is redrawn here.
     */
    public synchronized void setScale(int scale) {
	ownPos.scale = scale;
    }

    /**
     * Scale and precision are left alone; loadChart sets them right after calling this.
     */
    void clear() {
        ownPos.trace.clear();
        grid.clear();
        for (int i = 0; i < otherPositions.length; i++) {
            otherPositions[i] = null; // Maybe not the best way...
        }
        // Should maybe also reset scale, not sure:
        ownPos.posPoint = null;
    }

    public synchronized void loadChart(String chartPath, int scale, int precision) {
        if (img != null) {
            img.flush();
        }
        // getImage loads asynchronously, so the width may still be unknown; getPreferredSize waits
        // for it.
        img = getToolkit().getImage(chartPath);
        clear();
        // May block for up to about 3 seconds while the image size becomes known.
        setSize(getPreferredSize());
        ownPos.scale = scale;
        ownPos.precision = precision;
        debug("scale " + scale + " precision " + precision);
    }

    public synchronized void loadChart(String chartPath) {
	// Delegates with -1 for both scale and precision, replacing any values set earlier.
	loadChart(chartPath, -1, -1);
    }

    public ChartComp(Frame parent, boolean traceOn, int thickness) {
        this.parent = parent;
        ownPos.trace.traceOn = traceOn;
        ownPos.thickness = thickness;
        // Needed so that processMouseEvent receives clicks without a registered listener.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    public synchronized Dimension getPreferredSize() {
        if (img != null) {
            int count = 0;
	    // Wait up to about 3 seconds for the image size to become known
	    while ((count < 30)
		   && img.getWidth(this) < 0) {
		try {
		    // wait releases this component's monitor during each 100 ms pause, so other
		    // synchronized calls can run while the image loads; an interrupt is ignored and counts
		    // as one pause.
		    wait(100);
                } catch (InterruptedException e) {
                }
                count++;
            }
            if (count >= 30) {
                debug("Didn't find size.");
            }
            int h = img.getHeight(this);
            int w = img.getWidth(this);
            debug("width " + w + " height " + h);
            // Keeps the largest image size seen so far, across chart loads, in the own trace.
            if (h > ownPos.trace.maxImgHeight) {
                ownPos.trace.maxImgHeight = h;
            }
            if (w > ownPos.trace.maxImgWidth) {
                ownPos.trace.maxImgWidth = w;
            }
            // If the size never became known, both getters return -1, so the result is 4 by 4 (-1
            // plus a BORDER of 5).
            return new Dimension(img.getWidth(this) + BORDER, img.getHeight(this) + BORDER);
        } else {
            // Fallback size used before any chart has been loaded.
            return new Dimension(120, 100);
        }
    }

    /**
     * Draws straight onto the screen; the symbol is not stored, so a later paint does not draw it
     * again.
     */
    public synchronized void drawWaypointSymbol(Point onScreen, int numPos, Color col) {
        Graphics g;
        g = getGraphics();
        if (g != null) {
            drawWaypointSymbol(g, onScreen, numPos, col, null);
            g.dispose();
        }
    }

    public synchronized void drawWaypointSymbol(Point onScreen, int numPos,
						Color col, String txt) {
        Graphics g;
        g = getGraphics();
        if (g != null) {
            drawWaypointSymbol(g, onScreen, numPos, col, txt);
            g.dispose();
        }
    }

    /**
     * Draws nothing for a null point. For example, at (100,100) the arms run from 88 to 112, the
     * square starts at (90,90) with side 20, the number goes at (111,99) and any text at
     * (111,111).
     */
    synchronized void drawWaypointSymbol(Graphics g, Point onScreen, int numPos,
                            Color col, String txt) {
        if (onScreen != null) {
            g.setPaintMode();
            g.setColor(col);
            g.drawLine(onScreen.x - waypointCrossSize, onScreen.y,
                    onScreen.x + waypointCrossSize, onScreen.y);
            g.drawLine(onScreen.x, onScreen.y - waypointCrossSize,
                    onScreen.x, onScreen.y + waypointCrossSize);
            g.drawRect(onScreen.x - (waypointCrossSize - 2), onScreen.y - (waypointCrossSize - 2),
                    2 * (waypointCrossSize - 2), 2 * (waypointCrossSize - 2));
            // Zero and negative numbers get no label.
            if (numPos > 0) {
                g.drawString(""+numPos,   onScreen.x + waypointCrossSize - 1, onScreen.y - 1);
            }
            
            // Optional text is printed below the number
            if (txt != null) {
            	g.drawString(txt,   onScreen.x + waypointCrossSize - 1, onScreen.y + waypointCrossSize - 1);
            	
            }
        }
    }

    public synchronized void drawMouseCross() {
        Graphics g;
        g = getGraphics();
        if (g != null) {
            mouseMark.draw(g);
            g.dispose();
	}
    }

    /**
     * Delegates to ownPos; nothing happens while getGraphics returns null, for example before the
     * component is displayable.
     */
    synchronized public void updateOwnPos(Point onScreen, Point onChart, String posId) {
        Graphics g;
        g = getGraphics();
        if (g != null) {
            ownPos.updatePosAndDrawTrace(g, onScreen, onChart, posId);
            g.dispose();
        }
    }

    /**
     * Boat numbers outside the array are silently ignored here, unlike storeOtherTrace, which logs
     * them.
     */
    public synchronized void updatedPos(int otherBoatNumber, Point onScreen, Point onChart, String posId) {
	Graphics g;
        g = getGraphics();
        if (g != null) {
	    if (otherBoatNumber >= 0 && otherBoatNumber < otherPositions.length) {
		if (otherPositions[otherBoatNumber] == null) {
		    otherPositions[otherBoatNumber] = new OtherPosition();
		}
		otherPositions[otherBoatNumber].updatePosAndDrawTrace(g, onScreen, onChart, posId);
	    }
	    g.dispose();
	}
    }

    public synchronized void changeMarksEtc(boolean traceOn, int thickness) {
        debug(""+ownPos.posPoint);
        Graphics g;
        g = getGraphics();
        if (g != null) {
            // Marks are hidden with the old settings before the new thickness is applied and shown
            // again afterwards, so they are redrawn with the new settings.
            setMarkVisibility(g, false);

            ownPos.trace.traceOn = traceOn;
            ownPos.thickness     = thickness;
            mouseMark.thickness  = thickness;
            for (int i = 0; i < otherPositions.length; i++) {
                if (otherPositions[i] != null) {
                    otherPositions[i].thickness = thickness;
                }
            }
            ownPos.setMarkVisibility(g, true);
            setMarkVisibility(g, true);

            g.dispose();
        }
    }

    public synchronized void tackAngle(boolean showTackAngle) {
        ownPos.showTackAngle = showTackAngle;
    }

    public synchronized void storeOwnTrace(Point onChart) {
	ownPos.trace.storeTracePos(onChart);
    }

    /**
     * Creates the slot if needed, so a boat's trace can be stored before any position for it
     * arrives.
     */
    public synchronized void storeOtherTrace(int boatNum, Point onChart) {
	if (boatNum >= 0 && boatNum < otherPositions.length) {
	    if (otherPositions[boatNum] == null) {
		otherPositions[boatNum] = new OtherPosition();
	    }
	    otherPositions[boatNum].trace.storeTracePos(onChart);
	} else {
	    error("ignored trace for "+boatNum);
	}
    }

    public synchronized void gridLine(Point onChart1, Point onChart2, String label) {
        // The line is skipped whenever grid.textAtPos reports true for its first chart point.
        if (!grid.textAtPos(onChart1.x, onChart1.y)) {
            Graphics g;
            g = getGraphics();
            if (g != null) {
                g.setPaintMode();
                g.setColor(Color.blue);
                grid.addLine(g, onChart1, onChart2, label);
                g.dispose();
            }
        }
    }

    public synchronized void clearGrid() {
        grid.clear();
        // Repaints with a fresh graphics context, so the chart image is drawn over the removed
        // lines.
        paint();
    }

    @Override
    public void update(Graphics g) {
        paint(g);
    }

    public synchronized void paint() {
        Graphics g;
        g = getGraphics();
        if (g != null) {
            paint(g);
            g.dispose();
        }
    }

    @Override
    public synchronized void paint(Graphics g) {
        if (img != null) {
            g.drawImage(img, 0, 0, this);
        }
        g.setPaintMode();
        g.setColor(Color.blue);
        grid.draw(g);
        // Other boats are drawn before the mouse cross and own position, so those stay on top.
        for (int i = 0; i < otherPositions.length; i++) {
            if (otherPositions[i] != null) {
                otherPositions[i].draw(g);
            }
        }

        // Last, to be at top:
        mouseMark.drawMouseCross(g);
        ownPos.draw(g);

        g.dispose();
    }

    public synchronized void setMarksVisibility(boolean visible) {
        Graphics g;
        g = getGraphics();
        if (g != null) {
            setMarkVisibility(g, visible);
            g.dispose();
        }
    }

    /**
     * Shows or hides the marks of every other boat, the own position and the mouse mark on the
     * given graphics.
     */
    public synchronized void setMarkVisibility(Graphics g, boolean visible) {
        for (int i = 0; i < otherPositions.length; i++) {
            if (otherPositions[i] != null) {
                otherPositions[i].setMarkVisibility(g, visible);
            }
        }
        ownPos.setMarkVisibility(g, visible);
        mouseMark.setMarkVisibility(g, visible);
    }

    @Override
    public synchronized void processMouseEvent(MouseEvent evt) {
        if (evt.getID() == MouseEvent.MOUSE_PRESSED) {
            // The cross is drawn once before and once after the position changes; each press also
            // sets the flag read by getMousePressed.
            drawMouseCross();
            mouseMark.pos = new Point(evt.getX(), evt.getY());
            drawMouseCross();
            mousePressed = true;
            debug("x=" + mouseMark.pos.x + " y=" + mouseMark.pos.y);
        } else {
            // not MouseEvent.MOUSE_PRESSED
            super.processMouseEvent(evt);
        }
    }

    public synchronized boolean getMousePressed() {
        // Reading clears the flag, so a press is reported to only one call; several presses
        // between calls are reported as one.
        if (mousePressed) {
            mousePressed = false;
            return true;
        }
        return false;
    }

    public synchronized Point getMousePos() {
        if (mouseMark.pos == null) {
            return null;
        } else {
            // Returns a copy, so a caller cannot move the mark by changing the returned point; the
            // result is null until the first press or updateMousePos.
            return new Point(mouseMark.pos);
        }
    }

    public synchronized void updateMousePos(Point pos) {
        // Stores the given point itself without redrawing anything here.
        mouseMark.pos = pos;
    }
}
