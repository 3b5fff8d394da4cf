/*
 * Starts the plotter with a chart but no -p port, and checks that it prints that no GPS was
 * detected and then shows "No data from GPS" in the window title.
 */
package talmevex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plotter without a GPS (a class of its own: one plotter a JVM). */
public class NoGpsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void withoutAGpsThePlotterSaysSo() throws Exception {
        File dir = TestSupport.chartFolder(tmp.getRoot());
        ByteArrayOutputStream out = TestSupport.teeOut();
        ChartThread ct = TestSupport.plotter("-f", new File(dir, "chart.ecrp").getPath());
        assertTrue(TestSupport.waitFor(() -> out.toString().contains("no GPS detected"), 10000));
        // The title check gets its own 5 s wait, counted after the printed message appears.
        assertTrue(TestSupport.waitFor(() -> ct.chartWindow.getTitle().contains("No data from GPS"), 5000));
    }
}
