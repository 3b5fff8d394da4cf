/*
 * Modal yes/no question dialog that shows itself from its constructor, so the constructor blocks
 * until the user answers or closes the window. Yes and No set answer before disposing the dialog.
 * Closing the window disposes it and leaves answer at unknown. A caller keeps the instance and
 * reads answer once construction returns.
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

public class YesNoDialog extends Dialog {

	/**
	 * Possible values of answer; unknown remains when the window is closed without pressing a
	 * button.
	 */
	public final static int unknown=0;
	public final static int no=1;
	public final static int yes=2;
	private static final long serialVersionUID = -3660893931130949308L;
	Frame parent;
	public int answer=unknown;
	
	void close(){
		dispose();
	}
	
	void yesButton(){
		answer=yes;
		close();
	}

	void noButton(){
		answer=no;
		close();
	}
	
    public YesNoDialog(Frame parent, String title, String question) {
        super(parent, title, true);
        this.parent = parent;
        addWindowListener(new WindowAdapter(){
        	public void windowClosing(WindowEvent e){
        		close();
        	}
        });
        Panel messagePanel = new Panel();
        messagePanel.add("North", new Label(question, Label.CENTER));
        add("North",messagePanel);
         
        Panel but = new Panel();
        Button yesButton = new Button("Yes");
        yesButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
            	yesButton();
            }
        });
        but.add("West", yesButton);
        Button noButton = new Button("No");
        noButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
            	noButton();
            }
        });
        but.add("East", noButton);

        // Bottom
        add("South", but);
        pack();
        setVisible(true);
    }

    /**
     * Only shows the question and waits until it is dismissed; the instance, and with it the
     * answer, is not returned to the caller.
     */
    public static void popUp(Frame parent, String title, String question) {
    	new YesNoDialog(parent,title, question);
    }
 
}
