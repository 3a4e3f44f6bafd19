/*
 * Uploads one local file to Dropbox on a background thread and reports the result through a
 * callback on the main thread. doInBackground stores any caught exception in mException, and
 * onPostExecute then calls exactly one callback: onError with that exception, onError(null) when
 * no metadata came back, or onUploadComplete otherwise.
 */
package kb2.soft.carexpenses.cloud

import android.content.Context
import android.os.AsyncTask
import com.dropbox.core.DbxException
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.WriteMode
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class DBXUploadFileTask
    (private val mContext: Context, private val mCloud: CloudDBX, private val mCallback: Callback)
    : AsyncTask<String, Void, FileMetadata>() {

    override fun onPostExecute(result: FileMetadata?) {
        super.onPostExecute(result)

        if (mException != null) {
            mCallback.onError(mException)
        } else if (result == null) {
            mCallback.onError(null)
        } else {
            mCallback.onUploadComplete(result)
        }
    }

    // Written only in doInBackground and read in onPostExecute, which AsyncTask runs after it.
    private var mException: Exception? = null

    interface Callback {
        fun onUploadComplete(result: FileMetadata)
        fun onError(e: Exception?)
    }

    // params[0] is the local file path and params[1] the cloud name without a leading slash, so
    // "data.db" is uploaded to "/data.db"; only DbxException and IOException are caught here.
    override fun doInBackground(vararg params: String): FileMetadata? {
        val localUri = params[0]
        val cloudPath = params[1]
        try {

            val localFile = File(localUri)
            val inputStream = FileInputStream(localFile)

            // OVERWRITE replaces any file already at that path, and use closes the stream even
            // when the upload throws.
            return inputStream.use {
                mCloud.client!!.files().uploadBuilder("/$cloudPath")
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream)
            }

        } catch (e: DbxException) {
            mException = e
        } catch (e: IOException) {
            mException = e
        }

        return null
    }
}
