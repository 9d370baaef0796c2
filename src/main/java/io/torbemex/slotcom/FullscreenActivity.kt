package io.torbemex.slotcom

import android.content.Intent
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
        ServiceLocator.onActivityCreated(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ServiceLocator.onNewIntent(intent)
    }
}
