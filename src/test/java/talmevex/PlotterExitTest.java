/*
 * Runs the plotter in a child JVM and checks the position log it writes on File > Exit, and that
 * the usage text is printed for a help switch or an unknown switch.
 */
package talmevex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The position log written at exit, and the usage text. */
public class PlotterExitTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exitWritesTheLogWithPositionsOffThePredictionOnly() throws Exception {
        File dir = TestSupport.chartFolder(tmp.getRoot());
        File fifo = TestSupport.fifo(dir, "gps");
        // a GPS that lies still: only the first position is logged
        TestSupport.stillGps(fifo, 60, 300);
        // PlotterSession exits after 14 s, and -fmytrip.log names the log that is read back from
        // the chart folder.
        String out = TestSupport.output(TestSupport.java(dir, "talmevex.PlotterSession", "14",
                "-p" + fifo.getPath(), "-fmytrip.log", new File(dir, "chart.ecrp").getPath()), 60);
        assertTrue(out, out.contains("closing"));
        List<String> log = Files.readAllLines(new File(dir, "mytrip.log").toPath());
        // The log holds a start line, a single position and a stop line, because the still GPS
        // never moves off the predicted position.
        assertEquals(log.toString(), 3, log.size());
        assertTrue(log.get(0).startsWith("start "));
        // A boat lying still logs track and speed as 0.0.
        assertTrue(log.get(1), log.get(1).matches("\\d\\d:\\d\\d:\\d\\d 59N30\\.000 19E00\\.000 0\\.0 0\\.0"));
        assertTrue(log.get(2).startsWith("stop "));
    }

    @Test
    public void aQuestionMarkOrAnUnknownSwitchPrintsTheUsage() throws Exception {
        for (String sw : new String[] {"-?", "-x"}) {
            // Both -? and the unknown -x start the ChartPlotter class in a child JVM and get the
            // same usage text.
            String out = TestSupport.output(TestSupport.java(tmp.getRoot(), "ChartPlotter", sw), 30);
            assertTrue(out, out.startsWith("Usage: java ChartPlotter [switches] [chart-data-file]"));
            assertTrue(out, out.contains("-r<n>   Load existing log file <n>"));
        }
    }
}
