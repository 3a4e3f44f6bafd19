/*
 * Runs one Dropbox current-account request on a background thread and reports to the callback on
 * the main thread. doInBackground keeps any DbxException in a field and returns null, and
 * onPostExecute reads that field to pick onError over onComplete.
 */
package kb2.soft.carexpenses.cloud

import android.os.AsyncTask
import com.dropbox.core.DbxException
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.users.FullAccount

/**
 * Fetches the account the Dropbox client is linked to off the main thread.
 */
class DBXGetCurrentAccountTask(private val mDbxClient: DbxClientV2, private val mCallback: Callback) : AsyncTask<Void, Void, FullAccount>() {

    interface Callback {
        fun onComplete(result: FullAccount?)
        fun onError(e: Exception?)
    }

    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground ends.
     */
    private var mException: Exception? = null

    override fun onPostExecute(account: FullAccount?) {
        super.onPostExecute(account)
        if (mException != null) {
            mCallback.onError(mException)
        } else {
            mCallback.onComplete(account)
        }
    }

    override fun doInBackground(vararg params: Void?): FullAccount? {
        try {
            return mDbxClient.users().currentAccount
        } catch (e: DbxException) {
            mException = e
        }

        return null
    }

}
