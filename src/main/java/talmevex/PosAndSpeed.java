/*
 * Holds one position report (latitude and longitude in minutes of arc, track in degrees, speed in
 * knots) and derives from it a dead-reckoned prediction, a great-circle distance, a bearing and
 * arrival-time text relative to another report. The string constructor reads the fields in the
 * order toString writes them.
 */
package talmevex;

/**
 * Details about own and other postions.
 */
public class PosAndSpeed {
	  /**
	   * Metres per minute of latitude, that is per nautical mile; distanceInNm divides by it to
	   * turn metres into nautical miles.
	   */
	  public static final double meters_per_minute=1852.0;

	public double lat=0,lng=0,track=0,speed=0; 
	/**
	 * Milliseconds since midnight; -1 marks it unknown, and estimatedTimeToArrival then leaves out
	 * the arrival clock time.
	 */
	public int gpsTimeOfDay=-1;
	public long timeStamp=0, speedAndTrackTimeStamp=0;
	public String name=null, comment=null;
		
	static  void error(String str){
		System.err.println("ChartData: "+str);
		System.exit(0);
	}

	static void debug(String str){
	}

	public String toString(){
		String n="";
		if(name!=null){
			n=" "+name;
		}
		return ChartWord.timeString(gpsTimeOfDay)+" "+
			   ChartWord.toStringLatLng(lat,'N','S')+" "+
			   ChartWord.toStringLatLng(lng,'E','W')+" "+
			   track+" "+
			   speed+
			   n;
	}
	
	public PosAndSpeed(double lat, double lng){
		this.lat=lat;
		this.lng=lng;
	}

	/**
	 * A null argument leaves every field at its default, and comment is not copied.
	 */
	public PosAndSpeed(PosAndSpeed ps){
		if(ps!=null){
			lat=ps.lat;
			lng=ps.lng;
			track=ps.track;
			speed=ps.speed;
			gpsTimeOfDay=ps.gpsTimeOfDay;
			timeStamp=ps.timeStamp;
			speedAndTrackTimeStamp=ps.speedAndTrackTimeStamp;
			name=ps.name;
		}
	}

	public PosAndSpeed(){
	}
	
	/**
	 * Expects words 0 to 5 as toString writes them: time, latitude, longitude, track, speed, name.
	 */
	public PosAndSpeed(String str){
		gpsTimeOfDay=ChartWord.parseTimeString(ChartWord.getWord(str,0));
		lat=ChartWord.parseLatLng(ChartWord.getWord(str,1),'N','S');
		lng=ChartWord.parseLatLng(ChartWord.getWord(str,2),'E','W');
		track=Double.parseDouble(ChartWord.getWord(str,3));
		speed=Double.parseDouble(ChartWord.getWord(str,4));
		name=ChartWord.getWord(str,5);
	}
	
	/**
	 * Flat local dead reckoning: ms times knots over 3600000 gives nautical miles, equal to
	 * minutes of latitude, and the east part is widened by 1/cos(lat), where PI*lat/10800 is lat
	 * in radians. Example: 60000 ms at 6 knots is 0.1 nm; on track 90 at lat 3600 (60 degrees) lng
	 * grows by 0.2. Only lat and lng are set in the result.
	 */
	public PosAndSpeed calcPredMs(int ms){
		PosAndSpeed pred=new PosAndSpeed();
		double delta=ms*speed/3600000.0; // the distance in nautical miles
		pred.lng=lng+delta*Math.sin(Math.PI*track/180.0)/Math.cos(Math.PI*lat/10800.0);
		pred.lat=lat+delta*Math.cos(Math.PI*track/180.0);
		return pred;
	}
	
	public double distanceInNm(PosAndSpeed ps){
		if(ps==null){
			return 0.0;
		}
		// Great-circle distance by the spherical law of cosines, with r in metres, converted to
		// nautical miles. Rounding may put the cosine just above 1 for (nearly) equal positions.
		double r=6356000.0;
		double lat1=lat/60.0*Math.PI/180.0;
		double lng1=lng/60.0*Math.PI/180.0;
		double lat2=ps.lat/60.0*Math.PI/180.0;
		double lng2=ps.lng/60.0*Math.PI/180.0;
		double z=r*Math.acos(Math.min(1.0,Math.cos(lat1)*Math.cos(lat2)*Math.cos(lng1-lng2)+
			Math.sin(lat1)*Math.sin(lat2)));
		double distance=z/meters_per_minute;
		return distance;
	}
	
