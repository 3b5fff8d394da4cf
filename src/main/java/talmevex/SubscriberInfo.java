/*
 * One node of a singly linked list of subscribers, pairing a subscriber with the reference number
 * it is notified with.
 */
package talmevex;

class SubscriberInfo{
	public int referenceNumber;
	public SubscriberInterface subscriber;
	public SubscriberInfo next;
	public SubscriberInfo(SubscriberInterface subscriber, int referenceNumber, SubscriberInfo next){
		this.subscriber=subscriber;
		this.referenceNumber=referenceNumber;
		this.next=next;
	}
}
