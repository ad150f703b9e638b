/*
 * Models one board spot: its screen rectangle, colour, index and the set of pieces on it, with
 * queries about whose pieces are there. Ordinary spots take colours from spotColors in turn
 * through a static counter shared by every instance, so a spot's colour depends on how many
 * ordinary spots were built before it. Runner-up spots always get dark magenta. Two spots are
 * equal when their indexes match.
 */
package nu.pelbenia.fia;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class PSpot implements Serializable {

	static Color[] spotColors = { Color.red.darker().darker(),
			Color.yellow.darker().darker(), Color.blue.darker().darker(),
			Color.green.darker().darker() };

	/**
	 * Counts ordinary spots built so far; the sixth one reads 5 and gets spotColors[5 % 4], the
	 * dark yellow.
	 */
	private static int cycle = 0;

	public int x, y, width, height;

	Color color;

	public Player startFor = null;

	public Player runnerUpFor = null;

	int index;

	/**
	 * PieceSet traces each add and remove together with this spot's description.
	 */
	Set pieces = new PieceSet(this);

	public PSpot(int index) {
		this(index, false);
	}

	public PSpot(int index, boolean rUpSpot) {
		this.index = index;
		if (!rUpSpot)
			setCColor();
		else
			color = Color.magenta.darker().darker();
	}

	public Color getColor() {
		return color;
	}

	void setCColor() {
		color = spotColors[cycle++ % spotColors.length];
	}

	public void addPiece(Piece piece) {
		pieces.add(piece);
	}

	public void removePiece(Piece piece) {
		pieces.remove(piece);
	}

	public String toString() {
		return "[PSpot (" + index + "), w/" + pieces.size() + " pcs.]";
	}

	public boolean containsPiecesOf(Player player) {
		for (Iterator i = pieces.iterator(); i.hasNext();)
			if ((((Piece) i.next()).getPlayer().equals(player)))
				return true;

		return false;
	}

	/**
	 * True when at least one piece here belongs to another player. An empty spot returns false at
	 * once, as the loop would also do.
	 */
	public boolean containsPiecesOfOtherThan(Player player) {
		if (pieces.size() == 0)
			return false;
		for (Iterator i = pieces.iterator(); i.hasNext();)
			if (!(((Piece) i.next()).getPlayer().equals(player)))
				return true;

		return false;
	}

	public boolean containsPiecesOtherThan(Piece piece) {
		for (Iterator i = pieces.iterator(); i.hasNext();)
			if (!i.next().equals(piece))
				return true;

		return false;
	}

	public Set getPieces() {
		return pieces;
	}

	/**
	 * Copies the other pieces into a new set and returns a read-only view of it, so callers cannot
	 * change this spot through the result, and later changes to the spot do not show in it.
	 */
	public Set getPiecesOtherThan(Piece piece) {
		Set s = new HashSet();
		for (Iterator i = pieces.iterator(); i.hasNext();) {
			Object o = i.next();
			if (!(o.equals(piece)))
				s.add(o);
		}
		return Collections.unmodifiableSet(s);
	}

	/**
	 * The comparisons are strict, so a point on the rectangle's edge counts as outside.
	 */
	public boolean withinBounds(int x, int y) {
		return ((x > this.x) && (x < this.x + this.width)
				&& (y > this.y) && (y < this.y + this.height));
	}

	public int getIndex() {
		return index;
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;
		return (((PSpot) o).getIndex() == index);
	}
}
