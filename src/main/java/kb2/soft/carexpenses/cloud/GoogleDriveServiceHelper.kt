package kb2.soft.carexpenses.cloud

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * A Drive file or folder as the cloud code sees it.
 */
class GoogleDriveFileHolder(
    var id: String? = null,
    var name: String? = null,
)

/**
 * Runs the Drive v3 REST calls of the Google Drive backup off the main thread. Each call gives a
 * Task whose listeners run on the main thread; an IOException of the call fails the Task.
 */
class GoogleDriveServiceHelper(private val mDriveService: Drive) {
    private val mExecutor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Folders (not trashed) of that name, anywhere in the user's Drive.
     */
    fun searchFolder(folderName: String): Task<List<GoogleDriveFileHolder>> {
        return Tasks.call(mExecutor) {
            search("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + quote(folderName) + "' and trashed = false")
        }
    }

    /**
     * Files (not trashed) of that name and type, anywhere in the user's Drive.
     */
    fun searchFile(fileName: String, mimeType: String): Task<List<GoogleDriveFileHolder>> {
        return Tasks.call(mExecutor) {
            search("mimeType = '" + quote(mimeType) + "' and name = '" + quote(fileName) + "' and trashed = false")
        }
    }

    /**
     * Creates a folder inside the folder parentFolderId, or at the top of the Drive when it is
     * null.
     */
    fun createFolder(folderName: String, parentFolderId: String?): Task<GoogleDriveFileHolder> {
        return Tasks.call(mExecutor) {
            val metadata = com.google.api.services.drive.model.File()
                .setName(folderName)
                .setMimeType(FOLDER_MIME_TYPE)
            if (!parentFolderId.isNullOrEmpty()) metadata.parents = listOf(parentFolderId)
            val folder = mDriveService.files().create(metadata).setFields(FIELDS).execute()
                ?: throw java.io.IOException("Null result when requesting folder creation.")
            GoogleDriveFileHolder(folder.id, folder.name)
        }
    }

    /**
     * Uploads the local file as a new Drive file named fileName in the folder folderId (the top
     * of the Drive when it is null or empty).
     */
    fun uploadFile(localFile: File, fileName: String, mimeType: String, folderId: String?, description: String): Task<GoogleDriveFileHolder> {
        return Tasks.call(mExecutor) {
            val metadata = com.google.api.services.drive.model.File()
                .setName(fileName)
                .setMimeType(mimeType)
                .setDescription(description)
            if (!folderId.isNullOrEmpty()) metadata.parents = listOf(folderId)
            val content = FileContent(mimeType, localFile)
            val file = mDriveService.files().create(metadata, content).setFields(FIELDS).execute()
                ?: throw java.io.IOException("Null result when requesting file upload.")
            GoogleDriveFileHolder(file.id, file.name)
        }
    }

    /**
     * Writes the content of the Drive file fileId into targetFile.
     */
    fun downloadFile(targetFile: File, fileId: String): Task<Void?> {
        return Tasks.call(mExecutor) {
            FileOutputStream(targetFile).use { outputStream ->
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(outputStream)
            }
            null
        }
    }

    /**
     * Moves the file or folder to the Drive trash, noting why in its description.
     */
    fun trashFolderFile(fileId: String?, description: String): Task<Void?> {
        return Tasks.call(mExecutor) {
            val metadata = com.google.api.services.drive.model.File()
                .setTrashed(true)
                .setDescription(description)
            mDriveService.files().update(fileId, metadata).execute()
            null
        }
    }

    /**
     * Deletes the file or folder for good, without the trash.
     */
    fun deleteFolderFile(fileId: String?): Task<Void?> {
        return Tasks.call(mExecutor) {
            mDriveService.files().delete(fileId).execute()
            null
        }
    }

    private fun search(query: String): List<GoogleDriveFileHolder> {
        val holders = ArrayList<GoogleDriveFileHolder>()
        var pageToken: String? = null
        do {
            val result = mDriveService.files().list()
                .setQ(query)
                .setSpaces("drive")
                .setFields("nextPageToken, files(" + FIELDS + ")")
                .setPageToken(pageToken)
                .execute()
            for (file in result.files.orEmpty()) {
                holders.add(GoogleDriveFileHolder(file.id, file.name))
            }
            pageToken = result.nextPageToken
        } while (pageToken != null)
        return holders
    }

    /**
     * A value inside '...' of a Drive query: backslashes and quotes escaped.
     */
    private fun quote(value: String): String {
        return value.replace("\\", "\\\\").replace("'", "\\'")
    }

    companion object {
        private const val FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"
        private const val FIELDS = "id, name"
    }
}
