package app.browse;

import com.zendevik.remotehmi.FavoriteAddActivity;

/**
 * Both kinds run the same address check; it is meant for a background thread.
 */
public final class FavoriteListRefresher implements Runnable {
	
	public final int kind;
	public final FavoriteAddActivity activity;
	
	public FavoriteListRefresher(FavoriteAddActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		FavoriteAddActivity addActivity = activity;
		switch (kind) {
			case 0:
				addActivity.checkResult = NetUtils.parseIpAddress(addActivity.ipAddress, null);
				return;
			default:
				addActivity.checkResult = NetUtils.parseIpAddress(addActivity.ipAddress, null);
				return;
		}
	}
}
