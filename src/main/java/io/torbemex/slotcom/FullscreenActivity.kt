/*
 * The main screen: on create it builds its controller, registers itself with ServiceLocator and
 * notifies the services; sign-in results and new intents are passed on.
 */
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
        // The controller and the provider are both set before onActivityCreated, since services
        // read the activity and its controller through them.
        fullscreenController = FullscreenController(this)
        ServiceLocator.activityProvider = { this }
        ServiceLocator.onActivityCreated(this)
    }

    /** Sign-in results go back to the Facebook SDK, which answers the waiting login. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ServiceLocator.getFacebookService.callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ServiceLocator.onNewIntent(intent)
    }
}
