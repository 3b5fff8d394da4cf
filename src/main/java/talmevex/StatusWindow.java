/*
 * Shows a status frame for a GPS chart plotter. Its top grid shows course, speed, position, GPS
 * time and VMG from updateInfo, and its bottom rows show the clicked position, bearing, distance
 * and two arrival estimates from updateInfoMouse, with a column of user waypoints between them.
 * Waypoints are kept in myList as PosAndSpeed entries whose lat and lng are in minutes of arc;
 * updateInfoMouse appends clicks while the add box is ticked, and the Open, Save and Clear buttons
 * reach actionPerformed to load or write GPX files or to empty the list. Each change to myList
 * goes with a matching change to the labels in panel11 and to totalDistanceInNm, and the chart is
 * repainted or the waypoints are drawn on it through showListOnChart. Once close sets closed, both
 * update methods return at once.
 */
package talmevex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.MenuBar;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Displays status.
 */
public class StatusWindow extends Frame implements ActionListener, ItemListener {
// Attributes 	

    MenuBar menubar = null;
    /**
     * Shared by all instances: the constructor adds one and close subtracts one.
     */
    static int nwindows = 0;
    /**
     * Set only by close; updateInfo and updateInfoMouse return at once while it is true, so a
     * hidden window is not shown again by GPS updates.
     */
    public boolean closed = false;

    /**
     * Last GPS speed and course seen by updateInfo; the course is stored rounded to whole degrees.
     */
    double speed = 0, course = 0;

    /**
     * The panels are static, so building a second StatusWindow replaces the panels that every
     * instance's methods then update.
     */
    static Panel panel = null;
    static Panel panel1 = null;
    static Panel panel11 = null;
    static Panel panel2 = null;

    /**
     * panel7 is declared but the constructor builds panels 3, 4, 5, 6 and 8 only.
     */
    static Panel panel3 = null;
    static Panel panel4 = null;
    static Panel panel5 = null;
    static Panel panel6 = null;
    static Panel panel7 = null;
    static Panel panel8 = null;

    /* Component that draws and handles interaction with map  */
    protected ChartComp chartComp = ChartWindow.chartComp;

    // Data
    LinkedList myList = new LinkedList();
    /**
     * Running sum of the leg distances between consecutive entries of myList, in nautical miles;
     * Clear, Open and close reset it to zero.
     */
    double totalDistanceInNm = 0;

    // GUI
    Checkbox cboxAddWpt = new Checkbox("add");
    /**
     * The show box starts ticked, so waypoints are drawn on the chart from the first update.
     */
    Checkbox cboxShowWpt = new Checkbox("show", true);
//

    static void error(String text) {
        // This ends the whole program with exit status 1.
        System.err.println("StatusWindow: " + text);
        // Any caller of error, such as a failed OziExplorer write or a failed latest-file copy,
        // ends the application rather than returning.
        System.exit(1);
    }

    /**
     * Has an empty body, so every debug call in this class produces no output.
     */
    static void debug(String text) {
    };

    /**
     * Writes to standard output; used for the help text and for the names of saved files.
     */
    public static void println(String text) {
        System.out.println(text);
    }

    /**
     * Built as one string and printed once by the constructor; nothing else displays it.
     */
    public String help() {
        // Temporary help for the user
        String text = "StatusWindow help:\n";
        text += "Course = true heading.\n";
        text += "Lat = latitude, 59-19.345N = 59 degrees 19.345 minutes North.\n";
        text += "Long = longitude.\n";
        text += "VMG = Velocity Made Good. Speed towards latest mouse click.\n";
        text += "Waypoint. Add = a new waypoint is created for every mouse click.\n";
        text += "          Show = all waypoints are shown in the chart window.\n";
        text += "          Open wpt = open a waypoint file in GPX format (XML).\n";
        text += "          Open rte = open a route file in GPX format (XML).\n";
        text += "          Save as = save all waypoints to a file\n";
        text += "          Save = save all waypoints in ChartPlotter-wpt-time stamp.GPX,\n";
        text += "           save the route in ChartPlotter-rtept-time stamp.GPX,\n                 and the very last waypoint in ChartPlotter-last-wpt.GPX (in current directory).\n";
        text += "          Clear all = erase all current waypoints from Chart Window and Status Window.\n";
        text += "          You need to make the window taller to be able to see the list.\n";
        text += "          For each waypoint in the list, the bearing and distance from the previous is calculated (and a grand total).\n";
        text += "Mouse pos = the latest mouse click's posision.\n";
        text += "Bearing and dist = from GPS posision to mouse pos.\n";
        text += "ETA = Estimated time to arrival if maintaining current speed but heading directly to destination.\n";
        text += "ETA 90 deg = Estimated time to arrival if maintaining current speed and course, \n";
        text += "             and changing course when latest mouse click is 90 degrees from current course.\n";
        text += "             [12m 34s] = time to course changing point. Perhaps the window must be made wider to show this info.\n";
        text += "             You will impress your fellow sailors with this estimate, ask the to order your beer;-)\n";

        return text;

    } //end help

    /**
     * Only the show box needs handling here; the add box is read by updateInfoMouse on each click,
     * so toggling it needs no action.
     */
    public void itemStateChanged(ItemEvent ie) {
        Object source = ie.getSource();
        if (source == cboxAddWpt) {
        } else if (source == cboxShowWpt) {
            // Repaints the chart after the show box changes; updateInfoMouse also passes the box
            // state to showListOnChart.
            ChartWindow.chartComp.repaint();
        }
    }

