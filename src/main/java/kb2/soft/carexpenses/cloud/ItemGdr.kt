/*
 * Binds one file type to Google Drive transfers through a CloudGDR helper. upload searches for
 * existing copies by name and MIME type, trashes or deletes them, and then uploads the local file
 * with a timestamped description. download fetches the first search match into the local cloud
 * file. Each path ends in updateUploadResult or updateDownloadResult, and failures set a fail
 * reason and a failComment first.
 */
package kb2.soft.carexpenses.cloud

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ItemGdr(cloudInstance: CloudInstance, fType: Int) : ItemCloud() {

    init {
        fileType = fType
    }

    override fun upload() {
        // cloud.localTime is formatted in the device's default time zone, so a description reads
        // "Uploaded " followed by yyyy-MM-dd HH:mm:ss.
        val tz = Calendar.getInstance().timeZone
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        format.timeZone = tz
        val date = Date()
        date.time = cloud.localTime
        val uploadDescr = "Uploaded " + format.format(date)
        val deleteDescr = "Deleted " + format.format(date)
        cloud.mGoogleDriveServiceHelper!!.searchFile(cloud.getCloudName(fileType), cloud.getCloudMemType(fileType))
            .addOnSuccessListener {
                // The trash and delete calls are issued without waiting on their results, so the
                // upload starts right after they are sent.
                for (item in it) {
                    // existing copies of file type 0 go to the trash, others are deleted
                    when (fileType) {
                        0 -> {
                            cloud.mGoogleDriveServiceHelper!!.trashFolderFile(item!!.id, deleteDescr)
                        }
                        else -> {
                            cloud.mGoogleDriveServiceHelper!!.deleteFolderFile(item!!.id)
                        }
                    }
                }
                onlyUpload(uploadDescr)
            }
            .addOnFailureListener {
                // A failed search does not block the upload; it goes ahead without removing the
                // old copies.
                onlyUpload(uploadDescr)
            }
    }

    private fun onlyUpload(description: String) {
        cloud.mGoogleDriveServiceHelper!!.uploadFile(cloud.getLocalFile(fileType),
            cloud.getCloudName(fileType), cloud.getCloudMemType(fileType),
            cloud.folderId, description)
            .addOnSuccessListener {
                cloud.updateUploadResult(true, fileType)
            }
            .addOnFailureListener {
                cloud.setFailReason(42)
                // failComment records the local file name alongside reason 42.
                cloud.failComment = cloud.getLocalFile(fileType).name
                cloud.updateUploadResult(false, fileType)
            }
    }

    override fun download() {
        cloud.mGoogleDriveServiceHelper!!.searchFile(cloud.getCloudName(fileType), cloud.getCloudMemType(fileType))
            .addOnSuccessListener {
                if (!it.isEmpty()) {
                    // Only the first match is downloaded, and any further copies with the same
                    // name are ignored.
                    cloud.mGoogleDriveServiceHelper!!.downloadFile(cloud.getCloudFile(fileType), it[0]!!.id!!)
                        .addOnSuccessListener {
                            cloud.updateDownloadResult(true, fileType)
                        }
                        .addOnFailureListener {
                            cloud.setFailReason(52)
                            cloud.failComment = cloud.getCloudName(fileType)
                            cloud.updateDownloadResult(false, fileType)
                        }
                } else {
                    // An empty search result and a failed search both report reason 53 with the
                    // cloud name.
                    cloud.setFailReason(53)
                    cloud.failComment = cloud.getCloudName(fileType)
                    cloud.updateDownloadResult(false, fileType)
                }
            }
            .addOnFailureListener {
                cloud.setFailReason(53)
                cloud.failComment = cloud.getCloudName(fileType)
                cloud.updateDownloadResult(false, fileType)
            }
    }

    override fun delete() {
    }

    override fun trash() {
    }

    /**
     * The methods only run after construction, so this is already set when they use it; it throws
     * ClassCastException when the instance is not a CloudGDR.
     */
    val cloud = cloudInstance as CloudGDR
}
