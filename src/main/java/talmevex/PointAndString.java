package talmevex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

public class PointAndString{

	// Message object. 
	// Is drawn as a small circle with the string to the upper right of it. 
	
	public int x=0; 
	public int y=0;
	public String str=null;
			
	public String toString(){
		return ""+x+" "+y+" "+str;
	}
	
	public PointAndString(int x, int y, String str){
			this.x=x;
		this.y=y;
		this.str=str;
	}

	/**
	 * Copies the coordinates, so later changes to p are not seen here.
	 */
	public PointAndString(Point p, String str){
			this.x=p.x;
		this.y=p.y;
		this.str=str;
	}

	public void draw(Graphics g){
		g.setColor(Color.blue);
		// A 2x2 px circle centred on (x,y), with the text just up and to the right of it.
		g.drawOval(x-1,y-1, 2, 2);
		g.drawString(str, x+1,y-1);
	}
}