    /**
     * Dispatches on the button label: "Save as" ends in "as", plain "Save" does not, "Clear all"
     * starts with "Clear", and "Open wpt" and "Open rte" are told apart by their last three
     * letters. Any other command ends the program through error.
     */
    public void actionPerformed(ActionEvent ae) {
        String s = ae.getActionCommand();
        debug("Button \"" + s + "\" was pressed.");
        // Both save buttons start with "Save", so the "as" suffix is checked inside this branch.
        if (s.startsWith("Save")) {
            String saveFileName = null, saveFilePath = null;
            String CurrentDir = "";
            // An empty directory string is passed to the dialog, so its start folder is left to
            // the platform.
            if (s.endsWith("as")) {
                FileDialog dialog = new FileDialog(this, "Select file to store waypoints ", FileDialog.SAVE);
                dialog.setDirectory(CurrentDir);
                dialog.setVisible(true);
                saveFileName = dialog.getFile();
                dialog.dispose();
                // getFile returns null when the user cancels, in which case nothing is written.
                if (saveFileName != null) {
                    saveFilePath = dialog.getDirectory();
                    String fileName = saveListToFileGpx(myList, saveFilePath + saveFileName);
                    println("Saved to file: " + fileName);
                }
            } else {
                // The last waypoint is wrapped in a list of its own so that the same GPX writer
                // can produce a one-point file.
                LinkedList tmpList = new LinkedList();
                if (myList.size() > 0) {
                    tmpList.add(myList.getLast());
                }
                // Save the last waypoint always to the same file
                String str = " Saved the last waypoint to: " + this.saveListToFileGpx(tmpList, "ChartPlotter-last-wpt.GPX");
                // The three saves run in order, and each one copies its file to
                // ChartPlotter-latest-<tag>.GPX. The full waypoint set is therefore written after
                // the single last point and leaves the latest-wpt copy holding every waypoint.
                // With an empty myList each call returns its empty-list message and no file is
                // made.
                str += " Saved the current set of waypoints to: " + this.saveListToFileGpx(myList, null);
                // The same entries are written again as route points inside a rte element.
                str += " Saved the route to: " + this.saveListToFileGpx(myList, null, "rtept");
                println(str);

            }
        } else if (s.startsWith("Clear")) {
            // Clearing the list, the labels, the running total and the chart together keeps the
            // three in step.
            while (myList.size() > 0) {
                myList.removeLast();
            }
            // Drops every waypoint label so that the labels again match the now empty list.
            panel11.removeAll();
            totalDistanceInNm = 0;
            ChartWindow.chartComp.repaint();

        } else if (s.startsWith("Open")) {
            debug("myList.size=" + myList.size());
            String openFileName = null, openFilePath = null;
            String CurrentDir = "";
            // Opening loads a GPX file, and the current waypoints are kept after the loaded ones
            // rather than replaced.
            FileDialog dialog = new FileDialog(this, "Select file containing waypoints or a route in GPX format (XML)", FileDialog.LOAD);
            dialog.setDirectory(CurrentDir);
            dialog.setVisible(true);
            openFileName = dialog.getFile();
            dialog.dispose();
            if (openFileName != null) {
                openFilePath = dialog.getDirectory();
                // Read From File to tmpList
                LinkedList tmpList;
                // The rtept tag reads route points; wpt reads standalone waypoints. If parsing
                // fails, readFileGPX returns an empty or partial list instead of throwing.
                if (s.endsWith("rte")) {
                    tmpList = readFileGPX(openFilePath + openFileName, "rtept");
                } else {
                    tmpList = readFileGPX(openFilePath + openFileName, "wpt");
                }
                debug("tmpList.size=" + tmpList.size());
                // Copy myList to the tail of tmpList
                for (int i = 0; i < myList.size(); i++) {
                    // For example, a file with 3 points and a current list of 2 gives 5 entries,
                    // numbered 1 to 5 with the file's points first.
                    tmpList.add(myList.get(i));
                }
                // Clear StatusWindow
                while (myList.size() > 0) {
                    // The old list and labels are emptied before the merged list takes the place
                    // of myList, so no label is left from the old numbering.
                    myList.removeLast();
                }
                panel11.removeAll();
                totalDistanceInNm = 0;
                ChartWindow.chartComp.repaint();
                // Brand new myList
                myList = tmpList;
                // Because the list is replaced, the panel11 labels and totalDistanceInNm must be
                // rebuilt from scratch below.
                debug("myList.size=" + myList.size());
                // Rebuild the waypoint list in the window
                DecimalFormat df = new DecimalFormat("00.000");
                // The sign is dropped from the minutes because the hemisphere letter carries it.
                df.setNegativePrefix("");
                double distanceInNm = 0;
                double bearingInDeg = 0;
                // Each loop pass adds one label at index i, so the label order follows the list
                // order.
                for (int i = 0; i < myList.size(); i++) {
                    PosAndSpeed posAndSpeed = (PosAndSpeed) myList.get(i);
                    // lat is in minutes: the cast truncates it and the integer division by 60
                    // gives whole degrees. For example 3559.345 gives 59, and 3559.345 % 60 gives
                    // 19.345, so the label shows 59-19.345N. For -3559.345, Math.abs gives 59, the
                    // unsigned format gives 19.345, and the letter is S.
                    int WptLatitudeInDeg = Math.abs((int) posAndSpeed.lat / 60);
                    // The remainder keeps the sign of lat, which the empty negative prefix then
                    // hides.
                    String WptLatitudeInMin = df.format(posAndSpeed.lat % 60);
                    int WptLatitudeIndicator = 'N';
                    if (posAndSpeed.lat < 0) {
                        WptLatitudeIndicator = 'S';
                    }
                    int WptLongitudeInDeg = Math.abs((int) posAndSpeed.lng / 60);
                    String WptLongitudeInMin = df.format(posAndSpeed.lng % 60);
                    int WptLongitudeIndicator = 'E';
                    if (posAndSpeed.lng < 0) {
                        WptLongitudeIndicator = 'W';
                    }
                    // The first entry has no previous point, so it shows 0 deg and 0 nm. Each
                    // later entry shows the leg from the entry before it and adds that leg to the
                    // total.
                    if (i > 0) {
                        distanceInNm = PosAndSpeed.distanceInNm((PosAndSpeed) myList.get(i - 1), posAndSpeed);
                        bearingInDeg = PosAndSpeed.bearingInDeg((PosAndSpeed) myList.get(i - 1), posAndSpeed);
                        totalDistanceInNm += distanceInNm;
                    }
                    String WptName = posAndSpeed.name;
                    if (WptName == null) {
                        WptName = "";
                    }
                    String WptComment = posAndSpeed.comment;
                    if (WptComment == null) {
                        WptComment = "";
                    }
                    // The label shows the number from one, the name, the position in
                    // degrees-minutes with the hemisphere letter, the leg bearing and distance,
                    // the running total and the comment. An entry without a name or comment gets
                    // empty text there.
                    panel11.add(new Label((i + 1) + " " + WptName + ": " + WptLatitudeInDeg
                            + "-" + WptLatitudeInMin + (char) WptLatitudeIndicator + " " + WptLongitudeInDeg
                            + "-" + WptLongitudeInMin + (char) WptLongitudeIndicator + " " + ChartWord.doubleToString(bearingInDeg, 1)
                            + " deg " + ChartWord.doubleToString(distanceInNm, 3) + " nm" + " (total " + ChartWord.doubleToString(totalDistanceInNm, 3)
                            + " nm) " + WptComment), i);

                }

                // ReDraw All waypoints on Chart
                ChartWindow.chartComp.repaint();
            }

        } else {
            // Reached only for an action command that matches none of the branches above; error
            // then exits the program.
            error("no action registered");
        }

        // Runs after every handled button so that the changed label list is laid out and the frame
        // comes to the front.
        setVisible(true); // Unhides, (RE)validates, and brings frame to front
    }

