/*
 * Writes position logs with ChartTrace as the plotter does and reads them back with both readers,
 * ChartTrace.readTrace and ChartVector.readFile; each fills a trace array that may hold null
 * slots. The tests check the line format, that positions logged after loading an old log go to the
 * new log file, and the ten-minute save in tick. They also check how the readers take NMEA
 * sentences, waypoint sections and plain lines. The last tests plot read logs onto a ChartComp
 * through plotTrace and plotVector, then paint it into an image to see which segments are drawn in
 * blue, with the trace switch on and off.
 */
package talmevex;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The position log: written by the plotter, read back by -r and by File > Load log file. */
public class ChartTraceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Track 45 and speed 6 show as 45.0 6.0 at the end of each logged line. gpsTimeOfDay is in
     * milliseconds, so 259000 prints as 00:04:19.
     */
    static PosAndSpeed pos(double lat, double lng, int time) {
        PosAndSpeed p = new PosAndSpeed(lat, lng);
        p.gpsTimeOfDay = time;
        p.track = 45;
        p.speed = 6;
        return p;
    }

    /** Logs as ChartThread does: a start line when logging begins, positions, closeDown at exit. */
    File plotterLog(String name, PosAndSpeed... positions) {
        ChartTrace t = new ChartTrace();
        t.log_file_name = new File(tmp.getRoot(), name).getPath();
        // The start comment and closeDown's stop line add two lines to the positions, so two
        // positions make four lines.
        t.commentTrace("start");
        for (PosAndSpeed p : positions) t.logPos(p);
        t.closeDown();
        return new File(t.log_file_name);
    }

    static List<PosAndSpeed> positions(PosAndSpeed[] trace) {
        List<PosAndSpeed> l = new ArrayList<>();
        // Skips the array's null slots and keeps the positions in order.
        for (PosAndSpeed p : trace) if (p != null) l.add(p);
        return l;
    }

    static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void thePlottersLogIsReadBackByBothReaders() throws Exception {
        File log = plotterLog("mytrip.log", pos(3570.019, 1140.037, 259000), pos(3571, 1141, 349000));
        List<String> lines = lines(log);
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("start "));
        // Minutes are written as degrees and minutes, so 3570.019 becomes 59N30.019 and 1140.037
        // becomes 19E00.037.
        assertEquals("00:04:19 59N30.019 19E00.037 45.0 6.0", lines.get(1));
        assertTrue(lines.get(3).startsWith("stop "));

        ChartTrace r = new ChartTrace();
        r.readTrace(log.getPath());
        List<PosAndSpeed> read = positions(r.trace);
        assertEquals(2, read.size());
        assertEquals(3570.019, read.get(0).lat, 1e-9);
        assertEquals(1141, read.get(1).lng, 1e-9);

        ChartVector v = new ChartVector();
        // ChartVector prints a NumberFormatException for a line it cannot parse, so its output is
        // captured and checked for the plotter's own lines.
        String out = TestSupport.stdout(() -> v.readFile(log.getPath()));
        assertFalse(out, out.contains("NumberFormatException"));
        read = positions(v.trace);
        assertEquals(2, read.size());
        assertEquals(1140.037, read.get(0).lng, 1e-9);
        assertEquals(3571, read.get(1).lat, 1e-9);
    }

    @Test
    public void withALoadedLogNewPositionsStillReachTheLogFile() throws Exception {
        File old = plotterLog("old.log", pos(3570, 1140, 1000));
        ChartTrace t = new ChartTrace();
        t.readTrace(old.getPath());                         // -r
        t.log_file_name = new File(tmp.getRoot(), "new.log").getPath();   // -f
        t.logPos(pos(3572, 1142, 2000));
        // saveTrace midway and closeDown at the end must together leave both positions in the new
        // file. The file must end with a stop line and contain no empty lines.
        t.saveTrace();
        t.logPos(pos(3573, 1143, 3000));
        t.closeDown();
        List<String> lines = lines(new File(t.log_file_name));
        // 2000 ms and 3000 ms of GPS time print as 00:00:02 and 00:00:03.
        assertTrue(lines.toString(), lines.contains("00:00:02 59N32.000 19E02.000 45.0 6.0"));
        assertTrue(lines.toString(), lines.contains("00:00:03 59N33.000 19E03.000 45.0 6.0"));
        assertTrue(lines.get(lines.size() - 1).startsWith("stop "));
        assertFalse(lines.contains(""));
    }

    @Test
    public void theLogIsSavedEveryTenMinutesAndNotAtAllWithoutAName() throws Exception {
        ChartTrace t = new ChartTrace();
        File f = new File(tmp.getRoot(), "tick.log");
        t.log_file_name = f.getPath();
        t.logPos(pos(3570, 1140, 1000));
        // Within ten minutes of the last save, tick writes nothing.
        t.tick();
        assertFalse(f.exists());
        // Moving saveTime back 600001 ms puts the last save just over ten minutes ago, so the next
        // tick writes the single logged position.
        t.saveTime -= 600001;
        t.tick();
        assertEquals(1, lines(f).size());

        ChartTrace none = new ChartTrace();
        none.log_file_name = "";    // -f alone
        File cwd = new File(System.getProperty("user.dir"));
        // Counting the working directory's entries before and after shows that an empty name
        // writes no file there.
        int before = cwd.list().length;
        none.commentTrace("start");
        none.logPos(pos(3570, 1140, 1000));
        none.closeDown();
        assertEquals(before, cwd.list().length);
    }

    @Test
    public void readersTakeNmeaLinesAndSkipOthers() throws Exception {
        // A comment, an RMC and a GLL sentence, then a plain position line with no start line
        // before it.
        File f = TestSupport.write(tmp.getRoot(), "gps.log", "// comment\n"
                + NmeaReceiverTest.sentence("GPRMC,001304,A,5930.00,N,01900.00,E,6.5,45.0,181226,,") + "\n"
                + NmeaReceiverTest.sentence("GPGLL,5930.50,N,01900.25,E,123456,A") + "\n"
                + "00:00:01 59N31.000 19E01.000 45.0 6.0\n");
        ChartTrace t = new ChartTrace();
        t.readTrace(f.getPath());
        List<PosAndSpeed> read = positions(t.trace);
        // GPGLL has no speed, and position lines count only after a start line
        assertEquals(1, read.size());
        // The RMC latitude 5930.00 is 3570 minutes.
        assertEquals(3570, read.get(0).lat, 1e-9);

        ChartVector v = new ChartVector();
        String out = TestSupport.stdout(() -> v.readFile(f.getPath()));
        assertEquals(1, positions(v.trace).size());
        // ChartVector also keeps one position, but it prints a NumberFormatException for a line it
        // cannot take.
        assertTrue(out, out.contains("NumberFormatException"));

        // a waypoint section ends at its stop line
        File wpt = TestSupport.write(tmp.getRoot(), "wpt.log", "keStart\nwp1 59N30.000 19E00.000\nstop x\n59N31.000 19E01.000\n");
        ChartVector w = new ChartVector();
        out = TestSupport.stdout(() -> w.readFile(wpt.getPath()));
        assertFalse(out, out.contains("NumberFormatException"));
        read = positions(w.trace);
        assertEquals("wp1", read.get(0).name);
        assertEquals(3571, read.get(1).lat, 1e-9);
    }

    static List<Object> tracePoints(ChartComp c) {
        List<Object> l = new ArrayList<>();
        // The own position's trace without its null slots; here its entries are Points.
        for (Object o : c.ownPos.trace.tracePoints) if (o != null) l.add(o);
        return l;
    }

    @Test
    public void loadedLogsReachTheChartComponent() throws Exception {
        File log = plotterLog("trip.log", pos(3570, 1140, 1000), pos(3571, 1141, 2000));
        ChartData cd = ChartDataTest.chart(ChartDataTest.NW, ChartDataTest.NE, ChartDataTest.SW);
        cd.findCalibrationParams();

        ChartComp vector = new ChartComp(null, true, 1);
        ChartVector v = new ChartVector();
        TestSupport.stdout(() -> v.readFile(log.getPath()));
        v.plotVector(vector, cd);
        // 3570,1140 maps to the centre (400,300). One minute north moves y up 10 to 290, and one
        // minute east moves x by 800 / 120 = 6.67, rounded to 407.
        assertEquals(List.of(new Point(400, 300), new Point(407, 290)), tracePoints(vector));

        ChartComp trace = new ChartComp(null, true, 1);
        ChartTrace t = new ChartTrace();
        t.readTrace(log.getPath());
        t.plotTrace(trace, cd);
        assertEquals(List.of(new Point(400, 300), new Point(407, 290)), tracePoints(trace));

        // clearAll empties the reader, so plotting again adds nothing.
        v.clearAll();
        ChartComp cleared = new ChartComp(null, true, 1);
        v.plotVector(cleared, cd);
        assertEquals(List.of(), tracePoints(cleared));
    }

    @Test
    public void aLoadedLogIsNotJoinedToTheOwnTrack() throws Exception {
        File log = plotterLog("other.log", pos(3560, 1152, 1000), pos(3556, 1155, 2000));
        ChartData cd = ChartDataTest.chart(ChartDataTest.NW, ChartDataTest.NE, ChartDataTest.SW);
        cd.findCalibrationParams();
        ChartComp c = new ChartComp(null, true, 1);
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Point own = cd.transPos(new PosAndSpeed(3572, 1140));
        // Two fixes draw the own track from 59N30 to 59N32 along 19E00 before the log is plotted.
        c.ownPos.updatePosAndDrawTrace(img.getGraphics(), cd.transPos(new PosAndSpeed(3570, 1140)), null, null);
        c.ownPos.updatePosAndDrawTrace(img.getGraphics(), own, null, null);
        ChartVector v = new ChartVector();
        TestSupport.stdout(() -> v.readFile(log.getPath()));
        v.plotVector(c, cd);

        BufferedImage shown = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        c.paint(shown.getGraphics());
        // The log's first and last positions are read from slots 2 and 3 of ChartVector's trace.
        // Blue between them, but not between the own position and the log's first point, shows the
        // two tracks stay apart.
        Point first = cd.transPos(v.trace[2]), last = cd.transPos(v.trace[3]);
        assertEquals("the log is drawn", Color.blue.getRGB(), shown.getRGB((first.x + last.x) / 2, (first.y + last.y) / 2));
        assertNotEquals(Color.blue.getRGB(), shown.getRGB((own.x + first.x) / 2, (own.y + first.y) / 2));
    }

    @Test
    public void withTheTraceSwitchTheOwnTraceIsNeitherKeptNorDrawn() {
        for (boolean trace : new boolean[] {true, false}) {    // ChartWindow.trace, false with -t
            ChartComp c = new ChartComp(null, trace, 1);
            BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            // Two own fixes at (20,100) and (180,100). With the switch on they are kept and the
            // segment's midpoint (100,100) is blue; with it off, neither happens.
            c.ownPos.updatePosAndDrawTrace(img.getGraphics(), new Point(20, 100), null, null);
            c.ownPos.updatePosAndDrawTrace(img.getGraphics(), new Point(180, 100), null, null);
            BufferedImage shown = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            c.paint(shown.getGraphics());
            assertEquals(trace ? 2 : 0, tracePoints(c).size());
            assertEquals(trace, shown.getRGB(100, 100) == Color.blue.getRGB());
        }
        // OtherPosition's trace stores its points whatever the switch is.
        assertTrue("other vessels' traces are kept", new OtherPosition().trace.storeTracePos(new Point(5, 5)));
    }
}
