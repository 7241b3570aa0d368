package app.browse

import com.zendevik.remotehmi.MyApplication
import java.util.TimerTask

/**
 * Timer task whose kind picks the job: 0 persists state for a MyApplication target, any other
 * value polls a RemoteSession target.
 */
class PeriodicTask(val kind: Int, val target: Any) : TimerTask() {

    override fun run() {
        when (kind) {
            0 -> {
                val self = target as MyApplication
                // The timer is cancelled before persisting, so this branch acts as a one-shot
                // save.
                self.cancelTimer()
                MyApplication.persistState(self, forced = false)
            }
            else -> {
                val self = target as RemoteSession
                // Polling does nothing unless connected with loginResult 1.
                if (self.activity!!.connected && self.activity!!.loginResult.toInt() == 1) {
                    if ((self.activity!!.application as MyApplication).settings.statusBar) {
                        // Message 18 (the connect time) is sent only while the status bar is on in Setup.
                        val message = self.activity!!.uiHandler.obtainMessage(18)
                        self.activity!!.uiHandler.sendMessage(message)
                    }
                    val now = System.currentTimeMillis()
                    // After 30 s with nothing received, close the channel and clear it
                    if ((now - self.activity!!.lastTime) > 30000L && self.state.getChannel() != null) {
                        self.closeChannel(self.state.getChannel())
                        self.state.setChannel(null)
                    }
                }
            }
        }
    }
}
