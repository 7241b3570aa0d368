package app.browse

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zendevik.remotehmi.MyApplication
import java.util.Timer

/**
 * when activities are started, they are counted.  when they are stopped, the count decrements.
 * when the count reaches zero, a delayed task is scheduled.
 */
class AppLifecycleCallbacks(val app: MyApplication) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    /**
     * startedCount counts the started activities, so starts and stops must stay paired.
     * Starting any activity cancels a pending background (persist state) task.
     */
    override fun onActivityStarted(activity: Activity) {
        app.cancelTimer()
        app.currentActivity = activity
        app.startedCount += 1
    }

    override fun onActivityResumed(activity: Activity) {
        // lastActivityTime is non-zero only after going to the background; it is reset to 0 so
        // this runs once per return.
        if (app.lastActivityTime != 0L) {
            if (app.wasConnected) {
                /*
                 * if it has been more than five minutes, clear the saved password and restored flag
                 */
                val diff = System.currentTimeMillis() - app.lastActivityTime
                val keep = 300000 /*five minutes*/
                // 300000 ms is five minutes; after that the saved password is dropped and the
                // restored flag cleared.
                if (diff >= keep) {
                    val main = app.mainActivity
                    val application = main!!.application as MyApplication
                    application.password = ""
                    application.restored = false
                }
            }
            if (app.isCurrentActivity(app.mainActivity)) {
                app.mainActivity!!.firstLayout = true
            }
            app.lastActivityTime = 0
        }
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        app.startedCount -= 1
        // Zero means no activity is visible. The timer is created under the app lock so it does
        // not race with cancelTimer, and the task fires after 300 ms.
        if (app.startedCount == 0) {
            synchronized(app) {
                app.cancelTimer()

                /*
                 * schedule a delayed task; starting an activity before it runs cancels it
                 */
                app.backgroundTimer = Timer()
                app.backgroundTimer!!.schedule(PeriodicTask(0, app), 300)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        /*
         * if the main activity is being destroyed, then we need to stop the timer.
         */
        if (activity === app.mainActivity) {
            app.cancelTimer()
            // State is persisted only when the main activity used permission.
            if (app.mainActivity!!.usePermission) {
                MyApplication.persistState(app, true)
            }
        }
    }
}
