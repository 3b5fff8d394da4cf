package talmevex;

import java.awt.AWTEvent;
import java.awt.Cursor;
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

public class ChartWindow extends Frame {
	private static final long serialVersionUID = 3961685246910409235L;

	/**
	 * Also the time added to other vessels' positions when they are extrapolated.
	 */
	final int interpolationInterval = 250; // ms between interpolations

	protected static ChartComp chartComp;

	ScrollPane pane;

	MenuBar menubar = null;

	/** Radius in meters of the black scale circle on the screen */
	public static int scaleCircleRadius = 100;

	/** Length of the heading line (prediction time) in seconds */
	public static int predictionTime = 120;

	/** if true map will always roll when scrolls if false only when scrolls
	 * too much */
	public static boolean alwaysCenter = false;

	/** if true (boat) trace left behind is kept and drawn*/
	public static boolean trace = true;

	/** thickness(in pixels) of the boat trace */
	public static int thickness = 1;

	/** if true draw red and green lines showing the increase or decrese of a
	 * tacking angle that needs to be changed to reach given point.*/
	private static boolean showTackAngle = false;

	static StatusWindowThread statusWindowThread = null;

	ChartVector chartVector = null;

	ChartTrace chartTrace = null;

	ChartThread chartThread= null;

	/**
	 * Raised per constructed window and lowered in close().
	 */
	static int nwindows = 0;

	/** true when close is called */
	public boolean closed = false;

	/** the chart selector holds the current chart data */
	static ChartSelector chartSelector = null;

	boolean drawFrame = false;

	boolean drawGrid = false;

	/** Time after which we evaluate if we should change chart.
	 * Set by mouse, goto or when the position leaves the chart */
	long changeTime = System.currentTimeMillis() + 5;

	/** position the pane was last set for */
	PosAndSpeed panePos = null;

	/** mouse pos or just the latest known pos for other goto purposes */ 
	static PosAndSpeed mousePos = null;

	/** new mouse pos, if != current mouse pos*/
	static PosAndSpeed newMousePos = null; 

	/** the own gps pos in lat/lng*/
	static PosAndSpeed latestOwnGpsPos = null;

	/** position entered in the goto dialog, taken over by tick() */
	static PosAndSpeed gotoPos = null;

	/** the mouse pos on screen */
	Point mousePoint = null;

	/**
	 * Indexed directly by vessel uid. Slots stay null until that uid reports a position.
	 */
	VesselTrace [] otherPos = new VesselTrace[64];

	ReferenceTime referenceTime = new ReferenceTime();

	/** absolute time in ms for next screen update*/
	long timeForNextInterpolation = System.currentTimeMillis();

	/** 0 : lock map center to my own pos, default
	 * 1 : lock map center to mouse pos
	 */
	int lockTo = 0;

	OwnPositionReceiver ownPositionReceiver = null;


	static void debug(String s) {}
	static void error(String s) { System.err.println("ChartWindow: Error: "+s); }
	public static void println(String s){System.out.println(s);}


	/// access thread safe

	public synchronized void myWait(){ try {wait(100);} catch(InterruptedException e){} }

	public ChartWindow(String cdfName, ChartTrace ct, ChartThread cth, OwnPositionReceiver pr) {
		super(ChartVersion.name);
		debug("ChartWindow "+cdfName);
		chartThread=cth;
		chartTrace=ct;
		ownPositionReceiver=pr;
		
		chartSelector = new ChartSelector(cdfName);
		// Picks the initial chart without a position. If none is found, no chart image is loaded
		// below.
		chartSelector.checkChart(null, null);
		debug("chart selector created");
		nwindows++;

		// Add the window listener to process window events
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		// Add the menu
		createMenu();
		debug("menu created");

		// Allocate a big drawing canvas
		pane = new ScrollPane();
		this.setSize(800,300);
		add("Center", pane);
		chartComp = new ChartComp(this, trace, thickness);
		chartComp.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		if(chartSelector.currentChartData!=null)
		  changeChart(chartSelector.currentChartData.imgFileName, chartSelector.translateMetersToPixels(scaleCircleRadius),-1);
		debug("chartComp Created");
		pane.add(chartComp);
		debug("add done");
		add("Center", pane);
		debug("add pane done");
		pack();
		debug("pack done");
		setVisible(true);  
		debug("show done");
		// Makes processKeyEvent receive key presses.
		enableEvents(AWTEvent.KEY_EVENT_MASK);
		// The keys are single presses, no text is composed here. An input method would make AWT's
		// event thread wait for this window (locked by tick) while it holds its tree lock.
		enableInputMethods(false);
	}

