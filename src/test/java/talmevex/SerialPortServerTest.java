/*
 * Runs the serial port server with two ports, a FIFO fed by the GPS process and /dev/null, and
 * starts the plotter on the FIFO's port by name. It checks the port list read at login, the port
 * listing printed on standard output, and that the GPS position reaches the window title.
 */
package talmevex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** NMEA from a port opened on the serial port server (the stand-in), -h -n -p. */
public class SerialPortServerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPortOnTheServerFeedsTheOwnPosition() throws Exception {
        File dir = TestSupport.chartFolder(tmp.getRoot());
        File fifo = TestSupport.fifo(dir, "gps");
        int port = TestSupport.freePort();
        Process server = TestSupport.stub(dir, "SerialPortServer", "" + port, "gps1=" + fifo.getPath(), "spare=/dev/null");
        Process gps = TestSupport.gps(dir, fifo, "30");
        try {
            TestSupport.waitForPort(port);
            ByteArrayOutputStream out = TestSupport.teeOut();
            ChartThread ct = TestSupport.plotter("-hlocalhost", "-n" + port, "-pgps1", "-f", new File(dir, "chart.ecrp").getPath());
            // login and port list at start
            assertEquals("gps1", ComPortTcpIp.portNames[0]);
            assertEquals("spare", ComPortTcpIp.portNames[1]);
            assertTrue(out.toString(), out.toString().contains(":gps1 " + fifo.getPath()));
            assertTrue(TestSupport.waitFor(() -> ct.chartWindow.getTitle().matches(".*59N30\\.0\\d\\d +19E00\\.0\\d\\d +45\\.0 +6\\.0 .*"), 20000));
            assertTrue(out.toString().contains("GPS found on gps1"));
        } finally {
            gps.destroy();
            server.destroy();
        }
    }
}
