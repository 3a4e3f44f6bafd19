/*
 * Runs one exchange of the app's database, preferences file and a time-stamp file with a cloud
 * store, as a chain of numbered steps kept in action and walked by the recursive doAction. Each
 * public entry point (autoSync, autoExit, manualDownload, manualUpload) sets flags that pick which
 * steps do work, then start makes doAction begin with the online check. From there the chain runs
 * through link, sync, folder lookup, time refresh and compare, export, upload, download, replace
 * and finish. Steps that need the network call an abstract method and pause until a report arrives
 * through updateLinkStatus, updateSyncStatus, updateResult, updateUploadResult or
 * updateDownloadResult, which set the next action and re-enter doAction. Companion functions copy
 * files between the app's private data directory and the cloud folder under the external files
 * directory.
 */
package kb2.soft.carexpenses.cloud

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.tool.toIntOrDefault
import kb2.soft.carexpenses.tool.toLongOrDefault
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilCommon
import kb2.soft.carexpenses.tool.UtilFile
import kb2.soft.carexpenses.tool.UtilString

/**
 * Subclasses supply the transport through the abstract members; context, activity and
 * cloudShortName are lateinit and are read on the first steps, so they must be assigned before any
 * entry point is called.
 */
abstract class CloudInstance {
	/**
	 * Receives all progress and UI callbacks; doAction dereferences it with !!, so it must be set
	 * before a run starts.
	 */
	private var cloudInterface: CloudInterface? = null
	lateinit var activity: Activity
	lateinit var context: Context
	lateinit var cloudShortName: String
	lateinit var cloudFullName: String
	/**
	 * Current step, one of the action constants in the companion object; doAction dispatches on it
	 * and each step stores the next one here before recursing.
	 */
	var action: Int = 0 // 0 = no action
	var useAppFolder = false
	/**
	 * When true, actionFindFolder calls findCloudFolder and waits for its report; when false, the
	 * chain goes straight on to actionActualiseTime.
	 */
	var needFindFolder = false
	var folderExist = false
	lateinit var folderCloud: String
	lateinit var folderProject: String
	/**
	 * Continuation targets stored just before each asynchronous call; updateResult,
	 * updateUploadResult and updateDownloadResult jump to one of them depending on the reported
	 * outcome.
	 */
	private var actionFail: Int = 0 // Next action
	private var actionSuccess: Int = 0 // Next action
	/**
	 * Appended in parentheses to the upload or download error message and cleared right after it
	 * is shown.
	 */
	var failComment = ""
	/**
	 * Guards against starting a second transfer while one is pending; the immediate recursive
	 * doAction after a download or upload call sees the flag set and returns without doing
	 * anything.
	 */
	private var processDownload = false
	private var processUpload = false
	/**
	 * Times are epoch milliseconds and counts are entry counts, read from the cloud and local time
	 * files and shown in the differing-times dialog.
	 */
	var cloudTime = 0L
	var cloudEntryCount = 0
	var localTime = 0L
	var localEntryCount = 0
	var accountNameTemp = ""
	
	/**
	 * Per-file marks for the transfer now in progress: copied from the task flags when a download
	 * starts and cleared one by one in updateDownloadResult.
	 */
	private var needDownloadData = false
	private var needDownloadSett = false
	private var needDownloadTime = false
	
	/**
	 * What the current run wants downloaded; set by the entry points and possibly cleared by the
	 * time-compare steps or the dialog before actionDownload copies them.
	 */
	private var taskDownloadData = false
	private var taskDownloadSett = false
	private var taskDownloadTime = false
	
	/**
	 * Run plan set by the entry points; each flag decides whether its step in doAction does work
	 * or passes straight on.
	 */
	private var needSync = false
	private var needActualiseTime = false
	private var needCompareTimes = false
	private var needExportData = false
	private var needExportSett = false
	private var needUploadData = false
	private var needUploadSett = false
	private var needUploadTime = false
	private var needReplaceData = false
	private var needReplaceSett = false
	private var needRelaunch = false
	private var needExit = false
	
	private var needLink = false
	
	fun getCloudInterface(): CloudInterface? {
		return cloudInterface
	}
	
	fun setCloudInterface(cloudInterface: CloudInterface?) {
		this.cloudInterface = cloudInterface
	}
	
	/**
	 * Waiting text handed to onRequestStarted; each entry point builds it before calling start.
	 */
	private var message = ""
	
	/**
	 * Overrides the failure target, so a following updateResult(false) or failed transfer report
	 * jumps to the given step.
	 */
	fun setFailReason(failReason: Int) {
		actionFail = failReason
	}
	
	/** Common actions */
	private fun start() {
		// Resetting to actionNo makes doAction begin with the online check, and needLink forces
		// the link step, so every run starts from a verified, linked state.
		action = actionNo
		cloudInterface!!.onRequestStarted(message)
		needLink = true
	}
	
