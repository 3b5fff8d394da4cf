/*
 * Ties a pixel position on an image to a latitude and longitude held in minutes of arc; toString
 * writes x, y, latitude and longitude as four words and the string constructor parses that same
 * layout back.
 */
package talmevex;

/**
 * Reference point for file
 */
public class ReferencePoint{

	/**
	 * Pixel coordinates of reference point
	 */
	public int x,y;

	/**
	 * Latitude and longitude of reference point
	 */
	public double lat,lng;
	/**
	 * Limits in minutes of arc: 90*60 = 5400 north and 180*60 = 10800 east, negated for south and
	 * west.
	 */
	public final static double MAX_NORTH = 90.0*60;
	public final static double MAX_SOUTH = -MAX_NORTH;
	public final static double MAX_WEST = -180.0*60;
	public final static double MAX_EAST = -MAX_WEST;
	
	static void error(String str){
		System.err.println("ReferencePoint: "+str);
		System.exit(0);
	}
	
	static void debug(String str){
	}

	public void setLat(String str){
		lat=ChartWord.parseLatLng(str,'N','S');
	}
	
	public void setLng(String str){
		lng=ChartWord.parseLatLng(str,'E','W');
	}

	public String toString(){
		return 
			""+x+" "+
			y+" "+
			ChartWord.toStringLatLng(lat,'N','S')+" "+
			ChartWord.toStringLatLng(lng,'E','W');
	}
	
	/**
	 * Parse messages identical to the output from method toString
	 */
	public ReferencePoint(String str){		
		debug("str: "+str);
		// Words 0 and 1 must be integers, or Integer.parseInt throws NumberFormatException.
		this.x=Integer.parseInt(ChartWord.getWord(str,0));
		this.y=Integer.parseInt(ChartWord.getWord(str,1));
		setLat(ChartWord.getWord(str,2));
		setLng(ChartWord.getWord(str,3));
		debug("x "+x+" y "+y+" lat "+lat+" lng "+lng);
	}

	public ReferencePoint(int x, int y, double lat, double lng){		
		debug("ref values: "+x+" "+y+" "+lat+" "+lng+" ");
		this.x=x;
		this.y=y;
		this.lat=lat;
		this.lng=lng;
		debug("x "+this.x+" y "+this.y+" lat "+this.lat+" lng "+this.lng);
	}
	
	
}
