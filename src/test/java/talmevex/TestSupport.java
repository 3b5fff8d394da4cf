package talmevex;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;

/** Test data and helpers shared by the tests. */
class TestSupport {

    /** The example chart's calibration: 800x600 pixels over 59N-60N, 18E-20E. */
    static final String CALIBRATION = "begin ChartData\n"
            + "name chart.png\n"
            + "ref 0 0 60N00.000 18E00.000\n"
            + "ref 800 0 60N00.000 20E00.000\n"
            + "ref 0 600 59N00.000 18E00.000\n"
            + "ref 800 600 59N00.000 20E00.000\n"
            + "end\n";

    static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    static File image(File dir, String name, int width, int height) throws IOException {
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** A folder with chart.png and its chart.ecrp. */
    static File chartFolder(File dir) throws IOException {
        image(dir, "chart.png", 800, 600);
        write(dir, "chart.ecrp", CALIBRATION);
        return dir;
    }

    /** Runs r and returns what it printed on System.out. */
    static String stdout(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        old.print(buf);
        return buf.toString();
    }

    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
        return true;
    }

    /** Waits for a showing window of the given class. */
    static <T extends Window> T window(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Answers the dialog of that type that is shown, on the event thread, and waits for it to close. */
    static <T extends Window> void answer(Class<T> type, java.util.function.Consumer<T> act) throws Exception {
        T d = window(type);
        java.awt.EventQueue.invokeLater(() -> act.accept(d));
        assertTrue(waitFor(() -> !d.isShowing(), 5000));
    }

    /** Starts a Java program in a child JVM on this test's class path, in the folder dir. */
    static Process java(File dir, String... mainAndArgs) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String a : mainAndArgs) cmd.add(a);
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    }

    /** Starts a stand-in from stubs/ (single-file source) in a child JVM. */
    static Process stub(File dir, String name, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add(new File("stubs/" + name + ".java").getAbsolutePath());
        for (String a : args) cmd.add(a);
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, name + ".out")).start();
    }

    /** Starts the GPS stand-in writing to the FIFO; returns when it is about to open it. */
    static Process gps(File dir, File fifo, String count) throws Exception {
        Process p = stub(dir, "GpsDevice", fifo.getPath(), "59.5", "19.0", "6", "45", count);
        File out = new File(dir, "GpsDevice.out");
        assertTrue("GPS stand-in not started", waitFor(() -> {
            try {
                return new String(Files.readAllBytes(out.toPath())).contains("opening");
            } catch (IOException e) {
                return false;
            }
        }, 30000));
        return p;
    }

    /** Waits for a child JVM and returns all it printed. */
    static String output(Process p, int seconds) throws Exception {
        if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("child JVM did not end in " + seconds + " s");
        }
        return new String(p.getInputStream().readAllBytes());
    }

    /**
     * A GPS that lies still at 59N30 19E00, on a daemon thread: count $GPRMC sentences with the
     * current time into the FIFO, one every ms milliseconds, until its reader goes.
     */
    static void stillGps(File fifo, int count, int ms) {
        Thread gps = new Thread(() -> {
            try (java.io.OutputStream out = new java.io.FileOutputStream(fifo)) {
                for (int i = 0; i < count; i++) {
                    String time = ChartWord.timeString((int) (System.currentTimeMillis() % 86400000)).replace(":", "");
                    out.write((NmeaReceiverTest.sentence("GPRMC," + time + ",A,5930.000,N,01900.000,E,0.0,0.0,181226,,") + "\r\n").getBytes());
                    out.flush();
                    Thread.sleep(ms);
                }
            } catch (Exception e) {
                // the reader has gone
            }
        });
        gps.setDaemon(true);
        gps.start();
    }

    static File fifo(File dir, String name) throws Exception {
        File f = new File(dir, name);
        if (new ProcessBuilder("mkfifo", f.getPath()).start().waitFor() != 0) throw new IOException("mkfifo");
        return f;
    }

    /** From now on System.out also goes to the returned buffer. */
    static ByteArrayOutputStream teeOut() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override public void write(int b) {
                old.write(b);
                buf.write(b);
            }
        }, true));
        return buf;
    }

    /**
     * Starts the plotter as ChartPlotter.main does, its loop on a daemon thread, with the first
     * GPS check at once rather than after 16 s.
     */
    static ChartThread plotter(String... args) {
        ChartThread ct = new ChartThread(args);
        ct.printTime = 0;
        Thread t = new Thread(ct::run, "plotter");
        t.setDaemon(true);
        t.start();
        return ct;
    }

    static void waitForPort(int port) throws Exception {
        assertTrue("nothing listens on " + port, waitFor(() -> {
            try (java.net.Socket s = new java.net.Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 20000));
    }

    /**
     * Runs r on the event thread, as a menu action runs; the returned task ends when r has ended,
     * after any modal dialog it opens is closed.
     */
    static java.util.concurrent.FutureTask<Void> menu(Runnable r) {
        java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(r, null);
        java.awt.EventQueue.invokeLater(task);
        return task;
    }

    /** Runs r on the event thread and waits for it, as a key or mouse event is handled. */
    static void edt(Runnable r) throws Exception {
        java.awt.EventQueue.invokeAndWait(r);
    }

    /** Answers the file dialog that is open with the given file, as its user would. */
    static void chooseFile(File f) throws InterruptedException {
        java.awt.FileDialog fd = window(java.awt.FileDialog.class);
        Thread.sleep(1000);    // hidden before its native dialog runs, it would never return
        java.awt.EventQueue.invokeLater(() -> {
            fd.setDirectory(f.getParent() + File.separator);
            fd.setFile(f.getName());
            fd.setVisible(false);
        });
    }

    static int freePort() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
