package app.browse;

import com.zendevik.remotehmi.MainActivity;

/**
 * Starts with empty texts and counter zero.
 */
public final class SessionHolder {
	
	public String text1;
	public String text2;
	public int counter;
	public final ConnectionState owner;
	
	public SessionHolder(MainActivity activity, ConnectionState connectionState) {
		this.owner = connectionState;
		text1 = "";
		text2 = "";
	}
}
