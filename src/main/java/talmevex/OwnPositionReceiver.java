package talmevex;

/**
 * Manage actual gps position.
 * There are several NmeaReceiver objects sending messages to this object. 
 * The first one that reports a position is remembered in method subscriberNotification().
 * Subscribers to the OwnPositionReceiver are notified using a different SubscriberList.
 * OwnPositionReceiver implements SubscriberInterface to be able to receive messages from different NmeaReceiver objects
 */
public class OwnPositionReceiver implements SubscriberInterface {
	
	protected int nNmeaReceivers=0;
	/**
	 * Fixed capacity of 100. The index is the refNumber given to addSubscriber, and closed
	 * receivers leave null slots, so indices never shift.
	 */
	protected NmeaReceiver[] nmeaReceiver = new NmeaReceiver[100];
	protected PosAndSpeed latestPositionReport=null;
	protected NmeaReceiver nmeaReceiverWithContact = null;
	public SubscriberList subscriberList= new SubscriberList();

	/**
	 * Ends the whole program, not just this receiver.
	 */
	static void error(String str){
		System.err.println("OwnPositionReceiver: "+str);
		System.exit(0);
	}
	
	static void debug(String str){
		System.err.println("OwnPositionReceiver: "+str);
	}

	public static void println(String str){
		System.out.println(str);
	}
	
	public synchronized PosAndSpeed getPosAndSpeed(){
		return latestPositionReport;
	}
	
	/**
	 * Method called from NmeaReceiver when a new position is received. 
	 */
	public synchronized void subscriberNotification(int refNumber){
		if(refNumber>=0 && refNumber<nNmeaReceivers){
			NmeaReceiver n = nmeaReceiver[refNumber];
			if(n!=null){
				PosAndSpeed p=n.getPosAndSpeed();
				// Takes a copy so later updates inside the receiver do not change the stored
				// report.
				latestPositionReport=new PosAndSpeed(p);	
				if(nmeaReceiverWithContact==null){
					nmeaReceiverWithContact=n;
					println("GPS found on "+n.portName);
				}
				subscriberList.notifySubscribers();		
			}
		}else{
			debug("unknown refNumber "+refNumber);
		}
		// Wakes one thread waiting on this object, even when refNumber is unknown.
		notify();
	}
	
	/**
	 * A null argument closes every receiver. Closed slots become null and are never reused.
	 */
	public void nmeaRemoveOtherReceivers(NmeaReceiver nmea){
		if(nmea!=null){
			debug("close all but "+nmea.portName);
		}else{
			debug("close all");
		}
		for(int i=0; i<nNmeaReceivers; i++){
			NmeaReceiver n=nmeaReceiver[i];
			if(n!=null && n!=nmea){
				debug("close "+nmeaReceiver[i].portName);
				n.subscriberList.removeSubscriber(this);
				n.close();
				nmeaReceiver[i]=null; // It is closed
			}
		}
	}
	
	public void nmeaAddReceiver(String comPort){
		// The count only advances on a successful start, so a failed port's slot is taken by the
		// next request.
		if(nNmeaReceivers<nmeaReceiver.length){
			nmeaReceiver[nNmeaReceivers]=NmeaReceiver.startNmeaReceiver(comPort);
			if(nmeaReceiver[nNmeaReceivers]!=null){
				NmeaReceiver n=nmeaReceiver[nNmeaReceivers];
				n.subscriberList.addSubscriber(this,nNmeaReceivers);
				debug("nmeaReceiver "+nNmeaReceivers+" using "+n.portName);
				nNmeaReceivers++;
			}
		}else{
			error("To many com ports requested");
		}

	}
}
