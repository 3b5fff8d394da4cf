/*
 * Modal dialog showing one message with an OK button. The constructor builds and shows it, so
 * because the dialog is modal, both construction and popUp return only after OK or the window's
 * close box disposes it.
 */
package talmevex;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class OkDialog extends Dialog {
    private static final long serialVersionUID = -3660893931130949308L;

    Frame parent;

    void close() {dispose();}

    void button() {
	close();
    }
    
    public OkDialog(Frame parent, String title, String message) {
	super(parent, title, true);

	this.parent = parent;

	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    close();
		}
	    }); 

	Panel top = new Panel();

	top.add("North", new Label(message, Label.CENTER));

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
	setVisible(true);
    }

    /**
     * The dialog object is not returned, so callers get only the side effect of the message being
     * shown.
     */
    public static void popUp(Frame parent, String title, String s) {
	new OkDialog(parent, title, s);
    }
}
