package app.browse;

/**
 * Plain state holder with no checks on its values.
 */
public final class DisplayState {

	public byte code;
	public int timeout;
	public int width;
	public boolean enabled;
	public boolean visible;
	public boolean pressed;
	public int x0;
	public int y0;
}
