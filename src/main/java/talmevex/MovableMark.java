package talmevex;

import java.awt.Point;

class MovableMark {

    public Point posPoint = null;

    public int thickness = 1;

    /**
     * Must match the screen, since each XOR redraw toggles the mark.
     */
    public boolean visible;	// is the mark drawn or not

    Point pos = null;		// last calculated pos;
}
