/*
 * Bundles a move with the number of its mover and an impossible-move flag.
 */
package nu.pelbenia.fia;

class RemoteMove {
	int movedBy;

	Move move;

	boolean wasImpossible;

	public RemoteMove(int movedBy, Move move, boolean wasImpossible) {
		this.movedBy = movedBy;
		this.move = move;
		this.wasImpossible = wasImpossible;
	}
}