    //////////////
    public StatusWindow() {
        // ChartVersion.name is used as the window title.
        super(ChartVersion.name);
        debug("StatusWindow ");
        // Counted here and uncounted in close.
        nwindows++;
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        // The help text goes to standard output once for each window built.
        println("\n" + help() + "\n");
// Window  
        setSize(300, 400);
        setLocation(0, 300);
        setBackground(Color.lightGray);
// There are several panels.  
//        
// Top panel
        panel = new Panel();
        // A grid with any number of rows and three columns. The labels added below fill it row by
        // row, and updateInfo and updateInfoMouse replace cells by their index: 1 course, 4 speed,
        // 7 and 8 latitude, 10 and 11 longitude, 13 time and 16 VMG.
        GridLayout thegrid = new GridLayout(0, 3);
        panel.setLayout(thegrid);
        Font theFont = new Font("TimesRoman", Font.PLAIN, 24);
        panel.setFont(theFont);
        // The empty cells are filled in by updateInfo and updateInfoMouse
        panel.add(new Label("Course"));
        // This and the other empty labels are placeholders whose position in the grid fixes the
        // indexes the update methods remove and re-add.
        panel.add(new Label(""));
        panel.add(new Label("degrees"));
        panel.add(new Label("Speed"));
        panel.add(new Label(""));
        panel.add(new Label("knots"));
        panel.add(new Label("Lat"));
        panel.add(new Label(""));
        panel.add(new Label(""));
        panel.add(new Label("Long"));
        panel.add(new Label(""));
        panel.add(new Label(""));
        panel.add(new Label("Time"));
        panel.add(new Label(""));
        panel.add(new Label("UTC"));
        panel.add(new Label("VMG  "));
        panel.add(new Label(""));
        panel.add(new Label("knots"));
        // A Frame's default layout is BorderLayout, so the top grid goes to the north edge.
        add("North", panel);

// Second panel for the waypoint list
        panel1 = new Panel();
        BorderLayout theLayout1 = new BorderLayout();
        panel1.setLayout(theLayout1);
        Font theFont1 = new Font("Helvetica", Font.PLAIN, 11);
        panel1.setFont(theFont1);

// Col 1 for several labels
        GridLayout gridLayout1 = new GridLayout(0, 1, 0, 0);
        // A single column of rows holds one label per waypoint, added by updateInfoMouse and
        // actionPerformed in list order.
        panel11 = new Panel();
        panel11.setLayout(gridLayout1);
        panel11.setFont(theFont1);

// Adding to its parent panel
        panel1.add("South", panel11);
        // The waypoint list takes the centre, so it only becomes visible when the frame is made
        // taller, as the help text says.
        add("Center", panel1);

// Fourth panel for GUI
        panel2 = new Panel();
        GridLayout gridLayout2 = new GridLayout(0, 1, 0, 0);
        panel2.setLayout(gridLayout2);
        Font theFont2 = new Font("Helvetica", Font.PLAIN, 12);
        // Negative gaps pull neighbouring labels together, and this one layout object is shared by
        // panels 3 to 6.
        FlowLayout flowLayout2 = new FlowLayout(FlowLayout.LEFT, -2, -4);
        GridLayout gridLayout3 = new GridLayout(1, 2);
        panel2.setFont(theFont2);

//for Mouse values panel2
        panel3 = new Panel();
        panel4 = new Panel();
        panel5 = new Panel();
        panel6 = new Panel();

//for UI panel2
        panel8 = new Panel();

        panel3.setFont(theFont2);
        panel4.setFont(theFont2);
        panel5.setFont(theFont2);
        panel6.setFont(theFont2);

        panel8.setFont(theFont2);

        panel3.setLayout(flowLayout2);
        panel4.setLayout(flowLayout2);
        panel5.setLayout(flowLayout2);
        panel6.setLayout(flowLayout2);

        // One row splits the waypoint label, the two boxes and the five buttons into equal
        // columns.
        panel8.setLayout(gridLayout3);

// UI: waypoint controls
        panel8.add(new Label("Waypoints"));
        // Two Checkboxes
        panel8.add(cboxAddWpt);
        panel8.add(cboxShowWpt);
        // GPX Format XML
        Button openWptButton = new Button("Open wpt");
        panel8.add(openWptButton);
        Button openRteButton = new Button("Open rte");
        panel8.add(openRteButton);
        Button saveAsButton = new Button("Save as");
        panel8.add(saveAsButton);
        // The label "Save" does not end with "as", which is how actionPerformed tells it from
        // "Save as".
        Button saveWptButton = new Button("Save");
        panel8.add(saveWptButton);

        Button clearAllButton = new Button("Clear all");
        panel8.add(clearAllButton);

        // The controls row is added first, so it appears above the mouse and ETA rows.
        panel2.add(panel8);

        // Listeners
        cboxAddWpt.addItemListener(this);
        cboxShowWpt.addItemListener(this);

        saveAsButton.addActionListener(this);
        saveWptButton.addActionListener(this);
        openWptButton.addActionListener(this);
        openRteButton.addActionListener(this);
        clearAllButton.addActionListener(this);

// Filling up panel2 with stuff 
// 1. Mouse Positions 
        panel3.add(new Label("Mouse pos     "));
        // Index 1 of panel3 is replaced by updateInfoMouse with the clicked position; panels 4, 5
        // and 6 use the same pattern at indexes 1 to 3.
        panel3.add(new Label(""));
        panel2.add(panel3);
// 2. Bearing and distance
        panel4.add(new Label("Bearing & dist"));
        panel4.add(new Label(""));
        panel2.add(panel4);
//3. ETA if steering dirctly
        panel5.add(new Label("ETA direct "));
        panel5.add(new Label(""));
        panel5.add(new Label(""));
        panel2.add(panel5);
//4. ETA if steering 90 degrees
        panel6.add(new Label("ETA 90deg"));
        panel6.add(new Label(""));
        panel6.add(new Label(""));
        panel6.add(new Label(""));
        panel2.add(panel6);
// Adding to its parent panel
        add("South", panel2);

        // pack sizes the frame to its panels, replacing the size set above.
        pack();
        debug("pack done");

        setVisible(true);
        debug("show done");

        // Key events are enabled for the frame, but no key handling is defined in this class.
        enableEvents(AWTEvent.KEY_EVENT_MASK);

        // The frame will not take keyboard focus when shown, so input stays with the window that
        // had it; both update methods repeat this call.
        this.setFocusableWindowState(false);
    }

