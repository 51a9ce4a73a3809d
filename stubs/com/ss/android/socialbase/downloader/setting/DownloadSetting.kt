// Stand-in for the downloader's settings: each task's own, kept by id.
package com.ss.android.socialbase.downloader.setting

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object DownloadSetting {
    private val taskSettings = ConcurrentHashMap<Int, JSONObject>()

    fun addTaskDownloadSetting(id: Int, settings: JSONObject) {
        taskSettings[id] = settings
    }
}
