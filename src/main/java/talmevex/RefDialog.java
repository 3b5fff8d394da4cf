/*
 * Modal dialog that edits a ReferencePoint in place: x and y are prefilled from the given point,
 * latitude and longitude must be typed, and OK writes them into the point and closes. The
 * constructor blocks at setVisible(true) until close runs, so the caller sees the edited point
 * afterwards.
 */
package talmevex;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Dialog box to edit a reference point of an image
 */
public class RefDialog extends Dialog {
	
	private static final long serialVersionUID = -5297551361449398199L;
	TextField tx,ty,tlat,tlng;
	Frame	parent;
	ReferencePoint r;
	Integer	state;
	
	static void error(String str){
		System.err.println("RefDialog: "+str);
		System.exit(0);
	}
		
	public static void debug(String str){
	}
	
	public static void println(String str){
		System.out.println(str);
	}
	
	void close(){
		// If the point still holds -10000,-10000 when the dialog closes, whether by OK or the
		// window's close box, it becomes -10001,-10001.
		if(r.x==-10000&& r.y==-10000){
			r.x=-10001;
			r.y=-10001;
		}

		setVisible(false); // hide the Dialog
        dispose();         // tell windows to free system resources
     }
	
	void button(){
		debug("Button");
		debug("X: "+tx.getText());
		debug("Y: "+ty.getText());
		debug("Lat: "+tlat.getText());
		debug("Lng: "+tlng.getText());
		
	    int x,y;
	    try {
	        x=Integer.parseInt(tx.getText());
	        y=Integer.parseInt(ty.getText());
	        // r.x and r.y are stored only after both integers and setLat and setLng have
	        // succeeded, so a failed parse leaves the pixel coordinates unchanged; latitude may
	        // already be updated if only setLng fails.
	        r.setLat(tlat.getText());
	        r.setLng(tlng.getText());

	        r.x=x;
	        r.y=y;
	        close();
	    } catch(NumberFormatException e) {
	        println("Could not parse input field: "+e );
	        // On a parse error the dialog stays open and the expected formats are shown both on
	        // the console and in a popup.
	        println("Give latitude in this format: 12S34.56 or 12N34.56"); 
	        println("Give longitude in this format: 12E34.56 or 12W34.56");
	        OkDialog.popUp(parent,
	        		"Could not parse input field",
	        		""+e+ " " +
	        		"Give latitude in this format: 12S34.56 or 12N34.56." + " " +
	        		"Give longitude in this format: 12E34.56 or 12W34.56"
	                );
	    }
	    debug(r.toString());
	}
	
	// When dialog is created, show current state 
	public RefDialog(Frame parent, String title, Point p, ReferencePoint r, Integer state){
		super(parent, title, true);
		this.parent=parent;
		this.r=r;
		this.state=state;
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();               
			}
		});
		
		// Inside these panels the FlowLayout default ignores the position names; only the dialog's
		// own BorderLayout uses North, Center and South.
		Panel p1 = new Panel();
		p1.add("West", new Label("Latitude", Label.CENTER));
		tlat = new TextField("", 10);
		p1.add("South", tlat);
		p1.add("North", new Label("Longitud", Label.CENTER));
		tlng = new TextField("", 10);
		p1.add("East", tlng);
		add("North", p1);
		
		Panel q = new Panel();
		q.add("North", new Label("x", Label.CENTER));
		tx = new TextField(""+p.x, 10);
		q.add("East", tx);
		q.add("West", new Label("y", Label.CENTER));
		ty = new TextField(""+p.y, 10);
		q.add("South", ty);
		add("Center",q);
		
		
		
		
		Panel p2 = new Panel();
		Button b = new Button("OK");
		b.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				button();
			}
			});
		p2.add("South", b);
		add("South",p2);
		pack();
		debug("pack done");
		setVisible(true);
		debug("show done");

	};
	
}
