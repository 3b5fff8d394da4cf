/*
 * Modal dialog that asks for one line of text. The constructor only lays it out, so the caller
 * must show it. Because the dialog is modal, that call returns after OK or after the window
 * closes. getName then gives the typed text, or null if the window was closed without OK.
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

public class NameDialog extends Dialog {

    Frame parent;
    TextField t;
    String name;

    static void error(String s) {
	System.err.println("NameDialog: " + s);
	System.exit(0);
    }

    public static void debug(String s) {    
	System.err.println("NameDialog: " + s);
    }

    public static void println(String s) {
	System.out.println(s);
    }

    /**
     * Overrides Component.getName, so any code asking this component for its name gets the entered
     * text instead.
     */
    @Override
    public String getName() { return name; }

    void close() { setVisible(false); dispose(); }
    
    void button() {
	name = t.getText();
	debug("Button " + getName());
	close();
    }

    public NameDialog(Frame parent, String title) {
	super(parent, title, true);

	this.parent = parent;

	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    close();
		}
	    }); 

	Panel top = new Panel();

	top.add("North", new Label("Name", Label.CENTER));
	t = new TextField("", 10);
	top.add("East", t);

	add("Center", top);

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
    }

}
