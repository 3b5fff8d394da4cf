package talmevex;

/**
 * Time extrapolation from a reference time.
 * 
 * The reference time is taken from the host's own position data,
 * or, while none is known, from any other position data given.
 * The current time is extrapolated from the reference time and
 * the local clock, wrapping at the end of the day.
 */
public class ReferenceTime {
	public final int NoRefTime=0, RefTimeFromOtherPos=1, RefTimeFromOwnPos=2;
	static void debug(String msg) {
	}
	static void error(String msg) { 
		System.err.println("ReferenceTime: error: "+msg);
	}

	// ============= Handling incoming data, where we register our time:
	// These are our real time references:
	int refTime=-1;
	long refTimeStamp=0;
	int refTimeSource=NoRefTime;
	
	
	/**
	 * Give ps a current valid time: if its time of day equals the reference time,
	 * it is adjusted by the time stamp difference (when below 2 seconds),
	 * otherwise it becomes the new reference time.
	 * 
	 * Note: this method is only used for the host's *own* data.
	 */
	public synchronized void updateOrAdjustOwnTime(PosAndSpeed ps) {
		// The same time of day arriving again means the position source has not advanced, so the
		// local clock difference is added instead of resetting the reference.
		if (refTime==ps.gpsTimeOfDay) {
			long diff=ps.timeStamp-refTimeStamp;
			// A negative or 2 second or longer gap is only reported; ps keeps its time.
			if (diff<0||diff>=2000)
				error("time diff "+diff+" "+ps);
			else
				ps.gpsTimeOfDay +=diff; 
		} else {
			updateRefTime(ps,RefTimeFromOwnPos);
		}
	}
	
	protected void updateRefTime(PosAndSpeed ps,int source) {
		// Unusable data leaves the current reference in place.
		if (ps==null||ps.gpsTimeOfDay<0||ps.timeStamp==0) return;
		refTimeStamp=ps.timeStamp;
		refTime=ps.gpsTimeOfDay;
		refTimeSource=source;
	}
	protected int giveRefTime(PosAndSpeed ps) {
		if (refTimeSource==NoRefTime) // none known yet; use anything
			updateRefTime(ps,RefTimeFromOtherPos);
		// milliseconds of the day
		int now=(refTime+(int) (System.currentTimeMillis()-refTimeStamp)) %(24*3600*1000);
		debug("giveRefTime "+now);
		return now;
	}
	/** Give the time difference between the extrapolated reference time and ps's time of day. */
	public synchronized int getTimeDiff(PosAndSpeed ps) {
		int dt=giveRefTime(ps)-ps.gpsTimeOfDay;
		// A gap beyond 12 hours either way is taken as a midnight wrap, e.g. 1 000 - 86 399 000
		// + 86 400 000 = 2 000, and 86 399 000 - 1 000 - 86 400 000 = -2 000.
		if (dt<-12*3600*1000) dt+=24*3600*1000;
		else if (dt>12*3600*1000) dt-=24*3600*1000;
		debug("getTimeDiff "+dt);
		return dt;
	}
}
