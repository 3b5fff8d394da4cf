/*
 * Entry point that prints a greeting and passes its arguments to ChartThread.main.
 */
package talmevex;

public class ChartPlotter {

/** Main */
	public static void main(String[] args) {
		System.out.println("hello");
		ChartThread.main(args);
	}

}
