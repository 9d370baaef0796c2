package app.core

import android.content.Context
import android.content.Intent
import app.di.ServiceLocator
import app.portal.FullscreenController
import io.torbemex.slotcom.FullscreenActivity
import io.torbemex.slotcom.SlotcomApplication

/**
 * A service that ServiceLocator creates and walks through the application and activity
 * callbacks. Every callback does nothing unless overridden.
 */
interface ActivityAwareService {
    fun onApplicationCreate(application: SlotcomApplication) {}

    fun onApplicationReady(application: SlotcomApplication) {}

    fun onActivityCreated(activity: FullscreenActivity) {}

    fun onNewIntent(intent: Intent?) {}

    val context: Context
        get() = ServiceLocator.contextProvider()!!

    val activity: FullscreenActivity
        get() = ServiceLocator.activityProvider() as FullscreenActivity

    val fullscreenController: FullscreenController
        get() = activity.fullscreenController
}
