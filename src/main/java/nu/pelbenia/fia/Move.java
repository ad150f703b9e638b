/*
 * Records one move on the board: the piece moved, an optional second piece moved with it, the spot
 * it left, the spot it reached and the dice roll. toIMove turns these object references into an
 * IMove built from the player number, the piece indexes and the spot indexes.
 */
package nu.pelbenia.fia;

import java.io.Serializable;

class Move implements Serializable {
	private Piece piece;

	private Piece piece2 = null;

	private PSpot oldSpot;

	private PSpot newSpot;

	private int diceRoll;

	/**
	 * Reads only the first two array entries, so the array needs at least two elements; a null
	 * second entry gives a single move, as isDouble reports.
	 */
	public Move(final Piece[] pieces, final PSpot oldSpot,
			final PSpot newSpot, final int diceRoll) {
		this.piece = pieces[0];
		this.piece2 = pieces[1];
		this.oldSpot = oldSpot;
		this.newSpot = newSpot;
		this.diceRoll = diceRoll;
	}

	public Move(final Piece piece, final PSpot oldSpot, final PSpot newSpot,
			final int diceRoll) {
		this.piece = piece;
		this.oldSpot = oldSpot;
		this.newSpot = newSpot;
		this.diceRoll = diceRoll;
	}

	/**
	 * Stores -1 as the roll when none is given.
	 */
	public Move(final Piece piece, final PSpot oldSpot, final PSpot newSpot) {
		this(piece, oldSpot, newSpot, -1);
	}

	/**
	 * A null old spot becomes -1 in the IMove, but newSpot must not be null here, although
	 * toString accepts it. A double move passes both piece indexes and so uses the other IMove
	 * constructor.
	 */
	public IMove toIMove() {
		if (piece2 == null)
			return new IMove(piece.getPlayer().getPlayer(), piece.getIndex(),
					(oldSpot != null) ? oldSpot.getIndex() : -1, newSpot
							.getIndex(), diceRoll);
		else
			return new IMove(piece.getPlayer().getPlayer(), piece.getIndex(),
					piece2.getIndex(),
					(oldSpot != null) ? oldSpot.getIndex() : -1, newSpot
							.getIndex(), diceRoll);
	}

	public Piece getPiece() {
		return piece;
	}

	public void setPiece(Piece piece) {
		this.piece = piece;
	}

	public Piece getPiece2() {
		return piece2;
	}

	public void setPiece2(Piece piece2) {
		this.piece2 = piece2;
	}

	public boolean isDouble() {
		return (piece2 != null);
	}

	public PSpot getOldSpot() {
		return oldSpot;
	}

	public PSpot getNewSpot() {
		return newSpot;
	}

	public int getDiceRoll() {
		return diceRoll;
	}

	public void setDiceRoll(int diceRoll) {
		this.diceRoll = diceRoll;
	}

	public String toString() {
		return "[Move " + piece.getPlayer() + "/" + piece.getIndex() + "; "
				+ ((oldSpot == null) ? "-1" : (oldSpot.getIndex() + ""))
				+ " -> "
				+ ((newSpot == null) ? "-1" : (newSpot.getIndex() + ""))
				+ "; roll " + diceRoll + "]";
	}

}
