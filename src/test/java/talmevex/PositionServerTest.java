/*
 * Checks the plotter's link to the other vessels' position server by running the server and a GPS
 * process feeding a FIFO, then acting as a second vessel over a socket. The test client reads
 * lines until one matches, introduces itself, sends a position, and polls the chart window until
 * the other vessel appears; it then waits for the plotter's own logged position. A second test
 * uses a plain ServerSocket to close TcpClient's first connection and expects a fresh introduction
 * on the next one.
 */
package talmevex;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Other vessels through the position server (the stand-in), -m -i. */
public class PositionServerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Skips lines that do not match and fails when the stream ends; with the socket's timeout set,
     * a silent peer ends in an exception from readLine instead.
     */
    static String readUntil(BufferedReader in, String regex) throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            if (line.matches(regex)) return line;
        }
        throw new AssertionError("no line " + regex);
    }

    @Test
    public void anotherVesselIsShownAndTheOwnLoggedPositionIsSent() throws Exception {
        File dir = TestSupport.chartFolder(tmp.getRoot());
        File fifo = TestSupport.fifo(dir, "gps");
        int port = TestSupport.freePort();
        Process server = TestSupport.stub(dir, "PositionServer", "" + port);
        Process gps = TestSupport.gps(dir, fifo, "40");
        TestSupport.waitForPort(port);
        try (Socket other = new Socket("localhost", port)) {
            other.setSoTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream()));
            PrintStream out = new PrintStream(other.getOutputStream(), true);
            // Overrides the 0 that TestSupport.plotter sets, so the first position is logged only
            // after the introductions below.
            ChartThread ct = TestSupport.plotter("-mlocalhost", "-i" + port, "-p" + fifo.getPath(), "-f",
                    new File(dir, "chart.ecrp").getPath());
            // the first position is logged 16 s after the start, when the client is connected
            ct.printTime = System.currentTimeMillis() + 10000;

            // the plotter introduces itself, and answers the other vessel's introduction
            String slot = readUntil(in, "\\d+ iam .+").split(" ")[0];
            // Target -1 makes the server send this line to every other client, prefixed with this
            // client's slot.
            out.println("-1 iam testboat");
            readUntil(in, slot + " +riam .+");
            // Milliseconds modulo 86400000 give the time of day, so the position sent is current.
            String now = ChartWord.timeString((int) (System.currentTimeMillis() % 86400000));
            out.println("-1 pos " + now + " 59N31.000 19E01.000 90.0 5.0");
            assertTrue(TestSupport.waitFor(() -> other(ct) > 0, 10000));
            int k = other(ct);
            PosAndSpeed seen = ct.chartWindow.otherPos[k].latestPos;
            assertEquals(k + ":testboat", seen.name);
            // Latitude is held in minutes: 59N31 is 59*60+31 = 3571.
            assertEquals(3571, seen.lat, 1e-9);
            ChartComp comp = ct.chartWindow.getChartComp();
            assertTrue(TestSupport.waitFor(() -> comp.otherPositions[k] != null && comp.otherPositions[k].posPoint != null, 10000));
            assertEquals(k + ":testboat", comp.otherPositions[k].name);

            // the plotter's logged position goes to the others
            String pos = readUntil(in, slot + " pos .*");
            // The GPS process starts at 59.5N 19.0E on track 45 at 6 knots, so the plotter reports
            // 59N30 19E00 with that course and speed.
            assertTrue(pos, pos.matches(slot + " pos \\d\\d:\\d\\d:\\d\\d 59N30\\.\\d{3} 19E00\\.\\d{3} 45\\.0 6\\.0"));
        } finally {
            gps.destroy();
            server.destroy();
        }
    }

    @Test
    public void aConnectionTheServerEndsIsOpenedAgain() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(20000);
            TcpClient c = new TcpClient();      // as the plotter starts it for -m -i
            c.hostname = "localhost";
            c.port = server.getLocalPort();
            c.setDaemon(true);
            c.start();
            // One line is read, then this connection is closed, so the client sees the server end
            // it.
            try (Socket first = server.accept()) {
                new BufferedReader(new InputStreamReader(first.getInputStream())).readLine();
            }
            try (Socket again = server.accept()) {
                String hello = new BufferedReader(new InputStreamReader(again.getInputStream())).readLine();
                assertTrue(hello, hello.startsWith("-1 iam "));
            }
        }
    }

    /** The slot of the other vessel that the plotter shows, or -1. */
    static int other(ChartThread ct) {
        // Returns the lowest occupied slot; these tests expect one other vessel.
        for (int k = 0; k < ct.chartWindow.otherPos.length; k++) {
            if (ct.chartWindow.otherPos[k] != null) return k;
        }
        return -1;
    }
}
