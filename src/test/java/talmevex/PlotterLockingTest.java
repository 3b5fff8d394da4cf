package talmevex;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plotter's thread and a receiver's thread never wait for each other. */
public class PlotterLockingTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aReceiverNotifiesWhileThePlotterWaitsToSendItsLoggedPosition() throws Exception {
        File dir = TestSupport.chartFolder(tmp.getRoot());
        File fifo = TestSupport.fifo(dir, "gps");
        Process gps = TestSupport.gps(dir, fifo, "40");
        ChartThread.tcpClient = new TcpClient();    // as -m sets it; not connected
        ChartThread ct = TestSupport.plotter("-p" + fifo.getPath(), "-f", new File(dir, "chart.ecrp").getPath());
        Thread plotter = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("plotter")).findFirst().get();
        // as TcpClient.notifySubscribers does: holding the TcpClient, it notifies the plotter,
        // here once the plotter's thread waits for the TcpClient to send a logged position
        boolean[] waited = new boolean[1];
        Thread receiver = new Thread(() -> {
            synchronized (ChartThread.tcpClient) {
                try {
                    waited[0] = TestSupport.waitFor(() -> ManagementFactory.getThreadMXBean()
                            .getThreadInfo(plotter.getId()).getLockOwnerId() == Thread.currentThread().getId(), 30000);
                } catch (InterruptedException e) {
                    return;
                }
                ct.subscriberNotification(ct.refNumberForTcpClient);
            }
        });
        receiver.setDaemon(true);
        try {
            receiver.start();
            receiver.join(40000);
            assertFalse("the receiver's thread waits for the plotter's", receiver.isAlive());
            assertTrue("the plotter never sent a logged position", waited[0]);
        } finally {
            gps.destroy();
        }
    }
}
