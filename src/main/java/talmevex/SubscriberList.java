package talmevex;

/**
 * Newest subscriber is notified first, because entries are added at the head.
 */
public class SubscriberList {

	SubscriberInfo first=null;
	
	/**
	 * adds a new subscriber to the front of the list
	 * @param subscriber
	 * @param referenceNumber user defined reference number comes with notification
	 */
	public synchronized void addSubscriber(SubscriberInterface subscriber, int referenceNumber){
		first=new SubscriberInfo(subscriber,referenceNumber, first);
	}

	/**
	 * Matches by identity (==), not equals(). Removing from an empty list does nothing.
	 */
	public synchronized void removeSubscriber(SubscriberInterface subscriber){
		if (first!=null){
			if (first.subscriber==subscriber){
				first=first.next;
			}
			else{
				for(SubscriberInfo s=first;s!=null && s.next!=null;s=s.next){
					if (s.next.subscriber==subscriber){
						s.next=s.next.next;
					}
				}
			}
		}
	}

	/**
	 * Runs on the caller's thread while holding this list's lock.
	 */
	public synchronized void notifySubscribers(){
		for(SubscriberInfo s=first;s!=null;s=s.next){
			s.subscriber.subscriberNotification(s.referenceNumber);
		}
	}
}
