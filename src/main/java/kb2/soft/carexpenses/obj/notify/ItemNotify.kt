/*
 * Models one reminder tied to a note, part or pattern, and keeps it in step with the reminder
 * table and any matching alarm or calendar event. A row's notifyType picks the delivery: popup,
 * push through an AlarmManager broadcast, or an all-day calendar event. addObject, updateObject
 * and deleteObject update the delivery channel before writing the row, so a new calendar event id
 * in notifyId is stored with it. initFields loads the parent through sourceExist before loadFields
 * copies its title, avatar, color and vehicle. parse and getFields read and write the row's
 * import/export text form.
 */
package kb2.soft.carexpenses.obj.notify

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import java.util.Calendar
import kb2.soft.carexpenses.ActivityMain
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.event.ItemEvent
import kb2.soft.carexpenses.obj.event.SourceEvent
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.note.ItemNote
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.part.ItemPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.pattern.ItemPattern
import kb2.soft.carexpenses.tool.NotificationPublisher
import kb2.soft.carexpenses.tool.UtilCalendar
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilPermissions
import kb2.soft.carexpenses.tool.UtilString

class ItemNotify : Item, ItemExportInterface {
	var id: Int = 0
	var mileage: Int = 0
	var date: Int = 0
	var datetime: Long = 0 //triggering time of notification
	var notifyType: Int = 0 //0 - popup, 1 - push, 2 - calendar
	var notifyWhen: Int = 0 //0 - now, 1 - day before, 2 - week before, 3 - month before
	var notifyShown: Int = 0
	var notifyId: Int = 0 //id of push or calendar event
	/**
	 * notifyShown and notifyMissed are only read from the cursor here; no method below changes
	 * them.
	 */
	var notifyMissed: Int = 0

	var note: String = ""
	var avatar: Int = 0
	var color: Int = 0
	var idVehicle: Int = 0
	var idParent: Int = 0   //parent of reminder (note, part, pattern)
	var eventSrc: SourceEvent = SourceEvent.PATTERN //event source type

	/**
	 * The import fields are filled by parse; parse puts parent_id into importIdParent, not into
	 * idParent.
	 */
	var importIdVehicle: Int = 0
	var importVehicleName: String = ""     //for import vehicle without Id
	var actual: Boolean = false
	var importVehicleFound: Boolean = false
	var importIdParent: Int = 0

	var pattern: ItemPattern? = null
	var itemNote: ItemNote? = null
	var part: ItemPart? = null

	constructor(context: Context) : super(context) {
		pattern = ItemPattern(context)
		itemNote = ItemNote(context)
		part = ItemPart(context)
	}

	/**
	 * The parent id and source type come from the event. The mileage and date are the event's
	 * future-period values, so the reminder targets the next due point.
	 */
	constructor(context: Context, event: ItemEvent) : this(context) {
		note = event.title
		avatar = event.avatarResId
		color = event.color
		eventSrc = SourceEvent.PATTERN.forValue(event.itemModificator)
		idVehicle = event.idVehicle
		idParent = event.idParent
		mileage = event.periodFutureMileage
		date = event.periodFutureDate
		pattern = ItemPattern(context)
		itemNote = ItemNote(context)
		part = ItemPart(context)
	}

	/**
	 * Columns are read in a fixed order starting at offset, covering offset to offset+14. Color
	 * comes before avatar, which differs from the field order above.
	 */
	override fun readFields(cursor: Cursor, offset: Int) {
		id = cursor.getInt(offset)
		note = cursor.getString(offset + 1)
		color = cursor.getInt(offset + 2)
		avatar = cursor.getInt(offset + 3)
		eventSrc = SourceEvent.PATTERN.forValue(cursor.getInt(offset + 4))
		idVehicle = cursor.getInt(offset + 5)
		idParent = cursor.getInt(offset + 6)
		mileage = cursor.getInt(offset + 7)
		date = cursor.getInt(offset + 8)
		datetime = cursor.getLong(offset + 9)
		notifyType = cursor.getInt(offset + 10)
		notifyWhen = cursor.getInt(offset + 11)
		notifyShown = cursor.getInt(offset + 12)
		notifyId = cursor.getInt(offset + 13)
		notifyMissed = cursor.getInt(offset + 14)
	}

