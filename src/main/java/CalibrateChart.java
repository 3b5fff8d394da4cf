/*
 * Entry point that passes its command-line arguments unchanged to ShowImage's main method.
 */
import talmevex.ShowImage;

public class CalibrateChart {

    public static void main(String[] args) {
	ShowImage.main(args);
    }
}
