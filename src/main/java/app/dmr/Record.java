/*
 * Mutable holder for an id, callsign, name, host and port, with no validation.
 */
package app.dmr;

public final class Record {
	public int id;
	public String callsign, name, host;
	public int port;
}
