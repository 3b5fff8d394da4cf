/*
 * Paints a blue segment from point1 to point2 and, when name is set, labels it just above and to
 * the right of point1.
 */
package talmevex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

class GridLine {
    Point point1, point2;
    public String name;

    public void draw(Graphics g) {
        g.setColor(Color.blue);
        g.drawLine(point1.x, point1.y, point2.x, point2.y);
        if (name != null) {
            g.drawString(name, point1.x+1, point1.y-1);
        }
    }
}
