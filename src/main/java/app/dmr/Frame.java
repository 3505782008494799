/*
 * Pairs an integer type with a payload byte array; both fields are final.
 */
package app.dmr;

public final class Frame {
	public final int type;
	public final byte[] payload;

	public Frame(int type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}
}
