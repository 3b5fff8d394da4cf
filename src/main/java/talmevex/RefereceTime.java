package talmevex;

/**
 * Reference time used to calculate time differences. 
 */
class RefereceTime {

	public final int NoRefTime=0, RefTimeFromOtherPos=1, RefTimeFromOwnPos=2;
	int refTime=-1;
	long refTimeStamp=0;
	int refTimeSource=NoRefTime;
	
	static void debug(String str){
	}

	public void updateRefTime(PosAndSpeed p,	 int refTimeSource){
		// Own position always replaces the reference. Other sources only replace it when their
		// priority is higher. The report needs a known time of day and a nonzero timeStamp.
		if(refTimeSource==RefTimeFromOwnPos || 
		   refTimeSource>this.refTimeSource){
			if(p!=null && p.gpsTimeOfDay>=0 && p.timeStamp!=0){
				refTimeStamp=p.timeStamp;
				refTime=p.gpsTimeOfDay;
				this.refTimeSource=refTimeSource;
			}
		}
	}

	protected int giveRefTime(PosAndSpeed p) {
		updateRefTime(p,RefTimeFromOtherPos);
		// Reference time plus elapsed wall-clock ms, wrapped to one day.
		int time=(refTime+(int)(System.currentTimeMillis()-refTimeStamp))%(24*60*60*1000);
		debug("giveRefTime "+time);
		return time;
	}
	
	
	public int getTimeDiff(PosAndSpeed p){
		int timeDiff=giveRefTime(p)-p.gpsTimeOfDay;
		// Wraps across midnight: a reference at 5000 ms against a report at 86395000 ms gives
		// -86390000 + 86400000 = 10000 ms, and the other way round -10000 ms.
		if(timeDiff<-(24*60*60*1000/2)){
			timeDiff=timeDiff+(24*60*60*1000);
		}else if(timeDiff>(24*60*60*1000/2)){
			timeDiff=timeDiff-(24*60*60*1000);
		}
		debug("getTimeDiff "+timeDiff);
		return timeDiff;
	}
	
	
}
