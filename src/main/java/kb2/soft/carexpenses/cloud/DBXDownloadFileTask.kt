/*
 * Downloads one Dropbox file, chosen by the FileMetadata passed to execute, into a local File on a
 * background thread. It then reports to the Callback from onPostExecute on the main thread.
 */
package kb2.soft.carexpenses.cloud

import android.os.AsyncTask
import com.dropbox.core.DbxException
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.FileMetadata
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DBXDownloadFileTask(private val mDbxClient: DbxClientV2, private val mFile: File, private val mCallback: Callback) : AsyncTask<FileMetadata, Void, File>() {

    interface Callback {
        fun onDownloadComplete(result: File)
        fun onError(e: Exception)
    }

    /**
     * Set by doInBackground on failure. onPostExecute checks it first, so a null result always
     * goes to onError and never to onDownloadComplete.
     */
    private var mException: Exception? = null

    override fun onPostExecute(result: File?) {
        super.onPostExecute(result)
        if (mException != null) {
            mCallback.onError(mException!!)
        } else {
            mCallback.onDownloadComplete(result!!)
        }
    }

    /**
     * Only the first FileMetadata is used. The path plus revision select that exact version, and
     * the use block closes the output stream whether or not the download succeeds.
     */
    override fun doInBackground(vararg params: FileMetadata): File? {

        val metadata = params[0]
        try {
            mFile.outputStream().use { outputStream: FileOutputStream ->
                mDbxClient.files().download(metadata.pathLower, metadata.rev).download(outputStream)
            }
            return mFile
        } catch (e: DbxException) {
            mException = e
        } catch (e: IOException) {
            mException = e
        }

        return null
    }

}
