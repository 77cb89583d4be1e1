// Stand-in for the TapTap SDK, which is not available here: the callbacks of its cloud save.
package com.taptap.sdk.cloudsave.internal

import com.taptap.sdk.cloudsave.ArchiveData

interface TapCloudSaveCallback {
    fun onResult(resultCode: Int)
}

interface TapCloudSaveRequestCallback {
    fun onArchiveListResult(archiveList: List<ArchiveData>)
    fun onArchiveCreated(archive: ArchiveData)
    fun onArchiveUpdated(archive: ArchiveData)
    fun onArchiveDeleted(archive: ArchiveData)
    fun onArchiveDataResult(archiveData: ByteArray)
    fun onArchiveCoverResult(coverData: ByteArray)
    fun onRequestError(errorCode: Int, errorMessage: String)
}
