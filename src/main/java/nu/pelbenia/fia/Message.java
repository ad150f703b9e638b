/*
 * Wraps one protocol message as a serializable value: an int type code taken from the constants
 * below, an optional contents object and a creation time in milliseconds. Both shorter paths end
 * in the two-argument constructor, so each message is stamped with System.currentTimeMillis() when
 * it is built, not when it is sent or read.
 */
package nu.pelbenia.fia;

import java.io.Serializable;

public class Message implements Serializable, nu.pelbenia.io.Message {
	static final char[] magic = { 'F', 'I', 'A', '!' };

	static final short STREAM_VERSION = 1;

	/**
	 * Type codes run from 1 to 22 and then from 33 to 39, with no constant for 23 to 32; a new
	 * code must not reuse any value listed here.
	 */
	static final int SERVER_INFO = 1;

	static final int ACK = 2;

	static final int LOGOUT = 3;

	static final int SERVER_HELLO = 4;

	static final int CLIENT_HELLO = 5;

	static final int CLIENT_BROADCAST = 6;

	static final int NICK_CHANGE = 7;

	static final int CLIENTID = 8;

	static final int GAME_JOINED = 9;

	static final int GAME_JOIN_FAILED = 10;

	static final int JOIN_GAME = 11;

	static final int JOIN_GAME_PASSWORD = 12;

	static final int LIST_GAMES = 13;

	static final int LEAVE_GAME = 14;

	static final int ERROR = 15;

	static final int START_GAME = 16;

	static final int NEW_CLIENT = 17;

	static final int CLIENT_LOGOUT = 18;

	static final int RANDOM = 19;

	static final int GAME_MOVE = 20;

	static final int DICE = 21;

	static final int WELCOME = 22;

	static final int RPC = 33;

	static final int CHECKSUM = 34;

	static final int WATCH = 35;

	static final int GAME_FINISH = 36;

	static final int UNWATCH = 37;

	static final int GAME_STATE = 38;

	static final int CLIENT_UPDATE = 39;

	int type;

	Object contents = null;

	long time = 0;

	/**
	 * Contents stay null, so toString prints "contents: null".
	 */
	public Message(int type) {
		this(type, null);
	}

	public Message(final int type, final Object contents) {
		this.type = type;
		this.contents = contents;
		this.time = System.currentTimeMillis();
	}

	public int getType() {
		return type;
	}

	public Object getContents() {
		return contents;
	}

	public long getTime() {
		return time;
	}

	public String toString() {
		return "[Message type: " + type + ", contents: " + contents + "]";
	}
}
