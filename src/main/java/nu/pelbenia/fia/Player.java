package nu.pelbenia.fia;

import java.awt.Color;
import java.io.Serializable;

/**
 * One of the four players, with its pieces and its way around the board.
 */
class Player implements Cloneable, Serializable {

	/**
	 * The templates, cloned for each game: 0 red, 1 yellow, 2 blue, 3 green.
	 */
	static Player[] players = {
			new Player(0, "Red", new Color(255, 140, 140), Color.red),
			new Player(1, "Yellow", Color.orange, Color.yellow),
			new Player(2, "Blue", new Color(140, 140, 255), Color.blue),
			new Player(3, "Green", new Color(140, 255, 140), Color.green) };

	/**
	 * For each player, the spots a piece walks from its start to the last spot before the goal
	 * (76): the track from the start round to the run-up spot, then the player's own run.
	 */
	static int[][] paths = { path(0, 54, 71), path(14, 12, 56), path(28, 26, 61),
			path(42, 40, 66) };

	int player;

	String name;

	String originalName;

	int type = 1;

	Piece[] pieces = new Piece[4];

	boolean finished = false;

	PSpot start = null;

	PSpot runnerUp = null;

	int[] homeDimensions = null;

	Color color;

	Color playColor;

	public Player(int player, String name, Color color, Color playColor) {
		this.player = player;
		this.name = name;
		this.originalName = name;
		this.color = color;
		this.playColor = playColor;
		for (int i = 0; i < pieces.length; i++)
			pieces[i] = new Piece(this, i);
	}

	/**
	 * Fills all 60 entries. The track wraps from 55 to 0. Example: path(14, 12, 56) gives 14..55
	 * and 0..11 (54 spots), then 12, then 56..60.
	 */
	static int[] path(int start, int runnerUp, int run) {
		int[] path = new int[60];
		int i = 0;
		for (int spot = start; spot != runnerUp; spot = (spot + 1) % 56)
			path[i++] = spot;
		path[i++] = runnerUp;
		while (i < path.length)
			path[i++] = run++;
		return path;
	}

	/**
	 * The copy gets four pieces of its own, so the template keeps its starting state.
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone() shares every reference field with the template. Only pieces is replaced,
		// so the new pieces point to the copy.
		Player p = (Player) super.clone();
		p.pieces = new Piece[pieces.length];
		for (int i = 0; i < pieces.length; i++)
			p.pieces[i] = new Piece(p, i);
		return p;
	}

	/**
	 * The same array serves every copy of this colour; callers must not write to it.
	 */
	public int[] getPath() {
		return paths[player];
	}

	public int getPlayer() {
		return player;
	}

	public String getName() {
		return name;
	}

	public String getOriginalName() {
		return originalName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Piece[] getPieces() {
		return pieces;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public PSpot getStart() {
		return start;
	}

	public void setStart(PSpot start) {
		this.start = start;
	}

	public void setRunnerUp(PSpot runnerUp) {
		this.runnerUp = runnerUp;
	}

	public int[] getHomeDimensions() {
		return homeDimensions;
	}

	public void setHomeDimensions(int[] homeDimensions) {
		this.homeDimensions = homeDimensions;
	}

	public Color getColor() {
		return color;
	}

	public Color getPlayColor() {
		return playColor;
	}

	public String toString() {
		return "[Player " + player + " " + name + "]";
	}
}