	fun autoSync() {
		// Downloads all three files, compares times with the download direction, and on a real
		// difference replaces data and settings and relaunches; nothing is uploaded.
		message = context.resources.getString(R.string.cloud_title_autosync_message) + "...\r\n" + context.resources.getString(R.string.wait)
		start()
		needSync = true
		needActualiseTime = false
		needCompareTimes = true
		needExportData = false
		needExportSett = false
		needUploadData = false
		needUploadSett = false
		needUploadTime = false
		taskDownloadData = true
		taskDownloadSett = true
		taskDownloadTime = true
		needReplaceData = true
		needReplaceSett = true
		needRelaunch = true
		needExit = false
		doAction()
	}
	
	fun autoExit() {
		// Rewrites the local time file, exports database and preferences, uploads all three files,
		// and ends with onExit instead of a relaunch.
		message = context.resources.getString(R.string.cloud_title_upload_when_exit_message) + "...\r\n" + context.resources.getString(R.string.wait)
		start()
		needSync = false
		needActualiseTime = true
		needCompareTimes = false
		needExportData = true
		needExportSett = true
		needUploadData = true
		needUploadSett = true
		needUploadTime = true
		taskDownloadData = false
		taskDownloadSett = false
		taskDownloadTime = false
		needReplaceData = false
		needReplaceSett = false
		needRelaunch = false
		needExit = true
		doAction()
	}
	
	fun manualDownload(withReplace: Boolean, needDownloadData: Boolean, needDownloadSett: Boolean, needDownloadTime: Boolean) {
		// With withReplace false the files are only fetched and the local time file is refreshed
		// first; with withReplace true, for example data=true and sett=false, needReplaceData
		// becomes true, needReplaceSett false and the app relaunches afterwards.
		message = context.resources.getString(R.string.wait)
		start()
		needSync = true
		needActualiseTime = !withReplace
		needCompareTimes = false
		needExportData = false
		needExportSett = false
		needUploadData = false
		needUploadSett = false
		needUploadTime = false
		taskDownloadData = needDownloadData
		taskDownloadSett = needDownloadSett
		taskDownloadTime = needDownloadTime
		needReplaceData = withReplace && needDownloadData
		needReplaceSett = withReplace && needDownloadSett
		needRelaunch = withReplace
		needExit = false
		doAction()
	}
	
	fun manualUpload(withExport: Boolean, needUploadData: Boolean, needUploadSett: Boolean, needUploadTime: Boolean) {
		// Export happens only with withExport; with withExport false and data true, the database
		// copy already in the cloud folder is uploaded as it is, without refreshing it from the
		// app's data directory.
		message = context.resources.getString(R.string.wait)
		start()
		needSync = false
		needActualiseTime = false
		needCompareTimes = false
		needExportData = withExport && needUploadData
		needExportSett = withExport && needUploadSett
		this.needUploadData = needUploadData
		this.needUploadSett = needUploadSett
		this.needUploadTime = needUploadTime
		taskDownloadData = false
		taskDownloadSett = false
		taskDownloadTime = false
		needReplaceData = false
		needReplaceSett = false
		needRelaunch = false
		needExit = false
		doAction()
	}
	
	fun cancelProcessing() {
		// Clears both transfer guards so the next pass through actionUpload or actionDownload can
		// start a new transfer.
		processDownload = false
		processUpload = false
	}
	
	private fun confirmUpload() {
		// Copies the local time file over the cloud-suffixed one, so after a successful upload
		// both time records hold the same values.
		val file = File("${context.getExternalFilesDir(null)}/cloud/time_last_changes_$cloudShortName.txt")
		val fileTemp = File("${context.getExternalFilesDir(null)}/cloud/time_last_changes.txt")
		UtilFile.copyFile(fileTemp, file)
	}
	
	private fun readCloudTime() {
		// The file holds the time in milliseconds on its first line and the entry count on its
		// second, as written by exportData; the values are reset only when the file exists, so a
		// missing file keeps the previous ones.
		val fileTime = File("${context.getExternalFilesDir(null)}/cloud/time_last_changes_$cloudShortName.txt")
		if (fileTime.exists()) {
			cloudTime = 0
			cloudEntryCount = 0;
			val lines = UtilFile.readStringValuesByLines(fileTime)
			if (lines.size > 0) {
				cloudTime = lines[0].replace("\r\n", "").toLongOrDefault()
			}
			// A second line of six or more characters is skipped, leaving cloudEntryCount at 0.
			if (lines.size > 1 && lines[1].length < 6) {
				try {
					cloudEntryCount = lines[1].replace("\r\n", "").toIntOrDefault()
				} catch (ignored: NumberFormatException) {
				}
			}
		}
		Log.d(LOG_TAG, ">>> [$cloudShortName] readCloudTime >>> cloudTime = $cloudTime")
	}
	
