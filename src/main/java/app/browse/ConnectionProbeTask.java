package app.browse;

import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.MyApplication;

import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.internal.Intrinsics;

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
            Intrinsics.checkNotNull(mainActivity);
            mainActivity.applyConnectionItem(String.format("\t%s\t%s", Arrays.copyOf(new Object[]{this.panelInfo.get("PanelName"), this.panelInfo.get("IPAddress")}, 2)));
        }
        this.timer.cancel();
    }
}