	/**
	 * Plane approximation: the longitude difference is scaled by the cosine of the mid latitude,
	 * then the angle from north is found. When delTemp is 0 both branches run and the second wins.
	 * Example: due south gives acos(-1)=pi, so 2pi-pi = 180 degrees; due east gives 90 - asin(0) =
	 * 90.
	 */
	public double bearingInDeg(PosAndSpeed ps){
		double pi=Math.PI;
		double dellat=ps.lat-lat;
		double avgLat=lat+dellat/2.0;
		double delTemp=(ps.lng-lng)*Math.cos(avgLat/60.0/180.0*pi);
		double dstTemp=Math.sqrt(delTemp*delTemp+dellat*dellat);
		double bearing=0;
		if(delTemp>=0){
			bearing=pi/2-Math.asin(dellat/dstTemp);
		}
		if(delTemp<=0){
			bearing=2*pi-Math.acos(dellat/dstTemp);
		}
		debug("Bearing "+(Math.round(180*bearing/pi))+" deg.");
		return 180*bearing/pi;
	}
	
	public String estimatedTimeToArrival(PosAndSpeed ps){
		String mess="At this speed you will never get there";
		// Below this speed the fixed message is returned and no division by speed happens.
		if(speed>0.001){
			double distance=this.distanceInNm(ps);
			double seconds=distance*3600.0/speed;
			double minutes=seconds/60.0;
			double hours=minutes/60.0;
			debug("Speed="+speed+" dist="+distance+" hour="+hours+" m="+minutes+" s="+seconds);
			mess=" ETA-direct: Time to arrival "+(int)hours+" h "+(int)(minutes-(((int)hours)*60))+" m "+Math.round(seconds-(((int)minutes)*60))+" s";
			if(gpsTimeOfDay>=0){
				long timeMsec=(long)(distance*60.0*60.0*1000.0/speed)+gpsTimeOfDay;
				mess=mess+" Arrive at "+ChartWord.timeString(Math.round(timeMsec))+" UTC";
			}
			double bearing=this.bearingInDeg(ps);
			// Splits the direct distance into the part along the current track and the part across
			// it; their sum is a route of two legs at right angles. Example: 10 nm at 60 degrees
			// off track gives 5 + 8.66 = 13.66 nm, about 2.73 h at 5 knots.
			double c1=Math.abs(distance*Math.cos(Math.abs(((track-bearing)/180.0)*Math.PI)));
			double c2=Math.abs(distance*Math.sin(Math.abs(((track-bearing)/180.0)*Math.PI)));
			debug(" a="+c1+" b="+c2+" a+b="+(c1+c2));
			double c=c1+c2;
			seconds=c*3600.0/speed;
			minutes=seconds/60.0;
			hours=minutes/60.0;
			debug("Speed="+speed+" dist="+c+" hour="+hours+" m="+minutes+" s="+seconds);
			mess=mess+"\n ETA-90 deg: Time to arrival "+(int)hours+" h "+(int)(minutes-(((int)hours)*60))+" m "+Math.round(seconds-(((int)minutes)*60))+" s";
			if(gpsTimeOfDay>=0){
				long timeMsec=(long)(c*60.0*60.0*1000.0/speed)+gpsTimeOfDay;
				mess=mess+" Arrive at "+ChartWord.timeString(Math.round(timeMsec))+" UTC";
			}
		}
		return mess;
	}

	public String distanceAndBearingToString(PosAndSpeed ps){
		String mess="";
		if(ps==null){
			return mess;
		}
		mess=mess+
			distanceInNm(ps)+
			" "+
			bearingInDeg(ps);
		return mess;
	}

	public static double distanceInNm(PosAndSpeed p, PosAndSpeed ps){
		if(p!=null && ps !=null){
			return p.distanceInNm(ps);
		}
		return 0.0;
	}

	public static double bearingInDeg(PosAndSpeed p, PosAndSpeed ps){
		return p.bearingInDeg(ps);
	}

	public static String estimatedTimeToArrival(PosAndSpeed p, PosAndSpeed ps){
		return p.estimatedTimeToArrival(ps);
	}

	/**
	 * Uses only its arguments, not this object.
	 */
	public String distanceAndBearingToString(PosAndSpeed p, PosAndSpeed ps){
		String mess="";
		if(p==null || ps ==null){
			return mess;
		}
		mess=mess+
			distanceInNm(p,ps)+
			" "+
			bearingInDeg(p,ps);
		return mess;
	}
}
