package io.torbemex.slotcom

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.di.ServiceLocator
import app.portal.FullscreenController

class FullscreenActivity : AppCompatActivity() {
    lateinit var fullscreenController: FullscreenController
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)
        fullscreenController = FullscreenController(this)
        ServiceLocator.activityProvider = { this }
        // The splash hands the redeem code on as an extra; as a deep link it reaches the landing URL.
        val redeem = intent.getStringExtra("redeem")
        if (intent.data == null && !redeem.isNullOrBlank()) {
            intent.data = Uri.Builder().appendQueryParameter("redeem", redeem).build()
        }
        ServiceLocator.onActivityCreated(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ServiceLocator.onNewIntent(intent)
    }
}
