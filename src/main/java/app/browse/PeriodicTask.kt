package app.browse

import com.zendevik.remotehmi.MyApplication
import java.util.TimerTask

/**
 * Timer task whose kind picks the job: 0 persists state for a MyApplication target, any other
 * value polls a ConnectionWatcher target.
 */
class PeriodicTask(val kind: Int, val target: Any) : TimerTask() {

    override fun run() {
        when (kind) {
            0 -> {
                val self = target as MyApplication
                // The timer is cancelled before persisting, so this branch acts as a one-shot
                // save.
                self.cancelTimer()
                MyApplication.persistState(self, useAltKey = false)
            }
            else -> {
                val self = target as ConnectionWatcher
                // Polling does nothing unless connected with unlockMode 1.
                if (self.activity!!.connected && self.activity!!.unlockMode == 1) {
                    if ((self.activity!!.application as MyApplication).settings.refreshEnabled) {
                        // Message 18 is sent only while refresh is enabled in settings.
                        val message = self.activity!!.handler.obtainMessage(18)
                        self.activity!!.handler.sendMessage(message)
                    }
                    val now = System.currentTimeMillis()
                    // After 30 s without an update, hand over the pending value and clear it
                    if ((now - self.activity!!.lastUpdateTime) > 30000L && self.session.pendingValue() != null) {
                        self.handlePending(self.session.pendingValue())
                        self.session.setPendingValue(null)
                    }
                }
            }
        }
    }
}