	/**
	 * Each branch overwrites only the parent object for the current source. A lookup that finds
	 * nothing leaves that field null, which sourceExist then reports.
	 */
	private fun updateParentInfo() {
		when (eventSrc) {
			SourceEvent.NOTE    -> {
				itemNote = FactoryNote.get(context, idParent)
			}
			SourceEvent.PART    -> {
				part = FactoryPart.get(context, idParent)
			}
			SourceEvent.PATTERN -> {
				pattern = FactoryPattern.get(context, idParent)
				//get category
				pattern?.updateCatInfo()
			}
		}
	}

	/**
	 * Refreshes the parent on every call, so the result follows the current table contents rather
	 * than any earlier load.
	 */
	fun sourceExist(): Boolean {
		updateParentInfo()
		return when (eventSrc) {
			SourceEvent.NOTE    -> itemNote != null
			SourceEvent.PART    -> part != null
			SourceEvent.PATTERN -> pattern != null
			else -> false
		}
	}

	/**
	 * Must only run after sourceExist returned true, since each branch dereferences the parent
	 * with !!. The pattern branch also needs a loaded category. Notes get avatar 0, and parts take
	 * the shared selection color instead of their own.
	 */
	private fun loadFields() {
		when (eventSrc) {
			SourceEvent.NOTE    -> {
				note = itemNote!!.title
				avatar = 0
				color = itemNote!!.colorCode
				idVehicle = itemNote!!.idVehicle
			}
			SourceEvent.PART    -> {
				note = part!!.title
				avatar = part!!.avatarResId
				color = AppConst.colorSelection
				idVehicle = part!!.idVehicle
			}
			SourceEvent.PATTERN -> {
				note = pattern!!.title
				avatar = pattern!!.avatarResId
				color = pattern!!.category!!.colorCode
				idVehicle = pattern!!.idVehicle
			}
		}
	}

	/**
	 * Matches on source, parent, vehicle and notify type. The same parent and vehicle can
	 * therefore hold one popup, one push and one calendar row.
	 */
	private fun checkExist(context: Context): Boolean {
		val values =
		arrayOf(eventSrc.toString(), idParent.toString(), idVehicle.toString(), notifyType.toString())
		val items = FactoryNotify.getFilteredSorted(
				context,
				"_id",
				"event_src =? AND parent_id =? AND vehicle =? AND notify_type =? ",
				values
		)
		return !items.isEmpty()
	}

	override fun addObject() {
		// A row with the same source, parent, vehicle and type is updated instead
		// of being added twice.
		if (!checkExist(context)) {
			// A push is scheduled only when a due date exists. It fires at datetime, which must
			// already be set, for example by doTime.
			if (notifyType == 1 && date > 0) {
				createPush(context)
			}
			if (notifyType == 2 && date > 0) {
				// Without calendar permission the row is still added, and notifyId keeps whatever
				// value it had.
				if (UtilPermissions.checkPermissions(context, UtilPermissions.PERMISSIONS_CALENDAR)) {
					createCalendar(context)
				}
			}
			// createCalendar runs first so the inserted event id in notifyId is saved with the
			// row.
			FactoryNotify.addNotify(context, this)
		} else updateObject()
	}

	override fun deleteObject() {
		// The channel is torn down before the row is deleted, because notifyId is needed to find
		// the alarm or event.
		if (notifyType == 1) {
			deletePush(context)
		}
		if (notifyType == 2) {
			if (UtilPermissions.checkPermissions(context, UtilPermissions.PERMISSIONS_CALENDAR)) {
				deleteCalendar(context)
			}
		}
		FactoryNotify.deleteNotify(context, id)
	}

	override fun checkFields() {
	}

	override fun addSubjects() {
	}

	override fun checkCount() {
	}

	override fun updateSubjects() {
	}

