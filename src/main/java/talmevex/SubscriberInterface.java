/*
 * Callback a subscriber implements; it receives the reference number it registered with.
 */
package talmevex;

public interface SubscriberInterface {
	public void subscriberNotification(int referenceNumber);
}
