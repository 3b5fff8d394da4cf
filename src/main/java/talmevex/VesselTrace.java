/*
 * Records one vessel's position reports in order and replays them onto a chart as a trace. logPos
 * stores each report at traceIndex, then advances the index and clears the slot after the newest
 * entry. plotTrace walks every slot once, starting at that cleared slot, so reports come out
 * oldest first. Each report is converted by transPos and passed to storeOtherTrace under
 * refNumber.
 */
package talmevex;

import java.awt.Point;

class VesselTrace {
	PosAndSpeed[] trace=new PosAndSpeed[128];
	int refNumber=0;
	int traceIndex=0;
	public PosAndSpeed latestPos;
	
	static void debug(String s){
	}

	static void error(String s){
		System.err.println("VesselTrace: Error: "+s);
	}

	public static void println(String s){
		System.out.println(s);
	}

	
	public VesselTrace(int refNumber){
		this.refNumber=refNumber;
	}
	
	protected void resize(){
		if (traceIndex>=trace.length){
			PosAndSpeed[] newTrace = new PosAndSpeed[trace.length*2];
			if(newTrace!=null){
				System.arraycopy(trace,0,newTrace,0,trace.length);
				trace=newTrace;
				debug("new size "+trace.length);
			}
		}
	}

	public void plotTrace(ChartComp c, ChartData d){
		debug("plotTrace "+refNumber);
		c.storeOtherTrace(refNumber,null); //set the start position
		int index=traceIndex;
		for (int i=0;i<trace.length;i++){
			synchronized(this){
				if(trace[index]!=null){
					Point p=d.transPos(trace[index]);
					debug("calling traceOtherPos "+refNumber+" "+p+" "+trace[index]);
					c.storeOtherTrace(refNumber,p);
				}
				index++;
				// rollover at end of array
				if (index>=trace.length){
					index=0;
				}
			}
		}
	}
	
	public void logPos(PosAndSpeed posAndSpeed){
		debug("logPos "+traceIndex +" "+posAndSpeed);
		trace[traceIndex]=posAndSpeed;
		traceIndex++;
		// The array doubles exactly when traceIndex reaches its end, so after this call the index
		// is always inside the array and the wrap below does not trigger.
		resize();
		// rollover at end of array
		if (traceIndex>=trace.length){
			traceIndex=0;
		}
		// value at traceIndex is our gap before the first entry
		trace[traceIndex]=null;
		latestPos=posAndSpeed;
	}
  
}
