/*
 * Stores portal settings as string preferences in a DataStore and answers page requests through
 * the notification center. Once the store is loaded, one handler replies with the values for
 * comma-separated keys and another writes each param and replies with null; both block the calling
 * thread in runBlocking until the store work ends.
 */
package app.portal

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.core.ActivityAwareService
import app.core.NotificationCenter
import io.torbemex.slotcom.SlotcomApplication
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

class PortalController(
    private val portalInterface: WebBridge,
    private val notificationCenter: NotificationCenter
) : ActivityAwareService {

    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "portal")
    private val refreshTokenKey = stringPreferencesKey("refresh_token")
    private val sessionTokenKey = stringPreferencesKey("session_token")

    override fun onApplicationCreate(application: SlotcomApplication) {
        // Reads the store once before the handlers are registered
        runBlocking { context.dataStore.data.first() }

        notificationCenter.subscribeWithResponse(PortalMessage.M_GET_SETTINGS) { params, response ->
            runBlocking {
                // Without a String keys param, the block returns early and response is never
                // called.
                val keysParam = params["keys"] as? String ?: return@runBlocking
                // For example, "theme,lang" gives ["theme", "lang"]; the parts are not trimmed.
                val keys = keysParam.split(",")
                response(readSettings(keys))
            }
        }

        notificationCenter.subscribeWithResponse(PortalMessage.M_UPDATE_SETTING) { params, response ->
            runBlocking {
                // Each value goes through toString, so a number 5 is stored as "5".
                updateSettings(params.mapValues { it.value?.toString() } as Map<String, String>)
                response(null)
            }
        }
    }

    /**
     * Each key reads its own first snapshot; an absent key maps to null, and a repeated key keeps
     * one entry.
     */
    suspend fun readSettings(keys: List<String>): Map<String, String?> {
        return keys.map { key ->
            key to context.dataStore.data.map { it[stringPreferencesKey(key)] }.first()
        }.toMap()
    }

    private val refreshToken: Flow<String?> =
        context.dataStore.data.map { it[refreshTokenKey] }

    private val sessionToken: Flow<String?> =
        context.dataStore.data.map { it[sessionTokenKey] }

    /**
     * All pairs are written in one edit, overwriting any existing values for the same keys.
     */
    suspend fun updateSettings(params: Map<String, String>)  {
        context.dataStore.edit { preferences ->
            params.forEach { (key, value) ->
                preferences[stringPreferencesKey(key)] = value
            }
        }
    }
}
