package talmevex;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The serial port server with -a: every port the server lists is opened, and the first with contact is kept. */
public class SerialPortAllTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void allListedPortsAreOpenedAndTheSilentOnesClosed() throws Exception {
        File dir = TestSupport.chartFolder(tmp.getRoot());
        File fifo = TestSupport.fifo(dir, "gps");
        File silent = TestSupport.fifo(dir, "silent");
        int port = TestSupport.freePort();
        Process server = TestSupport.stub(dir, "SerialPortServer", "" + port, "quiet=" + silent.getPath(), "gps1=" + fifo.getPath());
        Process gps = TestSupport.gps(dir, fifo, "30");
        try {
            TestSupport.waitForPort(port);
            ChartThread ct = TestSupport.plotter("-hlocalhost", "-n" + port, "-a", "-f", new File(dir, "chart.ecrp").getPath());
            OwnPositionReceiver r = ct.ownPositionReceiver;
            assertEquals(2, r.nNmeaReceivers);
            assertTrue(TestSupport.waitFor(() -> r.nmeaReceiverWithContact != null, 20000));
            assertEquals("gps1", r.nmeaReceiverWithContact.portName);
            // the first logged position keeps only the receiver with contact
            assertTrue(TestSupport.waitFor(() -> r.nmeaReceiver[0] == null, 20000));
            assertSame(r.nmeaReceiverWithContact, r.nmeaReceiver[1]);

            // a port the server does not serve is refused
            assertNull(ComPortTcpIp.open("nosuch", 4800));
        } finally {
            gps.destroy();
            server.destroy();
        }
    }
}
