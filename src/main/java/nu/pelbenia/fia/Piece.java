/*
 * Tracks one player's piece: its owner, its index within that player, its board position and its
 * screen rectangle. Two positions let a move be tried and then undone: moveTentativeTo changes
 * only position, then confirmMove copies it into realPosition or cancelMove restores position from
 * realPosition. move and moveTo set both at once. Equality and hashCode use the piece index and
 * the owner's player number.
 */
package nu.pelbenia.fia;

import java.awt.Color;

class Piece implements java.io.Serializable {

	static int DIR_FORWARD = 1;

	static int DIR_BACKWARD = 2;

	Player owner;

	int index;

	/**
	 * -1 until the piece is first moved or placed.
	 */
	int position = -1;

	int realPosition = -1;

	int direction = DIR_FORWARD;

	int x = -1, y = -1, width = -1, height = -1;

	Color color;

	boolean highlighted = false;

	boolean inRunnerUp = false;

	public Piece(Player owner, int index) {
		this.owner = owner;
		this.index = index;
		if (owner != null)
			this.color = owner.getColor();
	}

	/**
	 * Forward adds the roll and backward subtracts it, so position 10 moved 3 backward lands on 7.
	 * The result is not wrapped.
	 */
	public void move(int howMuch) {
		int newPos = (direction == DIR_FORWARD) ? position + howMuch : position
				- howMuch;
		position = newPos;
		realPosition = newPos;
	}

	public void moveTo(int to) {
		position = to;
		realPosition = to;
	}

	public int getIndex() {
		return index;
	}

	public void moveTentativeTo(final int to) {
		position = to;

	}

	public boolean isInRunnerUp() {
		return inRunnerUp;
	}

	public void setInRunnerUp(boolean inRunnerUp) {
		this.inRunnerUp = inRunnerUp;
	}

	/**
	 * Needs a pending tentative move: if position still equals realPosition, it throws
	 * InternalError.
	 */
	public void confirmMove() {
		if (realPosition != position)
			moveTo(position);
		else
			throw new InternalError("confirmMove(): realPosition == position");
	}

	public void cancelMove() {
		position = realPosition;
	}

	/**
	 * Searches the owner's path in Player.paths for the confirmed position and returns its step
	 * along that path, or -1 if the position is not on it. The tentative position is ignored.
	 */
	public int getPlayerOffset() {
		int[] path = Player.paths[getPlayer().getPlayer()];
		for (int i = 0; i < path.length; ++i)
			if (path[i] == realPosition)
				return i;
		return -1;
	}

	public void highlight() {
		highlighted = true;
	}

	public void unHighlight() {
		highlighted = false;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getPosition() {
		return position;
	}

	public int getRealPosition() {
		return realPosition;
	}

	public int getDirection() {
		return direction;
	}

	public Player getPlayer() {
		return owner;
	}

	public void setPieceDimensions(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int[] getPieceDimensions() {
		return new int[] { x, y, width, height };
	}

	public boolean withinBounds(int x, int y) {
		return ((x > this.x) && (x < this.x + this.width)
				&& (y > this.y) && (y < this.y + this.height));
	}

	public String toString() {
		return "[Piece #" + index + " for " + owner.getName() + ", pos "
				+ position + "]";
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;
		return (((Piece) o).getIndex() == index && ((Piece) o).getPlayer()
				.getPlayer() == owner.getPlayer());
	}

	/**
	 * Piece 2 of player 3 gives 2 * 4 + 3 = 11. The values differ between pieces when player
	 * numbers stay between 0 and 3.
	 */
	public int hashCode() {
		return index * 4 + owner.getPlayer();
	}
}
