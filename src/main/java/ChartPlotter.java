/*
 * Entry point that passes its command-line arguments unchanged to ChartThread's main method.
 */
import talmevex.ChartThread;

public class ChartPlotter {

    public static void main(String[] args) {
	ChartThread.main(args);
    }
}
