package nu.pelbenia.fia;

import java.io.Serializable;

/**
 * A client's pending request to watch a game: the watching client's id and the game's id.
 */
class GameWatch implements Serializable {
	int player;
	int game;

	/**
	 * Both ids are stored as given; neither is checked here.
	 */
	public GameWatch(int player, int game) {
		this.player = player;
		this.game = game;
	}

	public int getPlayer() {
		return player;
	}

	public int getGame() {
		return game;
	}
}
