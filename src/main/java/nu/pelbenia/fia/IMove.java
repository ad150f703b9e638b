package nu.pelbenia.fia;

import java.io.Serializable;

/**
 * A special version of the Move model object, for exchange over the wire.
 * Contains indexes of pieces and spots rather than the real objects, which 
 * are not expected to be available at the other end. 
 */
class IMove implements Serializable {
	private int playerIndex;
	private int piece;
	private int oldSpot;
	private int newSpot;
	private int diceRoll;
	
	/**
	 * -1 marks a single-piece move; any other value makes toMove build a double move.
	 */
	private int piece2 = -1;
	
	public IMove(int player, int piece, int oldSpot, int newSpot, int diceRoll) {
		this.playerIndex = player;
		this.piece = piece;
		this.oldSpot = oldSpot;
		this.newSpot = newSpot;
		this.diceRoll = diceRoll;
	}

	public IMove(int player, int piece, int piece2, int oldSpot, int newSpot, int diceRoll) {
		this(player, piece, oldSpot, newSpot, diceRoll);
		this.piece2 = piece2;
	}
	
	public Move toMove(FiaPanel fiaPanel) {
		if (piece2 == -1)
			return new Move(fiaPanel.getPiece(playerIndex, piece),
							oldSpot != -1 ? fiaPanel.getSpot(oldSpot) : null,
							fiaPanel.getSpot(newSpot), diceRoll);
		else
			return new Move(new Piece[] {fiaPanel.getPiece(playerIndex, piece),
								   fiaPanel.getPiece(playerIndex, piece2)},
							fiaPanel.getSpot(oldSpot), fiaPanel.getSpot(newSpot), diceRoll);
	}
	
	public int getPlayer() {
		return playerIndex;
	}
	
	public int getDiceRoll() {
		return diceRoll;
	}
	
	public String toString() {
		// A single move prints like "[IMove: P1, 2, -1->5, roll 6]"; a double move shows its two
		// piece indexes as "2/3".
		if (piece2 == -1)
			return "[IMove: "+"P"+playerIndex+", "+
				piece+", "+oldSpot+"->"+newSpot+", roll "+
				diceRoll+"]";
		else
			return "[IMove: "+"P"+playerIndex+", "+
				piece+"/"+piece2+", "+oldSpot+"->"+newSpot+", roll "+
				diceRoll+"]";
	}
}