    ////////////////////
    public void updateInfo(PosAndSpeed posAndSpeed) {
        // After close, GPS updates are ignored so that the hidden frame is not shown again.
        if (closed) {
            return;
        }
// Check validity of position
        if (posAndSpeed == null) {
            // A null fix marks the top grid red and keeps the old values on display.
            panel.setBackground(Color.red);
            panel.repaint();
            setVisible(true);
            return;
        }
        DecimalFormat df = new DecimalFormat("00.000"); // 12 34.545 
        df.setNegativePrefix("");
        // Speed is shown unrounded, exactly as delivered.
        speed = posAndSpeed.speed;

        // round to nearest deg
        int currentCourse = (int) (posAndSpeed.track + 0.5);
        // Adding 0.5 before the cast rounds to the nearest degree for non-negative tracks, for
        // example 179.6 becomes 180.
        course = currentCourse;

        // Same degrees-minutes split as in actionPerformed: lat in minutes, truncated and divided
        // by 60 for degrees, remainder for minutes.
        int latitudeInDeg = Math.abs((int) posAndSpeed.lat / 60);
        String latitudeInMin = df.format(posAndSpeed.lat % 60);
        int latitudeIndicator = 'N';
        if (posAndSpeed.lat < 0) {
            latitudeIndicator = 'S';
        }
        int longitudeInDeg = Math.abs((int) posAndSpeed.lng / 60);
        String longitudeInMin = df.format(posAndSpeed.lng % 60);
        int longitudeIndicator = 'E';
        if (posAndSpeed.lng < 0) {
            longitudeIndicator = 'W';
        }

        // A negative time of day is the sign for no valid GPS time, and the window turns red to
        // show it.
        if (posAndSpeed.gpsTimeOfDay < 0) {
            // Bad GPS signal, maybe NMEA receiver is turned off.
            setBackground(Color.red);
            // The frame background is set back to light gray at the end of this method, so after a
            // bad time only the top panel stays red.
            panel.setBackground(Color.red);
            panel.repaint();
        } else {
            // A valid time restores the normal colour from a previous red state.
            setBackground(Color.lightGray);
            panel.setBackground(Color.lightGray);
        }

// In StatusWindow the position is in decimal min (ddd-mm.mmm) to fit on fewer screen lines.
        String gpsTimeText = ChartWord.timeString(Math.round(posAndSpeed.gpsTimeOfDay));
        // Each cell is removed and a new label inserted at the same index, so the label count and
        // the other indexes stay unchanged.
        panel.remove(13);
        panel.add(new Label(("" + gpsTimeText)), 13);
        setVisible(true);
        panel.remove(11);
        panel.add(new Label(("" + (char) longitudeIndicator)), 11);
        setVisible(true);
        panel.remove(10);
        panel.add(new Label(("" + longitudeInDeg + "-" + longitudeInMin)), 10);
        setVisible(true);
        panel.remove(8);
        panel.add(new Label(("" + (char) latitudeIndicator)), 8);
        setVisible(true);
        panel.remove(7);
        panel.add(new Label(("" + latitudeInDeg + "-" + latitudeInMin)), 7);
        setVisible(true);

// Speed
        panel.remove(4);
        // The speed field keeps the same value for the VMG and ETA figures in other code.
        panel.add(new Label(("" + speed)), 4);
        setVisible(true);

// Heading
        panel.remove(1);
        // Index 1 is the course cell next to the "Course" label.
        panel.add(new Label(("" + currentCourse)), 1);

        // Painting through a Graphics taken from the frame redraws it at once instead of waiting
        // for a queued repaint.
        Graphics g = getGraphics();
        update(g);
        g.dispose();

        setVisible(true);

        // Repeated after the setVisible calls above so that showing the frame does not give it
        // focus.
        this.setFocusableWindowState(false);
        // Puts the frame background back to light gray even if the time check above set it red.
        setBackground(Color.lightGray);
    }

// updateInfo
    public void updateInfoMouse(PosAndSpeed lastGpsPos, PosAndSpeed mousePos) {
        DecimalFormat df = new DecimalFormat("00.000"); // 12 34.545 
        df.setNegativePrefix("");

        // The formatter is built before this check, but a closed window still returns without
        // changing anything.
        if (closed) {
            return;
        }
        setBackground(Color.lightGray);

        // Without a click position only the waypoint symbols are redrawn; the labels keep their
        // last values.
        if (mousePos == null) {
            showListOnChart(myList, cboxShowWpt.getState());
            return;
        }
        double distanceInNm = 0;
        double distanceInM = 0;
        double bearingDirectInDeg = 0;
        String etaDirectText = "";
        String vmgText = "";
        String etaDirectGpsTimeText = "";
        String eta90Text = "";
        String eta90GpsTimeText = "";
        String dist90Text = "";

        // Same degrees-minutes split as in updateInfo, applied to the clicked position.
        int mouseLatitudeInDeg = Math.abs((int) mousePos.lat / 60);
        String mouseLatitudeInMin = df.format(mousePos.lat % 60);
        int mouseLatitudeIndicator = 'N';
        if (mousePos.lat < 0) {
            mouseLatitudeIndicator = 'S';
        }
        int mouseLongitudeInDeg = Math.abs((int) mousePos.lng / 60);
        String mouseLongitudeInMin = df.format(mousePos.lng % 60);
        int mouseLongitudeIndicator = 'E';
        if (mousePos.lng < 0) {
            mouseLongitudeIndicator = 'W';
        }

        // Add Current Mouse Click Position To List Of Waypoints
        if (cboxAddWpt.getState() == true) {
            // Clicks become waypoints only while the add box is ticked.
            if (myList.size() == 0) {
                if (lastGpsPos != null) {
                    // The click takes the GPS time of day, which saveListToFileGpx later writes
                    // into the desc element.
                    mousePos.gpsTimeOfDay = lastGpsPos.gpsTimeOfDay;
                }

                //Add first mouse click to myList and panel11
                myList.add(mousePos);
                // The first waypoint has no leg, so its label shows only the position and the
                // total, which is zero after a clear.
                distanceInNm = 0;
                bearingDirectInDeg = 0;
                // Inserting at size - 1 appends the label, keeping the label order the same as the
                // list order.
                panel11.add(new Label((myList.size()) + ": " + mouseLatitudeInDeg
                        + "-" + mouseLatitudeInMin + (char) mouseLatitudeIndicator + " " + mouseLongitudeInDeg
                        + "-" + mouseLongitudeInMin + (char) mouseLongitudeIndicator + " " + " (total " + ChartWord.doubleToString(totalDistanceInNm, 3) + " nm)"), myList.size() - 1);

            } else {
                //if mousePos is not the last one then add it to the List
                if (!mousePos.equals(myList.getLast())) {
                    // A click equal to the last stored waypoint is skipped, so repeated updates
                    // for the same click add it only once.
                    if (lastGpsPos != null) {
                        mousePos.gpsTimeOfDay = lastGpsPos.gpsTimeOfDay;
                    }

                    //Add mouse click to List
                    myList.add(mousePos);

                    // Add to the text list
                    distanceInNm = PosAndSpeed.distanceInNm((PosAndSpeed) myList.get(myList.size() - 2), mousePos);
                    // The leg runs from the waypoint before this one, at size - 2 now that the
                    // click has been appended.
                    bearingDirectInDeg = PosAndSpeed.bearingInDeg((PosAndSpeed) myList.get(myList.size() - 2), mousePos);
                    totalDistanceInNm += distanceInNm;

                    panel11.add(new Label((myList.size()) + ": " + mouseLatitudeInDeg
                            + "-" + mouseLatitudeInMin + (char) mouseLatitudeIndicator + " " + mouseLongitudeInDeg
                            + "-" + mouseLongitudeInMin + (char) mouseLongitudeIndicator + " " + ChartWord.doubleToString(bearingDirectInDeg, 1) + " deg " + ChartWord.doubleToString(distanceInNm, 3)
                            + " nm" + " (total " + ChartWord.doubleToString(totalDistanceInNm, 3) + " nm)"), myList.size() - 1);

                    // Reset so that, without a GPS fix, the bearing and distance row below shows
                    // zero rather than the leg just added.
                    distanceInNm = 0;
                    bearingDirectInDeg = 0;

                } // Add A Mouse Click if it is not the same as previous one

            } // handle myList not empty

        } // Mouse Position List Added To CBox Enabled

        // Without a GPS fix the bearing, distance and ETA rows keep their zero or empty defaults.
        if (lastGpsPos != null) {
            // ETA if steering directly to dest
            distanceInNm = PosAndSpeed.distanceInNm(lastGpsPos, mousePos);
            // Distance in nautical miles is scaled by PosAndSpeed.meters_per_minute to give
            // metres, one nautical mile being one minute of arc.
            distanceInM = PosAndSpeed.meters_per_minute * distanceInNm;
            bearingDirectInDeg = PosAndSpeed.bearingInDeg(lastGpsPos, mousePos);
            // If distance to dest and speed are non-zero then calculate Estimated Time To Arrival if steering directly
            if (distanceInNm > 0.001 / 2 && lastGpsPos.speed > 0.01) {
                // Speed is in knots, so nautical miles times 3600 divided by knots gives seconds.
                // For example 2 nm at 4 knots gives 1800 s, shown as 0h 30m 0s. The guard above
                // avoids dividing by a speed near zero and skips distances under half a thousandth
                // of a mile.
                double timeToDestInSec = distanceInNm * 60 * 60 / lastGpsPos.speed;
                double timeToDestInMin = timeToDestInSec / 60;
                double timeToDestInHour = timeToDestInMin / 60;
                // Hours, minutes and seconds are taken by truncating and subtracting the whole
                // larger units; the seconds are rounded.
                etaDirectText = ((int) timeToDestInHour) + "h "
                        + ((int) (timeToDestInMin - (int) timeToDestInHour * 60)) + "m "
                        + Math.round(timeToDestInSec - (int) timeToDestInMin * 60)
                        + "s";

                // The arrival time is only shown when the GPS supplied a time of day, since a
                // negative value means there is none.
                if (lastGpsPos.gpsTimeOfDay >= 0) {
                    // ETA correct if time taken from NMEA sentences, not computers real time clock.
                    // A negative gpsTimeOfDay means there is no valid GPS time.
                    long etaDirectGpsTime = (long) (60 * 60 * 1000 * distanceInNm / lastGpsPos.speed) + lastGpsPos.gpsTimeOfDay;
                    // The travel time is added in milliseconds, so gpsTimeOfDay is taken in the
                    // same unit here.
                    etaDirectGpsTimeText = " (" + ChartWord.timeString(Math.round(etaDirectGpsTime)) + " UTC)";
                }
                // VMG is speed times the cosine of the angle between track and bearing. For
                // example 6 knots on track 30 with the target at 90 gives 6 times cos 60, that is
                // 3.00 knots. Math.abs does not change the cosine.
                double vmg = lastGpsPos.speed * Math.cos(Math.abs((lastGpsPos.track - bearingDirectInDeg) / 180 * Math.PI));
                vmgText = "" + ChartWord.doubleToString(vmg, 2);

                // Distance along the current course to the turning point, then across to the destination
                double distToTurn = Math.abs(distanceInNm * Math.cos(Math.abs((lastGpsPos.track - bearingDirectInDeg) / 180 * Math.PI)));
                // The path keeps the current track to the point abeam the target, then turns 90
                // degrees. For example a target 10 nm away at 60 degrees off the track gives 5 nm
                // to the turn plus 8.66 nm across, 13.66 nm in all.
                double dist90 = distToTurn + Math.abs(distanceInNm * Math.sin(Math.abs((lastGpsPos.track - bearingDirectInDeg) / 180 * Math.PI)));

                // Same seconds formula as the direct ETA, using the longer two-leg distance.
                double timeToDest90InSec = dist90 * 60 * 60 / lastGpsPos.speed;
                double timeToDest90InMin = timeToDest90InSec / 60;
                double timeToDest90InHour = timeToDest90InMin / 60;
                // Shown in the same h m s form as the direct estimate.
                eta90Text = ((int) timeToDest90InHour) + "h "
                        + ((int) (timeToDest90InMin - (int) timeToDest90InHour * 60)) + "m "
                        + Math.round(timeToDest90InSec - (int) timeToDest90InMin * 60)
                        + "s";

                if (lastGpsPos.gpsTimeOfDay >= 0) {
                    // ETA correct if time taken from NMEA sentences, not computers real time clock.
                    // A negative gpsTimeOfDay means there is no valid GPS time.
                    long eta90GpsTime = (long) (60 * 60 * 1000 * dist90 / lastGpsPos.speed) + lastGpsPos.gpsTimeOfDay;
                    eta90GpsTimeText = " (" + ChartWord.timeString(Math.round(eta90GpsTime)) + " UTC)";
                }
                // Time to the turning point, for example 5 nm at 5 knots gives 3600 s.
                double timeToTurnInSec = distToTurn * 60 * 60 / lastGpsPos.speed;
                double timeToTurnInMin = timeToTurnInSec / 60;
                // Shown in minutes and seconds only, so 3600 s reads " [60m 0s]".
                dist90Text = " [" + (int) timeToTurnInMin + "m " + Math.round(timeToTurnInSec - (int) timeToTurnInMin * 60) + "s]";
            }
        }
// Update mouse position and ETA labels
        panel3.remove(1);
        // Index 1 of panel3 holds the clicked position in the same degrees-minutes form as the
        // waypoint list.
        panel3.add(new Label(("" + mouseLatitudeInDeg + "-" + mouseLatitudeInMin + (char) mouseLatitudeIndicator + " " + mouseLongitudeInDeg
                + "-" + mouseLongitudeInMin + (char) mouseLongitudeIndicator)), 1);
        setVisible(true);

// Bearing and distance
        panel4.remove(1);
        // The distance in metres is rounded by adding 0.5 before the cast.
        panel4.add(new Label(("" + ChartWord.doubleToString(bearingDirectInDeg, 1)
                + " deg "
                + ChartWord.doubleToString(distanceInNm, 3)
                + " nm"
                + " (" + ((int) (distanceInM + 0.5)) + " m)")), 1);
        setVisible(true);

// ETA if steering directly
        panel5.remove(1);
        // Empty text clears the old estimate when no estimate could be made.
        panel5.add(new Label(("" + etaDirectText)), 1);
        setVisible(true);
// GPS time
        panel5.remove(2);
        panel5.add(new Label(("" + etaDirectGpsTimeText)), 2);
        setVisible(true);

// ETA if steering 90 degrees to dest
        panel6.remove(1);
        // Panel6 index 1 holds the two-leg duration, index 2 its UTC arrival and index 3 the time
        // to the turn.
        panel6.add(new Label(("" + eta90Text)), 1);
        setVisible(true);
// GPS time
        panel6.remove(2);
        panel6.add(new Label(("" + eta90GpsTimeText)), 2);
        setVisible(true);
        // Cell 3 is the one the help text says may need a wider window to show.
        panel6.remove(3);
        panel6.add(new Label(("" + dist90Text)), 3);
// VMG
        panel.remove(16);
        // Cell 16 is the VMG value in the top grid; it becomes empty when no estimate is made.
        panel.add(new Label(("" + vmgText)), 16);
        setVisible(true);
        this.setFocusableWindowState(false);
        // Waypoints are drawn after the labels are updated, on every click, not only when one is
        // added.
        showListOnChart(myList, cboxShowWpt.getState());

    } // updateInfoMouseClicks

