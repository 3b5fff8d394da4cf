/*
 * Checks ChartData's calibration maths. Each reference point pairs a pixel with a latitude and
 * longitude in minutes (3600 is 60N, 1080 is 18E). findCalibrationParams fits the map from these
 * points, and transPos then converts in both directions. Further tests cover the chart limits,
 * bearing and distance on the chart, duplicate detection, and the round trip from toString through
 * loadChartData, including the errors that reader gives for bad blocks.
 */
package talmevex;

import static org.junit.Assert.*;

import java.awt.Point;
import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Calibration maths and the calibration file reader. */
public class ChartDataTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Adds the points in order but leaves findCalibrationParams to the caller, so a test can first
     * set fields the fit reads, such as compLat, meters_per_pixel or the limits.
     */
    static ChartData chart(ReferencePoint... refs) {
        ChartData cd = new ChartData();
        for (ReferencePoint r : refs) cd.addRefPoint(r);
        return cd;
    }

    /**
     * Three corners of an 800x600 image spanning 60N to 59N and 18E to 20E: 600 pixels for 60
     * minutes of latitude and 800 for 120 minutes of longitude.
     */
    static final ReferencePoint NW = new ReferencePoint(0, 0, 3600, 1080);
    static final ReferencePoint NE = new ReferencePoint(800, 0, 3600, 1200);
    static final ReferencePoint SW = new ReferencePoint(0, 600, 3540, 1080);

    @Test
    public void threeReferencePointsGiveAnExactAffineMapBothWays() {
        ChartData cd = chart(NW, NE, SW);
        cd.findCalibrationParams();
        // 59N30 19E00 lies midway in both ranges, so it gives (400,300), and the inverse returns
        // the same minutes.
        assertEquals(new Point(400, 300), cd.transPos(new PosAndSpeed(3570, 1140)));
        PosAndSpeed p = cd.transPos(new Point(400, 300));
        assertEquals(3570, p.lat, 1e-9);
        assertEquals(1140, p.lng, 1e-9);
        // 100 minutes of latitude span 1000 pixels: 1852 m / 10 pixels.
        assertEquals(185.2, cd.meters_per_pixel, 1e-9);
        // With no limits set, the limits come out as the extremes of the reference points.
        assertEquals(3540, cd.south, 0);
        assertEquals(3600, cd.north, 0);
        assertEquals(1080, cd.west, 0);
        assertEquals(1200, cd.east, 0);
        // Three points fix the affine map exactly and leave none to measure a residual, so diff is
        // -1.
        assertEquals(-1, cd.diff);
    }

    @Test
    public void furtherReferencePointsGiveTheResidualInPixels() {
        // The exact map puts 59N 20E at (800,600). The point given is 3 pixels right and 4 down, a
        // distance of 5.
        ChartData cd = chart(NW, NE, SW, new ReferencePoint(803, 604, 3540, 1200));
        cd.findCalibrationParams();
        assertEquals(5, cd.diff);
    }

    @Test
    public void datumCompensationIsAddedBeforeMappingAndSubtractedAfter() {
        ChartData cd = chart(NW, NE, SW);
        cd.compLat = 0.1;
        cd.findCalibrationParams();
        // compLat 0.1 turns 3570 into 3570.1 before mapping. That is a tenth of a minute north at
        // 10 pixels a minute, so y is 300 - 1 = 299; the reverse subtracts it again.
        assertEquals(new Point(400, 299), cd.transPos(new PosAndSpeed(3570, 1140)));
        assertEquals(3570, cd.transPos(new Point(400, 299)).lat, 1e-9);
    }

    @Test
    public void twoPointsOrOnePointWithScaleAlsoCalibrate() {
        // Two opposite corners alone give the same centre pixel as three points.
        ChartData two = chart(NW, new ReferencePoint(800, 600, 3540, 1200));
        two.findCalibrationParams();
        assertEquals(new Point(400, 300), two.transPos(new PosAndSpeed(3570, 1140)));

        ChartData one = chart(new ReferencePoint(100, 100, 3600, 1080));
        one.meters_per_pixel = 10;
        // From (100,100), one minute south adds 185.2 to y, giving 285 once rounded, and one
        // minute east adds 92.6 to x, giving 193 once rounded.
        one.findCalibrationParams();
        // 10 m per pixel at 60N: 185.2 pixels a minute of latitude, half that of longitude.
        assertEquals(new Point(193, 285), one.transPos(new PosAndSpeed(3599, 1081)));
    }

    @Test
    public void limitsOutsideTheImageFallBackToTheReferencePoints() {
        ChartData cd = chart(NW, NE, SW);
        cd.north = 3610;   // 100 pixels above the image
        cd.south = 3540;
        cd.west = 1080;
        cd.east = 1200;
        cd.findCalibrationParams();
        // North, set outside the image, is replaced by 3600, the latitude of the top reference
        // points.
        assertEquals(3600, cd.north, 0);
    }

    @Test
    public void bearingAndDistanceOnTheChart() {
        ChartData cd = chart(NW, NE, SW);
        cd.findCalibrationParams();
        PosAndSpeed from = new PosAndSpeed(3570, 1140);
        // Bearings follow the chart's pixel axes: east 90, south 180, west 270, north 0. Ten
        // minutes of latitude measure 10 nm.
        assertEquals(90, cd.xyBearingInDeg(from, new PosAndSpeed(3570, 1150)), 1e-9);
        assertEquals(180, cd.xyBearingInDeg(from, new PosAndSpeed(3560, 1140)), 1e-9);
        assertEquals(270, cd.xyBearingInDeg(from, new PosAndSpeed(3570, 1130)), 1e-9);
        assertEquals(0, cd.xyBearingInDeg(from, new PosAndSpeed(3580, 1140)), 1e-9);
        assertEquals(10, cd.xyDistanceInNm(from, new PosAndSpeed(3580, 1140)), 1e-9);
    }

    @Test
    public void duplicatesAreChartsWithTheSameScaleAndLimits() {
        ChartData a = chart(NW, NE, SW);
        ChartData b = chart(NW, NE, SW);
        a.findCalibrationParams();
        b.findCalibrationParams();
        assertTrue(a.isDuplicate(b));
        // Doubling one chart's scale is enough for isDuplicate to tell the two charts apart.
        b.meters_per_pixel *= 2;
        assertFalse(a.isDuplicate(b));
    }

    @Test
    public void onChartIncludesTheBorders() {
        ChartData cd = chart(NW, NE, SW);
        cd.findCalibrationParams();
        // The south border itself counts as on the chart, but a tenth of a minute beyond it does
        // not.
        assertTrue(cd.onChart(new PosAndSpeed(3540, 1200)));
        assertFalse(cd.onChart(new PosAndSpeed(3539.9, 1200)));
    }

    @Test
    public void toStringIsReadBackByLoadChartData() throws IOException {
        ChartData cd = chart(NW, NE, SW);
        cd.imgFileName = "chart.png";
        cd.title = "Harbour";
        cd.datum = "WGS-84";
        cd.compLat = 0.1;
        cd.compLng = -0.2;
        cd.compDatum = "ED50";
        cd.findCalibrationParams();
        File f = TestSupport.write(tmp.getRoot(), "c.ecrp", cd.toString());
        FileLineReader r = new FileLineReader(f.getPath());
        // The caller reads the begin line itself. loadChartData, given no image name, takes the
        // name from the block and resolves it against the file's folder.
        assertEquals("begin ChartData", r.readLine());
        ChartData back = ChartData.loadChartData(r, null);
        assertEquals(new File(tmp.getRoot(), "chart.png").getPath(), back.imgFileName);
        assertEquals("Harbour", back.title);
        assertEquals("WGS-84", back.datum);
        assertEquals(-0.2, back.compLng, 0);
        assertEquals("ED50", back.compDatum);
        assertEquals(3, back.nref);
        assertTrue(back.isDuplicate(cd));
    }

    /**
     * fail throws an AssertionError, which the IOException catch lets through, so a block that
     * loads without error fails the test.
     */
    private String loadError(String text, String imgName) throws IOException {
        File f = TestSupport.write(tmp.getRoot(), "bad.ecrp", text);
        FileLineReader r = new FileLineReader(f.getPath());
        try {
            ChartData.loadChartData(r, imgName);
            fail("no error for " + text);
        } catch (IOException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void badCalibrationBlocksAreRefused() throws IOException {
        // A block with only one ref line is refused as having no ref points. A block without an
        // end line, a second name line, a name line when the caller already gave one, or a line
        // the reader does not know is refused too.
        assertEquals("no ref points", loadError("name a.png\nref 0 0 60N00.0 18E00.0\nend\n", null));
        assertEquals("unexpected end of file (no end)", loadError("name a.png\n", null));
        assertEquals("more than one image name", loadError("name a.png\nname b.png\n", null));
        assertEquals("more than one image name", loadError("name b.png\n", "a.png"));
        assertEquals("no image name", loadError("ref 0 0 60N00.0 18E00.0\nend\n", null));
        assertTrue(loadError("begin\n", null).startsWith("unknown input data"));
        assertTrue(loadError("colour red\n", null).startsWith("unknown input data"));
    }

    @Test
    public void withTheImageNameGivenTheBlockEndsAtAnEmptyLine() throws IOException {
        // With the image name given, no begin or end line is needed. The empty line closes the
        // block and leaves the reader at the line after it.
        File f = TestSupport.write(tmp.getRoot(), "n.ecrp",
                "ref 0 0 60N00.000 18E00.000\nref 800 600 59N00.000 20E00.000\n\nnext\n");
        FileLineReader r = new FileLineReader(f.getPath());
        ChartData cd = ChartData.loadChartData(r, "chart.png");
        assertEquals(2, cd.nref);
        assertEquals("next", r.readLine());
    }
}
