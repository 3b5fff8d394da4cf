/*
 * Starts one plotter with TestSupport.plotter, as ChartPlotter would with -w4 -l60 -s370 and the
 * chart folder, and runs every test against its window and the static ChartWindow state. Tests run
 * in name order, so changes one test makes carry into those after it, such as the prediction time,
 * scale circle, minimum scale or chart list. Most tests drive menu actions through
 * TestSupport.menu and answer dialogs from the test thread, or post key, mouse and focus events
 * through TestSupport.edt. They then poll with TestSupport.waitFor for changes that show up later,
 * and match printed output from the captured standard output.
 */
package talmevex;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The plotter's window: one plotter, started as ChartPlotter starts it.
 * The tests wait for the focus to settle, and only the last one moves the own position to
 * another chart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChartWindowTest {

    /**
     * A class rule, so the folder lives as long as the plotter that all tests share.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The chart folder, which the tests that write logs and charts also use.
     */
    static File dir;
    static ChartThread ct;
    static ChartWindow w;
    static ByteArrayOutputStream out;

    @BeforeClass
    public static void start() throws Exception {
        // chartFolder's chart.png plus a detailed chart over 59N29 to 59N35 and 18E50 to 19E02 on
        // an 800x600 image, so some positions lie on both charts.
        dir = TestSupport.chartFolder(tmp.getRoot());
        TestSupport.image(dir, "detail.png", 800, 600);
        TestSupport.write(dir, "detail.ecrp", ChartSelectorTest.calibration("detail.png",
                "59N35.000", "59N29.000", "18E50.000", "19E02.000"));
        // Collects what the plotter prints so tests can match distances, bearings and messages.
        out = TestSupport.teeOut();
        // -w4 sets the track thickness, -l60 the prediction time and -s370 the scale circle radius
        // in meters, as the tests below check; -f names the chart folder.
        ct = TestSupport.plotter("-w4", "-l60", "-s370", "-f", dir.getPath());
        w = ct.chartWindow;
    }

    @Before
    public void settle() throws Exception {
        // Before each test, waits up to 3 s for the window to be focused, then 300 ms more.
        TestSupport.waitFor(w::isFocused, 3000);
        Thread.sleep(300);
    }

    @AfterClass
    public static void hide() {
        w.setVisible(false);
    }

    static String chartName() {
        // File name of the image of the chart now shown.
        return new File(ChartWindow.chartSelector.currentChartData.imgFileName).getName();
    }

    /** The pixel of a position on the chart shown. */
    static Point pixel(double lat, double lng) {
        // Depends on the chart now shown, so the same position gives another pixel after a chart
        // change.
        return ChartWindow.chartSelector.currentChartData.transPos(new PosAndSpeed(lat, lng));
    }

    static PosAndSpeed fix(double lat, double lng) {
        PosAndSpeed p = new PosAndSpeed(lat, lng);
        p.timeStamp = System.currentTimeMillis();
        // gpsTimeOfDay is the current time in milliseconds since midnight. With 9.98 nm to go,
        // speed 5 gives 1.996 h, which prints as 1 h 59 m.
        p.gpsTimeOfDay = (int) (p.timeStamp % 86400000);
        p.speed = 5;
        return p;
    }

    @Test
    public void theWindowShowsTheChartAndFollowsTheOwnPositionAcrossCharts() throws Exception {
        // The chart image loaded at the start is the 800-pixel one.
        assertNotNull(w.getChartComp().img);
        assertEquals(800, w.getChartComp().img.getWidth(null));

        w.lockTo = 0;                       // Goto > Own pos
        w.updateOwnPos(fix(3570, 1140));    // on both charts: the detailed one
        // a chart is kept at least 12 s unless the position leaves it
        assertTrue(TestSupport.waitFor(() -> chartName().equals("detail.png"), 15000));
        // the scale circle for the new chart's scale
        assertEquals(ChartWindow.chartSelector.translateMetersToPixels(ChartWindow.scaleCircleRadius), w.getChartComp().ownPos.scale);
        // 59N10 18E20 is off the detailed chart, so the plotter falls back to chart.png and shows
        // the position in the title.
        w.updateOwnPos(fix(3550, 1100));    // off the detailed chart
        assertTrue(TestSupport.waitFor(() -> chartName().equals("chart.png"), 10000));
        assertTrue(w.getTitle(), TestSupport.waitFor(() -> w.getTitle().contains("59N10.000 18E20.000"), 5000));
    }

    @Test
    public void gotoRefusesBadInputAndThenCentresThePosition() throws Exception {
        // gotoPos blocks its task until the LatLngDialog accepts a position.
        java.util.concurrent.FutureTask<Void> menu = TestSupport.menu(w::gotoPos);
        LatLngDialog d = TestSupport.window(LatLngDialog.class);
        // X is not a hemisphere letter, so an OkDialog titled Could not parse input field appears
        // and the dialog stays open.
        d.tlat.setText("59X30");
        d.tlng.setText("19E00");
        EventQueue.invokeLater(d::button);
        assertEquals("Could not parse input field", TestSupport.window(OkDialog.class).getTitle());
        TestSupport.answer(OkDialog.class, OkDialog::button);
        assertTrue(d.isShowing());
        d.tlat.setText("59N40.000");
        d.tlng.setText("18E30.000");
        EventQueue.invokeLater(d::button);
        menu.get(5, java.util.concurrent.TimeUnit.SECONDS);
        // 59N40 is 3580 minutes. The accepted position becomes mousePos, and lockTo 1 keeps the
        // view on it rather than on the own position.
        assertTrue(TestSupport.waitFor(() -> ChartWindow.mousePos != null && ChartWindow.mousePos.lat == 3580, 5000));
        assertEquals(1, w.lockTo);
        // Once the view is centred on the entered point, the chart component's mouse position is
        // that point's pixel.
        assertTrue(TestSupport.waitFor(() -> pixel(3580, 1110).equals(w.getChartComp().getMousePos()), 5000));
    }

    @Test
    public void aMouseClickPrintsDistanceBearingAndEta() throws Exception {
        // The own position is 59N50 19E00 and the click is ten minutes south, about 9.98 nm at 180
        // degrees. At speed 5 the ETA is 9.98 / 5 = 1.996 h, printed as 1 h 59 m.
        w.updateOwnPos(fix(3590, 1140));
        click(pixel(3580, 1140));
        assertTrue(out.toString(), TestSupport.waitFor(() -> out.toString().matches(
                "(?s).*Distance and bearing from GPS position to mouse pos 9\\.98\\d nm \\(18\\d{3} m\\) 180\\.0 deg.*"), 5000));
        assertTrue(TestSupport.waitFor(() -> out.toString().contains(" ETA-direct: Time to arrival 1 h 59 m"), 5000));
        // A second click, ten minutes of longitude east at 59N40, is about 5.0 nm at 90 degrees,
        // measured from the first click.
        click(pixel(3580, 1150));
        assertTrue(out.toString(), TestSupport.waitFor(() -> out.toString().contains(
                "Distance and bearing from previous mouse pos to new mouse pos 5.0"), 5000));
        assertTrue(out.toString().matches("(?s).*new mouse pos 5\\.0\\d\\d nm \\(9\\d{3} m\\) 90\\.0 deg.*"));
    }

    static void click(Point p) throws Exception {
        ChartComp c = w.getChartComp();
        // Sends the press straight to the component on the event thread, as a single click at the
        // given pixel.
        TestSupport.edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, p.x, p.y, 1, false)));
    }

    static void key(int code) throws Exception {
        // Calls processKeyEvent directly on the event thread, so the key takes effect without
        // going through focus.
        TestSupport.edt(() -> w.processKeyEvent(new KeyEvent(w, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    /** The plotter's thread holds the window in tick while AWT's event thread handles a focus change. */
    @Test
    public void aFocusChangeDoesNotWaitForTheWindowThePlotterHolds() throws Exception {
        // Finds the event thread by running a task on it.
        Thread[] edt = new Thread[1];
        TestSupport.edt(() -> edt[0] = Thread.currentThread());
        AtomicBoolean done = new AtomicBoolean();
        // Holding the window's monitor here, as the plotter's thread does in tick, the focus
        // events are posted to the event thread.
        synchronized (w) {
            EventQueue.invokeLater(() -> {
                w.dispatchEvent(new FocusEvent(w, FocusEvent.FOCUS_LOST));
                w.dispatchEvent(new FocusEvent(w, FocusEvent.FOCUS_GAINED));
                done.set(true);
            });
            // Stops waiting as soon as the events are handled, or as soon as the event thread is
            // seen blocked on a lock this thread owns. A blocked handler therefore fails at once
            // instead of after 10 s.
            TestSupport.waitFor(() -> done.get() || ManagementFactory.getThreadMXBean()
                    .getThreadInfo(edt[0].getId()).getLockOwnerId() == Thread.currentThread().getId(), 10000);
            // The assertion runs while the monitor is still held, so done can be true only if the
            // focus handling never needed it.
            assertTrue("the event thread waits for the window", done.get());
        }
    }

    @Test
    public void viewKeysAndMenuBar() throws Exception {
        ChartComp c = w.getChartComp();
        // A doubles the thickness from 4 to 8, B halves it twice down to 2, and D toggles the tack
        // angle.
        assertEquals(4, c.ownPos.thickness);    // -w4
        key(KeyEvent.VK_A);
        assertEquals(8, c.ownPos.thickness);
        key(KeyEvent.VK_B);
        key(KeyEvent.VK_B);
        assertEquals(2, c.ownPos.thickness);
        key(KeyEvent.VK_D);
        assertTrue(c.ownPos.showTackAngle);
        key(KeyEvent.VK_D);
        assertFalse(c.ownPos.showTackAngle);
        key(KeyEvent.VK_O);
        assertEquals(ChartWindow.chartSelector.currentChartData.meters_per_pixel * 1.1, ChartWindow.chartSelector.minMetersPerPixel, 1e-9);
        key(KeyEvent.VK_I);
        assertEquals(0, ChartWindow.chartSelector.minMetersPerPixel, 0);
        // hideMenu removes the menu bar and X brings it back.
        TestSupport.edt(w::hideMenu);
        assertNull(w.getMenuBar());
        key(KeyEvent.VK_X);
        assertNotNull(w.getMenuBar());
    }

    @Test
    public void gridAndLimitFrameAreDrawnAndCleared() throws Exception {
        ChartComp c = w.getChartComp();
        // toggleGrid stores its lines as GridLine entries in the component's grid trace, so
        // traceIndex counts them.
        TestSupport.edt(w::toggleGrid);
        int grid = c.grid.traceIndex;
        assertTrue(grid > 0);
        // painted afresh, as on a resize or scroll, the lines are still there
        GridLine line = (GridLine) c.grid.tracePoints[grid / 2];
        // A fresh paint into an offscreen image must redraw the stored lines, so the midpoint of a
        // middle grid line is blue.
        BufferedImage shown = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        TestSupport.edt(() -> c.paint(shown.getGraphics()));
        assertEquals(Color.blue.getRGB(), shown.getRGB((line.point1.x + line.point2.x) / 2, (line.point1.y + line.point2.y) / 2));
        // The limit frame adds entries after the grid's, and turning both off leaves the trace
        // empty.
        TestSupport.edt(w::toggleFrame);
        assertTrue(c.grid.traceIndex > grid);
        TestSupport.edt(w::toggleGrid);
        TestSupport.edt(w::toggleFrame);
        assertEquals(0, c.grid.traceIndex);
    }

    @Test
    public void drawingOnAChartNotShownYetIsSkipped() {
        // A component with no image yet stores neither grid lines nor waypoint symbols.
        ChartComp hidden = new ChartComp(null, true, 1);
        hidden.gridLine(new Point(0, 0), new Point(10, 10), "59N");
        hidden.drawWaypointSymbol(new Point(5, 5), 1, Color.red, "wp");
        assertEquals(0, hidden.grid.traceIndex);
    }

    @Test
    public void aRepaintReturnsAtOnce() {
        // The first paint is not timed. The second, on a ChartComp and on a ShowImageComponent
        // that have no image, must take under 100 ms.
        for (Component c : new Component[] {new ChartComp(null, true, 1), new ShowImageComponent(null, false, 1, null)}) {
            c.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
            long t = System.nanoTime();
            c.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
            assertTrue(c.getClass().getSimpleName(), System.nanoTime() - t < 100_000_000L);
        }
    }

    @Test
    public void predictionTimeAndScaleCircleDialogs() throws Exception {
        // -l60 -s370
        assertEquals(60, ChartWindow.predictionTime);
        // The 370 m scale circle, in pixels at the current chart's scale.
        assertEquals(ChartWindow.chartSelector.translateMetersToPixels(370), w.getChartComp().ownPos.scale);
        java.util.concurrent.FutureTask<Void> menu = TestSupport.menu(w::setPredictionTime);
        PredictionTimeDialog p = TestSupport.window(PredictionTimeDialog.class);
        // Each dialog's value is typed on this thread and accepted on the event thread, after
        // which the static setting holds the new value.
        p.tpredTime.setText("90");
        EventQueue.invokeLater(p::button);
        menu.get(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(90, ChartWindow.predictionTime);

        menu = TestSupport.menu(w::setScaleCircleRadius);
        ScaleCircleRadiusDialog s = TestSupport.window(ScaleCircleRadiusDialog.class);
        s.tscaleCircleRadius.setText("1852");
        EventQueue.invokeLater(s::button);
        menu.get(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1852, ChartWindow.scaleCircleRadius);
        // 1852 m is converted again into pixels for the chart shown.
        assertEquals(ChartWindow.chartSelector.translateMetersToPixels(1852), w.getChartComp().ownPos.scale);
    }

    @Test
    public void aLoadedLogIsDrawnAndCleared() throws Exception {
        // A log with start and stop lines around two positions, at 59N30 19E00 and 59N31 19E01.
        File log = TestSupport.write(dir, "old.log", "start x\n00:00:01 59N30.000 19E00.000 0.0 0.0\n00:00:02 59N31.000 19E01.000 0.0 0.0\nstop x\n");
        java.util.concurrent.FutureTask<Void> menu = TestSupport.menu(w::loadVector);
        // Answers the file dialog that loadVector opens.
        TestSupport.chooseFile(log);
        menu.get(5, java.util.concurrent.TimeUnit.SECONDS);
        // The second position's pixel is among the component's trace points after loading and is
        // gone after loadVectorClear.
        assertTrue(ChartTraceTest.tracePoints(w.getChartComp()).contains(pixel(3571, 1141)));
        TestSupport.edt(w::loadVectorClear);
        assertFalse(ChartTraceTest.tracePoints(w.getChartComp()).contains(pixel(3571, 1141)));
    }

    @Test
    public void reloadDataFileLoadsAnotherChart() throws Exception {
        // A chart in another folder, with a 400-pixel image.
        File other = tmp.newFolder("other");
        TestSupport.image(other, "harbour.png", 400, 300);
        File ecrp = TestSupport.write(other, "harbour.ecrp", TestSupport.CALIBRATION.replace("chart.png", "harbour.png"));
        ChartSelector before = ChartWindow.chartSelector;
        java.util.concurrent.FutureTask<Void> menu = TestSupport.menu(w::loadChartData);
        TestSupport.chooseFile(ecrp);
        menu.get(10, java.util.concurrent.TimeUnit.SECONDS);
        // Loading a data file replaces the static chartSelector with a new one and shows the new
        // chart.
        assertNotSame(before, ChartWindow.chartSelector);
        assertEquals("harbour.png", chartName());
        assertEquals(400, w.getChartComp().img.getWidth(null));

        // back to the charts the other tests use
        File all = TestSupport.write(dir, "all.cfg", "include chart.ecrp\ninclude detail.ecrp\n");
        menu = TestSupport.menu(w::loadChartData);
        TestSupport.chooseFile(all);
        menu.get(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, ChartWindow.chartSelector.nChartData);
    }

    @Test
    public void helpAndAboutPopUp() throws Exception {
        // Help and About each open an OkDialog; OK lets the menu task finish.
        for (Runnable r : new Runnable[] {w::help, w::about}) {
            java.util.concurrent.FutureTask<Void> menu = TestSupport.menu(r);
            OkDialog d = TestSupport.window(OkDialog.class);
            assertTrue(d.getTitle(), d.getTitle().matches("(ChartPlotter Help|About ChartPlotter)"));
            TestSupport.answer(OkDialog.class, OkDialog::button);
            menu.get(5, java.util.concurrent.TimeUnit.SECONDS);
        }
    }
}
