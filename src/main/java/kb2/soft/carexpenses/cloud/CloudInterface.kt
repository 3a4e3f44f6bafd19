/*
 * Callbacks that the hosting Activity implements to receive link, sync and request events.
 */
package kb2.soft.carexpenses.cloud

interface CloudInterface {
    fun onLinked()
    fun onUnlinked()
    fun onExit()
    fun onSynced()
    fun onUnsynced()
    fun onRequestStarted(message: String)
    fun onRequestFinished()
    fun onInfoUpdated()
    fun showMessage(message: String)
}
