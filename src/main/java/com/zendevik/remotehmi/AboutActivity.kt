/*
 * Shows the app name and version, and keeps the application's aboutActivity field pointing at the
 * live instance while it exists.
 */
package com.zendevik.remotehmi

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class AboutActivity : Activity()
{
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		((application) as MyApplication).aboutActivity = this

		setContentView(R.layout.activity_about)

		// show version info
		val textView = findViewById<TextView>(R.id.textView1)
		textView.text = """
            ${resources.getString(R.string.app_name)}
            Version ${((application) as MyApplication).getAppVersion()}
            """.trimIndent()
	}

	override fun onDestroy()
	{
		super.onDestroy()

		val application = ((application) as MyApplication)
		// Clears the field only if it still points here, so destroying an older instance cannot
		// unregister a newer one created after it.
		if (application.aboutActivity == this)
		{
			application.aboutActivity = null
		}
	}
}
