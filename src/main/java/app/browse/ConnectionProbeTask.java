/*
 * A one-shot timer task. When it fires, it clears the application's userName and, if a main
 * activity exists, passes the panel's name and IP address to applyConnectionItem as a
 * tab-separated item. It then cancels its timer so that it runs no more.
 */
package app.browse;

import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.MyApplication;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;


public final class ConnectionProbeTask extends TimerTask {
    public final MyApplication application;
    public final Map panelInfo;
    public final Timer timer;

    public ConnectionProbeTask(MyApplication application, Map panelInfo, Timer timer) {
        this.application = application;
        this.panelInfo = panelInfo;
        this.timer = timer;
    }

    @Override
    public final void run() {
        this.application.userName = "";
        if (this.application.mainActivity != null) {
            MainActivity mainActivity = this.application.mainActivity;
            mainActivity.applyConnectionItem(String.format("\t%s\t%s", this.panelInfo.get("PanelName"), this.panelInfo.get("IPAddress")));
        }
        this.timer.cancel();
    }
}
