// Stand-in for OneSignal's waiter (its AAR tree can't be built here): waitForWake suspends until
// wake hands it a value.
package com.onesignal.common.threading

import kotlinx.coroutines.channels.Channel

class WaiterWithValue<T> {
    private val channel = Channel<T>(Channel.CONFLATED)

    fun wake(value: T) {
        channel.trySend(value)
    }

    suspend fun waitForWake(): T = channel.receive()
}