	private fun readLocalTime() {
		// Unlike readCloudTime, this keeps the old values for any line that is absent and puts no
		// length limit on the count line.
		val fileTimeTemp = File("${context.getExternalFilesDir(null)}/cloud/time_last_changes.txt")
		if (fileTimeTemp.exists()) {
			val lines = UtilFile.readStringValuesByLines(fileTimeTemp)
			if (lines.size > 0) {
				localTime = lines[0].replace("\r\n", "").toLongOrDefault()
			}
			if (lines.size > 1) {
				localEntryCount = lines[1].replace("\r\n", "").toIntOrDefault()
			}
		}
		Log.d(LOG_TAG, ">>> [$cloudShortName] readLocalTime >>> localTime = $localTime")
	}
	
	/**
	 * Names of the plain working copies in the cloud folder; every type other than DB and SP,
	 * including TYPE_FILE_TM, maps to the time file.
	 */
	private fun getLocalName(fType: Int): String {
		var nameTemp: String
		nameTemp = when (fType) {
			TYPE_FILE_DB -> "mydb.db"
			TYPE_FILE_SP -> "preferences.xml"
			else -> "time_last_changes.txt"
		}
		return nameTemp
	}
	
	/**
	 * Cloud copies carry the short name as a suffix, so for a short name abc the database copy is
	 * mydb_abc.db; this keeps the files of different clouds apart in one folder.
	 */
	fun getCloudName(fType: Int): String {
		var nameTemp: String
		nameTemp = when (fType) {
			TYPE_FILE_DB -> "mydb_$cloudShortName.db"
			TYPE_FILE_SP -> "preferences_$cloudShortName.xml"
			else -> "time_last_changes_$cloudShortName.txt"
		}
		return nameTemp
	}
	
	/**
	 * Falls back to text/plain when MimeTypeMap returns null, and returns it for every other type.
	 */
	fun getCloudMemType(fType: Int): String {
		if (fType == TYPE_FILE_DB) {
			return MimeTypeMap.getSingleton().getExtensionFromMimeType("db") ?: "text/plain"
		}
		if (fType == TYPE_FILE_SP) {
			return MimeTypeMap.getSingleton().getExtensionFromMimeType("xml") ?: "text/plain"
		}
		return "text/plain"
	}
	
	/**
	 * Path of the plain working copy for a file type inside the cloud folder under the external
	 * files directory.
	 */
	fun getLocalFile(fType: Int): File {
		return File("${context.getExternalFilesDir(null)}/cloud/${getLocalName(fType)}")
	}
	
	fun getLocalPath(fType: Int): String {
		return "${context.getExternalFilesDir(null)}/cloud/${getLocalName(fType)}"
	}
	
	/**
	 * Path of the cloud-suffixed copy that downloads land in and that replaceDataFromCloud reads.
	 */
	fun getCloudFile(fType: Int): File {
		return File("${context.getExternalFilesDir(null)}/cloud/${getCloudName(fType)}")
	}
	
	fun updateDownloadResult(resultSuccess: Boolean, fType: Int) {
		// The mark for this type is cleared whether or not the download succeeded.
		when (fType) {
			TYPE_FILE_DB -> needDownloadData = false
			TYPE_FILE_SP -> needDownloadSett = false
			else -> needDownloadTime = false
		}
		// On success the chain waits until all three marks are clear, so with data and settings
		// pending the first report only clears one mark and returns; any single failure ends the
		// transfer at once.
		if (resultSuccess) {
			// esli vse fali skachani lyubie - importiruem
			if (!needDownloadData && !needDownloadSett && !needDownloadTime) {
				processDownload = false
				action = actionSuccess
				doAction()
			}
		} else {
			processDownload = false
			action = actionFail
			doAction()
		}
	}
	
	fun updateUploadResult(resultSuccess: Boolean, fType: Int) {
		// Marks are cleared only on success; since these same flags hold the upload request, a
		// finished upload leaves needUploadData and needUploadSett false for the rest of the run.
		if (resultSuccess) {
			when (fType) {
				TYPE_FILE_DB -> needUploadData = false
				TYPE_FILE_SP -> needUploadSett = false
				else -> needUploadTime = false
			}
			// esli vse fali zagruzheni vse - obnovlyaem vremya v DB
			if (!needUploadData && !needUploadSett && !needUploadTime) {
				processUpload = false
				action = actionSuccess
				doAction()
			}
		} else {
			processUpload = false
			action = actionFail
			doAction()
		}
	}
	