	override fun deleteSubjects() {
	}

	override fun generateLastId() {
		id = FactoryNotify.getLastId(context)
	}

	/**
	 * Unlike checkExist, notify type is not compared. The first row with the same source, vehicle
	 * and parent gives its id to this object, and 0 means no match.
	 */
	override fun foundExist(): Int {
		val items = FactoryNotify.getAll(context)
		for (item in items) {
			if (item.eventSrc == eventSrc && item.idVehicle == idVehicle && item.idParent == idParent) {
				id = item.id
				return id
			}
		}
		return 0
	}

	override fun updateObject() {
		// The alarm is cancelled and rebuilt, so the new datetime, note and text replace the
		// scheduled notification under the same request code notifyId.
		if (notifyType == 1) {
			deletePush(context)
			createPush(context)
		}
		// The calendar event is changed in place through notifyId rather than recreated, so its id
		// stays the same.
		if (notifyType == 2) {
			if (UtilPermissions.checkPermissions(context, UtilPermissions.PERMISSIONS_CALENDAR)) {
				updateCalendar(context)
			}
		}
		FactoryNotify.updateNotify(context, this)
	}

	override fun initFields() {
		if (sourceExist()) {
			loadFields()
		}
	}

	override fun initFieldFull() {
	}

	override fun prepareFields() {
	}

