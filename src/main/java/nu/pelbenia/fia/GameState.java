package nu.pelbenia.fia;

import java.io.Serializable;

/**
 * Contains all info for one state of the game
 */
class GameState implements Serializable {
	protected Game game;
	protected int currentPlayer;
	protected int currentDice;
	/**
	 * Holds the caller's array itself, not a copy, so later changes to it show up here.
	 */
	protected int[][] piecePositions;
	protected int turnCount;
	
	/**
	 * Creates new GameState.
	 *
	 * @param g The game
	 * @param pp The positions of the pieces for each player. 
	 *           This is a multi-dimensional array with one array of piece positions per player. 
	 * @param cp The current player id
	 * @param cd The value of the current dice
	 */
	protected GameState(Game g, int[][]pp, int cp, int cd) {
		this.game = g;
		this.piecePositions = pp;
		this.currentPlayer = cp;
		this.currentDice = cd;
		this.turnCount = this.turnCount;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("[GameState game: ");
		sb.append(game.getId());
		sb.append(", cp: ");
		sb.append(currentPlayer);
		sb.append(", cd: ");
		sb.append(currentDice);
		sb.append(", pos: ");
		// Players with no positions are left out. Player 0 with pieces at 3 and -1 prints as
		// "P0/3/-1".
		for (int p=0; p < piecePositions.length; p++) {
			// only show used positions
			if (piecePositions[p].length != 0) {
				sb.append("P");
				sb.append(p);
				sb.append("/");
				for (int pp=0; pp < piecePositions[p].length; pp++) {
					sb.append(piecePositions[p][pp]);
					// no separator after last position
					if (pp < piecePositions[p].length-1)
						sb.append("/");
				}
				if (p < piecePositions.length-1)
					sb.append(", ");
			}
		}
		
		sb.append("]");
		return sb.toString();
	}
}
