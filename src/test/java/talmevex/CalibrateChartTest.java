/*
 * Drives the ShowImage calibration window as CalibrateChart starts it, with each constructor and
 * menu action run as a FutureTask through TestSupport.menu. The test thread finds the dialogs with
 * TestSupport.window, fills their fields and presses their buttons. Any action that raises a
 * dialog blocks its task until the dialog is answered, so each test answers first and only then
 * waits on the task with a timeout. Results are read back from the window's chartData, help text
 * and title, and from the files that saving writes into the temporary folder. Each test hides its
 * window at the end.
 */
package talmevex;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The calibration tool, started as CalibrateChart starts it. */
public class CalibrateChartTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The lambda passed to TestSupport.menu cannot assign a local variable, so the window it
     * creates is stored in this one-slot array, which each test overwrites.
     */
    static ShowImage[] shown = new ShowImage[1];

    /** Starts the tool with the arguments; returns when its window is up. */
    static ShowImage start(String... args) throws Exception {
        // Meant for arguments that raise no dialog. The tests that expect a help, warning or file
        // dialog call TestSupport.menu themselves so they can answer it before waiting.
        FutureTask<Void> t = TestSupport.menu(() -> shown[0] = new ShowImage(args));
        // get throws TimeoutException after 20 s, which fails the test instead of leaving it
        // hanging.
        t.get(20, TimeUnit.SECONDS);
        return shown[0];
    }

    @Test
    public void helpAtTheStartThenTheImageNamedOnTheCommandLineIsLoaded() throws Exception {
        File img = TestSupport.image(tmp.getRoot(), "harbour.png", 400, 300);
        // With -h before the image path, the help dialog comes first, and the image is loaded only
        // after that dialog is closed.
        FutureTask<Void> t = TestSupport.menu(() -> shown[0] = new ShowImage(new String[] {"-h", img.getPath()}));
        OkDialog help = TestSupport.window(OkDialog.class);
        assertEquals("CalibrateChart Help", help.getTitle());
        TestSupport.answer(OkDialog.class, OkDialog::button);
        t.get(20, TimeUnit.SECONDS);
        ShowImage s = shown[0];
        assertEquals("harbour.png", s.name);
        // dir keeps its trailing separator. The data file takes the image's base name with .ecrp,
        // so harbour.png gives harbour.ecrp.
        assertEquals(tmp.getRoot().getPath() + File.separator, s.dir);
        assertEquals("harbour.ecrp", s.data_file_name);
        // The plot area is sized to the 400-pixel width of the image.
        assertEquals(400, s.plot_area.getPreferredSize().width);
        assertEquals("harbour.png - ShowImage", s.getTitle());
        s.setVisible(false);
    }

    @Test
    public void aFileDialogCancelledAtTheStartLeavesTheToolOpen() throws Exception {
        // With no image argument, a FileDialog opens so an image can be picked.
        FutureTask<Void> t = TestSupport.menu(() -> shown[0] = new ShowImage(new String[0]));
        java.awt.FileDialog fd = TestSupport.window(java.awt.FileDialog.class);
        Thread.sleep(1000);    // as in TestSupport.chooseFile
        // Hiding the dialog on the event thread ends its modal wait with no file chosen, as a
        // cancel does. The window must still come up, showing the first help step.
        EventQueue.invokeLater(() -> fd.setVisible(false));
        t.get(20, TimeUnit.SECONDS);
        assertTrue(shown[0].isShowing());
        assertTrue(shown[0].helpText().startsWith("First thing to do is to add reference points."));
        shown[0].setVisible(false);
    }

    @Test
    public void anExistingDataFileIsWarnedOfAndMayBeLoaded() throws Exception {
        // The folder holds chart.png and an existing chart.ecrp, so opening the image raises a
        // warning about the data file.
        File dir = TestSupport.chartFolder(tmp.getRoot());
        FutureTask<Void> t = TestSupport.menu(() -> shown[0] = new ShowImage(new String[] {new File(dir, "chart.png").getPath()}));
        OkDialog warning = TestSupport.window(OkDialog.class);
        assertEquals("Warning", warning.getTitle());
        // OK on the warning, then Yes to the question that follows, loads the four reference
        // points stored in the file.
        TestSupport.answer(OkDialog.class, OkDialog::button);
        TestSupport.answer(YesNoDialog.class, YesNoDialog::yesButton);
        t.get(20, TimeUnit.SECONDS);
        assertEquals(4, shown[0].chartData.nref);
        // saved again, it names the image as a new calibration does
        TestSupport.menu(shown[0]::saveData).get(10, TimeUnit.SECONDS);
        // The saved file is read back the way ChartSelector reads it. The image name it stores
        // must resolve to an existing file, and the assertion message shows that name if it does
        // not.
        ChartSelector cs = new ChartSelector(new File(dir, "chart.ecrp").getPath());
        assertTrue(cs.chartData[0].imgFileName, new File(cs.chartData[0].imgFileName).exists());
        shown[0].setVisible(false);
    }

    /** Marks a pixel and adds it as a reference point through Edit > Add ref. */
    static void addRef(ShowImage s, int x, int y, String lat, String lng) throws Exception {
        // movePoint marks the pixel that Add ref records. The dialog's fields are filled on this
        // thread before the button is pressed on the event thread.
        s.plot_area.movePoint(x, y);
        FutureTask<Void> t = TestSupport.menu(s::addRef);
        RefDialog d = TestSupport.window(RefDialog.class);
        d.tlat.setText(lat);
        d.tlng.setText(lng);
        EventQueue.invokeLater(d::button);
        t.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void referencePointsScaleDatumAndInfoAreSavedAndListed() throws Exception {
        File img = TestSupport.image(tmp.getRoot(), "chart.png", 800, 600);
        ByteArrayOutputStream out = TestSupport.teeOut();
        ShowImage s = start(img.getPath());
        assertTrue(s.helpText().startsWith("First thing to do is to add reference points."));

        // bad input: a message, and the dialog stays
        s.plot_area.movePoint(0, 0);
        FutureTask<Void> t = TestSupport.menu(s::addRef);
        RefDialog d = TestSupport.window(RefDialog.class);
        // A latitude with X as its hemisphere letter cannot be parsed. An OkDialog reports it, and
        // after OK the RefDialog stays open for a corrected value.
        d.tlat.setText("60X00");
        d.tlng.setText("18E00");
        EventQueue.invokeLater(d::button);
        TestSupport.answer(OkDialog.class, OkDialog::button);
        assertTrue(d.isShowing());
        // Only the latitude is corrected; the longitude 18E00 is accepted as typed.
        d.tlat.setText("60N00.000");
        EventQueue.invokeLater(d::button);
        t.get(5, TimeUnit.SECONDS);
        assertEquals(1, s.chartData.nref);
        // With one point, the help asks for more points or a scale bar.
        assertTrue(s.helpText().startsWith("At least two more reference points or a scale bar"));

        // The four points sit on the corners of the 800x600 image. Latitude runs from 60N to 59N
        // down 600 pixels and longitude from 18E to 20E across 800, giving 10 pixels a minute of
        // latitude and 6.67 a minute of longitude.
        addRef(s, 800, 0, "60N00.000", "20E00.000");
        addRef(s, 0, 600, "59N00.000", "18E00.000");
        addRef(s, 800, 600, "59N00.000", "20E00.000");
        assertEquals(4, s.chartData.nref);

        // scale bar of 1000 m over 100 pixels
        s.plot_area.movePoint(100, 100);
        // scale_begin and scale_end take the marked pixel as the bar's ends, here (100,100) and
        // (100,200). With 1000 m typed, the scale is 1000 / 100 = 10 m per pixel.
        TestSupport.edt(s::scale_begin);
        s.plot_area.movePoint(100, 200);
        TestSupport.edt(s::scale_end);
        t = TestSupport.menu(s::scale_length);
        ScaleDialog sd = TestSupport.window(ScaleDialog.class);
        sd.textField.setText("1000");
        EventQueue.invokeLater(sd::okButton);
        t.get(5, TimeUnit.SECONDS);
        assertEquals(10, s.chartData.meters_per_pixel, 1e-9);

        t = TestSupport.menu(s::datum);
        // OK without editing accepts the datum field as shown, which ends up as WGS-84.
        TestSupport.answer(StringInputDialog.class, StringInputDialog::buttonOk);
        t.get(5, TimeUnit.SECONDS);
        assertEquals("WGS-84", s.chartData.datum);
        t = TestSupport.menu(s::remark);
        StringInputDialog info = TestSupport.window(StringInputDialog.class);
        // The remark becomes the chart's title, which is read back below from the saved file.
        info.textField.setText("Test harbour");
        TestSupport.answer(StringInputDialog.class, StringInputDialog::buttonOk);
        t.get(5, TimeUnit.SECONDS);
        assertTrue(s.helpText().startsWith("You have enough calibration data"));

        // File > Save and add to list
        TestSupport.menu(s::saveAndAddToList).get(10, TimeUnit.SECONDS);
        // The four corner points fit the map exactly, so the printed precision is 0 pixels. A .jpr
        // file is also written beside the image.
        assertTrue(out.toString().contains("Precision estimated to: 0 pixels"));
        assertTrue(new File(tmp.getRoot(), "chart.jpr").exists());
        // The chart's include line is the second line of charts.cfg.
        List<String> list = Files.readAllLines(new File(tmp.getRoot(), "charts.cfg").toPath());
        assertEquals("include chart.ecrp", list.get(1));
        assertTrue(s.helpText().startsWith("This chart is done."));

        // Reading charts.cfg follows the include to the saved calibration. The image path comes
        // back absolute, and the scale is the 10 m per pixel from the bar.
        ChartSelector cs = new ChartSelector(new File(tmp.getRoot(), "charts.cfg").getPath());
        assertEquals(1, cs.nChartData);
        ChartData cd = cs.chartData[0];
        assertEquals(new File(tmp.getRoot(), "chart.png").getPath(), cd.imgFileName);
        assertEquals("Test harbour", cd.title);
        assertEquals(10, cd.meters_per_pixel, 1e-9);
        // 59N30 19E00 is the middle of the corner points' ranges, so it maps to the image centre
        // (400,300).
        assertEquals(new java.awt.Point(400, 300), cd.transPos(new PosAndSpeed(3570, 1140)));
        s.setVisible(false);
    }

    @Test
    public void tooFewPointsWarnBeforeSavingAndUnsavedDataBeforeExit() throws Exception {
        File img = TestSupport.image(tmp.getRoot(), "one.png", 400, 300);
        ShowImage s = start(img.getPath());
        addRef(s, 10, 10, "60N00.000", "18E00.000");
        // One reference point is too few to save. Cancel on the warning leaves no data file.
        FutureTask<Void> t = TestSupport.menu(s::saveData);
        ExitDialog warn = TestSupport.window(ExitDialog.class);
        assertEquals("There is not enough reference points for this data to be usefull", warn.getTitle());
        TestSupport.answer(ExitDialog.class, ExitDialog::buttonCancel);
        t.get(5, TimeUnit.SECONDS);
        assertFalse(new File(tmp.getRoot(), "one.ecrp").exists());

        int windows = ShowImage.nwindows;
        // Closing with unsaved data asks first. Cancel keeps the window open and leaves the window
        // count unchanged.
        t = TestSupport.menu(s::close);
        ExitDialog ask = TestSupport.window(ExitDialog.class);
        assertEquals("There is unsaved data", ask.getTitle());
        TestSupport.answer(ExitDialog.class, ExitDialog::buttonCancel);
        t.get(5, TimeUnit.SECONDS);
        assertEquals(windows, ShowImage.nwindows);
        assertTrue(s.isShowing());

        // Help and About each open an OkDialog whose title the pattern accepts; OK lets the menu
        // task end.
        for (Runnable r : new Runnable[] {s::help, s::about}) {
            t = TestSupport.menu(r);
            OkDialog d = TestSupport.window(OkDialog.class);
            assertTrue(d.getTitle(), d.getTitle().matches("(CalibrateChart Help|About CalibrateChart)"));
            TestSupport.answer(OkDialog.class, OkDialog::button);
            t.get(5, TimeUnit.SECONDS);
        }
        s.setVisible(false);
    }
}
