/*
 * Builds ProcessInfoApi entry records describing this app's processes. getRunningProcesses asks
 * ActivityManager for running processes, keeps those with this app's uid, and marks as default the
 * one named like the main process. getCurrentProcessInfo looks up this process's pid in that list.
 * If the pid is not found, it builds an entry through buildInfo, with a name chosen by API level.
 */
package app.diagnostics

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import report.ProcessInfoApi

object ProcessInfoProvider {
    fun buildProcessInfo(
        processName: String,
        pid: Int,
        importance: Int,
    ): ProcessInfoApi.ProcessInfo.Entry.Info = buildInfo(processName, pid, importance)

    /**
     * The defaults give pid and importance of 0 and an entry not marked as default.
     */
    fun buildInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false,
    ): ProcessInfoApi.ProcessInfo.Entry.Info =
        ProcessInfoApi.ProcessInfo.Entry.Info
            .builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setDefaultProcess(isDefaultProcess)
            .build()

    fun getRunningProcesses(context: Context): List<ProcessInfoApi.ProcessInfo.Entry.Info> {
        val uid: Int = context.applicationInfo.uid
        val mainProcessName = context.applicationInfo.processName
        val activityManager: ActivityManager? =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing ActivityManager or a null process list gives an empty result rather than an
        // error.
        val runningInfos =
            activityManager
                ?.runningAppProcesses
                .orEmpty()
                .filterNotNull()
                .filter { it.uid == uid }
                .map {
                    // An entry is default only when its process name equals
                    // applicationInfo.processName, so other processes sharing the uid are marked
                    // false.
                    ProcessInfoApi.ProcessInfo.Entry.Info
                        .builder()
                        .setProcessName(it.processName)
                        .setPid(it.pid)
                        .setImportance(it.importance)
                        .setDefaultProcess(it.processName == mainProcessName)
                        .build()
                }

        return runningInfos
    }

    fun getCurrentProcessInfo(context: Context): ProcessInfoApi.ProcessInfo.Entry.Info {
        val pid = Process.myPid()
        val processInfo = getRunningProcesses(context).find { it.pid == pid }
        // Falls back to a minimal entry when the current process is not listed
        return processInfo ?: buildInfo(
            processName = currentProcessName(),
            pid = pid,
            importance = 0,
        )
    }

    private fun currentProcessName(): String =
        when {
            // Android 13 and later read the name directly, and 9 to 12 use
            // Application.getProcessName. Older versions, or a null name, give an empty string.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Process.myProcessName()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                Application.getProcessName() ?: ""

            else -> ""
        }
}
