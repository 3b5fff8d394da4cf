/*
 * Modal dialog with latitude and longitude fields that writes its parsed values into the
 * PosAndSpeed passed in. The constructor builds and shows the dialog. Because the dialog is modal,
 * setVisible(true) returns only after it is hidden, so the caller can read the result right after
 * construction. On a parse failure the dialog stays open and an OkDialog explains the expected
 * format. Closing the window leaves the values untouched.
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

public class LatLngDialog extends Dialog {
    private static final long serialVersionUID = -8496563263235062026L;

    TextField tlat, tlng;
    Frame parent;
    PosAndSpeed posAndSpeed;

    static void error(String s) {
	System.err.println("LatLngDialog: " + s);
	System.exit(0);
    }

    public static void debug(String s) {    
    }

    public static void println(String s) {
	System.out.println(s);
    }

    void close() {
	setVisible(false); 
	dispose();
    }
 
    void button() {
	debug("Button");
	debug("Lat: " + tlat.getText());
	debug("Lng: " + tlng.getText());

	try {
	    // Latitude is stored before longitude is parsed, so a bad longitude still leaves the new
	    // latitude in posAndSpeed.
	    posAndSpeed.lat = ChartWord.parseLatLng(tlat.getText(), 'N','S');
	    posAndSpeed.lng = ChartWord.parseLatLng(tlng.getText(), 'E', 'W');
	    // The dialog closes only when both fields have parsed.
	    close();
	} catch (NumberFormatException e) {
	    println("Could not parse input field: " + e);
	    println("Give latitude in this format: 12S34.56 or 12N34.56");
	    println("Give longitude in this format: 12E34.56 or 12W34.56");
	    OkDialog.popUp(parent,
			   "Could not parse input field", e + " Give latitude in this format: 12S34.56 or 12N34.56. Give longitude in this format: 12E34.56 or 12W34.56");
	}
	debug(posAndSpeed.toString());
    }
    
    public LatLngDialog(Frame parent, String title, PosAndSpeed posAndSpeed) {
	super(parent, title, true);

	this.parent = parent;
	this.posAndSpeed = posAndSpeed;

	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    close();
		}
	    }); 

	Panel top = new Panel();

	// Panel defaults to a flow layout, which ignores these position names, so the parts appear in
	// the order they are added: label, field, label, field.
	top.add("West", new Label("Latitude", Label.CENTER));
	tlat = new TextField("", 10);
	top.add("South", tlat);

	top.add("North", new Label("Longitud", Label.CENTER));
	tlng = new TextField("", 10);
	top.add("East", tlng);
	
	add("North", top);

	Panel bottom = new Panel(); 
	Button ok = new Button("OK");
	ok.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    button();
		}
	    });

	bottom.add("South", ok);
	add("South", bottom);

	pack();
	debug("pack done");

	setVisible(true);
	debug("show done");
    }

}
