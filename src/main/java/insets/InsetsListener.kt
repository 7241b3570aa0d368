package insets

import android.view.View
import android.widget.LinearLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.browse.SystemBarsRunnable
import com.zendevik.remotehmi.MainActivity
import com.zendevik.remotehmi.R

/**
 * Kind 2 is MainActivity's decor-view listener (API 30 and later): it sizes the top bar to the
 * status bar and hands the bars to SystemBarsRunnable. Every other kind pads an activity's root
 * view clear of the system bars for edge-to-edge drawing.
 */
class InsetsListener(private val kind: Int, private val activity: MainActivity? = null) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            2 -> {
                // Kind 2 needs the activity; building a kind-2 listener without one throws here.
                val main = activity!!
                val topBar = main.findViewById<LinearLayout>(R.id.linearLayoutTopBar)
                val layoutParams = topBar.layoutParams
                // The top bar stands in for the status bar, so it takes the status bar's height.
                layoutParams.height = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                // The params are set back rather than only changed, so that setLayoutParams asks
                // for a new layout at the new height.
                topBar.layoutParams = layoutParams
                // Visible bars are hidden again 200 ms later if the action bar is hidden (mode 0);
                // hidden bars are shown again if the action bar is showing (mode 1).
                if (insets.isVisible(WindowInsetsCompat.Type.systemBars())) {
                    main.uiHandler.postDelayed(SystemBarsRunnable(main, 0), 200)
                } else {
                    main.uiHandler.postDelayed(SystemBarsRunnable(main, 1), 200)
                }
            }
            else -> {
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            }
        }
        // The insets are returned unconsumed, so the view's children still receive them.
        return insets
    }
}
