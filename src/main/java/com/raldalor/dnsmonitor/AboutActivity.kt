/*
 * Shows the about screen: fills in the installed app version, opens a website in a browser when
 * the website text is tapped, and closes itself on up navigation.
 */
package com.raldalor.dnsmonitor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

class AboutActivity : BaseActivity() {
    
    /**
     * Repeats the locale wrapping BaseActivity already does, so strings on this screen follow the
     * app's chosen language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.about)
        
        val tvVersion = findViewById<TextView>(R.id.tvVersion)
        val tvWebsite = findViewById<TextView>(R.id.tvWebsite)
        
        // Set version
        try {
            // If the package lookup throws, the version line falls back to "1.0" instead of
            // failing the screen.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            tvVersion.text = getString(R.string.about_version, version)
        } catch (e: Exception) {
            tvVersion.text = getString(R.string.about_version, "1.0")
        }
        
        // Set website click
        tvWebsite.setOnClickListener {
            val url = "http://website.example"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }
    }
    
    /**
     * The up arrow just finishes this activity, returning to whatever screen launched it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
