/*
 * Pairs a Server.Client source with a text message so that both can be serialized together.
 */
package nu.pelbenia.fia;

import java.io.Serializable;

class SayMessage implements Serializable {

	Server.Client source;

	String message;

	public SayMessage(Server.Client source, String message) {
		this.source = source;
		this.message = message;
	}

	public Server.Client getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}
}
