/*
 * A HashSet of pieces that sends each add and remove, prefixed with the owning spot, to
 * FiaPanel.trace before doing it.
 */
package nu.pelbenia.fia;

import java.util.HashSet;

class PieceSet extends HashSet {

	private final PSpot spot;

	PieceSet(PSpot spot) {
		this.spot = spot;
	}

	public boolean add(Object o) {
		FiaPanel.trace(spot + " PIECES ADD: " + o);
		return super.add(o);
	}

	public boolean remove(Object o) {
		FiaPanel.trace(spot + " PIECES REMOVE: " + o);
		return super.remove(o);
	}
}
