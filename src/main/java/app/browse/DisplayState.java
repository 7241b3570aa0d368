/*
 * Plain holder for quality, timeout, port and flag settings, with no behavior.
 */
package app.browse;

public final class DisplayState {

	public byte quality;
	public int timeout;
	public int port;
	public boolean statusBar;
	public boolean beep;
	public boolean allowUnencrypted;
	public int screenTimeout;
	public int objectTimeout;
}
