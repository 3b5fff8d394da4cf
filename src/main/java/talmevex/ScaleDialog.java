/*
 * Lets the user enter a scale bar length in meters in a modal dialog, writing it into the given
 * ScaleBarLength. The constructor shows the current pixel and meter lengths, then makes the dialog
 * visible and returns only after it closes, so the caller's object already holds any new length.
 * OK parses the meters field as a double and closes; bad text keeps the dialog open behind an
 * error popup, and closing the window leaves the length unchanged.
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

public class ScaleDialog extends Dialog {

	private static final long serialVersionUID = 2241554556657234672L;

	static void error(String s){System.err.println("ScaleDialog: "+s); System.exit(0);}

	public static void debug(String s){}

	public static void println(String msg){System.out.println(msg);}

	void close() {
		setVisible(false); dispose();
	}

	ScaleBarLength scale;
	Integer state;
	TextField textField;

	Frame parent;
	void okButton() {
		debug("Button");
		try {
			// The caller's object is changed in place, and only its length; pixels is never
			// written here.
			scale.length=Double.parseDouble(textField.getText());
			close();
		} catch(NumberFormatException nfe) {
			OkDialog.popUp(parent,"Could not parse input field",""+nfe);
		}
	}
	public ScaleDialog(Frame parent,
			String title, final ScaleBarLength scale_, Integer state_) {
		super(parent, title, true);
		this.parent=parent;
		this.scale=scale_;
		this.state=state_;
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we){
				close();
			}
		} );
		Panel p = new Panel();
		p.add("North", new Label("length in pixels",Label.CENTER));
		textField = new TextField(""+scale.pixels, 10);
		p.add("East", textField);
		add("North",p);
		p=new Panel();
		Label l = new Label("length in meters",Label.CENTER);
		p.add("Center", l);
		// the meters field replaces the pixels field; it is the one read by okButton
		textField = new TextField(""+scale.length, 10);
		p.add("East", textField);
		add("Center",p);

		Panel east = new Panel();
		Button b = new Button("OK");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButton();
			}
		});
		east.add("South",b);
		add("South",east);
		
		pack(); debug("pack done");
		setVisible(true);
		debug("show done");
	}
}
