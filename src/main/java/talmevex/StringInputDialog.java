/*
 * Modal text-entry dialog with a centred label, a 32-column text field prefilled with the default
 * text, and OK and Cancel buttons. OK, Cancel and closing the window each hide the dialog and
 * record in r how it was left. The dialog is hidden, not disposed, so the caller can read
 * getState() and getText() afterwards. The constructor only builds and packs the dialog; the
 * caller shows it, and that setVisible(true) call blocks until the dialog is hidden.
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

public class StringInputDialog extends Dialog {

	private static final long serialVersionUID = 7922045360319230750L;
	public static final int UNDEFINED=0,UNKNOWN=1,CANCEL=2, CLOSE=3, OK=4;
	Frame parent;
	public int r=UNDEFINED; //  one of the state constants above
	TextField textField;
	
	void close(){
		setVisible(false);
		r=CLOSE;
	}
	
	/**
	 * close() sets r to CLOSE, so r has to be assigned after the call for OK to be the recorded
	 * result; buttonCancel relies on the same order.
	 */
	void buttonOk(){
		close();
		r=OK;
	}
	
	void buttonCancel(){
		close();
		r=CANCEL;
	}

	public String getText(){
	    return textField.getText();
	}
	
	
	public int getState(){
		return r;
	}
	
	
    public StringInputDialog(Frame parent, String title, String label, String deflt) {
        super(parent, title, true);
        this.parent = parent;
        addWindowListener(new WindowAdapter(){
        	public void windowClosing(WindowEvent e){
        		close();
        	}
        });
        Panel messagePanel = new Panel();
        messagePanel.add("North", new Label(label, Label.CENTER));
        add("North",messagePanel);
        
        Panel txtPanel = new Panel();
        textField=new TextField(deflt,32);
        txtPanel.add("East",textField);
        add("Center",txtPanel);

        Panel but = new Panel();
        Button ok = new Button("OK");
        ok.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
            	buttonOk();
            }
        });
        but.add("West", ok);
        Button cancel = new Button("Cancel");
        cancel.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
            	buttonCancel();
            }
        });
        but.add("East", cancel);

        // Bottom
        add("South", but);
        pack();
    }

}
