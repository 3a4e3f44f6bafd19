/*
 * Runs one Dropbox folder listing on a background thread and reports to the callback on the main
 * thread. doInBackground follows the listing's cursor until no page is left. On a DbxException it
 * keeps the exception in a field and returns null. onPostExecute sends onError for an exception or
 * a null result, otherwise onDataLoaded.
 */
package kb2.soft.carexpenses.cloud

import android.os.AsyncTask
import com.dropbox.core.DbxException
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.ListFolderResult
import com.dropbox.core.v2.files.Metadata

/**
 * Lists one Dropbox folder off the main thread.
 */
class DBXListFolderTask(private val mDbxClient: DbxClientV2, private val mCallback: Callback) : AsyncTask<String, Void, ListFolderResult>() {

    interface Callback {
        fun onDataLoaded(result: ListFolderResult)
        fun onError(e: Exception?)
    }

    private var mException: Exception? = null

    override fun onPostExecute(result: ListFolderResult?) {
        super.onPostExecute(result)
        if (mException != null || result == null) {
            mCallback.onError(mException)
        } else {
            mCallback.onDataLoaded(result)
        }
    }

    /**
     * params[0] is the folder path ("" is the app's root). A listing that Dropbox returns in
     * several pages is joined into one result.
     */
    override fun doInBackground(vararg params: String): ListFolderResult? {
        try {
            var result = mDbxClient.files().listFolder(params[0])
            if (result.hasMore) {
                val entries = ArrayList<Metadata>(result.entries)
                while (result.hasMore) {
                    result = mDbxClient.files().listFolderContinue(result.cursor)
                    entries.addAll(result.entries)
                }
                // The merged result keeps the last page's cursor and sets hasMore to false, so
                // callers see one complete listing. For example, pages of 3 and 2 entries give one
                // result of 5.
                result = ListFolderResult(entries, result.cursor, false)
            }
            return result
        } catch (e: DbxException) {
            mException = e
        }

        return null
    }

}
