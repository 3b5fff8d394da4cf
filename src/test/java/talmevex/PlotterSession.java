package talmevex;

import java.util.Arrays;

/**
 * Test helper run in a child JVM: starts the plotter with the arguments after the first, and
 * after that many seconds does what File > Exit does.
 */
public class PlotterSession {

    public static void main(String[] args) {
        ChartThread ct = new ChartThread(Arrays.copyOfRange(args, 1, args.length));
        ct.printTime = 0;
        Thread exit = new Thread(() -> {
            try {
                Thread.sleep(1000L * Integer.parseInt(args[0]));
            } catch (InterruptedException e) {
                return;
            }
            ct.chartWindow.close();
        });
        exit.setDaemon(true);
        exit.start();
        ct.run();
    }
}
