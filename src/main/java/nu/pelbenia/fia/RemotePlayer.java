/*
 * Takes a turn for a given dice roll and returns the resulting RemoteMove.
 */
package nu.pelbenia.fia;

public interface RemotePlayer {
	public RemoteMove doTurn(int roll);
}
