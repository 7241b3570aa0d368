/*
 * Timer work for MainActivity that hands jobs to its uiHandler: kind 0 cancels the hide timer and,
 * when the application still has a main activity, posts message 14 and waits for it; other kinds
 * post message 16 for each lamp that has stayed in state 2 for at least 100 ms.
 */
package app.browse

import com.zendevik.remotehmi.MainActivity
import com.zendevik.remotehmi.MyApplication
import java.util.TimerTask
import java.util.concurrent.CountDownLatch

class MainTimerTask(private val activity: MainActivity, private val kind: Int) : TimerTask() {
    override fun run() {
        when (kind) {
            0 -> {
                val handler = activity.uiHandler
                activity.cancelHideTimer()
                val app = activity.getApplication() as MyApplication
                if (app.mainActivity != null) {
                    val latch = CountDownLatch(1)
                    val msg = handler.obtainMessage(14, 0, 0, latch)
                    handler.sendMessage(msg)
                    try {
                        // The handler must count down the latch sent as the message object, or
                        // this timer thread stays blocked here.
                        latch.await()
                    } catch (ignored: InterruptedException) {}
                }
            }
            else -> {
                val ts = System.currentTimeMillis()
                val handler = activity.uiHandler
                // With rxLampTime 1000, a time of 1100 sends arg1 1, while 1099 does not.
                if (activity.rxLampState == 2 && ts - activity.rxLampTime >= 100) {
                    val msg = handler.obtainMessage(16, 1, 0)
                    handler.sendMessage(msg)
                }
                // Uses txLampState here, unlike the rxLampState test above.
                if (activity.txLampState == 2 && ts - activity.txLampTime >= 100) {
                    val msg = handler.obtainMessage(16, 2, 0)
                    handler.sendMessage(msg)
                }
            }
        }
    }
}
