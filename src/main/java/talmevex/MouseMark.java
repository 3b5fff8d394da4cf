/*
 * Draws a red cross at pos with arms of mouseCrossSize pixels, in XOR mode against white, so
 * drawing the same cross twice erases it. setMarkVisibility draws only when the requested state
 * differs from visible, which keeps the flag in step with the screen.
 */
package talmevex;

import java.awt.Color;
import java.awt.Graphics;

class MouseMark extends MovableMark {
     final int mouseCrossSize = 20;

    public synchronized void draw(Graphics g) {
	drawXorMark(g);	
	visible = true;
    }
   
    protected void drawXorMark(Graphics g) {
	drawMouseCross(g);
    }

    synchronized void drawMouseCross(Graphics g) {
	if (pos != null) {
	    g.setXORMode(Color.white);
	    g.setColor(Color.red);
	    g.drawLine(pos.x - mouseCrossSize, pos.y,
			 pos.x + mouseCrossSize, pos.y);
	    g.drawLine(pos.x, pos.y - mouseCrossSize,
			 pos.x, pos.y + mouseCrossSize);
	    // Each step adds a line on both sides of each arm, so thickness t gives arms 2t-1 pixels
	    // wide; thickness 3 covers offsets -2 to 2.
	    for (int i = 1; i < thickness; i++) {
		g.drawLine(pos.x - mouseCrossSize, pos.y + i,
			   pos.x + mouseCrossSize, pos.y + i);
		
		g.drawLine(pos.x - mouseCrossSize, pos.y - i,
			   pos.x + mouseCrossSize, pos.y - i);
		
		g.drawLine(pos.x + i, pos.y - mouseCrossSize,
			   pos.x + i, pos.y + mouseCrossSize);
		
		g.drawLine(pos.x - i, pos.y - mouseCrossSize,
			   pos.x - i, pos.y + mouseCrossSize);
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
