/*
 * Runnable that parses the activity's IP address text with NetUtils.parseIpAddress, with null as
 * the second argument, and stores the result in parsedAddress. Both kinds do the same.
 */
package app.browse;

import com.zendevik.remotehmi.FavoriteAddActivity;

public final class FavoriteListRefresher implements Runnable {
	
	public final int kind;
	public final FavoriteAddActivity activity;
	
	public FavoriteListRefresher(FavoriteAddActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		switch (kind) {
			case 0:
				activity.parsedAddress = NetUtils.parseIpAddress(activity.ipAddress, null);
				return;
			default:
				activity.parsedAddress = NetUtils.parseIpAddress(activity.ipAddress, null);
				return;
		}
	}
}
