package talmevex;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The own position from a GPS on a serial port (here a FIFO fed by the GPS stand-in). */
public class GpsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theGpsPositionIsDrawnAndWrittenInTheTitleAndItsEndIsReported() throws Exception {
        File dir = TestSupport.chartFolder(tmp.getRoot());
        File fifo = TestSupport.fifo(dir, "gps");
        Process gps = TestSupport.gps(dir, fifo, "9");
        ByteArrayOutputStream out = TestSupport.teeOut();
        ChartThread ct = TestSupport.plotter("-p" + fifo.getPath(), "-f", new File(dir, "chart.ecrp").getPath());
        try {
            assertTrue(TestSupport.waitFor(() -> ct.chartWindow.getTitle().matches(".*59N30\\.0\\d\\d +19E00\\.0\\d\\d +45\\.0 +6\\.0 .*"), 20000));
            ChartComp comp = ct.chartWindow.getChartComp();
            assertTrue(TestSupport.waitFor(() -> comp.ownPos.posPoint != null, 5000));
            // The own position must be drawn within 3 pixels of (400, 300).
            assertTrue("" + comp.ownPos.posPoint, comp.ownPos.posPoint.distance(new Point(400, 300)) < 3);
            // the heading line points north-east
            assertTrue(comp.ownPos.predPoint.x > comp.ownPos.posPoint.x && comp.ownPos.predPoint.y < comp.ownPos.posPoint.y);
            assertTrue(out.toString().contains("NMEA GPS detected on: " + fifo.getPath()));
            assertTrue(out.toString().contains("GPS found on " + fifo.getPath()));

            // the position is logged, and the end of the stand-in's 9 sentences is reported
            assertTrue(out.toString(), TestSupport.waitFor(() -> out.toString().contains("timeout, no position from GPS"), 30000));
            // The logged line holds time, latitude, longitude, track and speed.
            assertTrue(out.toString().matches("(?s).*\\d\\d:\\d\\d:\\d\\d 59N30\\.\\d{3} 19E00\\.\\d{3} 45\\.0 6\\.0\n.*"));
        } finally {
            gps.destroy();
        }
    }

    @Test
    public void theNamedMarkIsErasedWhateverColourTheGraphicsWasIn() {
        OwnPosition own = new OwnPosition();
        own.posPoint = new Point(50, 50);
        own.name = "timeout";
        BufferedImage img = new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        // The erase must not rely on the colour left in the Graphics, so that colour is set to
        // blue first.
        g.setColor(Color.blue);
        own.setMarkVisibility(g, true);
        // A fresh TYPE_INT_RGB image is black, so a non-zero pixel 20 px above the position shows
        // the mark was drawn.
        assertNotEquals(0, img.getRGB(50, 30) & 0xffffff);
        own.setMarkVisibility(g, false);
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                assertEquals("at " + x + "," + y, 0, img.getRGB(x, y) & 0xffffff);
    }
}
