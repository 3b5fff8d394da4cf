/*
 * Loads charts with ChartSelector in each form the tests write: a folder searched into its
 * subfolders, a single calibration file, a bare name-and-ref file, and a BSB/KAP header. It then
 * checks which chart findChart and checkChart pick for a position. The loaded charts sit in
 * chartData, nChartData of them, and after checkChart the chosen one is in currentChartData.
 * Messages the selector prints are captured from standard output or from a separate ChartPlotter
 * process.
 */
package talmevex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Chart files in every form the plotter loads, and the choice of chart for a position. */
public class ChartSelectorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A chart over lat0..lat1, lng0..lng1 (minutes) on an 800x600 image. */
    static String calibration(String img, String n, String s, String w, String e) {
        // The corners (0,0), (800,0), (0,600) and (800,600) take n/w, n/e, s/w and s/e, so the
        // four points fit exactly.
        return "begin ChartData\nname " + img + "\n"
                + "ref 0 0 " + n + " " + w + "\nref 800 0 " + n + " " + e + "\n"
                + "ref 0 600 " + s + " " + w + "\nref 800 600 " + s + " " + e + "\nend\n";
    }

    @Test
    public void aFolderIsReadRecursivelyAndDuplicatesAreDropped() throws Exception {
        File dir = tmp.getRoot();
        // The same calibration in two files counts once, and notes.txt is not loaded as a chart,
        // which leaves two charts.
        TestSupport.write(dir, "a.ecrp", TestSupport.CALIBRATION);
        TestSupport.write(dir, "sub/b.ecrp", TestSupport.CALIBRATION);
        TestSupport.write(dir, "sub/detail.ecrp", calibration("detail.png", "59N35.000", "59N29.000", "18E50.000", "19E02.000"));
        TestSupport.write(dir, "notes.txt", "not a chart\n");
        String out = TestSupport.stdout(() -> {
            ChartSelector cs = new ChartSelector(dir.getPath());
            assertEquals(2, cs.nChartData);
            // 59N30 19E00 is on both charts, and the detailed one in sub is chosen; its image path
            // is resolved against sub.
            assertTrue(cs.checkChart(new PosAndSpeed(3570, 1140), null));
        });
        assertTrue(out, out.contains("Duplicate calibration"));
        assertTrue(out, out.contains("selected chart " + new File(dir, "sub" + File.separator + "detail.png")));
        // The detailed chart spans 59N29 to 59N35, which is 6 minutes over 600 pixels, so 1852 /
        // 100 = 18.52 m per pixel. Its four corner points give 0 pixels of inaccuracy.
        assertTrue(out, out.contains("scale 18.52 meters per pixel"));
        assertTrue(out, out.contains("inaccuracy  0 pixels"));
    }

    static ChartSelector selector(File dir) throws Exception {
        // coarse is the shared calibration under another image name. fine is the detailed chart
        // from 59N29 to 59N35 and 18E50 to 19E02, at 18.52 m per pixel.
        TestSupport.write(dir, "coarse.ecrp", TestSupport.CALIBRATION.replace("chart.png", "coarse.png"));
        TestSupport.write(dir, "fine.ecrp", calibration("fine.png", "59N35.000", "59N29.000", "18E50.000", "19E02.000"));
        return new ChartSelector(dir.getPath());
    }

    static String chosen(ChartSelector cs, PosAndSpeed p) {
        // Reduces the chosen chart to the file name of its image.
        return new File(cs.findChart(p, null).imgFileName).getName();
    }

    @Test
    public void findChartPrefersTheMostDetailedChartThatHoldsThePosition() throws Exception {
        ChartSelector cs = selector(tmp.getRoot());
        // Both charts hold 59N30 19E00, and fine, with the fewer meters per pixel, is taken.
        assertEquals("fine.png", chosen(cs, new PosAndSpeed(3570, 1140)));
        // outside the detailed chart
        assertEquals("coarse.png", chosen(cs, new PosAndSpeed(3550, 1100)));
        // less detailed map asked for
        cs.minMetersPerPixel = 100;
        // With minMetersPerPixel at 100, fine's 18.52 is below the minimum, so coarse is taken
        // even where fine holds the position.
        assertEquals("coarse.png", chosen(cs, new PosAndSpeed(3570, 1140)));
    }

    @Test
    public void findChartWithoutPositionOrOffAllChartsTakesTheFirst() throws Exception {
        ChartSelector cs = selector(tmp.getRoot());
        // With no position, or with one off every chart such as 0N 0E, the first loaded chart is
        // returned; with no charts at all, null is returned.
        assertSame(cs.chartData[0], cs.findChart(null, null));
        assertSame(cs.chartData[0], cs.findChart(new PosAndSpeed(0, 0), null));
        assertNull(new ChartSelector(tmp.newFolder().getPath()).findChart(null, null));
    }

    @Test
    public void findChartPunishesPoorAccuracy() throws Exception {
        ChartSelector cs = selector(tmp.getRoot());
        for (int i = 0; i < cs.nChartData; i++) {
            // Raising fine's residual to 21 pixels is enough for the coarser chart to win.
            if (cs.chartData[i].imgFileName.endsWith("fine.png")) cs.chartData[i].diff = 21;
        }
        assertEquals("coarse.png", chosen(cs, new PosAndSpeed(3570, 1140)));
    }

    @Test
    public void checkChartReportsOnlyAChange() throws Exception {
        ChartSelector cs = selector(tmp.getRoot());
        // The first call selects a chart and reports true. A position one minute away, still on
        // fine, keeps the same chart and reports false.
        assertTrue(cs.checkChart(new PosAndSpeed(3570, 1140), null));
        assertFalse(cs.checkChart(new PosAndSpeed(3571, 1141), null));
        // At fine's 18.52 m per pixel, 185.2 m is 10 pixels, while zero meters gives -1.
        assertEquals(10, cs.translateMetersToPixels(185.2));
        assertEquals(-1, cs.translateMetersToPixels(0));
    }

    @Test
    public void theNameFormMayEndAtTheEndOfTheFile() throws Exception {
        // No begin or end line, three-digit longitude degrees and no newline after the last ref
        // line; two points are enough.
        TestSupport.write(tmp.getRoot(), "that.ecrp",
                "name chart.png\nref 0 0 60N00.000 018E00.000\nref 800 600 59N00.000 020E00.000");
        ChartSelector cs = new ChartSelector(new File(tmp.getRoot(), "that.ecrp").getPath());
        assertEquals(1, cs.nChartData);
        assertTrue(cs.chartData[0].onChart(new PosAndSpeed(3570, 1140)));
    }

    @Test
    public void aBsbKapHeaderIsReadUpToItsCtrlZNul() throws Exception {
        ByteArrayOutputStream kap = new ByteArrayOutputStream();
        kap.write(("!Copyright test\r\n"
                + "BSB/NA=Test harbour,NU=1\r\n"
                + "    RA=800,600,0,0\r\n"
                + "KNP/SC=50000,GD=WGS84,PR=MERCATOR,PP=59.5\r\n"
                + "    UN=METERS,SD=LOWEST LOW WATER,DX=10.0,DY=10.0\r\n"
                + "REF/1,0,0,60.0,18.0\r\n"
                + "REF/2,800,0,60.0,20.0\r\n"
                + "REF/3,800,600,59.0,20.0\r\n"
                + "REF/4,0,600,59.0,18.0\r\n").getBytes("ISO-8859-1"));
        // Ctrl-Z then NUL end the text header. The bytes after them are not text and must not be
        // read as header lines.
        kap.write(new byte[] {26, 0, (byte) 0x80, (byte) 0xff, 1, 2, '\n', 3});
        File f = new File(tmp.getRoot(), "CHART.KAP");
        Files.write(f.toPath(), kap.toByteArray());

        ChartSelector cs = new ChartSelector(f.getPath());
        assertEquals(1, cs.nChartData);
        assertTrue(cs.checkChart(new PosAndSpeed(3570, 1140), null));
        ChartData cd = cs.currentChartData;
        // The image is the KAP name with .PNG in the same folder. The title keeps everything after
        // NA= up to the end of the line, NU=1 included, and GD=WGS84 reads as WGS-84.
        assertEquals(new File(tmp.getRoot(), "CHART.PNG").getPath(), cd.imgFileName);
        assertEquals(10.0, cd.meters_per_pixel, 0);
        assertEquals("Test harbour,NU=1", cd.title);
        assertEquals("WGS-84", cd.datum);
        assertEquals(800, cd.imageWidth);
        // the limits are set 100 pixels in from the sides
        assertEquals(new java.awt.Point(100, 110), cd.transPos(new PosAndSpeed(cd.north, cd.west)));

        // a BSB line without a title field
        File noTitle = TestSupport.write(tmp.getRoot(), "NOTITLE.KAP",
                new String(kap.toByteArray(), "ISO-8859-1").replace("NA=Test harbour,", ""));
        // Without NA= on the BSB line, the title stays null.
        assertNull(new ChartSelector(noTitle.getPath()).chartData[0].title);
    }

    @Test
    public void anUnknownLineOrAMissingFileStopsThePlotterWithAMessage() throws Exception {
        File bad = TestSupport.write(tmp.getRoot(), "bad.ecrp", "colour red\n");
        // Runs ChartPlotter as its own process for at most 60 s. A line the reader does not know
        // stops it with a message giving the file name, the line number and the line.
        String out = TestSupport.output(TestSupport.java(tmp.getRoot(), "ChartPlotter", "-f", bad.getPath()), 60);
        assertTrue(out, out.contains("ChartSelector: file " + bad.getPath() + " line 1 unknown data: colour red"));

        // The missing relative name is reported as a path under tmp, the directory passed to
        // TestSupport.java.
        out = TestSupport.output(TestSupport.java(tmp.getRoot(), "ChartPlotter", "-f", "missing.ecrp"), 60);
        assertTrue(out, out.contains("ChartSelector: Chart data file not found: "
                + new File(tmp.getRoot(), "missing.ecrp").getPath()));
    }
}