	protected void createMenu() {

		if( menubar == null) {

			menubar = new MenuBar();

			// File menu

			Menu menu;
			menu=new Menu("File");
			MenuItem mi;

			mi=new MenuItem("Load log file");
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					loadVector();
				}
			});
			menu.add(mi);

			mi=new MenuItem("Clear loaded log");
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					loadVectorClear();
				}
			});
			menu.add(mi);

			mi=new MenuItem("reload data file");
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					loadChartData(); 
				}
			});
			menu.add(mi);

			mi=new MenuItem("Open GPS", new MenuShortcut(KeyEvent.VK_S));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					openGps();
				}
			});
			menu.add(mi);

			mi=new MenuItem("Calibrate Chart", new MenuShortcut(KeyEvent.VK_K));
			mi.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					ShowImage.main(new String[] {});
				}
			});
			menu.add(mi);

			mi=new MenuItem("Exit", new MenuShortcut(KeyEvent.VK_C));
			mi.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {close(); }
			});
			menu.add(mi);

			menubar.add(menu);

			// GOTO menu

			menu=new Menu("Goto");
			mi=new MenuItem("Goto pos", new MenuShortcut(KeyEvent.VK_G));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					gotoPos(); }
			});
			menu.add(mi);
	
			
			mi=new MenuItem("Own pos", new MenuShortcut(KeyEvent.VK_W));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					lockTo=0; }
			});
			menu.add(mi);

			mi=new MenuItem("Mouse", new MenuShortcut(KeyEvent.VK_M));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					lockTo=1; }
			});
			menu.add(mi);

			menubar.add(menu);

			// View menu

			menu=new Menu("View");
			mi=new MenuItem("Ping mark", new MenuShortcut(KeyEvent.VK_P));
			mi.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {ping(); }
			});
			menu.add(mi);

			mi=new MenuItem("Thicker mark", new MenuShortcut(KeyEvent.VK_A));
			mi.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// Thickness only takes powers of two: 1, 2, 4 up to 64.
					thickness *= 2; if(thickness>=64) thickness=64;
					chartComp.changeMarksEtc(trace, thickness);
				}
			});
			menu.add(mi);

			mi=new MenuItem("Thinner mark", new MenuShortcut(KeyEvent.VK_B));
			mi.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// Halving 1 gives 0, which is raised back to the minimum of 1.
					thickness /= 2; if(thickness<=1) thickness=1;
					chartComp.changeMarksEtc(trace, thickness);
				}
			});
			menu.add(mi);

			mi=new MenuItem("Toggle tack angles and extra heading lines", new MenuShortcut(KeyEvent.VK_D));
			mi.addActionListener(new ActionListener() {  public void actionPerformed(ActionEvent e) {
				toggleTackAngle(); }
			});
			menu.add(mi);

			mi=new MenuItem("Set length of the heading line (prediction)");
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setPredictionTime(); }
			});
			menu.add(mi);


			mi=new MenuItem("Set radius of the black scale circle");
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setScaleCircleRadius(); }
			});
			menu.add(mi);


			mi=new MenuItem("Show/hide map limit");
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					toggleFrame(); }
			});
			menu.add(mi);

			mi=new MenuItem("Show/hide Grid");
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					toggleGrid(); }
			});
			menu.add(mi);

			mi=new MenuItem("Choose most detailed map", new MenuShortcut(KeyEvent.VK_I));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// With no lower limit, the most detailed chart covering the position may be
					// chosen.
					chartSelector.minMetersPerPixel=0;
					changeTime = System.currentTimeMillis();
				}
			});
			menu.add(mi);

			mi=new MenuItem("Choose a less detailed map (if any)", new MenuShortcut(KeyEvent.VK_O));
			mi.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					// Requiring 10% more meters per pixel than the current chart excludes it and
					// equally detailed charts. For example, 50 m/px becomes a minimum of 55.
					// Setting changeTime to now makes the next tick() reevaluate.
					chartSelector.minMetersPerPixel=chartSelector.currentChartData.meters_per_pixel*1.1;
					changeTime = System.currentTimeMillis();
				}
			});
			menu.add(mi);

			mi=new MenuItem("Show status window");
			mi.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {showStatusWindow(); }
			});
			menu.add(mi);

			mi=new MenuItem("Hide menu bar", new MenuShortcut(KeyEvent.VK_Q));
			mi.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {hideMenu(); }; });
			menu.add(mi);

			menubar.add(menu);

			// Help menu

			MenuItem m;
			Menu helpmenu = new Menu("Help");
			m = new MenuItem("Help", new MenuShortcut(KeyEvent.VK_H) );
			m.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { help(); }; });
			helpmenu.add(m);
			m = new MenuItem("About");
			m.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {about();}; });
			helpmenu.add(m);

			menubar.add(helpmenu);
			menubar.setHelpMenu(helpmenu);

			setMenuBar(menubar);

			setVisible(true);

		}

	}

	protected void hideMenu() {
		if(menubar!=null) {
			remove(menubar);
			// Set to null so createMenu builds a new bar on the next key press.
			menubar=null;
			setVisible(true);  
		}
	}

	synchronized void setScaleCircleRadius() {
		debug("setScaleCircleRadius()");
		println("In the \"set set scale circle radius\" dialog window:");
		println("Enter radius of the black scale circle in meters");
		scaleCircleRadius = (new ScaleCircleRadiusDialog(this, "enter scale circle radius" ,scaleCircleRadius)).scaleCircleRadius;
		chartComp.setScale(chartSelector.translateMetersToPixels(scaleCircleRadius));
	}

	synchronized void showStatusWindow() {
		debug("showStatusWindow");
		println("Launch a window that shows some interesting data, e.g. position, heading and speed");
		statusWindowThread = new StatusWindowThread(chartThread);
	}

	synchronized void setPredictionTime() {
		debug("setPredictionTime()");
		println("In the \"set prediction time\" dialog window:");
		println("Enter length of the heading line (prediction time) in seconds");
		predictionTime = (new PredictionTimeDialog(this, "enter pred" ,predictionTime)).predTime;
	}


	synchronized void help() {
		debug("help!");
		OkDialog.popUp(this,"ChartPlotter Help", "See www.sailsoft.example/chartplotter for documentation");
	}

	synchronized void about() {
		debug("about!");
		OkDialog.popUp(this,"About ChartPlotter", "Alex and Sam Examples Chart Plotter. "+ChartVersion.name+" Distributed under Gnu Public License by www.sailsoft.example");
	}

	protected synchronized void close() {
		debug("close");
		setVisible(false);
		nwindows--;
		closed=true;
		debug("close done");
	}

	/**
	 * Enlarges the marks to 40 for about 100 ms, then restores the user thickness. wait() inside
	 * myWait releases this monitor, so tick() can run during the pause.
	 */
	protected synchronized void ping() {
		chartComp.changeMarksEtc(trace, 40);
		myWait();
		chartComp.changeMarksEtc(trace, thickness);
	}

	synchronized void gotoPos() {
		
		debug("opening latLng dialog");
		println("In the \"enter latitude longitude\" dialog window:");
		println("Give latitude in this format: 12S34.56 or 12N34.56");
		println("Give longitude in this format: 12E34.56 or 12W34.56");
		PosAndSpeed pos = new PosAndSpeed();
		new LatLngDialog( this, "enter latitude longitude", pos);
		gotoPos=pos;
		lockTo=1;
		println("Use \"Own pos\" in the \"Goto\" menu to get map center at your GPS position again");

		debug("ref done");
	}



	/////////////////////////////////////////////////////////////////////////
	// access this thread safe
	/////////////////////////////////////////////////////////////////////////

	public synchronized ChartComp getChartComp() {
		return chartComp;
	}

	private boolean getMousePosIfChanged() {
		boolean res = false;
		// Mouse positions are only taken while the button is held.
		if((getChartComp().getMousePressed())==false) return false;
		Point m=getChartComp().getMousePos();
		if (m!=null) {
			if (mousePoint==null || !mousePoint.equals(m)) {
				newMousePos=chartSelector.currentChartData.transPos(m);
				// print distance
				println("mouse at "+m.x+" "+m.y+" "+newMousePos.toString());
				if(latestOwnGpsPos!=null) {
					double dnm=latestOwnGpsPos.distanceInNm(newMousePos);
					// Distances under 0.0005 nm (about 0.9 m) are not reported. meters_per_minute
					// (1852) converts nautical miles to meters, and +0.5 rounds to the nearest meter.
					if(dnm>0.0005) {
						double dm=dnm*PosAndSpeed.meters_per_minute;
						double v=latestOwnGpsPos.bearingInDeg(newMousePos);
						println("Distance and bearing from GPS position to mouse pos "
								+ChartWord.doubleToString(dnm,3)+" nm "+"("+((int)(dm+0.5))+" m) "
								+ChartWord.doubleToString(v,1)+" deg");
						println(latestOwnGpsPos.estimatedTimeToArrival(newMousePos));
					}
				}
				if(mousePos!=null) {
					double dnm=mousePos.distanceInNm(newMousePos);
					if(dnm>0.0005) {
						double dm=dnm*PosAndSpeed.meters_per_minute;
						double v=mousePos.bearingInDeg(newMousePos);
						println("Distance and bearing from previous mouse pos to new mouse pos "+ChartWord.doubleToString(dnm,3)+" nm "
								+"("+((int)(dm+0.5))+" m) "+ChartWord.doubleToString(v,1)+" deg");
					}
				}
				mousePos=newMousePos;
				res=true;
			}
		}
		// Stored even when null, so the next non-null point counts as a change.
		mousePoint=m;
		return res;
	}

	/** Store the latest own GPS position; null marks a timeout.
	    Put in thread safe box*/
	public synchronized void updateOwnPos(PosAndSpeed p) {
		// A null update keeps the last known position and only renames it "timeout".
		if(p==null) {if(latestOwnGpsPos!=null) latestOwnGpsPos.name="timeout"; return;}
		latestOwnGpsPos = new PosAndSpeed(p);
		referenceTime.updateRefTime(p, referenceTime.RefTimeFromOwnPos);
		latestOwnGpsPos.name="";
	}

	/** Do whatever necessary to keep graphics up to date
	 * with positions and so on*/
	public synchronized void tick(){
		// Without a chart (the data file held none) nothing can be placed until File > reload
		// data file loads one.
		if(chartSelector.currentChartData==null) return;
		long t = System.currentTimeMillis();
		PosAndSpeed pos=latestOwnGpsPos;
		if(getMousePosIfChanged()) {
			if(lockTo!=1) println("Use \"Mouse\" in the \"Goto\" menu if you whish to center map at this position");
			changeTime=t;
		}
		// gotoPos is filled by the goto dialog and consumed exactly once here. It then becomes the
		// mouse position and forces a chart evaluation.
		if (gotoPos!=null) {
			mousePos=gotoPos;
			chartComp.updateMousePos(chartSelector.currentChartData.transPos(mousePos));
			gotoPos=null;
			changeTime=t;
		}
		// move to screen point 
		switch(lockTo) {
		case 1:
			if(mousePos!=null) pos=mousePos;
			break;
		default:
			if(latestOwnGpsPos!=null) pos=latestOwnGpsPos;
		}

		// Until the first GPS fix or mouse click, pos stays null and nothing is scrolled or
		// evaluated.
		if(pos==null) pos=panePos; // only when just started

		// Evaluate a chart change if the position is not on the current chart.
		if(pos!=null && pos!=panePos && !chartSelector.currentChartData.onChart(pos)) {
			debug("its time to change chart");
			changeTime=t;
		}

		//  Update pos if current old, time expired or moved to another screen
		if(pos!=null && t-changeTime>=0) {
			// The position one minute ahead is passed along, so checkChart can take the course
			// into account when choosing the chart.
			PosAndSpeed predPos = pos.calcPredMs(1000*60);
			// check drawing borders
			if(chartComp.img!=null) chartSelector.currentChartData.checkAndSetBorder(chartComp.img.getHeight(chartComp),chartComp.img.getWidth(chartComp));
			if(chartSelector.checkChart(pos, predPos)) {
				// there is a new chart in this area
				debug("changing chart");
				changeChart(chartSelector.currentChartData.imgFileName, chartSelector.translateMetersToPixels(scaleCircleRadius),-1);

				// Cleared so the check below always scrolls the pane to the position on the newly
				// loaded chart.
				panePos=null; // we do not know where we shall put chart in pane
				// 1000*2*6 = 12000 ms.
				changeTime=t+1000*2*6; // 12 seconds
			}
			if(pos!=null && pos!=panePos && !pos.equals(panePos)) {
				setPane(chartSelector.currentChartData.transPos(pos),
						chartSelector.currentChartData.transPos(predPos)
				);
			}
		}

		// Marks are redrawn at most once per interpolationInterval, however often tick() is
		// called.
		if(System.currentTimeMillis()-timeForNextInterpolation>0) {
			writePosInTitle(latestOwnGpsPos);
			interpolateAllPositions();  
		}
		// Updated every tick, even when no scroll or chart evaluation happened, so the comparison
		// above is against the previous tick's position.
		panePos=pos;
	}

	public synchronized void updatedPos(int uid, PosAndSpeed pos) {
		debug("updatedPos " +uid+" "+pos);
		// Only uids 0..63 have a slot. Others are silently dropped.
		if(uid>=0 && uid<otherPos.length) {
			if(otherPos[uid]==null) {
				otherPos[uid] = new VesselTrace(uid);
			} 
			otherPos[uid].logPos(pos);
		}
	}

	/** Write last known position time in window title */
	protected void writePosInTitle(PosAndSpeed p) {
		setTitle(chartSelector.titleString(p));
	}

	/** Scroll in the pane so position of boat is center of pane.*/
	public synchronized void setPane(Point pos, Point predPos) {
		Point p = pane.getScrollPosition();
		Dimension d = pane.getViewportSize();
		Point scroll=new Point(p);

		if(alwaysCenter) {
			scroll.y=pos.y - d.height/2;
			scroll.x=pos.x - d.width/2;
		} else {
			// if pos is not in the center 
			if(pos.y<p.y       + d.height/4
					|| pos.y>p.y + d.height-d.height/4) scroll.y=pos.y - d.height/2;
			if(pos.x<p.x      + d.width/4
					|| pos.x>p.x + d.width-d.width/4) scroll.x=pos.x - d.width/2;

			// if pos is near an edge and pred is outside of image
			if(predPos!=null) {
				int dx=predPos.x-pos.x;
				int dy=predPos.y-pos.y;
				// Steering look-ahead: 3*dy < -(6+|dx|) holds only when the predicted move is
				// mostly upward and at least 3 pixels. For example, dx=0 and dy=-3 gives -9 < -6,
				// but dy=-2 gives -6 < -6, which is false. When the boat is then in the upper
				// half, it is placed 3/4 down the viewport so more chart shows ahead. With height
				// 400 and pos.y=1000, scroll.y becomes 700. The other three tests mirror this for
				// the other directions.
				if(3*dy<-(6+myAbs(dx))
						&& pos.y<p.y + d.height/2
				) scroll.y=pos.y - 3*d.height/4;
				if(3*dx<-(6+myAbs(dy))
						&& pos.x<p.x + d.width/2
				) scroll.x=pos.x - 3*d.width/4;
				if(3*dy>6+myAbs(dx)
						&& pos.y>p.y+d.height-d.height/2
				) scroll.y=pos.y - d.height/4;
				if(3*dx>6+myAbs(dy)
						&& pos.x>p.x+d.width-d.width/2
				) scroll.x=pos.x - d.width/4;
			}
		}

		// Setting the scroll position is skipped when nothing moved.
		if(!scroll.equals(p))
			pane.setScrollPosition (scroll);
	}

	/**
	 * Overlays are plotted after loadChart, so they use the coordinates of the chart just loaded.
	 * The mouse mark goes last.
	 */
	public synchronized void changeChart(String imgFileName, int scale, int err) {
		chartComp.loadChart(imgFileName, scale,err);
		if(chartVector!=null)    chartVector.plotVector(chartComp, chartSelector.currentChartData);
		drawLimitFrame();
		drawGrid();
		for(int i=0; i<otherPos.length; i++) {
			if(otherPos[i]!=null)    otherPos[i].plotTrace(chartComp, chartSelector.currentChartData);
		}
		if(chartTrace!=null && chartComp!=null) {
			chartTrace.plotTrace(chartComp, chartSelector.currentChartData);
		}

		if(mousePos!=null)    chartComp.updateMousePos(chartSelector.currentChartData.transPos(mousePos));
		
		this.setVisible(true);
	}

	protected void drawLimitFrame() {
		if(drawFrame) {
			chartSelector.plotBorders(chartComp);
		}
	}

	/** Toggle the frame showing the chart limits */
	void toggleFrame() { 
		drawFrame=!drawFrame;
		// Both toggles clear and then redraw frame and grid alike, so whichever flag stays on is
		// drawn again.
		chartComp.clearGrid();
		drawLimitFrame();
		drawGrid();
	}

	/** Toggle the latitude/longitude grid */
	protected void toggleGrid() { 
		drawGrid=!drawGrid;
		chartComp.clearGrid();
		drawLimitFrame();
		drawGrid();
	}

	protected void toggleTackAngle() { 
		chartComp.setMarksVisibility(false);
		showTackAngle = !showTackAngle;
		chartComp.tackAngle(showTackAngle);
		chartComp.setMarksVisibility(true);
	}

	/** Draw grid lines, the step in minutes depends on the chart scale.*/
	protected void drawGrid() {
		if(drawGrid) {
			ChartData map = chartSelector.currentChartData;
			// Steps are in minutes of arc: 15 degrees, 1 degree, 10' or 1', the finer the chart.
			// The loops start at -180 and -90 degrees, so lines fall on multiples of the step.
			// Only those inside the chart bounds are drawn, and the comparisons there use the same
			// minute units.
			int step = 15*60;
			if(map.meters_per_pixel<10000) step=60;
			if(map.meters_per_pixel<1000) step=10;
			if(map.meters_per_pixel<30) step=1;
			println("Drawing one gridline per "+step+" minute(s)");
			// vertical grid lines
			for(int x=-180*60; x<=180*60; x=x+step) {
				if(    x>= map.west 
						&& x<= map.east)  {
					Point a = map.transPos(new PosAndSpeed(map.north,x));
					Point b = map.transPos(new PosAndSpeed(map.south,x));
					chartComp.gridLine(a, b, ChartWord.toStringLatLng(x,'E','W'));
				}
			}
			// horizontal grid lines
			for(int x=-90*60; x<=90*60; x=x+step) {
				if(x>=map.south && x<=map.north) {
					Point a = map.transPos(new PosAndSpeed(x ,map.west));
					Point b = map.transPos(new PosAndSpeed(x ,map.east));
					chartComp.gridLine( a, b, ChartWord.toStringLatLng(x,'N','S'));
				}
			}  

		}
	}

	public synchronized void processKeyEvent(KeyEvent e) {
		debug("key event: "+e.getID());
		if(e.getID()==KeyEvent.KEY_PRESSED) {
			debug("key code: "+e.getKeyCode());

			if(       e.getKeyCode()==KeyEvent.VK_I) {
				debug("in");
				chartSelector.minMetersPerPixel=0;
				changeTime = System.currentTimeMillis();
				return;
			} else if(e.getKeyCode()==KeyEvent.VK_O) {
				debug("out");
				chartSelector.minMetersPerPixel=chartSelector.currentChartData.meters_per_pixel*1.1;
				changeTime = System.currentTimeMillis();
				return;
			} else if(e.getKeyCode()==KeyEvent.VK_A) {
				debug("make thicker");
				thickness *= 2; if(thickness>=64) thickness=64;
				chartComp.changeMarksEtc(trace, thickness);
				return;
			} else if(e.getKeyCode()==KeyEvent.VK_B) {
				debug("make thinner");
				thickness /= 2; if(thickness<=1) thickness=1;
				chartComp.changeMarksEtc(trace, thickness);
				return;
			} else if(e.getKeyCode()==KeyEvent.VK_D) {
				debug("toggle tack angle lines, red and green");
				toggleTackAngle();
				return;
			} else if(e.getKeyCode()==KeyEvent.VK_SPACE) {
				ping();
				return;
			} else {
				// Any other key brings back a menu bar hidden with hideMenu. createMenu does
				// nothing while the bar exists.
				createMenu();
			}
		}
		super.processKeyEvent(e);
	}


	/////////////////////////////////////////////////////////////////////////
	// Load and save, do this outside thead sync
	/////////////////////////////////////////////////////////////////////////

	/**  Lets the user select one chart data file to load.
	 *  Then inits and plots.*/
	protected void loadChartData() {
		String dir = "";
		debug("loadTrace");
		FileDialog fileDialog = new FileDialog(this,"Choose chart data file to load", FileDialog.LOAD);
		fileDialog.setDirectory(dir);
		fileDialog.setVisible(true);
		String file = fileDialog.getFile();
		fileDialog.dispose();
		if (file!= null) {
			dir = fileDialog.getDirectory();	    
			// chartSelector is static, so every window switches to the newly loaded data file.
			chartSelector = new ChartSelector(dir+file);
			chartSelector.checkChart(null, null);
			// Hidden while the new chart and overlays load, then shown again.
			setVisible(false);
			changeChart(chartSelector.currentChartData.imgFileName,
					chartSelector.translateMetersToPixels(scaleCircleRadius),-1);
			setVisible(true);
		}	    
	}

	/** Lets the user input a comp port to open.
	 * We assume a GPS with NMEA output here. */
	protected void openGps(){
		debug("openGps");
		println("On windows comports above 9 are need to be called like this: \\\\.\\COM15");
		NameDialog dialog = new NameDialog(this,"Give comp port name (example: com9)");
		dialog.setVisible(true);
		String name = dialog.getName();
		dialog.dispose();
		if(name!=null) {
			ownPositionReceiver.nmeaAddReceiver(name);
		}
	}

	/**  Lets the user select one trace file o load.
	 *  Then inits and plots.*/
	protected void loadVector() {
		String dir = ""; debug("loadTrace");
		FileDialog fileDialog = new FileDialog(this,"Choose log file to load", FileDialog.LOAD);
		fileDialog.setDirectory(dir);
		fileDialog.setVisible(true);
		String file = fileDialog.getFile();
		fileDialog.dispose();
		if (file!= null) {
			dir = fileDialog.getDirectory();	    
			if(chartVector==null)
				chartVector = new ChartVector();
			chartVector.readFile(dir+file);
			// Re-plotted as loadVectorClear does: the log, then the own trace after a line end.
			setVisible(false);
			changeChart(chartSelector.currentChartData.imgFileName,
					chartSelector.translateMetersToPixels(scaleCircleRadius),-1);
		}	    
	}

	protected void loadVectorClear() {
		if(chartVector!=null) {
			chartVector.clearAll();
			setVisible(false);
			changeChart(chartSelector.currentChartData.imgFileName,
					chartSelector.translateMetersToPixels(scaleCircleRadius),-1);
		}
	}


	public static int myAbs(int i) { return i>=0 ? i : -i; }

	/** Send own interpolated position to component */
	protected void interpolateAndSendOwnPosToComp(){
		if(latestOwnGpsPos==null) return;			

		// calculate position
		int time = referenceTime.getTimeDiff(latestOwnGpsPos);
		PosAndSpeed now  = null;
		PosAndSpeed pred = null;
		// Own positions are only extrapolated while the reference time difference is within
		// 1000*60*60/30 = 120000 ms (2 minutes) and the last fix is under 6 seconds old. Otherwise
		// the mark stays at the last fix, is named "Timeout" and gets no heading line, since pred
		// stays null.
		boolean idiff_ok = (myAbs(time) <= 1000*60*60/30) 
		  	 & (System.currentTimeMillis()-latestOwnGpsPos.timeStamp < 6000);// allows 6 seconds offset diff
		if(idiff_ok) {
			// now is the fix moved forward by the time elapsed. pred is predictionTime seconds
			// further on, which sets the length of the heading line.
			now  = latestOwnGpsPos.calcPredMs(time);
			pred = latestOwnGpsPos.calcPredMs(1000*predictionTime+time);
		} else {
			latestOwnGpsPos.name="Timeout";
			now = latestOwnGpsPos;
		}

		// convert position to screen position
		Point nowScreen = chartSelector.currentChartData.transPos(now);
		Point predScreen = pred==null?null: chartSelector.currentChartData.transPos(pred);
		chartComp.updateOwnPos(		nowScreen, predScreen, latestOwnGpsPos.name);
	}

	protected void interpolateAndSendPosToComp(int k ) {
		PosAndSpeed pos = otherPos[k].latestPos;
		int time = referenceTime.getTimeDiff(pos);
		// Other vessels use the same 2-minute limit. A stale position is marked "?" and drawn at
		// its logged point, not extrapolated from an old time.
		if(myAbs(time)>1000*60*60/30) {
			debug("To old "+k+" "+pos);
			otherPos[k].latestPos.name="?";
			time=0;
		}
		// The shown time is one interpolation interval (250 ms) ahead, since the mark stays on
		// screen until the next interpolation.
		time=time+interpolationInterval;
		PosAndSpeed now  = pos.calcPredMs(time);
		PosAndSpeed pred = pos.calcPredMs(1000*predictionTime+time);
		Point nowScreen = chartSelector.currentChartData.transPos(now);
		Point predScreen = chartSelector.currentChartData.transPos(pred);
		chartComp.updatedPos(k, nowScreen, predScreen, pos.name);
	}


	/** Interpolate all positions to the current time. */
	protected void interpolateAllPositions() {
		if(chartSelector.currentChartData==null) return;	// no chart to place them on
		// set marks invisible
		synchronized (chartComp) {

			// Marks are hidden while every vessel is updated, so a half-updated set is not shown.
			// The next run is scheduled one interval later.
			chartComp.setMarksVisibility(false);
			// add each object one at a time
			for(int k=0; k<otherPos.length; k++) {
				if(otherPos[k]!=null) {
					interpolateAndSendPosToComp(k);
				}
			}
			interpolateAndSendOwnPosToComp();

			// Save time.
			chartComp.setMarksVisibility(true);
			timeForNextInterpolation = System.currentTimeMillis()+interpolationInterval;
		}
	}

}
