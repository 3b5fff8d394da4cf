/*
 * Asks for a scale circle radius in meters in a modal dialog and hands it back through the public
 * scaleCircleRadius field. The constructor builds the layout and shows the dialog, so it returns
 * only once the dialog has been closed, and the caller then reads the field. OK parses the text as
 * an integer, stores it and closes; a parse failure leaves the dialog open with a message. Closing
 * the window keeps the value passed in.
 */
package talmevex;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog asking for the scale circle radius in meters.
 */
public class ScaleCircleRadiusDialog extends Dialog {
	private static final long serialVersionUID = -158839372302725988L;
	static void error(String s){System.err.println("ScaleCircleRadiusDialog: "+s); System.exit(0);}
	public static void debug(String s){}
	public static void println(String msg){System.out.println(msg);}
	void close() {
		setVisible(false); dispose();
	}
	public Integer scaleCircleRadius;
	TextField tscaleCircleRadius;
	Frame parent;
	void button() {
		debug("Button");
		debug("ScaleCircleRadius: "+tscaleCircleRadius.getText());
		try {
			// Only a successful parse reaches close(); text such as "12a" throws, and the previous
			// value stays in the field.
			scaleCircleRadius=Integer.valueOf(tscaleCircleRadius.getText());
			close();
		} catch(NumberFormatException nfe) {
			println("Could not parse input field: "+nfe);
			println("Give ScaleCircleRadius in meters");
			OkDialog.popUp(parent,"Could not parse input field","" +nfe+" Give ScaleCircleRadius in meters");
		}
	}
	/**
	 * The scaleCircleRadius argument must not be null, since its value is shown in the label.
	 */
	public ScaleCircleRadiusDialog(Frame parent,String title, final Integer scaleCircleRadius) {
		super(parent, title, true);
		this.parent=parent;
		this.scaleCircleRadius=scaleCircleRadius;
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we){
				close();
			}
		} );
		Panel west = new Panel();
		Label l = new Label("Scale circle radius ("+scaleCircleRadius.intValue()+")",Label.CENTER);
		west.add("West", l);
		tscaleCircleRadius = new TextField("", 10);
		west.add("South",tscaleCircleRadius);
		Label r = new Label("meter.",Label.CENTER);
		west.add("East", r);
		add("West",west);
		Panel east = new Panel();
		Button b = new Button("OK");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				button();
			}
		});
		east.add("South",b);
		add("South",east);
		
		pack(); debug("pack done");
		setVisible(true);
		debug("show done");
	}
}
