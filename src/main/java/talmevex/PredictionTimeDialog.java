/*
 * Modal dialog asking for the prediction time in seconds. Because it is modal, setVisible(true) at
 * the end of the constructor blocks until close runs, after which the caller reads predTime: it
 * holds the parsed entry after OK, or the value passed in if the window was closed instead.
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
 * Dialog box to give prediction time/length of heading line
 */
public class PredictionTimeDialog  extends Dialog {
	// This code is almost exactly the same as in RefDialog. Should be merged

	private static final long serialVersionUID = -6138855973983273523L;
	TextField tpredTime;
	Frame	parent;
	/**
	 * Must be non-null when passed to the constructor, since its value is shown in the label.
	 */
	public Integer predTime;
	
	static void  error(String str){
		System.err.println("PredictionTimeDialog: "+str);
		System.exit(0);
	}
		
	public static void debug(String str){
	}
	
	public static void println(String str){
		System.out.println(str);
	}
	
	void close(){
		setVisible(false); // hide the Dialog
        dispose();         // tell windows to free system resources
     }
	
	void button(){
		debug("Button");
		debug("Prediction time: "+tpredTime.getText());
		
	    try {
	    	// On a parse error close is skipped, so the dialog stays open for another try after
	    	// the popup.
	    	predTime=Integer.valueOf(tpredTime.getText());
	    	close();
	    } catch(NumberFormatException e) {
	    	println("Could not parse input field: "+e );
	        println("Give prediction time/length of the header line in seconds");
	        OkDialog.popUp(parent,
	        		"Could not parse input field",
	        		""+e+ " " +
	        		"Give prediction time/length of the header line in seconds"
	                );
	    }
	}
	
	// When dialog is created, show current state 
	public PredictionTimeDialog(Frame parent, String title, Integer predTime){
		super(parent, title, true);
		this.parent=parent;
		this.predTime=predTime;
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();               
			}
		});
		
		// Panel uses FlowLayout by default, so the position names given to add are ignored and
		// components appear in the order added.
		Panel p1 = new Panel();
		p1.add("West", new Label("Heading line length/prediction time ("+predTime.intValue()+")", Label.CENTER));
		tpredTime = new TextField("", 10);
		p1.add("South", tpredTime);
		p1.add("East", new Label("seconds.", Label.CENTER));
		add("West", p1);
			
		
		Panel p = new Panel();
		Button b = new Button("OK");
		b.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				button();
			}
			});
		p.add("South", b);
		add("South",p);
		pack();
		debug("pack done");
		setVisible(true);
		debug("show done");

	};
	
}
