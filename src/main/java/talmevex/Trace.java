package talmevex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

/**
 * Stores trace points (and Polygons) in order, with null entries marking gaps in the drawn line.
 */
class Trace {

	final int maxTraceDist=2000; // maximum displacement between two successive trace positions
	int maxImgWidth=2000;      // this is only an estimate of the
	int maxImgHeight=2000;     // maximal drawing coordinates
					
	static void debug(String s){
	}
	static void error(String s){
		System.err.println("Trace: error:" +s);
	}
	
	public boolean traceOn=true;	// false: nothing is kept or drawn (-t, own trace)
	protected Object[] tracePoints=new Object[512];
	protected int traceIndex; 
	protected Point lastTracePos=null;
	protected Point lastStoredTracePos=null;


	/**
	 * double array size if necessary
	 */
	protected void resizeArray(){
		// Doubles the array when full, e.g. 512 to 1024 when the 512th entry is stored.
		if (traceIndex>=tracePoints.length){
			Point[] newTracePoints = new Point[tracePoints.length*2];
			if(newTracePoints!=null){
				System.arraycopy(tracePoints,0,newTracePoints,0,tracePoints.length);
				tracePoints=newTracePoints;
				debug("new textArray size "+tracePoints.length);
			}
		}
	}
	
	/**
	 * traceIndex is kept, so new points continue after the cleared slots.
	 */
	public synchronized void clear(){
		debug("clear");
		for(int i=0;i<tracePoints.length;i++){
			tracePoints[i]=null;
		}
		lastStoredTracePos=null;
		lastTracePos=null;
	}
	
	protected void storeInArray(Object o){
		tracePoints[traceIndex]=o; 
		traceIndex++;
		resizeArray();
		// rollover at end of array
		if (traceIndex>=tracePoints.length){
			traceIndex=0;
		}
	}
	
	public synchronized boolean storeTracePos(Point p){
		if (!traceOn)
			return false;
		if (p==null){
			// A null ends the line segment; it is stored once, not twice in a row.
			if (lastStoredTracePos!=null)
				storeInArray(null);
			lastStoredTracePos=null;
			return false;
		}
		// Repeating the last stored point is not stored again. The false result also stops
		// drawing.
		if (lastStoredTracePos !=null 
				&& p!=null && p.equals(lastStoredTracePos)){
			return false;
		}
		else{
			debug("storing "+p.x+" "+p.y);
			storeInArray(p);
		    lastStoredTracePos=p;
			return true;
		}
	}
	
	/**
	 * lastTracePos is always replaced by p at the end, so the next call draws from this point.
	 */
	public synchronized void drawAndStoreTracePos(Graphics g, Point p){
		if (lastTracePos==null && p==null){
			// nothing to do
		}
		else if (lastTracePos!=null && p!=null){
			// do not plot trace if it is clear that it is outside the window
			if ((lastTracePos.x<0 && p.x<0) 
					|| (lastTracePos.y<0 && p.y<0)
					|| (lastTracePos.x>maxImgWidth && p.x>maxImgWidth)
					|| (lastTracePos.y>maxImgHeight && p.y>maxImgHeight)){
				// both possitions are outsie the visible area
				lastTracePos=null;
			}
			else{
				if(storeTracePos(p)){
					drawTrace(g,lastTracePos,p);
				}
			}
		}
		else if (p==null || p.x<0 || p.y<0 || p.x>maxImgWidth || p.y>maxImgHeight){
			//other position is outside the visible area
		}
		else{
			//the previously plotted position was null and
			// the current one is not: lastTracePos=null 
			// will cause drawing a point at the new location
			if(storeTracePos(p)){
				// lastTracePos is null here, so drawTrace() marks p with a small circle instead of
				// a line.
				drawTrace(g,lastTracePos,p);
			}
		}
		lastTracePos=p;
	}
	
	protected void drawTrace(Graphics g, Point p1, Point p2){
		g.setColor(Color.blue);
		if(p2!=null){
			// Jumps longer than maxTraceDist pixels get a circle at the new point, not a line
			// across the chart.
			if (p1!=null && ChartData.pixDistance(p1,p2)<=maxTraceDist)
				g.drawLine(p1.x,p1.y,p2.x,p2.y); 
			else
				g.drawOval(p2.x-2, p2.y-2,4,4); 
		}
		else if(p1!=null){
			// p2 null marks the end of a segment with a 2-pixel dot.
			g.drawOval(p1.x-1, p1.y-1,2,2); 
		}
		
	}

	
	/** draw the marks on the image
	 * 
	 * @param g Graphics context to draw into
	 */
	public synchronized void draw(Graphics g) {
		debug("draw");
		if (!traceOn) return;
		Point lastPos=null;
		
		// draw the recorded trace of vessel's own position
		int currentIndex=traceIndex;
		for(int i=0;i<tracePoints.length;i++){
			if(tracePoints[currentIndex]==null){
				if (lastPos!=null)
					drawTrace(g,lastPos,null);
				lastPos=null;
				// A line ended here, so the next drawAndStoreTracePos() does not join it.
				lastTracePos=null;
			}
			else if(tracePoints[currentIndex] instanceof Point){
				drawTrace(g,lastPos,(Point)tracePoints[currentIndex]);
				lastPos=(Point)tracePoints[currentIndex];
				// Lets the next drawAndStoreTracePos() continue the line from the last drawn
				// point.
				lastTracePos=lastPos;
			}
			else if(tracePoints[currentIndex] instanceof Polygon){
				debug("Polygon");
				// A Polygon is drawn only when it directly follows a point.
				if (lastPos!=null){
					g.setPaintMode();
					g.setColor(Color.blue);
					g.drawPolygon((Polygon)tracePoints[currentIndex]);
				}
			}
			else{
				error("Unknown type");
			}
			currentIndex++;
			// rollover at end of array
			if (currentIndex>=tracePoints.length){
				currentIndex=0;
			}
		}
		debug("drawn to "+lastTracePos);
	}
	
}
