package talmevex;

/** Scale bar length in meters and pixels. */
public class ScaleBarLength {
	/** length in pixels */
	public double pixels;
	/** length in meters */
	public double length;
	/**
	 * For example 500 meters over 100 pixels prints 5.0.
	 */
	public String toString(){return length/pixels+"";} // meters per pixel
}
