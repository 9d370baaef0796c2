/*
 * Sets ServiceLocator's context provider before initialize, since services read context through
 * it.
 */
package io.torbemex.slotcom

import android.app.Application
import app.di.ServiceLocator

class SlotcomApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.contextProvider = { this }
        ServiceLocator.initialize(this)
    }
}