	/**
	 * Example: mileage 15000 with a set date gives content text of the mileage with its unit, a
	 * space, then the formatted date. With mileage 0, only the date is shown.
	 */
	private fun createPush(ctx: Context) {
		var text = ""
		if (mileage > 0) text += UtilFormat.getWithMileageUnit(mileage) + " "
		if (date > 0) {
			text += UtilFormat.getAsDate(date)
		}
		val builder = Notification.Builder(ctx)
		builder.setSmallIcon(R.drawable.ic_cat_000)
		builder.setAutoCancel(true)
		builder.setTicker(note)
		builder.setContentText(text)
		builder.setWhen(System.currentTimeMillis())
		builder.setContentTitle(note)
		builder.setDefaults(Notification.DEFAULT_ALL)
		val notificationIntent = Intent(ctx, ActivityMain::class.java)
		// Every push built here uses request code 0 for the activity intent, so they share one
		// PendingIntent that FLAG_UPDATE_CURRENT refreshes.
		val intent =
				PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
		builder.setContentIntent(intent)
		val notificationBuilt = builder.build()
		val notificationIntent2 = Intent(ctx, NotificationPublisher::class.java)
		notificationIntent2.putExtra("kb2.soft.carexpenses.EXTRA_NOTIFICATION_ID", notifyId)
		notificationIntent2.putExtra("kb2.soft.carexpenses.EXTRA_NOTIFICATION", notificationBuilt)
		// The request code notifyId is what lets deletePush rebuild a matching PendingIntent
		// later.
		val pendingIntent = PendingIntent.getBroadcast(
				ctx,
				notifyId,
				notificationIntent2,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
		val futureInMillis = datetime
		try {
			val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			// RTC uses wall-clock time and does not wake the device. If scheduling throws
			// SecurityException, it is swallowed and no alarm is set.
			alarmManager.set(AlarmManager.RTC, futureInMillis, pendingIntent)
		} catch (ex: SecurityException) {
		}
	}

	/**
	 * PendingIntent matching ignores extras, so the same target class and request code notifyId
	 * find the scheduled broadcast. Cancelling it stops that alarm from being delivered.
	 */
	private fun deletePush(ctx: Context) {
		val intent = Intent(ctx, NotificationPublisher::class.java)
		intent.putExtra("kb2.soft.carexpenses.EXTRA_NOTIFICATION_ID", notifyId)
		intent.putExtra("kb2.soft.carexpenses.EXTRA_NOTIFICATION", "")
		val sender =
				PendingIntent.getBroadcast(ctx, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
		sender.cancel()
	}

	/**
	 * Any failure, such as a missing event or provider error, is swallowed, so the row can be
	 * deleted even when the event is not.
	 */
	private fun deleteCalendar(ctx: Context) {
		val eventUri: Uri =
				ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, notifyId.toLong())
		try {
			ctx.contentResolver.delete(eventUri, null, null)
		} catch (ignored: Exception) {
		}
	}

	private fun updateCalendar(ctx: Context) {
		val cr: ContentResolver = ctx.contentResolver
		val values = ContentValues()
		values.put(CalendarContract.Events.CALENDAR_ID, AppSett.reminderCalendar.idCalendar)
		// The title is the note, " - ", then the mileage with unit and a trailing space when
		// mileage > 0. With no mileage it ends in " - ".
		var title =
				note + " - " + (if (mileage > 0) UtilFormat.getWithMileageUnit(mileage) + " " else "")
		values.put(CalendarContract.Events.TITLE, title)
		val cal = UtilCalendar.getDate(date)
		// All-day events are kept in UTC: the date's local midnight is moved to UTC midnight.
		values.put(CalendarContract.Events.DTSTART, cal!!.timeInMillis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))
		// The end is the next day's midnight, so the all-day event covers one full day.
		cal.add(Calendar.DAY_OF_MONTH, 1)
		values.put(CalendarContract.Events.DTEND, cal.timeInMillis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))
		values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
		values.put(CalendarContract.Events.ALL_DAY, 1);
		val updateUri: Uri =
				ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, notifyId.toLong())
		try {
			cr.update(updateUri, values, null, null)
		} catch (ignored: Exception) {
		}
	}

	private fun createCalendar(ctx: Context) {
		val cr: ContentResolver = ctx.contentResolver
		val values = ContentValues()
		values.clear()
		values.put(CalendarContract.Events.CALENDAR_ID, AppSett.reminderCalendar.idCalendar)
		var title =
				note + " - " + (if (mileage > 0) UtilFormat.getWithMileageUnit(mileage) + " " else "")
		values.put(CalendarContract.Events.TITLE, title)
		val cal = UtilCalendar.getDate(date)
		// All-day events are kept in UTC: the date's local midnight is moved to UTC midnight.
		values.put(CalendarContract.Events.DTSTART, cal!!.timeInMillis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))
		cal.add(Calendar.DAY_OF_MONTH, 1)
		values.put(CalendarContract.Events.DTEND, cal.timeInMillis + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))
		values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
		values.put(CalendarContract.Events.ALL_DAY, 1);
		try {
			// Permission is checked again here. If the insert returns null or throws, notifyId
			// keeps its previous value.
			if (UtilPermissions.checkPermissions(context, UtilPermissions.PERMISSIONS_CALENDAR)) {
				val uri: Uri? = cr.insert(CalendarContract.Events.CONTENT_URI, values)
				if (uri != null) {
					// the new event id is the last path segment of the returned uri
					notifyId = uri.lastPathSegment!!.toInt()
				}
			}
		} catch (ignored: Exception) {
		}
	}

	/**
	 * Builds the trigger time from date at the push hour and minute from settings, with seconds
	 * and millis cleared. Example for the 10th at 09:00: whenever 1 gives the 9th at 09:00, and 2
	 * steps back 7 days in total to the 3rd at 09:00.
	 */
	fun doTime() {
		val cal = UtilCalendar.getDate(date)
		cal!!.set(Calendar.HOUR_OF_DAY, AppSett.reminderPush.hour)
		cal.set(Calendar.MINUTE, AppSett.reminderPush.minute)
		cal.set(Calendar.SECOND, 0)
		cal.set(Calendar.MILLISECOND, 0)
		when (notifyWhen) {
			// Type 0 ignores the computed calendar and fires at the current moment.
			0    -> {
				val now = Calendar.getInstance()
				datetime = now.timeInMillis
			}
			1    -> {
				cal.add(Calendar.DAY_OF_MONTH, -1)
				datetime = cal.timeInMillis
			}
			2    -> {
				cal.add(Calendar.DAY_OF_MONTH, -6)
				cal.add(Calendar.DAY_OF_MONTH, -1)
				datetime = cal.timeInMillis
			}
			// The steps net to one month back. The 10th goes to the 10th of the previous month,
			// then +7 to the 17th, -6 to the 11th, and -1 to the 10th.
			3    -> {
				cal.add(Calendar.MONTH, -1)
				cal.add(Calendar.DAY_OF_MONTH, 7)
				cal.add(Calendar.DAY_OF_MONTH, -6)
				cal.add(Calendar.DAY_OF_MONTH, -1)
				datetime = cal.timeInMillis
			}
		}
	}

	/**
	 * Later checks override the enabled result. Example: push enabled with week off and notifyWhen
	 * 2 returns true. Calendar rows depend only on the calendar enabled flag, and any other type
	 * returns false.
	 */
	fun checkNeedDelete(): Boolean {
		var result = false
		if (notifyType == 0) {
			result = !AppSett.reminderPopup.enabled
			if (notifyWhen == 1 && !AppSett.reminderPopup.day) result = true
			if (notifyWhen == 2 && !AppSett.reminderPopup.week) result = true
			if (notifyWhen == 3 && !AppSett.reminderPopup.month) result = true
		}
		if (notifyType == 1) {
			result = !AppSett.reminderPush.enabled
			if (notifyWhen == 1 && !AppSett.reminderPush.day) result = true
			if (notifyWhen == 2 && !AppSett.reminderPush.week) result = true
			if (notifyWhen == 3 && !AppSett.reminderPush.month) result = true
		}
		if (notifyType == 2) {
			result = !AppSett.reminderCalendar.enabled
		}
		return result
	}

	//**************************************************** append import and export functions ********************************************************************************

	override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
		// Only empty input is rejected. Header columns past the end of values are skipped, and a
		// non-numeric parent_id or notify_id throws NumberFormatException from toInt.
		if (header.isEmpty() || values.isEmpty()) {
			return false
		}
		val len = header.size
		for (c in 0 until len) {
			if (c <= values.size - 1) {
				val value = values[c].trim { it <= ' ' }
				val name = header[c].trim { it <= ' ' }
				if (name.equals("vehicle", ignoreCase = true)) {
					// An empty vehicle cell is kept as "0" rather than an empty name.
					importVehicleName = if (value.isNotEmpty()) value else "0"
				}
				if (name.equals("event_src", ignoreCase = true)) {
					eventSrc = SourceEvent.PATTERN.forValue(value)
				}
				if (name.equals("parent_id", ignoreCase = true)) {
					importIdParent = value.toInt()
				} else if (name.equals("notify_id", ignoreCase = true)) {
					notifyId = value.toInt()
				}
			}
		}
		return true
	}

	override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
		var result = ""
		// vehicleName must be non-null whenever forAll is false, because both the header suffix
		// and the vehicle field use !!.
		if (wantHeader) result += "### calendar info" + (if (forAll) "" else " (${vehicleName!!})") + "\r\n"
		if (!forAll) result += UtilString.getField("vehicle", vehicleName!!, wantHeader)
		result += UtilString.getField("event_src", eventSrc.value, wantHeader)
		result += UtilString.getField("parent_id", idParent, wantHeader)
		// notify_id is written with getFieldLast as the closing field, and the record ends with
		// CRLF.
		result += UtilString.getFieldLast("notify_id", notifyId, wantHeader)
		result += "\r\n"
		return StringBuilder(result)
	}

	/**
	 * A blank note returns false without any lookup. Unlike sourceExist, the parent found here is
	 * not stored on the object.
	 */
	fun hasParent(): Boolean {
		val `val` = note.trim { it <= ' ' }
		if (`val`.isNotEmpty()) {
			when (eventSrc) {
				SourceEvent.NOTE    -> {
					if (FactoryNote.get(context, idParent) != null) return true
				}
				SourceEvent.PART    -> {
					if (FactoryPart.get(context, idParent) != null) return true
				}
				SourceEvent.PATTERN -> {
					if (FactoryPattern.get(context, idParent) != null) return true
				}
			}
		}
		return false
	}
}
