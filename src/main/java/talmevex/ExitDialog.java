/*
 * Asks a modal OK/Cancel question and reports how the dialog was left. visa builds it, blocks in
 * setVisible(true) until a button or the close box hides it, then reads result and disposes the
 * dialog. Each handler calls close first, which hides the dialog and sets CLOSE; the button
 * handlers then overwrite that with OK or CANCEL.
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

/***************************************************************************/
public class ExitDialog extends Dialog {
	private static final long serialVersionUID = -1172796832167180723L;
	Frame parent;
    /**
     * Holds UNKNOWN until a handler runs; visa reads it after the modal show returns.
     */
    int result = 0;

    public static final int UNKNOWN = 0;
    public static final int CANCEL = 2;
    public static final int OK = 1;
    public static final int CLOSE = 3;

    void close() {
	setVisible(false);
    	result = CLOSE;
    }
    
    void buttonOk() {
    	// close sets CLOSE, so OK must be assigned after it to stick.
    	close();
    	result = OK;
    }
    
    void buttonCancel() {
    	close();
    	result = CANCEL;
    }
    
    public ExitDialog(Frame parent, String title, String text) {
	// The true flag makes the dialog modal, which is why setVisible(true) in visa waits.
	super(parent, title, true);              
	this.parent = parent;       

	// Close the window when the close box is clicked
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		close();
	    }
	});

	Panel names_panel = new Panel();
	Label q = new Label(text, Label.CENTER);
	names_panel.add("North", q);
	add("North", names_panel);

	Panel button_panel = new Panel();

	Button close_button  = new Button("OK");
	close_button.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		buttonOk();
	    }
	});
	button_panel.add("West", close_button);

	Button cancel_button  = new Button("Cancel");
	cancel_button.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		buttonCancel();
	    }
	});
	button_panel.add("East", cancel_button);
	
	add("South",button_panel);
	pack();
    }

    public static int visa(Frame parent, String title, String text) {
	ExitDialog d = new ExitDialog(parent, title, text);
	d.setVisible(true);
	// Reached only after a handler has hidden the dialog, so result is already set.
	int result = d.result;
	d.dispose();
	return result;
    }
}

/***************************************************************************/
