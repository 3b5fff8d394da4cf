package talmevex;

/** A scale expressed in nautic miles per pixel. */
public class Scale {
	/** how many nautic miles (1/60 degree) show on one pixel */
	public double nm_per_pixel;
	
	/**
	 * Only the bare number, without unit.
	 */
	public String toString(){return nm_per_pixel+"";}
}
