/*
 * Drives the status window of a plotter fed by the GPS process: it checks the course, speed and
 * position labels, adds two waypoints by simulated clicks, and round-trips them through GPX files.
 * Button presses run through actionPerformed on the event thread while file dialogs are answered
 * from the test thread, so each step waits by polling.
 */
package talmevex;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The status window with the GPS stand-in's position, and its waypoints. */
public class StatusWindowTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The text of the i-th component of a panel, which must be a Label.
     */
    static String label(java.awt.Panel p, int i) {
        return ((Label) p.getComponent(i)).getText();
    }

    /**
     * Presses the named button on the event thread; the task completes once the action, with any
     * modal dialog it opens, has returned.
     */
    static java.util.concurrent.FutureTask<Void> button(StatusWindow s, String name) throws Exception {
        return TestSupport.menu(() -> s.actionPerformed(new ActionEvent(new Button(name), ActionEvent.ACTION_PERFORMED, name)));
    }

    @Test
    public void statusShowsThePositionAndKeepsWaypoints() throws Exception {
        File dir = TestSupport.chartFolder(tmp.getRoot());
        File fifo = TestSupport.fifo(dir, "gps");
        Process gps = TestSupport.gps(dir, fifo, "60");
        try {
            ChartThread ct = TestSupport.plotter("-p" + fifo.getPath(), "-f", new File(dir, "chart.ecrp").getPath());
            ChartWindow w = ct.chartWindow;
            TestSupport.menu(w::showStatusWindow).get(10, TimeUnit.SECONDS);
            StatusWindow s = ChartWindow.statusWindowThread.statusWindow;
            // Label 1 shows the course, 4 the speed, 7 and 10 latitude and longitude in degrees
            // and minutes, 8 and 11 their hemispheres.
            assertTrue(TestSupport.waitFor(() -> label(StatusWindow.panel, 1).equals("45"), 20000));
            assertEquals("6.0", label(StatusWindow.panel, 4));
            assertTrue(label(StatusWindow.panel, 7), label(StatusWindow.panel, 7).matches("59-30\\.0\\d\\d"));
            assertEquals("N", label(StatusWindow.panel, 8));
            assertTrue(label(StatusWindow.panel, 10).matches("19-00\\.0\\d\\d"));
            assertEquals("E", label(StatusWindow.panel, 11));

            // waypoints added by click
            s.cboxAddWpt.setState(true);
            ChartComp c = w.getChartComp();
            for (Point p : new Point[] {new Point(400, 200), new Point(500, 200)}) {
                TestSupport.edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, p.x, p.y, 1, false)));
                // With 800x600 pixels over 59N-60N and 18E-20E, (400,200) maps to 60 - 200/600 deg
                // = 59N40 at 19E00, and (500,200) to 59N40 at 19E15.
                PosAndSpeed at = ChartWindow.chartSelector.currentChartData.transPos(p);
                // Both values come from the same transPos mapping, so the longitudes are compared
                // exactly.
                assertTrue(TestSupport.waitFor(() -> !s.myList.isEmpty() && ((PosAndSpeed) s.myList.getLast()).lng == at.lng, 10000));
            }
            assertEquals(2, s.myList.size());
            assertTrue(TestSupport.waitFor(() -> label(StatusWindow.panel3, 1).matches("59-40\\.000N 19-15\\.000E"), 5000));
            // The second waypoint is due east of the first: 15 minutes of longitude at 59N40 is
            // about 15 * cos(59.67 deg) = 7.58 nm, on 90 deg.
            assertTrue(label(StatusWindow.panel11, 1), label(StatusWindow.panel11, 1).matches("2: 59-40\\.000N 19-15\\.000E 90\\.0 deg 7\\.5\\d\\d nm .*"));

            // Save as, Clear all, Open wpt
            File gpx = new File(dir, "trip.gpx");
            java.util.concurrent.FutureTask<Void> save = button(s, "Save as");
            TestSupport.chooseFile(gpx);
            save.get(10, TimeUnit.SECONDS);    // written and copied, not only created
            // 59N40 is 59.666... degrees in the written lat attribute.
            assertTrue(new String(Files.readAllBytes(gpx.toPath())).contains("<wpt lat=\"59.66"));
            s.cboxAddWpt.setState(false);
            button(s, "Clear all");
            assertTrue(TestSupport.waitFor(() -> s.myList.isEmpty(), 5000));
            button(s, "Open wpt");
            TestSupport.chooseFile(gpx);
            assertTrue(TestSupport.waitFor(() -> s.myList.size() == 2, 5000));
            // Read back in minutes: 59*60+40 = 3580.
            assertEquals(3580, ((PosAndSpeed) s.myList.get(0)).lat, 1e-6);
            assertEquals("E2", ((PosAndSpeed) s.myList.get(1)).name);
            // a waypoint with an empty name or desc is read with the others
            File empty = TestSupport.write(dir, "empty.gpx", "<gpx><wpt lat=\"59.5\" lon=\"19.0\"><name></name><desc/></wpt>"
                    + "<wpt lat=\"59.6\" lon=\"19.1\"><name>B</name></wpt></gpx>");
            assertEquals(2, s.readFileGPX(empty.getPath(), "wpt").size());
            // a file that cannot be written leaves the plotter and the waypoints
            assertTrue(s.saveListToFileGpx(s.myList, dir.getPath()).startsWith("Could not save"));
            assertEquals(2, s.myList.size());

            // a route file
            File rte = new File(s.saveListToFileGpx(s.myList, new File(dir, "route.gpx").getPath(), "rtept"));
            button(s, "Open rte");
            TestSupport.chooseFile(rte);
            // Opening the route adds its two points to the two waypoints already listed.
            assertTrue(TestSupport.waitFor(() -> s.myList.size() == 4, 5000));
        } finally {
            gps.destroy();
            new File("ChartPlotter-latest-wpt.GPX").delete();
            new File("ChartPlotter-latest-rtept.GPX").delete();
        }
    }
}
