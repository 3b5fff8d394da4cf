/*
 * Pairs a name with a PosAndSpeed position, held in public fields.
 */
package talmevex;

class SlotInfo {
	public String name;
	public PosAndSpeed posAndSpeed;
}
