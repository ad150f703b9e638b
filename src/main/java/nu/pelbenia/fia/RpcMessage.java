/*
 * A Message tagged with an int id and an isReply flag. Only the four-argument constructor can set
 * the flag; the other constructors leave it false.
 */
package nu.pelbenia.fia;

class RpcMessage extends Message {
	int id;

	boolean isReply = false;

	public RpcMessage(int id, int type) {
		this(id, type, null, false);
	}

	public RpcMessage(int id, int type, Object contents) {
		this(id, type, contents, false);
	}

	public RpcMessage(int id, int type, Object contents, boolean isReply) {
		super(type, contents);
		this.id = id;
		this.isReply = isReply;
	}

	public int getId() {
		return id;
	}

	public String toString() {
		return "[RPC id " + id + "]" + super.toString();
	}
}