	/**
	 * Each step stores the next action and calls itself, so a run proceeds synchronously until a
	 * step starts an asynchronous call and returns; the update methods re-enter here later.
	 */
	private fun doAction() {
		when (action) {
			actionNo, actionCheckOnline -> {
				// actionNo and actionCheckOnline both resolve to either the online or the offline
				// step.
				action = if (!UtilCommon.isOnline(context)) actionOffline else actionOnline
				doAction()
			}
			actionOnline -> {
				if (needLink) action = actionLink
				doAction()
			}
			actionOffline -> {
				cloudInterface!!.showMessage(context.resources.getText(R.string.cloud_error_offline) as String)
				action = actionError
				doAction()
			}
			actionLink -> {
				// After link() the chain stops here; it resumes when a report lands in
				// updateLinkStatus or updateResult, both of which lead to actionLinked or
				// actionLinkFail.
				if (!isLinked()) {
					actionSuccess = actionLinked
					actionFail = actionLinkFail
					link()
				} else {
					action = actionLinked
					doAction()
				}
			}
			actionLinked -> {
				cloudInterface!!.onLinked()
				action = actionSync
				doAction()
			}
			actionLinkFail -> {
				cloudInterface!!.onUnlinked()
				cloudInterface!!.showMessage("Link error")
				action = actionError
				doAction()
			}
			actionSync -> {
				// When needSync is false the sync call is skipped and the run is treated as
				// synced.
				if (needSync) {
					actionSuccess = actionSynced
					actionFail = actionSyncFail
					sync()
				} else {
					action = actionSynced
					doAction()
				}
			}
			actionSynced -> {
				cloudInterface!!.onSynced()
				action = actionFindFolder
				doAction()
			}
			actionSyncFail -> {
				cloudInterface!!.showMessage(context.resources.getText(R.string.cloud_error_unavaliable) as String)
				cloudInterface!!.onUnsynced()
				action = actionError
				doAction()
			}
			actionFindFolder -> {
				// A failed folder lookup goes straight to actionError without a separate message
				// step.
				if (needFindFolder) {
					actionSuccess = actionActualiseTime
					actionFail = actionError
					findCloudFolder()
				} else {
					action = actionActualiseTime
					doAction()
				}
			}
			actionDownloadTime -> {
				needDownloadTime = taskDownloadTime
				// The old cloud time file is deleted first so readCloudTime cannot pick up stale
				// values; a failed fetch leads to actionDownloadFailVoid rather than the general
				// download failure.
				if (needDownloadTime) {
					if (!processDownload) {
						actionSuccess = actionAnalyseTime
						actionFail = actionDownloadFailVoid
						processDownload = true
						deleteTimeFile(context, cloudShortName)
						download(false, false, true)
						doAction()
					}
				} else {
					action = actionCompareTimes
					doAction()
				}
			}
			actionAnalyseTime -> {
				// Runs after the time file arrives, then hands over to the comparison.
				readCloudTime()
				cloudInterface!!.onInfoUpdated()
				action = actionCompareTimes
				doAction()
			}
			actionActualiseTime -> {
				// exportData with all flags false copies nothing and only rewrites the local time
				// file with the current time and entry count, which readLocalTime then loads.
				if (needActualiseTime) {
					action = if (exportData(context, false, false, false) != null) {
						readLocalTime();
						cloudInterface!!.onInfoUpdated();
						actionDownloadTime
					} else {
						actionError
					}
				} else {
					action = actionDownloadTime
				}
				doAction()
			}
			actionCompareTimes -> {
				// Without needCompareTimes the comparison is skipped and the run goes on to
				// export.
				action = actionExport
				if (needCompareTimes) {
					readLocalTime()
					cloudInterface!!.onInfoUpdated()
					action = if (comparedTimesAreDiff(needReplaceData)) actionTimesAreDiff else actionTimesAreSame
				}
				doAction()
			}
			actionTimesAreDiff -> {
				// The dialog shows local and cloud counts with their times in the device time
				// zone; Yes keeps the planned download and replace, No drops the data and settings
				// download, the replace and the relaunch but keeps the time download.
				val myTZ = Calendar.getInstance().timeZone
				val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				formatter.timeZone = myTZ
				val dateCL = Date()
				val dateLC = Date()
				dateCL.time = cloudTime
				dateLC.time = localTime
				val message = context.resources.getString(R.string.cloud_title_at_local) + "\r\n" + localEntryCount + context.resources.getString(R.string.unit_pcs) + " / " + formatter.format(dateLC) + "\r\n\r\n" +
						context.resources.getString(R.string.cloud_title_at_cloud) + "\r\n" + cloudEntryCount + context.resources.getString(R.string.unit_pcs) + " - " + formatter.format(dateCL)
				if (taskDownloadData) {
					AlertDialog.Builder(activity).setTitle(R.string.cloud_message_exist_newest_data).setMessage(message).setPositiveButton(R.string.yes) {_, _ ->
						action = actionExport
						doAction()
					}.setNegativeButton(R.string.no) {_, _ ->
						taskDownloadData = false
						taskDownloadSett = false
						needReplaceData = false
						needReplaceSett = false
						needRelaunch = false
						action = actionExport
						doAction()
					}.create().show()
				}
				if (needUploadData) {
					action= actionExport
					doAction()
				}
			}
			actionTimesAreSame -> {
				// Equal records make both transfers pointless: uploads, replace and relaunch are
				// dropped, and for a download run all three downloads are cancelled as well.
				if (needUploadData) {
					cloudInterface!!.showMessage(context.resources.getText(R.string.cloud_message_no_need_upload) as String)
				}
				if (taskDownloadData) {
					cloudInterface!!.showMessage(context.resources.getText(R.string.cloud_message_no_need_download) as String)
					taskDownloadData = false
					taskDownloadSett = false
					taskDownloadTime = false
				}
				needUploadData = false
				needUploadSett = false
				needReplaceData = false
				needReplaceSett = false
				needRelaunch = false
				action = actionExport
				doAction()
			}
			actionExport -> {
				// A failed export leads to actionExportFail; when nothing is to be exported the
				// run goes straight to upload.
				if (needExportData || needExportSett) {
					action = if (exportData(context, false, needExportData, needExportSett) != null) {
						actionExported
					} else {
						actionExportFail
					}
				} else {
					action = actionUpload
				}
				doAction()
			}
			actionExported -> {
				needExportData = false
				needExportSett = false
				action = actionUpload
				doAction()
			}
			actionExportFail -> {
				cloudInterface!!.showMessage(context.resources.getText(R.string.cloud_error_export) as String)
				action = actionError
				doAction()
			}
			actionUpload -> {
				// Only data or settings trigger an upload, with the time file going along when
				// requested; the recursive call returns at once because processUpload is already
				// set.
				if (needUploadData || needUploadSett) {
					if (!processUpload) {
						actionSuccess = actionUploaded
						actionFail = actionUploadFail
						
						processUpload = true
						upload(needUploadData, needUploadSett, needUploadTime)
						doAction()
					}
				} else {
					action = actionDownload
					doAction()
				}
			}
			actionUploaded -> {
				// After a successful upload the cloud time record is made equal to the local one,
				// and both are reloaded so the UI shows matching values.
				confirmUpload();
				readCloudTime();
				readLocalTime()
				cloudInterface!!.onInfoUpdated()
				cloudInterface!!.showMessage(context.resources.getText(R.string.cloud_message_uploaded) as String)
				action = actionDownload
				doAction()
			}
			actionUploadFail -> {
				cloudInterface!!.showMessage(context.resources.getText(R.string.cloud_error_upload).toString() + " (" + failComment + ")")
				failComment = ""
				action = actionError
				doAction()
			}
			actionDownload -> {
				// Pending marks are reloaded from the task flags here, so changes made by the
				// compare steps or the dialog decide what is fetched.
				needDownloadData = taskDownloadData
				needDownloadSett = taskDownloadSett
				needDownloadTime = taskDownloadTime
				if (needDownloadData || needDownloadSett || needDownloadTime) {
					if (!processDownload) {
						actionSuccess = actionDownloaded
						actionFail = actionDownloadFail
						
						processDownload = true
						download(needDownloadData, needDownloadSett, needDownloadTime)
						doAction()
					}
				} else {
					action = actionReplace
					doAction()
				}
			}
			actionDownloaded -> {
				action = actionReplace
				doAction()
			}
			actionDownloadFail -> {
				cloudInterface!!.showMessage(context.resources.getText(R.string.cloud_error_download).toString() + " (" + failComment + ")")
				failComment = ""
				needReplaceData = false
				needReplaceSett = false
				action = actionError
				doAction()
			}
			actionDownloadFailVoid -> {
				// Shown when only the time file download failed; the replace flags are cleared so
				// no partial data is applied.
				cloudInterface!!.showMessage(String.format("%s (%s)", context.resources.getText(R.string.cloud_error_void), failComment))
				failComment = ""
				needReplaceData = false
				needReplaceSett = false
				action = actionError
				doAction()
			}
			actionReplace -> {
				// Replace runs only for kinds that were requested; otherwise the run finishes
				// directly.
				action = actionContinue
				if (needReplaceData || needReplaceSett) {
					action = if (replaceDataFromCloud(context, needReplaceData, needReplaceSett, cloudShortName)) {
						actionReplaced
					} else {
						actionReplaceFail
					}
				}
				doAction()
			}
			actionReplaced -> {
				needReplaceData = false
				needReplaceSett = false
				action = actionContinue
				doAction()
			}
			actionReplaceFail -> {
				cloudInterface!!.showMessage(context.resources.getText(R.string.cloud_error_replace) as String)
				action = actionError
				doAction()
			}
			actionContinue      -> {
				// Reached on both success and error paths, so onRequestFinished is called once per
				// run before any relaunch or exit.
				cloudInterface!!.onRequestFinished()
				if (needRelaunch) {
					action = actionRelaunch
					doAction()
				}
				if (needExit) {
					action = actionExit
					doAction()
				}
			}
			actionError      -> {
				// Clearing needRelaunch means a failed run never restarts the app, while needExit
				// is kept so the exit path still completes.
				needRelaunch = false
				action = actionContinue
				doAction()
			}
			actionRelaunch      -> {
				UtilCommon.relaunchApp(activity)
			}
			actionExit      -> {
				cloudInterface!!.onExit()
			}
		}
	}
	
