package talmevex;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plotter with a data folder that holds no chart, a GPS fix and File > reload data file (a
 * class of its own: one plotter a JVM).
 */
public class NoChartTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aPositionBeforeAnyChartIsShownOnceADataFileIsLoaded() throws Exception {
        File charts = TestSupport.chartFolder(tmp.newFolder("charts"));
        ChartThread ct = TestSupport.plotter("-f", tmp.newFolder("empty").getPath());
        ChartWindow w = ct.chartWindow;
        assertNull(ChartWindow.chartSelector.currentChartData);
        // a GPS fix, as the receiver's notification hands it on, while the plotter ticks
        w.updateOwnPos(ChartWindowTest.fix(3570, 1140));
        w.interpolateAllPositions();
        Thread.sleep(1000);

        FutureTask<Void> menu = TestSupport.menu(w::loadChartData);
        TestSupport.chooseFile(new File(charts, "chart.ecrp"));
        menu.get(10, TimeUnit.SECONDS);
        assertTrue(w.getTitle(), TestSupport.waitFor(() -> w.getTitle().contains("59N30.000 19E00.000"), 10000));
    }
}
