/*
 * Runs a window for calibrating a chart image: the user places a mark on the image, ties it to a
 * geographic position or to the ends of a scale bar, and saves the result. Menu items built in
 * createMenu call methods that read the current mark from the ShowImageComponent and store results
 * in the shared ChartData. Most of these methods end by printing helpText, whose advice depends on
 * the reference count, the scale bar state and needSave. The needSave and needAdd flags connect
 * saveData, addToChartList, loadImage and close: loadImage asks about both kinds of pending work,
 * and close asks only about unsaved data. The constructor must create the component before it
 * loads an image and places the component in a scroll pane.
 */
package talmevex;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class ShowImage extends Frame  implements SubscriberInterface {
	private static final long serialVersionUID = -414086022479826927L;
	ShowImageComponent plot_area;
	/**
	 * Static count of open ShowImage frames. close exits the JVM when the count drops to zero and
	 * otherwise only disposes this frame.
	 */
	static int nwindows=0;
	ScrollPane sp;
	
	/**
	 * Every calibration step writes into this object. loadImage replaces it with a fresh one, and
	 * fileExistWarning may replace it with data read from an existing file.
	 */
	ChartData chartData=new ChartData();
	String name;
	/**
	 * Passed unchanged to RefDialog and ScaleDialog. This class never reads it itself.
	 */
	Integer state=new Integer(0);

	/**
	 * Built from the image name by changeName, using ChartSelector.defaultFileNameExtension. It is
	 * relative and is always used after dir.
	 */
	String data_file_name;
	/**
	 * Set when a reference point is added. Cleared by a successful write in saveData or when a new
	 * image is loaded.
	 */
	boolean needSave=false;
	String dir="";
	/**
	 * Set after the data files are written. Cleared by addToChartList or close.
	 */
	boolean needAdd=false;
	/**
	 * Image pixel positions of the two scale bar ends. Both are reset to null on each image load.
	 */
	Point scale_begin=null;
	Point scale_end=null;
	String chart_list_file_name="charts.cfg";
	
	/**
	 * Exits with status 0 after printing, so any IOException passed here ends the whole program.
	 */
	static void error(String message) {
		System.err.println("ChartThread: "+message);
		System.exit(0);
	}
	public static void debug(String message) {
	}
	
	public static void println(String message) {
		System.out.println(message);
	}


	
	void usage() {
		println("Usage: java ShowImage [switches] <image file name>");
		println("");
		System.exit(0);
	}		
	
	void createMenu() {

		MenuBar mb=new MenuBar();

			Menu fm=new Menu("File");
		
		MenuItem save=new MenuItem("Save data",new MenuShortcut('A'));

		save.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				saveData();
			}
		
		} );
		fm.add(save);

		MenuItem saveAdd=new MenuItem("Save and add to list");

		saveAdd.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				saveAndAddToList();
			}
		
		} );
		fm.add(saveAdd);
	
		MenuItem load=new MenuItem("Load image",new MenuShortcut('L'));
		setMenuBar(mb);
	
		load.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				loadImage();
			}
		
		} );
		fm.add(load);
	
		// Exit takes the same path through close() as the window's close button, so the
		// unsaved-data prompt applies to both.
		MenuItem exit=new MenuItem("Exit",new MenuShortcut('C'));
		setMenuBar(mb);
	
		exit.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				close();
			}
		
		} );
		fm.add(exit);
	
		mb.add(fm);

		Menu em=new Menu("Edit");
		
		MenuItem ref=new MenuItem("Add ref",new MenuShortcut('R'));


		ref.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				addRef();
			}
		} );
		em.add(ref);

		MenuItem scale_begin=new MenuItem("set scale begin",new MenuShortcut('B'));


		scale_begin.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				scale_begin();
			}
		} );
		em.add(scale_begin);

		MenuItem scale_end=new MenuItem("set scale end",new MenuShortcut('E'));


		scale_end.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				scale_end();
			}
		} );
		em.add(scale_end);

		MenuItem scale_length=new MenuItem("set scale length",new MenuShortcut('G'));


		scale_length.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				scale_length();
			}
		} );
		em.add(scale_length);

		MenuItem datum=new MenuItem("Set datum",new MenuShortcut('D'));


		datum.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				datum();
			}
		} );
		em.add(datum);

		MenuItem remark=new MenuItem("Set info",new MenuShortcut('I'));
		setMenuBar(mb);
	
		remark.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				remark();
			}
		} );
		em.add(remark);
	
		mb.add(em);

		Menu hm=new Menu("Help");
		
		MenuItem help1=new MenuItem("Help",new MenuShortcut('H'));
	
		help1.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				help();
			}
		
		} );
		hm.add(help1);
	
		MenuItem about=new MenuItem("About");
	
		about.addActionListener( new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				about();
			}
		
		} );
		hm.add(about);
	
		mb.add(hm);
		mb.setHelpMenu(hm);
	
		// This call installs the bar after all three menus have been added, and the frame is then
		// shown.
		setMenuBar(mb);
		setVisible(true);

	}
	
		/**
		 * Needs at least one reference point and a current mark. The stored value is the copy
		 * returned by getPoint, so later moves of the mark do not change it. Unlike addRef, this
		 * method leaves the mark on the image.
		 */
		synchronized void scale_begin() {
			Point p=plot_area.getPoint();
			if (chartData.nref<1) {
				OkDialog.popUp(this,"Not possible now","At least one ref point must be added first");
			} else if (p==null) {
					debug("not possible now");
					OkDialog.popUp(this,"Not possible now","Mark a point on the map first.");
			} else {
				scale_begin=p;
			}
			println("");
			println(helpText());
		}

		/**
		 * Same checks as scale_begin. The stored end is used by scale_length together with the
		 * begin point.
		 */
		synchronized void scale_end() {
			Point p=plot_area.getPoint();
			if (chartData.nref<1) {
				OkDialog.popUp(this,"Not possible now","At least one ref point must be added first");
			} else if (p==null) {
					debug("not possible now");
					OkDialog.popUp(this,"Not possible now","Mark a point on the map first.");
			} else {
				scale_end=p;
			}
			println(helpText());
		}


		/**
		 * Takes the pixel length of the bar as the straight-line distance between its ends. For
		 * example, begin (10,20) and end (40,60) give dx=30, dy=40 and 50 pixels; if 100 m is
		 * entered, meters_per_pixel becomes 2.0. sl.length is read right after ScaleDialog is
		 * constructed, so the dialog must be filled in before its constructor returns.
		 */
		synchronized void scale_length() {
			if (chartData.nref<1) {
				OkDialog.popUp(this,"Not possible now","At least one ref point must be added first");
			} else if (scale_begin==null) {
					debug("not possible now");
					OkDialog.popUp(this,"Not possible now","Mark scale bar begin on the map first.");
			} else if (scale_end==null) {
					debug("not possible now");
					OkDialog.popUp(this,"Not possible now","Mark scale bar end on the map first.");
			} else {
				double dx,dy,pl;
				dx=scale_end.x-scale_begin.x;
				dy=scale_end.y-scale_begin.y;
				pl=Math.sqrt(dx*dx+dy*dy);
				ScaleBarLength sl=new ScaleBarLength();
				sl.pixels=pl;
				new ScaleDialog(this,"Enter length of scale bar in meters",sl,state);
				debug("scale length done "+sl+" m "+pl+" pixels ");
				chartData.meters_per_pixel=sl.length/sl.pixels;
			}
			println(helpText());
		}

		/**
		 * The branches are tested in order. Reference counts of 0, 1 and 2 are handled first, with
		 * the advice depending only on whether a mark exists. With more points, an incomplete
		 * scale bar is reported next, then pending unsaved data, and otherwise the chart counts as
		 * done.
		 */
		String helpText() {
			String h;
			if (chartData.nref==0) {
				if (plot_area.getPoint()==null) {
					h=("First thing to do is to add reference points. " +
						"You need to give at least 3 reference points. " +
						"Use the mouse to mark a known position on the chart.");
				} else {
					h=("Use the edit menu and do \"add ref\" " +
						"to specify which geo-position the mark is at. " +
						"You can use arrow keys to fine tune the mark position first if you wish.");
				}
			} else if (chartData.nref==1) {
				if (plot_area.getPoint()==null) {
					h=("At least two more reference points or a scale bar are needed, " +
							"place a new mark on the chart.");
				} else {
					h=("Use the edit menu and do \"add ref\" " +
						"to specify which geo-position the mark is at or set start position of scale bar.");
				}
				
			} else if (chartData.nref==2) {
				if (plot_area.getPoint()==null) {
					h=("At least one more reference point is needed, " +
							"place a new mark on the chart.");
				} else {
					h=("Use the edit menu and do \"add ref\" " +
						"to specify which geo-position the mark is at or set a scale bar.");
				}
			} else if (scale_begin!=null && scale_end==null) {
				h="You have a start point for scale bar. Now end point is needed. "+
					"Mark its position and do \"set scale end\"";
			} else if (scale_begin!=null && scale_end!=null && chartData.meters_per_pixel==0){
				h=("You have start and end points for scale bar. " +
					"Now tell us how long it is using \"set scale length\".");
			} else if (needSave) {
				h=("You have enough calibration data, " +
						"it is now possible to do \"save data\" in file menu.");
				if (chartData.nref==2) {
					h+=" However it is recomended that you add 2 more reference points (for better accuracy).";
				}
				// With exactly three points, one more is suggested so that mistakes can be
				// detected.
				if (chartData.nref==3) {
					h+=" However it is recomended that you add 1 more reference point (helps to detect mistakes)";
				}
			} else {
				h=("This chart is done. Do \"load image\" to calibrate another or \"Exit\".");
			}
			return(h);
		}

		/**
		 * Shows the same guidance text in a dialog instead of on the console.
		 */
		synchronized void help() {
			debug(helpText());
			OkDialog.popUp(this,"CalibrateChart Help", helpText());
		}
	
		synchronized void about() {
			debug("about!");
			OkDialog.popUp(this,"About CalibrateChart",
					"Alex and Sam Exampleson Chart Plotter. "+
					ChartVersion.name+
					" Distributed under Gnu Public License by www.chartmaker.example");
		}
	
	
		/**
		 * Opens RefDialog with the current mark and a placeholder ReferencePoint. When the point
		 * is accepted, it is added, needSave is set and the mark is removed, so the next point
		 * needs a fresh mark.
		 */
		synchronized void addRef() {
			Point p=plot_area.getPoint();
			if (p==null) {
				debug("not possible now");
				OkDialog.popUp(this,"Not possible now","Mark a known position on the map first.");
			} else {
				debug("opening ref dialog");
				println("In the \"enter new reference point\" dialog window:");
				println("Give latitude in this format: 12S34.56 or 12N34.56");
				println("Give longitude in this format: 12E34.56 or 12W34.56");
				ReferencePoint rp=new ReferencePoint("-10000 -10000 0N0 0E0");
				new RefDialog(this,"Enter new reference point", p, rp,state);
				// the dialog leaves the placeholder coordinates untouched when canceled
				if (rp.x>-10000 && rp.x>-10000) {
					chartData.addRefPoint(rp);
					needSave=true;
					plot_area.removePoint();
					println("Reference point number "+chartData.nref+" added");
				} else {
					println("add ref was canceled");
				}
			}
			debug("ref done");
			println("");
			println(helpText());
		}
		/**
		 * Only ever widens the north/south/east/west box so that it includes pos; it never shrinks
		 * the box.
		 */
		void test_and_set_map_border(PosAndSpeed pos) {
			debug("testing pos "+pos);
			if (pos.lat<chartData.south) chartData.south=pos.lat;
			if (pos.lat>chartData.north) chartData.north=pos.lat;
			if (pos.lng<chartData.west) chartData.west=pos.lng;
			if (pos.lng>chartData.east) chartData.east=pos.lng;
		}
	
		/**
		 * Calibrates first, because transPos depends on the calibration. It then takes the image
		 * size from the component's preferred size and extends the borders with two points inset
		 * 1/20 from opposite corners. For an 800x600 image these are (40,30) and (760,570), using
		 * integer division.
		 */
		void findLimits() {
			chartData.findCalibrationParams();

			Dimension windowDim=plot_area.getPreferredSize();
		
			chartData.imageHeight=windowDim.height;
			chartData.imageWidth=windowDim.width;
	
			Point p=new Point(windowDim.width*1/20,windowDim.height*1/20); // upper left
			debug("upper left "+p);
			test_and_set_map_border(chartData.transPos(p));
			p=new Point((windowDim.width*19)/20,(windowDim.height*19)/20); // lower right
			debug("lower right "+p);
			test_and_set_map_border(chartData.transPos(p));

			chartData.setBorder();
		}

		/**
		 * Returns the index of the last '.', or -1 when there is none. For "a.b.png" it returns 3.
		 */
		public static int findLastDot( String line) {
			int dot=-1;
	
			for (int i=0;i<line.length();i++) {
				if (line.charAt(i)=='.') dot=i;
			}
			return(dot);
		}

		/**
		 * Replaces the text after the last dot with the new extension. For example, "chart.png"
		 * with "jpr" gives "chart.jpr". With no dot, or a dot only at index 0, the extension is
		 * appended instead: "chart" gives "chart.jpr" and ".png" gives ".png.jpr".
		 */
		public static String changeName(String n,String end) {
			String res;
			int dot=findLastDot(n);
			if (dot>0) {
				String ext1=n.substring(0,dot);
				res=(ext1+"."+end);
			} else {
				res=(n+"."+end);
			}
			return(res);
		}
		
		/**
		 * The current datum is offered, or "WGS-84" when none is set. Only OK stores the text.
		 */
		void datum() {
			String datum0;
			if (chartData.datum!=null) {
				datum0=chartData.datum;
			} else {
				datum0="WGS-84";
			}

			StringInputDialog sid;
			sid=new StringInputDialog(this,"Chart datum","Give chart datum",datum0);

			sid.setVisible(true);
			if (sid.getState()==StringInputDialog.OK) {
				chartData.datum=sid.getText();
			}
			sid.dispose();

			println("");
			println(helpText());
					
		}
		
		/**
		 * Same pattern as datum(): the title changes only on OK.
		 */
		void remark() {
			String rem1;
			if (chartData.title!=null) {
				rem1=chartData.title;
			} else {
				rem1="";
			}

			StringInputDialog sid;
			sid=new StringInputDialog(this,"Chart information","Chart title?",rem1);

			sid.setVisible(true);
			if (sid.getState()==StringInputDialog.OK) {
				chartData.title=sid.getText();
			}
			sid.dispose();

			println("");
			println(helpText());
					
		}

		/**
		 * Warns when there are fewer than 2 reference points, unless there is one point plus a
		 * scale. Cancel skips saving entirely.
		 */
		void saveData() {
			debug("save");
			int chosen=0;

			if (chartData.nref<2 && !(chartData.meters_per_pixel!=0 && chartData.nref==1)) { 
					chosen=ExitDialog.visa(this,"There is not enough reference points for this data to be usefull",
							"Proceed saving anyway?");
			}

			// chosen stays 0 when no prompt was shown, so only an explicit Cancel skips the save.
			if (chosen!=ExitDialog.CANCEL) {
				findLimits();
			
				debug(data_file_name);

				// The file text is captured here. The later findCalibrationParams call only feeds
				// the precision message.
				String cc=chartData.toString();
				debug(cc);
			
				chartData.findCalibrationParams();
				// A negative diff means there are too few points to estimate precision. A value of
				// 32 pixels or more prints a warning before the value; for example, 40 prints both
				// lines.
				if (chartData.diff>=0) {
					if (chartData.diff>=32) {
						println("Warning bad precision!");
					}
					println("Precision estimated to: "+chartData.diff+" pixels");
				} else {
					println("To few reference points to estimate precision.");
				}

				try {
					// Overwrites the data file in dir and writes a header line with the current
					// date first. A write failure exits through error.
					File f1=new File(dir+data_file_name);
					FileWriter fw=new FileWriter(f1);
					fw.write("// Generated by Acme Chartplotter "+(new Date()) +" www.chartmaker.example/chartplotter"+"\n");
					fw.write(cc);
					fw.close();
					needSave=false;
					needAdd=true;
					println("Calibration data is saved in file "+data_file_name);
				} catch (IOException e) {
					error(""+e);
				}
			
			
				// also save the calibration in jpr format
				try {
					// The second file is named after the image with the extension replaced by
					// "jpr", and its content comes from toJpr.
					String jpr_file_name=changeName(name,"jpr");
					File f1=new File(dir+jpr_file_name);
					FileWriter fw=new FileWriter(f1);
					fw.write("// Generated by Acme Chartplotter "+(new Date()) +" www.chartmaker.example/chartplotter"+"\n");
					fw.write(chartData.toJpr());
					fw.close();
					needSave=false;
					needAdd=true;
					println("Calibration data is saved in file "+jpr_file_name);
				} catch (IOException e) {
					error(""+e);
				}
			}
		}

	
		/**
		 * Asks before discarding unsaved data or an unadded chart; Cancel at either prompt aborts.
		 * Scale bar points are reset before the file dialog opens.
		 */
		void loadImage() {
			loadImage(null);
		}

		/**
		 * An image file named by the caller is taken as if it had been chosen in the dialog.
		 */
		void loadImage(String imageFile) {
			debug("load");

			int chosen=0;

			debug("load "+needSave);

			if (needSave) {
				chosen=ExitDialog.visa(this,"There is unsaved data", "Proceed without saving?");
			}

			// The second prompt is asked only if the first one was not canceled, because both
			// answers are held in chosen.
			if (chosen!=ExitDialog.CANCEL && needAdd) {
				chosen=ExitDialog.visa(this,"Previous image not added to list", "Proceed without adding to list?");
			}
			
			if (chosen!=ExitDialog.CANCEL) {
				needSave=false;
				scale_begin=null;
				scale_end=null;
		
				// When a file name is given, the dialog is never shown; its directory and file
				// fields are set so that getFile and getDirectory return them. The parent
				// directory gets a trailing separator because dir and name are later joined by
				// plain concatenation.
				FileDialog fd=new FileDialog(this,"Select image file to calibrate.",FileDialog.LOAD);
				fd.setDirectory(dir);
				if (imageFile==null) {
					fd.setVisible(true);
				} else {
					File f=new File(imageFile).getAbsoluteFile();
					fd.setDirectory(f.getParent()+File.separator);
					fd.setFile(f.getName());
				}
				// A null name means the dialog was canceled. In that case the previous image and
				// ChartData stay, but needSave has already been cleared and the scale points
				// reset.
				name=fd.getFile();
				fd.dispose();

				if (name!=null) {
					dir=fd.getDirectory();
					chartData=new ChartData();
					chartData.imgFileName=name;
					data_file_name=changeName(name,ChartSelector.defaultFileNameExtension);
					setTitle(name+" - ShowImage");
					plot_area.loadChart(dir+name);
					setVisible(true);
					// May replace the fresh ChartData with data loaded from an existing data file.
					fileExistWarning();
				}
			}
			
			println("");
			println(helpText());
			
		}
	
	
		/**
		 * Called by the component on each mouse press, so new guidance is printed whenever the
		 * mark is placed.
		 */
		public void subscriberNotification(int posId)
		{
			println("");
			println(helpText());
		}
		
		/**
		 * If the data file already exists, the user is warned and asked whether to load it. On
		 * yes, the file is read line by line, and each line starting with "begin" hands the reader
		 * to loadChartData, which reads that chart block. When there are several blocks, the last
		 * one loaded remains in chartData; the count is used only for the warnings.
		 */
		public void fileExistWarning() {
			String filename = dir+data_file_name;
			File testFile = new File( filename );
			if (testFile.exists()) {
				new OkDialog(this,"Warning","A data file allready exist for this map.");
				YesNoDialog y=new YesNoDialog(this,"question","do you wish to load existing data?");
				if( y.answer == YesNoDialog.yes )
				{
					try  {
						int nChart = 0; 
						FileLineReader datafile = new FileLineReader( filename);
						while (true) {
							String file_line = datafile.readLine();
							println("file: " + file_line);
							if (file_line==null) {
								break;
							} else if (file_line.startsWith("begin")) {
								if( nChart != 0 ) println("warning more chart data than expected in file.");
								chartData  = ChartData.loadChartData( datafile, null );
								chartData.imgFileName = name;	// the image alone, not the folder loadChartData puts before it
								println(""+chartData.toString());	
								nChart++;
							} 
						}
						if( nChart == 0 ) println("warning no chart data found in file.");

					} catch (IOException e) {
						error( e+" "+filename);
					}		
				}
			}
		}
	
	
		/**
		 * Appends an include line for the data file to the chart list in dir, but only if the data
		 * file exists. Otherwise it shows a warning and returns without printing help.
		 */
		void addToChartList() {
			debug("add");
			debug(data_file_name);
			try {
				File test_data_file=new File(dir+data_file_name);
				if (test_data_file.exists()) {
					// The true argument opens the file in append mode, so earlier entries are
					// kept.
					FileWriter fw=new FileWriter(dir+chart_list_file_name,true);
					fw.write("// "+(new Date())+"\n");
					fw.write("include "+data_file_name+"\n");
					fw.close();
					needAdd=false;
					println("Chart has been added in "+chart_list_file_name);
				} else {
					new OkDialog(this,"Warning","Please save data file first");
					return;
				}
					
			} catch (IOException e) {
				error(""+e);
			}
			println("");
			println(helpText());
			
		}
		/**
		 * If the user cancels the prompt in saveData, addToChartList still runs, and it succeeds
		 * when an older data file already exists.
		 */
		void saveAndAddToList() {
			saveData();
			addToChartList();
		}

		
		
		/**
		 * Arrow keys move the mark by one pixel. Key events reach this method because the
		 * constructor enables KEY_EVENT_MASK. With no mark yet, the component creates one at
		 * (0,0).
		 */
		public void processKeyEvent(KeyEvent e ) {
			debug("key event: "+e.getID());
			if( e.getID() == KeyEvent.KEY_PRESSED )
			{
				debug("key code: "+e.getKeyCode());
				if( e.getKeyCode() == KeyEvent.VK_LEFT )
				{
					debug("left");
					plot_area.movePointRelative(-1, 0);
				}
				else if( e.getKeyCode() == KeyEvent.VK_RIGHT )
				{
					debug("right");
					plot_area.movePointRelative(1, 0);
				}
				else if( e.getKeyCode() == KeyEvent.VK_UP )
				{
					debug("up");
					plot_area.movePointRelative(0, -1);
				}
				else if( e.getKeyCode() == KeyEvent.VK_DOWN )
				{
					debug("down");
					plot_area.movePointRelative(0, 1);
				}
				else
				{
					super.processKeyEvent(e);
				}
				
			}
			 else {
				super.processKeyEvent(e);
			}

		}
	
		/**
		 * Leading arguments that start with '-' are switches, and any switch letter shows help. A
		 * lone "-" calls usage, which exits. The first argument that is not a switch is taken as
		 * the image file.
		 */
		public ShowImage(String[] args) {
			super("ShowImage");
			int i;
			
			debug("args.length "+args.length);
			// Must exist before help() and loadImage(), which loads the image into it.
			plot_area=new ShowImageComponent(this,false,1,this);
			debug("plot_area Created");
			for (i=0;i<args.length;i++) {
				if ('-' != args[i].charAt(0)) {
					break;
				}
				if (args[i].length() < 2) usage();
				switch(args[i].charAt(1)) {
				case 'h':
					help();
					break;
				default:
					help();
					break;
				}
			}
			debug("i "+i);
			nwindows++;
		
			createMenu();

		    addWindowListener( new WindowAdapter() {
		        public void windowClosing(WindowEvent e) {
					close();
		        }
		    });

			enableEvents(AWTEvent.KEY_EVENT_MASK);

			// The image is loaded, or chosen, before the component goes into the 400 by 300 scroll
			// pane, so the frame is packed after the image size is known.
			loadImage(i<args.length ? args[i] : null);

			sp = new ScrollPane();
			
			{
				sp.setSize(400, 300);
				sp.add("Center",plot_area);
			} 
			debug("plot_area");
			add("Center",sp);
			debug("add sp done");
			pack();
			debug("pack done");
			setVisible(true);
			debug("show done");
		}

	
	
		/**
		 * Only needSave triggers a prompt here. needAdd is cleared, and closing the last window
		 * exits the JVM.
		 */
		void close() {
			int chosen=0;
			debug("close "+needSave);
			if (needSave) {
				chosen=ExitDialog.visa(this,"There is unsaved data", "Proceed without saving?");
			}
			
			if (chosen!=ExitDialog.CANCEL) {
				needAdd=false;
				nwindows--;
				if (nwindows==0) {
					System.exit(0);
				} else {
					dispose();
				}
			}
		}


		
		public static void main(String[] args) {
			debug("ShowImage");
	
			new ShowImage(args);
		}
}