	/**
	 * Report hook for link(): success continues to actionLinked, failure to actionLinkFail.
	 */
	fun updateLinkStatus(resultSuccess: Boolean) {
		action = if (resultSuccess) actionLinked else actionLinkFail
		doAction()
	}
	
	/**
	 * Report hook for sync(), used the same way as updateLinkStatus.
	 */
	fun updateSyncStatus(resultSuccess: Boolean) {
		action = if (resultSuccess) actionSynced else actionSyncFail
		doAction()
	}
	
	/**
	 * Generic report hook that jumps to whichever targets the last step set, for example
	 * actionActualiseTime or actionError after findCloudFolder.
	 */
	fun updateResult(resultSuccess: Boolean) {
		action = if (resultSuccess) actionSuccess else actionFail
		doAction()
	}
	
	private fun comparedTimesAreDiff(cloudOlder: Boolean): Boolean {
		// A difference needs both a different entry count and a time in the stated direction: with
		// counts 10 and 12, cloudTime 2000 and localTime 1000, true gives a difference and false
		// does not; equal counts always give no difference.
		val diffCount = cloudEntryCount != localEntryCount
		return if (cloudOlder) {
			diffCount && cloudTime > localTime
		} else {
			diffCount && cloudTime < localTime
		}
	}
	