    /**
     * Writes the list as OziExplorer waypoints with CRLF line ends; positions are in degrees,
     * found by dividing the stored minutes by 60. No code in this class calls it.
     */
    String saveListToFileOzi(LinkedList list, String theFileName) {
        // An empty list writes nothing and returns a message in place of a file name.
        if (list.size() == 0) {
            return "Did not save an empty file!";
        }

        String WaypointFileName;
        // Without a given name the file is named from the current time in seconds.
        if (theFileName == null) {
            long timeInSec = System.currentTimeMillis() / 1000;
            WaypointFileName = "ChartPlotter-" + timeInSec + ".WPT";
        } else {
            WaypointFileName = theFileName;
        }

        // The length check lets an empty given name skip writing, and the empty name is returned.
        if (WaypointFileName.length() > 0) {
            debug("opened waypoint file: " + WaypointFileName);
            try {
                // Opened in append mode, so writing to an existing file adds a second header and
                // block of points after the old content.
                FileWriter fileWriter = new FileWriter(WaypointFileName, true);
                // The four header lines are written before any point, each ending in CRLF.
                String s = "OziExplorer Waypoint File Version 1.1";
                s += "\r\nWGS 84";
                s += "\r\nReserved 2";
                s += "\r\ngarmin";
                fileWriter.write(s + "\r\n");
                // Waypoint names are E followed by the position in the list counted from one, for
                // example E1 for the first.
                for (int i = 0; i < list.size(); i++) {
                    // The list stores minutes, so dividing by 60 gives the degrees the file holds.
                    double latInDeg = ((PosAndSpeed) list.get(i)).lat / 60;
                    double lngInDeg = ((PosAndSpeed) list.get(i)).lng / 60;
                    String wptName = "E";
                    wptName += i + 1;
                    String str = "";
                    str += (i + 1) + "," + wptName + "," + latInDeg + "," + lngInDeg + ","
                            + ",0,1,3," + "0,65535," + ChartVersion.name + ","
                            + "0,0,0,-777,6,0,17,0,10.0,2,"
                            + ",,,";

                    debug(str);

                    // Each record is followed by carriage return 13 and line feed 10, giving a
                    // CRLF line end.
                    fileWriter.write(str);
                    fileWriter.write(13);
                    fileWriter.write(10);
                } // for loop
                fileWriter.close();
                debug("closed waypoint file: " + WaypointFileName);
            } //try

            catch (IOException e) {
                // A write failure ends the application through error.
                error("" + e);
            }
        } // Write waypoints to file

        return WaypointFileName;
    } // Save List to file OZI format

