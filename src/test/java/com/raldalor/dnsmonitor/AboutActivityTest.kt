/*
 * Checks the About screen: the main screen's About button opens it, it shows the version line,
 * tapping the website line sends a view intent for the site, and navigating up finishes it.
 */
package com.raldalor.dnsmonitor

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @Test
    fun aboutButtonOpensVersionAndWebsite() {
        // Set so that building MainActivity does not also start the monitor service.
        AppState.isRunning = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnAbout).performClick()
        // Robolectric records started activities instead of running them, so the About screen is
        // built from the intent the click recorded.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Version 1.0", about.text(R.id.tvVersion))

        about.findViewById<TextView>(R.id.tvWebsite).performClick()
        val browse = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("http://website.example", browse.dataString)
        assertTrue(about.onSupportNavigateUp())
        assertTrue(about.isFinishing)
    }
}
