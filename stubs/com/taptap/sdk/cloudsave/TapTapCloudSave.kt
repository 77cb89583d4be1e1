// Stand-in for TapTap's cloud save, which can't be reached here: a small working store in memory.
// Archives are kept with their bytes under a new uuid and fileId; results are reported later on
// the main Looper.
package com.taptap.sdk.cloudsave

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.login.TapTapLogin
import java.io.File
import java.util.UUID

class ArchiveData(
    val uuid: String,
    val fileId: String,
    val name: String,
    val summary: String,
    val playtime: Int,
    val saveSize: Int,
    val modifiedTime: Long
)

class ArchiveMetadata(val name: String, val summary: String, val extra: String, val playtime: Int) {
    class Builder {
        private var name = ""
        private var summary = ""
        private var extra = ""
        private var playtime = 0
        fun setName(name: String) = apply { this.name = name }
        fun setSummary(summary: String) = apply { this.summary = summary }
        fun setExtra(extra: String) = apply { this.extra = extra }
        fun setPlaytime(playtime: Int) = apply { this.playtime = playtime }
        fun build() = ArchiveMetadata(name, summary, extra, playtime)
    }
}

object TapTapCloudSave {
    const val NOT_LOGGED_IN = 300001
    const val NOT_ENABLED = 300002
    const val READY = 200
    const val NOT_FOUND = 404
    const val UNREADABLE = 400

    class Stored(val archive: ArchiveData, val data: ByteArray)

    // Public so that a test can start from an empty store and reach the registered callbacks.
    val archives = LinkedHashMap<String, Stored>()
    val stateCallbacks = mutableListOf<TapCloudSaveCallback>()
    // Whether the cloud save service is enabled for the app; a test may turn it off.
    var enabled = true

    private fun later(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun registerCloudSaveCallback(callback: TapCloudSaveCallback) {
        stateCallbacks.add(callback)
        val code = if (!enabled) NOT_ENABLED else if (TapTapLogin.getCurrentTapAccount() == null) NOT_LOGGED_IN else READY
        later { callback.onResult(code) }
    }

    fun createArchive(meta: ArchiveMetadata, dataPath: String, coverPath: String, callback: TapCloudSaveRequestCallback) {
        val stored = store(UUID.randomUUID().toString(), meta, dataPath, coverPath, callback) ?: return
        later { callback.onArchiveCreated(stored.archive) }
    }

    fun updateArchive(uuid: String, meta: ArchiveMetadata, dataPath: String, coverPath: String, callback: TapCloudSaveRequestCallback) {
        if (uuid !in archives) return fail(callback, NOT_FOUND, "没有这个存档：" + uuid)
        val stored = store(uuid, meta, dataPath, coverPath, callback) ?: return
        later { callback.onArchiveUpdated(stored.archive) }
    }

    fun getArchiveList(callback: TapCloudSaveRequestCallback) {
        val list = archives.values.map { it.archive }
        later { callback.onArchiveListResult(list) }
    }

    fun getArchiveData(uuid: String, fileId: String, callback: TapCloudSaveRequestCallback) {
        val stored = archives[uuid]
        if (stored == null || stored.archive.fileId != fileId) return fail(callback, NOT_FOUND, "没有这个存档文件：" + uuid + "/" + fileId)
        later { callback.onArchiveDataResult(stored.data) }
    }

    fun deleteArchive(uuid: String, callback: TapCloudSaveRequestCallback) {
        val stored = archives.remove(uuid) ?: return fail(callback, NOT_FOUND, "没有这个存档：" + uuid)
        later { callback.onArchiveDeleted(stored.archive) }
    }

    private fun store(uuid: String, meta: ArchiveMetadata, dataPath: String, coverPath: String, callback: TapCloudSaveRequestCallback): Stored? {
        val data: ByteArray
        try {
            data = File(dataPath).readBytes()
            // The cover is only read: nothing asks the stand-in for it back.
            if (coverPath.isNotEmpty()) File(coverPath).readBytes()
        } catch (e: Exception) {
            fail(callback, UNREADABLE, "读不到存档文件：" + e.message)
            return null
        }
        val archive = ArchiveData(uuid, UUID.randomUUID().toString(), meta.name, meta.summary, meta.playtime, data.size, System.currentTimeMillis() / 1000)
        val stored = Stored(archive, data)
        archives[uuid] = stored
        return stored
    }

    private fun fail(callback: TapCloudSaveRequestCallback, code: Int, message: String) {
        later { callback.onRequestError(code, message) }
    }
}
