package app.browse;

import com.zendevik.remotehmi.MainActivity;

/**
 * Starts with an empty user name and password, and result zero (pending); the password dialog
 * sets 1 when they are entered and 2 when it is cancelled.
 */
public final class SessionHolder {
	
	public String userName;
	public String password;
	public int result;
	public final ConnectionState owner;
	
	public SessionHolder(MainActivity activity, ConnectionState connectionState) {
		this.owner = connectionState;
		userName = "";
		password = "";
	}
}
