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
                val app = target as MyApplication
                // The timer is cancelled before persisting, so this branch acts as a one-shot
                // save.
                app.cancelTimer()
                MyApplication.persistState(app, forced = false)
            }
            else -> {
                val session = target as RemoteSession
                // Polling does nothing unless connected with loginResult 1.
                if (session.activity!!.connected && session.activity!!.loginResult.toInt() == 1) {
                    if ((session.activity!!.application as MyApplication).settings.statusBar) {
                        // Message 18 (the connect time) is sent only while the status bar is on
                        // in Setup.
                        val message = session.activity!!.uiHandler.obtainMessage(18)
                        session.activity!!.uiHandler.sendMessage(message)
                    }
                    val now = System.currentTimeMillis()
                    // After 30 s with nothing received, close the channel and clear it
                    if ((now - session.activity!!.lastReceiveTime) > 30000L && session.state.getChannel() != null) {
                        session.closeChannel(session.state.getChannel())
                        session.state.setChannel(null)
                    }
                }
            }
        }
    }
}
