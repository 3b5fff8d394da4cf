/*
 * Displays a chart image with one cross-shaped mark that the user places with the mouse or moves
 * by offsets. The cross is drawn in XOR mode, so each move first draws the old cross again to
 * erase it and then draws the new one. getPoint returns copies, so callers cannot move the mark
 * directly. Each mouse press notifies the subscriber. The methods synchronize on the component,
 * and loadChart waits on that same monitor while the image size loads.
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

public class ShowImageComponent extends Component {
	  private static final long serialVersionUID = -465772002952092155L;
	  /**
	   * Half-length of each arm of the cross: with 30 the cross spans 61 pixels.
	   */
	  final int lineLen=30;
	  /**
	   * Fallback size of 160x100, reported until an image is set.
	   */
	  protected int width, height;
	  protected Frame frame;
	  Image img=null;
	  Point point=null;
	  SubscriberInterface subscriber;
	  static void debug(String message) {
	  }
	  
	  public synchronized Point getPoint() {
		  Point res=null;
		  if (point!=null) {
			  res=new Point(point); // return copy instead of object it self
		  }
		  return(res);
	  }

	  /**
	   * Erases the cross by drawing it a second time, then forgets the mark.
	   */
	  public synchronized void removePoint() {
		  if (point!=null) {
			  drawCross(point);
		  }
		  point=null;
	  }
	  /**
	   * When there is no mark yet, one is created at (0,0) and dx and dy are not applied.
	   */
	  public synchronized void movePointRelative(int dx, int dy) {
		  if (point!=null) {
			  drawCross(point);
			  point.x += dx;
			  point.y += dy;
		  }
		  else {
			  point=new Point(0,0);
		  }
		  drawCross(point);
		  System.out.println("mark at x=" + point.x+" y="+point.y);
	  }
	  public synchronized void movePoint(int x, int y) {
		  if (point!=null) {
			  drawCross(point);
			  point.x=x; // (absolute position) not relative
			  point.y=y;
		  }
		  else {
			  point=new Point(x,y);
		  }
		  drawCross(point);
		  System.out.println("mark at x=" + point.x+" y="+point.y);
	  }

	  /**
	   * Polls every 100 ms, at most 30 times (about 3 s), until the image width is known. wait
	   * releases the monitor while it sleeps. The size is then set from getPreferredSize even if
	   * the width is still unknown.
	   */
	  public synchronized void loadChart(String file) {
			debug("loadChart "+file);

		  img=this.getToolkit().getImage(file);
		  // wait a while for the image size to become known
		  int ntries=0;
		  while(img.getWidth(this)<0 && ntries<30) {
			  try {
				  wait(100);
			  } catch (InterruptedException e) {
			  }
			  ntries++;
		  }
		  setSize(getPreferredSize());
	  }
	  public ShowImageComponent(Frame frame,boolean manual_show,int grid_size,SubscriberInterface subscriber) {
		    this.frame = frame;
		    width = 160;
		    height = 100;
		    // Enables mouse events so that presses reach processMouseEvent.
		    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		    this.subscriber = subscriber;
	  }

	  public synchronized Dimension getPreferredSize() 
	  {
		  if (img!=null) {
			  debug("width "+img.getWidth(this)+" height "+img.getHeight(this));
			  return new Dimension(img.getWidth(this), img.getHeight(this));
		  } else {

			  return new Dimension(width, height);
		  }

	  }
	  // XOR mode, so drawing the same cross twice erases it
	  synchronized void drawCross(Point p) {
		  Graphics g=getGraphics();
		  g.setXORMode(Color.white);
		  g.drawLine(p.x - lineLen, p.y, p.x + lineLen, p.y);
		  g.drawLine(p.x, p.y - lineLen, p.x, p.y + lineLen);
		  g.dispose();
	  }
    
	  /**
	   * A press replaces the mark with the press position and notifies the subscriber with id 0.
	   * All other mouse events go to the superclass.
	   */
	  public synchronized void processMouseEvent(MouseEvent e) 
	  {
		  if (e.getID()==MouseEvent.MOUSE_PRESSED) {
			  if (point!=null) {
				  drawCross(point);
			  }
			  point=new Point(e.getX(),e.getY());
			  drawCross(point);
			  System.out.println("mark at x=" + point.x+" y="+point.y);
			  subscriber.subscriberNotification(0);
		  } else {
			  super.processMouseEvent(e);
		  }
	  }

	  /**
	   * Paints directly without clearing the background first.
	   */
	  public synchronized void update(Graphics g) 
	  {
		  paint(g);
	  }
    
	  /**
	   * drawCross gets its own Graphics from the component, so the paint mode and blue colour set
	   * on g do not affect the cross.
	   */
	  public synchronized void paint(Graphics g) 
	  {
		  if (img!=null) {
			  g.drawImage(img,0,0,this);
		  } 
		  g.setPaintMode();
		  g.setColor(Color.blue);
		  if (point!=null) {
			  drawCross(point);
		  }
		  g.dispose();
	  }


}