    /**
     * Parses a GPX file and returns one PosAndSpeed for each element named gpxTag anywhere in the
     * document. Any parse or read failure is printed and the entries collected so far are
     * returned, possibly none.
     */
    LinkedList readFileGPX(String theFileName, String gpxTag) {
        LinkedList list = new LinkedList();

        try {
            // The parser is set up not to fetch external entities or DTDs, so only the named file
            // itself is read.
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // These feature names come from the SAX and Xerces parsers; a parser that does not
            // know one throws here, and the Throwable handler then prints it and an empty list is
            // returned.
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // Parses the whole file into memory before any point is read.
            Document doc = dBuilder.parse(new File(theFileName));

            //optional, but recommended
            doc.getDocumentElement().normalize();

            debug("Root element of the doc is "
                    + doc.getDocumentElement().getNodeName());

            // getElementsByTagName matches at every depth, so rtept elements inside any rte, and
            // wpt elements anywhere, are all collected in document order.
            NodeList listOfWaypoints = doc.getElementsByTagName(gpxTag);
            int totalWaypoints = listOfWaypoints.getLength();
            debug("Total no of wpt : " + totalWaypoints);
            // Only element nodes are read.
            for (int waypt = 0; waypt < listOfWaypoints.getLength(); waypt++) {
                Node waypoint = listOfWaypoints.item(waypt);
                if (waypoint.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) waypoint;
                    NamedNodeMap attr = eElement.getAttributes();
                    PosAndSpeed wpt = new PosAndSpeed();
                    // Exactly the first two attributes are read and told apart by name: a name
                    // starting with lat sets the latitude, and any other sets the longitude. An
                    // element with fewer than two attributes ends the read with an exception that
                    // the Throwable handler prints, and the earlier entries are returned.
                    for (int index = 0; index < 2; ++index) {
                        Node curr = attr.item(index);
                        String nodeName = curr.getNodeName(), nodeValue = curr.getNodeValue();
                        // Matched by name because the attribute map need not keep the order
                        // written in the file.
                        if (nodeName.startsWith("lat")) {
                            try {
                                double d = Double.valueOf(nodeValue.trim()).doubleValue();
                                debug("double d = " + d);
                                // Degrees are stored as minutes, for example 59.3225 becomes
                                // 3559.35.
                                wpt.lat = 60 * d;
                            } catch (NumberFormatException ex) {
                                debug("NumberFormatException: " + ex.getMessage());
                            }
                        } else {
                            // A value that does not parse as a number leaves that coordinate at
                            // its default value and the point is still added.
                            try {
                                double d = Double.valueOf(nodeValue.trim()).doubleValue();
                                debug("double d = " + d);
                                // Longitude is scaled to minutes in the same way.
                                wpt.lng = 60 * d;
                            } catch (NumberFormatException ex) {
                                debug("NumberFormatException: " + ex.getMessage());
                            }
                        }
                    } // for loop getting lat and lon
 
                    // getElementsByTagName searches all descendants, and only the first match is
                    // used. An empty element has no text child and is passed over.
                    Element nameElement = (Element) eElement.getElementsByTagName("name").item(0);  
                    if (nameElement != null && nameElement.hasChildNodes()) {
                        NodeList nlList= nameElement.getChildNodes();          
                        debug("Waypoint Name : " + nlList.item(0).getNodeValue().trim());
                        wpt.name = nlList.item(0).getNodeValue().trim();
                    }
                    
                    // The GPX desc text becomes the comment shown at the end of the waypoint
                    // label.
                    Element cmtElement = (Element) eElement.getElementsByTagName("desc").item(0);  
                    if (cmtElement != null && cmtElement.hasChildNodes()) {
                        NodeList nlList= cmtElement.getChildNodes();          
                        debug("Comment : " + nlList.item(0).getNodeValue().trim());
                        wpt.comment = nlList.item(0).getNodeValue().trim();
                    }
                    
                    // The symbol is only passed to debug, so it has no effect on the waypoint.
                    Element symElement = (Element) eElement.getElementsByTagName("sym").item(0);  
                    if (symElement != null && symElement.hasChildNodes()) {
                        NodeList nlList= symElement.getChildNodes();          
                        debug("Symbol : " + nlList.item(0).getNodeValue().trim());
                    }

                    // The type is also only passed to debug and is not stored.
                    Element typeElement = (Element) eElement.getElementsByTagName("type").item(0);  
                    if (typeElement != null && typeElement.hasChildNodes()) {
                        NodeList nlList= typeElement.getChildNodes();          
                        debug("Type : " + nlList.item(0).getNodeValue().trim());
                    }

                    // Every element read is added, even one whose coordinates failed to parse.
                    list.add(wpt);
                }
            } // forloop
        } catch (SAXParseException err) {
            // A syntax error prints its position, and whatever was collected before it is
            // returned.
            System.out.println("** Parsing error" + ", line "
                    + err.getLineNumber() + ", uri " + err.getSystemId());
            System.out.println(" " + err.getMessage());

        } catch (SAXException e) {
            // A wrapped exception is printed in place of its wrapper when there is one.
            Exception x = e.getException();
            ((x == null) ? e : x).printStackTrace();

        } catch (Throwable t) {
            // Any other failure, including a missing file, is printed and does not reach the
            // caller.
            t.printStackTrace();
        }
        // Never null; an empty list means nothing was read.
        return list;
    }

    String saveListToFileGpx(LinkedList list, String theFileName) {
        // Waypoint saves use the wpt tag.
        return saveListToFileGpx(list, theFileName, "wpt");
    } // Save List to file GPX format

    /**
     * Writes the list as GPX 1.1 elements named gpxTag and returns the file name written, or a
     * message when nothing is saved. It then copies the file to ChartPlotter-latest-<tag>.GPX.
     */
    String saveListToFileGpx(LinkedList list, String theFileName, String gpxTag) {
        // An empty list writes no file, and the message is returned where callers expect a file
        // name.
        if (list.size() == 0) {
            return "Did not save an empty file!";
        }

        String WaypointFileName;
        // The default name carries the tag and the current time in whole seconds, for example
        // ChartPlotter-rtept-<seconds>.GPX.
        WaypointFileName = "ChartPlotter-" + gpxTag + "-" + System.currentTimeMillis() / 1000 + ".GPX";
        // A given name replaces the timestamped default.
        if (theFileName != null) {
            WaypointFileName = theFileName;
        }

        if (WaypointFileName.length() > 0) {
            debug("opened waypoint file: " + WaypointFileName);
            try {
                // Opened for overwriting, so saving to an existing file replaces its contents.
                FileWriter fileWriter = new FileWriter(WaypointFileName, false);
                // The header declares GPX 1.1 and its schema; every line ends in CRLF.
                String s = "<?xml version=\"1.1\"?>";
                s += "\r\n<gpx";
                s += "\r\n version=\"1.1\"";
                s += "\r\n creator=\"http://www.plotter-maker.example/chartplotter\"";
                s += "\r\n  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
                s += "\r\n  xmlns=\"http://www.topografix.com/GPX/1/1\" ";
                s += "\r\n  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 ";
                s += "\r\nhttp://www.topografix.com/GPX/1/1/gpx.xsd\">";
                fileWriter.write(s + "\r\n");
                // A route needs its points wrapped in one rte element, which waypoint files do not
                // have.
                if (gpxTag.equals("rtept")) {
                    fileWriter.write("<rte>\r\n");    // route points belong inside a route
                }
                for (int i = 0; i < list.size(); i++) {
                    // Stored minutes are divided by 60 because GPX uses decimal degrees.
                    double latInDeg = ((PosAndSpeed) list.get(i)).lat / 60;
                    double lngInDeg = ((PosAndSpeed) list.get(i)).lng / 60;
                    String str = "";
                    // The lat and lon attributes use the default string form of a Java double.
                    str += "<" + gpxTag + " lat=\"" + latInDeg + "\" lon=\"" + lngInDeg + "\">";
                    if (((PosAndSpeed) list.get(i)).name != null) {
                        // The ampersand is replaced first, so the ampersands brought in by the
                        // later lt and gt replacements are not escaped a second time.
                        str += "\r\n<name>" + ((PosAndSpeed) list.get(i)).name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</name>";
                    } else {
                        // An unnamed point gets E followed by its position from one, for example
                        // E3.
                        str += "\r\n<name>E" + (i + 1) + "</name>";
                    }
                    // The description holds the GPS time of day taken when the point was clicked,
                    // followed by UTC.
                    str += "\r\n<desc> " + ChartWord.timeString(((PosAndSpeed) list.get(i)).gpsTimeOfDay) + " UTC</desc>";
                    str += "\r\n<sym>Dot</sym>";
                    str += "\r\n</" + gpxTag + ">";
                    debug(str);
                    fileWriter.write(str + "\r\n");

                } // for loop
                // Closes the rte element opened before the loop.
                if (gpxTag.equals("rtept")) {
                    fileWriter.write("</rte>\r\n");
                }
                // The closing gpx tag has no line end after it.
                fileWriter.write("</gpx>");
                fileWriter.close();
                debug("closed waypoint file: " + WaypointFileName);
            } //try
            catch (IOException e) {
                // The waypoints stay in the list, to be saved elsewhere; the message is returned in
                // place of a file name.
                return "Could not save: " + e;
            }

            // Also copy the file to ChartPlotter-latest-<tag>.GPX
            try {
                // Both channels start as null so that the finally block closes only the streams
                // that were opened.
                FileChannel srcChannel = null;
                FileChannel dstChannel = null;

                try {
                    // The copy reads back the file just written.
                    srcChannel = new FileInputStream(WaypointFileName).getChannel();
                    // The latest name has no timestamp, so each save with this tag replaces the
                    // previous copy.
                    dstChannel = new FileOutputStream("ChartPlotter-latest-" + gpxTag + ".GPX").getChannel(); // Destination

                    // Copies the whole file in one transfer from position 0 for the source's full
                    // size.
                    srcChannel.transferTo(0, srcChannel.size(), dstChannel);
                } finally {
                    // Both channels are closed whether or not the transfer succeeded.
                    if (srcChannel != null) {
                        srcChannel.close();
                    }
                    if (dstChannel != null) {
                        dstChannel.close();
                    }
                }
            } catch (IOException e) {
                // A failed copy ends the application through error, even though the main file was
                // already written.
                error("" + e);
            }
        } // Write waypoints to file

        // On success this is the file name that was written, which the callers print.
        return WaypointFileName;
    }

    /**
     * Draws a numbered symbol for each waypoint on the current chart; it returns without drawing
     * when the list is empty or the show box is unticked.
     */
    void showListOnChart(LinkedList list, boolean show) {
        // The empty check comes first because the last-entry drawing below needs at least one
        // entry.
        if (list.size() == 0 || show == false) {
            return;
        }

        // All entries but the last are drawn in red and numbered from one; for example with three
        // points, 1 and 2 are red.
        for (int i = 0; i < list.size() - 1; i++) {
            Point point = ChartWindow.chartSelector.currentChartData.transPos((PosAndSpeed) (list.get(i)));
            ChartWindow.chartComp.drawWaypointSymbol(point, (i + 1), Color.RED, ((PosAndSpeed) (list.get(i))).name);
        }
        // Last wpt Colored Differently (BLACK)
        int i = list.size() - 1;
        // The newest waypoint is drawn in black with its number, for example 3 of 3, so it stands
        // out from the others.
        Point point = ChartWindow.chartSelector.currentChartData.transPos((PosAndSpeed) (list.get(i)));
        ChartWindow.chartComp.drawWaypointSymbol(point, (i + 1), Color.BLACK, ((PosAndSpeed) (list.get(i))).name);
    } // showListOnChart()

    /**
     * Closes the window.
     */
    void close() {
        // Called from the window-closing handler; the frame is hidden rather than disposed.
        debug("close");
        // Keeps the shared window count in step with the constructor's increment.
        nwindows--;
        debug("nwindows=" + nwindows);

        // Clearing the list, the labels and the total, then repainting, removes this window's
        // waypoints from the chart.
        while (myList.size() > 0) {
            myList.removeLast();
        }
        // The labels are emptied to match the now empty list, as Clear does.
        panel11.removeAll();
        totalDistanceInNm = 0;
        ChartWindow.chartComp.repaint();

        // Makes updateInfo and updateInfoMouse return at once, so later GPS data or clicks do not
        // show the frame again.
        closed = true;
        // Hides the frame; its components remain and can be shown again.
        setVisible(false);
    }

} // StatusWindow