	/**
	 * Transport hooks started by doAction; after each call the chain waits for a report through
	 * the matching update method.
	 */
	abstract fun link()
	
	abstract fun isLinked(): Boolean
	
	abstract fun unlink()
	
	abstract fun getAccountName(): String?
	
	abstract fun sync()
	
	abstract fun findCloudFolder()
	
	abstract fun upload(needUploadData: Boolean, needUploadSett: Boolean, needUploadTime: Boolean)
	
	abstract fun download(needDownloadData: Boolean, needDownloadSett: Boolean, needDownloadTime: Boolean)
	
	fun updateDeleteResult(result: Boolean, file_type: Int) {}
	
	companion object {
		/**
		 * Tag used for every log line written by this class.
		 */
		var LOG_TAG = "LogCloud"
		/**
		 * File type codes passed to the name, path and result methods; any value other than DB and
		 * SP is treated as the time file.
		 */
		const val TYPE_FILE_DB = 0
		const val TYPE_FILE_SP = 1
		const val TYPE_FILE_TM = 2
		
		/** CONTROL COMMANDS  */
		private const val actionNo = 0
		/**
		 * Step codes for doAction, grouped by tens per phase; only their distinctness matters,
		 * because the order of steps comes from the assignments in doAction, not from the numbers.
		 */
		private const val actionCheckOnline = 1
		private const val actionOnline = 2
		private const val actionOffline = 3
		const val actionLink = 4
		private const val actionLinked = 5
		private const val actionLinkFail = 6
		private const val actionUnlink = 7
		private const val actionSync = 8
		private const val actionSynced = 9
		private const val actionSyncFail = 10
		private const val actionFindFolder = 11
		private const val actionDownloadTime = 20
		private const val actionAnalyseTime = 21
		private const val actionActualiseTime = 22
		private const val actionCompareTimes = 23
		private const val actionTimesAreDiff = 24
		private const val actionTimesAreSame = 25
		private const val actionExport = 30
		private const val actionExported = 31
		private const val actionExportFail = 32
		private const val actionUpload = 40
		private const val actionUploaded = 41
		const val actionUploadFail = 42
		private const val actionDownload = 50
		private const val actionDownloaded = 51
		const val actionDownloadFail = 52
		const val actionDownloadFailVoid = 53
		private const val actionReplace = 60
		private const val actionReplaced = 61
		private const val actionReplaceFail = 62
		private const val actionContinue = 70
		private const val actionError = 71
		private const val actionRelaunch = 72
		private const val actionExit = 73
		
		fun importData(context: Context, fileDB: File, fileSett: File?) {
			// Copies the given database over the app's databases/mydb and, when a settings file is
			// given, over the app's shared preferences file; errors are shown as a Toast and the
			// result is only logged.
			Log.d(LOG_TAG, ">>> importData start")
			val packageName = context.resources.getText(R.string.package_name) as String
			var result = true
			var folderReady = true
			val fileFolder = File(context.getExternalFilesDir(null).toString())
			if (!fileFolder.exists()) {
				folderReady = fileFolder.mkdir()
			}
			if (folderReady) {
				try {
					var fileDst = File(context.applicationInfo.dataDir + "/databases/mydb")
					result = UtilFile.checkFileForCopy(fileDst)
					result = result && UtilFile.copyFile(fileDB, fileDst)
					if (fileSett != null) {
						fileDst = File(context.applicationInfo.dataDir + "/shared_prefs/" + packageName + "_preferences.xml")
						result = UtilFile.checkFileForCopy(fileDst)
						result = result && UtilFile.copyFile(fileSett, fileDst)
					}
				} catch (e: Exception) {
					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
				}
			}
			Log.d(LOG_TAG, "import data " + (if (result) "" else "UN") + "completed")
		}
		
		fun importDataFromUri(context: Context, uri: Uri) {
			// Same database import as importData, but the source is read through the content
			// resolver from a URI, and preferences are left untouched.
			Log.d(LOG_TAG, ">>> importData start")
			val packageName = context.resources.getText(R.string.package_name) as String
			var result = true
			var folderReady = true
			val fileFolder = File(context.getExternalFilesDir(null).toString())
			if (!fileFolder.exists()) {
				folderReady = fileFolder.mkdir()
			}
			if (folderReady) {
				try {
					val fileDst = File(context.applicationInfo.dataDir + "/databases/mydb")
					result = UtilFile.checkFileForCopy(fileDst)
					if (result) {
						result = result && UtilFile.copyFileFromUri(context.contentResolver, uri, fileDst)
					}
				} catch (e: Exception) {
					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
				}
			}
			Log.d(LOG_TAG, "import data " + (if (result) "" else "UN") + "completed")
		}
		
		/** Import/eXport service  */
		fun exportData(context: Context, update_app: Boolean, needExportData: Boolean, needExportSett: Boolean): String? {
			Log.d(LOG_TAG, ">>> exportData start")
			var version = ""
			// With update_app the copies get a backup suffix built from the last version and the
			// current date, so they sit beside the working copies instead of replacing them.
			if (update_app) {
				version = "_backup_v_" + AppSett.lastVersion + "_" + UtilCalendar.getDate(Calendar.getInstance())
			}
			var pathOut: String? = null
			// The returned path always names the database copy, even when only settings are
			// exported.
			pathOut = "${context.getExternalFilesDir(null)}/cloud/mydb$version.db"
			val packageName = context.resources.getText(R.string.package_name) as String
			var result = true
			var folderReady = true
			val fileFolder = File("${context.getExternalFilesDir(null)}/cloud")
			if (!fileFolder.exists()) {
				folderReady = fileFolder.mkdir()
			}
			if (folderReady) {
				try {
					// Export DB
					var fileSrc: File
					var fileDst: File
					if (needExportData) {
						fileSrc = File(context.applicationInfo.dataDir + "/databases/mydb")
						fileDst = File("${context.getExternalFilesDir(null)}/cloud/mydb$version.db")
						result = UtilFile.checkFileForCopy(fileDst)
						result = result && UtilFile.copyFile(fileSrc, fileDst)
					}
					// Export SP
					if (needExportSett) {
						fileSrc = File(context.applicationInfo.dataDir + "/shared_prefs/" + packageName + "_preferences.xml")
						fileDst = File("${context.getExternalFilesDir(null)}/cloud/preferences$version.xml")
						// Each copy is skipped once result is false, so a failed database copy
						// stops the settings copy.
						result = result && UtilFile.checkFileForCopy(fileDst)
						result = result && UtilFile.copyFile(fileSrc, fileDst)
					}
					Log.d(LOG_TAG, "export SP completed")
					// Save current DB update timestamp
					val time = System.currentTimeMillis()
					val curDB = AddData.getDb(context)!!
					val entryCount = curDB.getEntryCount()
					val fileTimeTemp = File(fileFolder, "/time_last_changes.txt")
					// The old file is deleted before an appending stream writes, so the new file
					// holds exactly the two lines.
					if (fileTimeTemp.exists()) {
						result = result && fileTimeTemp.delete()
					}
					// for cloud DB timestamp not write!
					if (!update_app) {
						// With update_app the old time file is deleted above but not written
						// again.
						var fos: FileOutputStream? = null
						try {
							fos = FileOutputStream(fileTimeTemp, true)
							// The buffer size is 65535 bytes.
							val bos = BufferedOutputStream(fos, UShort.MAX_VALUE.toInt())
							bos.write((time.toString() + "\r\n" + entryCount + "\r\n").toByteArray())
							bos.flush()
							bos.close()
							Log.d(LOG_TAG, "export time completed [$time]")
						} catch (e: IOException) {
							e.printStackTrace()
							result = false
						} finally {
							try {
								fos?.close()
							} catch (e: IOException) {
								e.printStackTrace()
							}
						}
					}
				} catch (e: Exception) {
					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
					result = false
				}
			}
			Log.d(LOG_TAG, "export data " + (if (result) "" else "UN") + "completed")
			// Returns the DB path when the cloud folder is ready and every copy and the time
			// write succeeded; otherwise null.
			return if (folderReady && result) pathOut else null
		}
		
		private fun deleteTimeFile(context: Context, cloudPrefix: String) {
			// Removes the cloud-suffixed time file for the given prefix, creating the cloud folder
			// first if it is missing.
			Log.d(LOG_TAG, ">>> deleteTimeFile start")
			var result = true
			var folderReady = true
			val fileFolder = File("${context.getExternalFilesDir(null)}/cloud")
			if (!fileFolder.exists()) {
				folderReady = fileFolder.mkdir()
			}
			if (folderReady) {
				try {
					val fileTimeTemp = File(fileFolder, "/time_last_changes_$cloudPrefix.txt")
					result = UtilFile.deleteFile(fileTimeTemp)
				} catch (e: Exception) {
					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
					result = false
				}
			}
			Log.d(LOG_TAG, "deleteTimeFile data " + (if (result) "" else "UN") + "completed")
		}
		
		fun cloneAutoBackupFile(context: Context) {
			// Copies the app's auto-backup CSV into the cloud folder under a name carrying the
			// last version and the current date.
			Log.d(LOG_TAG, ">>> clone CSV auto backup start")
			var result = true
			val version = "_v" + AppSett.lastVersion + "_" + UtilCalendar.getDate(Calendar.getInstance())
			var folderReady = true
			val fileFolder = File("${context.getExternalFilesDir(null)}/cloud")
			if (!fileFolder.exists()) {
				folderReady = fileFolder.mkdir()
			}
			if (folderReady) {
				try {
					val fileSrc = File("${context.getExternalFilesDir(null)}/" + context.resources.getText(R.string.app_name) + "_autobackup.csv")
					val fileDst = File("${context.getExternalFilesDir(null)}/cloud/" + context.resources.getText(R.string.app_name) + "$version.csv")
					result = UtilFile.checkFileForCopy(fileDst)
					result = result && UtilFile.copyFile(fileSrc, fileDst)
				} catch (e: Exception) {
					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
					result = false
				}
			}
			Log.d(LOG_TAG, "clone CSV autobackup " + (if (result) "" else "UN") + "completed")
		}
		
		/** Replace */
		private fun replaceDataFromCloud(context: Context, needDownloadData: Boolean, needDownloadSett: Boolean, cloudPrefix: String): Boolean {
			// Backs up the current database, overwrites it and, when asked, the preferences with
			// the cloud copies, then copies the cloud time file over the local one so a later
			// compare sees equal records.
			Log.d(LOG_TAG, ">>> update DB From " + cloudPrefix + " start")
			val packageName = context.resources.getText(R.string.package_name) as String
			var result = true
			var folderReady = true
			val fileFolder = File("${context.getExternalFilesDir(null)}/")
			if (!fileFolder.exists()) {
				folderReady = fileFolder.mkdir()
			}
			if (folderReady) {
				var fileSrc: File
				var fileDst: File
				val day = Calendar.getInstance()
				// Date parts of the backup file name; Calendar.MONTH is zero-based, so the third
				// month is written from index 2 plus 1.
				val dayProc = UtilString.correctLengthBefore(java.lang.String.valueOf(day[Calendar.DAY_OF_MONTH]), 2, "0")
				val monthProc = UtilString.correctLengthBefore(java.lang.String.valueOf(day[Calendar.MONTH] + 1), 2, "0")
				val yearProc = UtilString.correctLengthBefore(java.lang.String.valueOf(day[Calendar.YEAR]), 4, "0")
				val hourProc = UtilString.correctLengthBefore(java.lang.String.valueOf(day[Calendar.HOUR_OF_DAY]), 2, "0")
				val minuteProc = UtilString.correctLengthBefore(java.lang.String.valueOf(day[Calendar.MINUTE]), 2, "0")
				if (needDownloadData) { // backup current DB
					fileSrc = File(context.applicationInfo.dataDir + "/databases/mydb")
					fileDst = File("${context.getExternalFilesDir(null)}/cloud/mydb_BACKUP " +
							yearProc + monthProc + dayProc + " " + hourProc + minuteProc + ".db")
					// All copies chain on result, so once one fails the remaining copies are
					// skipped and false is returned.
					result = result && UtilFile.checkFileForCopy(fileDst)
					result = result && UtilFile.copyFile(fileSrc, fileDst)
					// update DB from cloud
					fileSrc = File("${context.getExternalFilesDir(null)}/cloud/mydb_$cloudPrefix.db")
					fileDst = File(context.applicationInfo.dataDir + "/databases/mydb")
					result = result && UtilFile.checkFileForCopy(fileDst)
					result = result && UtilFile.copyFile(fileSrc, fileDst)
				}
				if (needDownloadSett) { // update SP from cloud
					fileSrc = File("${context.getExternalFilesDir(null)}/cloud/preferences_$cloudPrefix.xml")
					fileDst = File(context.applicationInfo.dataDir + "/shared_prefs/" + packageName + "_preferences.xml")
					result = result && UtilFile.checkFileForCopy(fileDst)
					result = result && UtilFile.copyFile(fileSrc, fileDst)
				}
				// The time file is copied even when neither data nor settings were requested.
				fileSrc = File("${context.getExternalFilesDir(null)}/cloud/time_last_changes_$cloudPrefix.txt")
				fileDst = File("${context.getExternalFilesDir(null)}/cloud/time_last_changes.txt")
				result = result && UtilFile.checkFileForCopy(fileDst)
				result = result && UtilFile.copyFile(fileSrc, fileDst)
			}
			Log.d(LOG_TAG, "update DB From " + cloudPrefix + " data " + (if (result) "" else "UN") + "completed")
			return result
		}
	}
	
}
