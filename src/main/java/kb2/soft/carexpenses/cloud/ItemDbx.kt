/*
 * Binds one file type to Dropbox transfers through a CloudDBX instance. upload passes the local
 * path and cloud name to DBXUploadFileTask, while download lists the folder and downloads the
 * entries whose names match. Every outcome is reported back through cloud.updateUploadResult or
 * cloud.updateDownloadResult, together with the file type.
 */
package kb2.soft.carexpenses.cloud

import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.ListFolderResult
import java.io.File

class ItemDbx(cloudInstance: CloudInstance, fType: Int) : ItemCloud() {

    init {
        fileType = fType
    }

    /**
     * Throws ClassCastException on construction when the instance is not a CloudDBX.
     */
    val cloud = cloudInstance as CloudDBX

    override fun upload() {
        val uploadTask = DBXUploadFileTask(cloud.activity!!, cloud,
            object : DBXUploadFileTask.Callback {
                override fun onUploadComplete(result: FileMetadata) {
                    cloud.updateUploadResult(true, fileType)
                }

                override fun onError(e: Exception?) {
                    cloud.updateUploadResult(false, fileType)
                }
            }
        )
        // An AsyncTask can be executed only once, so each upload builds a new task.
        uploadTask.execute(cloud.getLocalPath(fileType), cloud.getCloudName(fileType))
    }

    override fun download() {
        // The empty string passed to execute below is the folder that gets listed.
        val listTask = DBXListFolderTask(cloud.client!!,
            object : DBXListFolderTask.Callback {
                override fun onDataLoaded(result: ListFolderResult) {
                    var isDownloading = false
                    val dir = result.entries
                    for (entry in dir) {
                        if (entry is FileMetadata) {
                            // Names are compared ignoring case, so "Data.DB" matches "data.db";
                            // each matching entry starts its own download.
                            if (entry.name.equals(cloud.getCloudName(fileType),true)) {
                                val cloudFile = cloud.getCloudFile(fileType)
                                // Any existing local copy is removed before the download writes
                                // the new one.
                                if (cloudFile.exists()) cloudFile.delete()
                                val downloadTask = DBXDownloadFileTask(cloud.client!!, cloudFile,
                                    object : DBXDownloadFileTask.Callback {
                                        override fun onDownloadComplete(result: File) {
                                            if (result != null ) {
                                                cloud.updateDownloadResult(true, fileType)
                                            } else {
                                                cloud.updateDownloadResult(false, fileType)
                                            }

                                        }

                                        override fun onError(e: java.lang.Exception) {
                                            cloud.updateDownloadResult(false, fileType)
                                        }
                                    }
                                )
                                isDownloading = true
                                downloadTask.execute(entry)
                            }
                        }
                    }
                    // A listing that contains no matching file is reported as a failed download.
                    if (!isDownloading) {
                        cloud.updateDownloadResult(false, fileType)
                    }
                }

                override fun onError(e: Exception?) {
                    cloud.updateDownloadResult(false, fileType)
                }
            }
            )
        listTask.execute("")
    }

    override fun delete() {
    }

    override fun trash() {
    }
}
