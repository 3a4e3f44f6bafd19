/*
 * Opens the app's SQLite file "mydb" at schema version 29 and keeps the live handle in a companion
 * field that is passed to the per-table objects. Those objects, such as DbRefill and DbVehicle, do
 * the table creation, dropping and migration; this class only decides which of them run and in
 * what order. open() must be called first: it builds the helper, and fetching writableDatabase
 * makes Android run onCreate for a new file or onUpgrade for an older one. isOpen, close, onReset
 * and the queries all depend on the fields open() sets. Migration runs numbered steps from the
 * stored version up to 29, each step in its own transaction.
 */
package kb2.soft.carexpenses.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import kb2.soft.carexpenses.DB_BASE
import kb2.soft.carexpenses.obj.calendar.DbCalendar
import kb2.soft.carexpenses.obj.category.DbCategory
import kb2.soft.carexpenses.obj.event.DbEvent
import kb2.soft.carexpenses.obj.expense.DbExpense
import kb2.soft.carexpenses.obj.exppart.DbExpPart
import kb2.soft.carexpenses.obj.exppat.DbExpPat
import kb2.soft.carexpenses.obj.fueltype.DbFuelType
import kb2.soft.carexpenses.obj.image.DbImage
import kb2.soft.carexpenses.obj.menu.DbMenu
import kb2.soft.carexpenses.obj.moneytype.DbMoneyType
import kb2.soft.carexpenses.obj.note.DbNote
import kb2.soft.carexpenses.obj.notify.DbNotify
import kb2.soft.carexpenses.obj.part.DbPart
import kb2.soft.carexpenses.obj.pattern.DbPattern
import kb2.soft.carexpenses.obj.refill.DbRefill
import kb2.soft.carexpenses.obj.sett.DbSett
import kb2.soft.carexpenses.obj.vehicle.DbVehicle

class DB(private val mCtx: Context) : DB_BASE() {

	companion object {
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open for any file stamped
		 * with a lower version. Each raise goes with a matching onUpgrade_N step and its
		 * oldVersion < N check.
		 */
		private const val DB_VERSION = 29
		const val DB_TEMP_TABLE = "temp_table"

		/**
		 * Shared by every DB instance, so each open() overwrites it and readers see the handle
		 * from the latest open(). Reading it before any open() throws
		 * UninitializedPropertyAccessException.
		 */
		lateinit var mDB: SQLiteDatabase
	}
	
	private lateinit var mDBHelper: DBHelper

	/**
	 * Each call builds a fresh helper and replaces the previous one without closing it. Fetching
	 * writableDatabase creates or migrates the file before it returns.
	 */
	fun open() {
		val dbHelper = DBHelper(mCtx, "mydb", null, DB_VERSION)
		mDBHelper = dbHelper
		mDB = mDBHelper.writableDatabase
	}
	/**
	 * Throws UninitializedPropertyAccessException if open() has never run.
	 */
	val isOpen: Boolean
		get() =
			mDB.isOpen
	/**
	 * The helper closes the database it handed out. mDB still points at that closed handle, so
	 * isOpen then reports false.
	 */
	fun close() {
		mDBHelper.close()
	}

	/**
	 * Drops the onKill tables and rebuilds the onCreate tables on the current handle with no
	 * enclosing transaction, so an exception partway leaves the schema half rebuilt. The stored
	 * version number stays as it was.
	 */
	fun onReset() {
		mDBHelper.onKill(mDB)
		mDBHelper.onCreate(mDB)
	}

	// Total number of rows in the main entry tables
	fun getEntryCount(): Int {

		// Example: 2 fuel types, 1 money type, 0 images, 1 vehicle and 10 refills give 14.
		return DbFuelType.getEntryCount(mDB) +
			DbMoneyType.getEntryCount(mDB) +
			DbImage.getEntryCount(mDB) +
			DbVehicle.getEntryCount(mDB) +
			DbRefill.getEntryCount(mDB)
	}

	/**
	 * SQLite keeps one row per AUTOINCREMENT table in SQLITE_SEQUENCE, holding the table's name
	 * and the largest rowid issued. The caller owns the returned cursor and must close it.
	 */
	fun getTabSeq(): Cursor {

		return mDB.rawQuery("SELECT * FROM SQLITE_SEQUENCE", null);

	}
	
	private inner class DBHelper(var context: Context, name: String, factory: SQLiteDatabase.CursorFactory?,
	                        version: Int) : SQLiteOpenHelper(context, name, factory, version) {

		/**
		 * Drops the same seven tables that onCreate builds, with refills dropped before vehicles.
		 */
		fun onKill(db: SQLiteDatabase) {

			DbRefill.onDrop(db)
			DbVehicle.onDrop(db)
			DbImage.onDrop(db)
			DbFuelType.onDrop(db)
			DbMoneyType.onDrop(db)
			DbMenu.onDrop(db)
			DbSett.onDrop(db)

		}
		
		/**
		 * Runs for a new file through writableDatabase in open(), or directly from onReset. Fuel
		 * types are created first and are the only step here that receives the Context. Vehicles
		 * are created before refills.
		 */
		override fun onCreate(db: SQLiteDatabase) {

			DbFuelType.onCreate(context, db)
			DbMoneyType.onCreate(db)
			DbVehicle.onCreate(db)
			DbRefill.onCreate(db)
			DbImage.onCreate(db)
			DbSett.onCreate(db)
			DbMenu.onCreate(db)
		}
		
		/**
		 * The checks are cumulative, not else-if. A file at version 17 runs steps 18 through 29 in
		 * ascending order, twelve steps, and a file below 10 starts at step 10. An exception from
		 * any step propagates, so the later steps never run.
		 */
		override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

			// *******************************   from 9 to 10  *****************************
			if (oldVersion < 10) onUpgrade_10(db)

			// *******************************   from 10 to 11  *****************************
			if (oldVersion < 11) onUpgrade_11(db)

			// *******************************   from 11 to 12  *****************************
			if (oldVersion < 12) onUpgrade_12(db)

			// *******************************   from 12 to 13  *****************************
			if (oldVersion < 13) onUpgrade_13(db)

			// *******************************   from 13 to 14  *****************************
			if (oldVersion < 14) onUpgrade_14(db)

			// *******************************   from 14 to 15  *****************************
			if (oldVersion < 15) onUpgrade_15(db)

			// *******************************   from 15 to 16  *****************************
			if (oldVersion < 16) onUpgrade_16(db)

			// *******************************   from 16 to 17  *****************************
			if (oldVersion < 17) onUpgrade_17(db)

			// *******************************   from 17 to 18  *****************************
			if (oldVersion < 18) onUpgrade_18(db)

			// *******************************   from 18 to 19  *****************************
			if (oldVersion < 19) onUpgrade_19(db)

			// *******************************   from 19 to 20  *****************************
			if (oldVersion < 20) onUpgrade_20(db)

			// *******************************   from 20 to 21  *****************************
			if (oldVersion < 21) onUpgrade_21(db)

			// *******************************   from 21 to 22  *****************************
			if (oldVersion < 22) onUpgrade_22(db)

			// *******************************   from 22 to 23  *****************************
			if (oldVersion < 23) onUpgrade_23(db)

			// *******************************   from 23 to 24  *****************************
			if (oldVersion < 24) onUpgrade_24(db)

			// *******************************   from 24 to 25  *****************************
			if (oldVersion < 25) onUpgrade_25(db)

			// *******************************   from 25 to 26  *****************************
			if (oldVersion < 26) onUpgrade_26(db)

			// *******************************   from 26 to 27  *****************************
			if (oldVersion < 27) onUpgrade_27(db)

			// *******************************   from 27 to 28  *****************************
			if (oldVersion < 28) onUpgrade_28(db)

			// *******************************   from 28 to 29  *****************************
			if (oldVersion < 29) onUpgrade_29(db)




		} // OnUpgrade
		
		/**
		 * Each step follows this shape: the per-table changes are committed only if
		 * setTransactionSuccessful is reached. If a call throws, endTransaction rolls the changes
		 * back.
		 */
		private fun onUpgrade_29(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				DbRefill.onUpgrade_29(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}
		}

		private fun onUpgrade_28(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				DbVehicle.onUpgrade_28(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}
		}

		private fun onUpgrade_27(db: SQLiteDatabase) {

			db.beginTransaction()
			try {


				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}
		}

		private fun onUpgrade_26(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				DbRefill.onUpgrade_26(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}
		}

		private fun onUpgrade_25(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}

		private fun onUpgrade_24(db: SQLiteDatabase) {

			db.beginTransaction()
			try {



				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}

		private fun onUpgrade_23(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				// The vehicle, refill and settings changes for version 23 commit or roll back
				// together.
				DbVehicle.onUpgrade_23(db)
				DbRefill.onUpgrade_23(db)
				DbSett.onUpgrade_23(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}

		private fun onUpgrade_22(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}

		private fun onUpgrade_21(db: SQLiteDatabase) {

			db.beginTransaction()
			try {



				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}

		private fun onUpgrade_20(db: SQLiteDatabase) {

			db.beginTransaction()
			try {


				// Uses the same calls as onCreate, so upgraded files gain the menu and settings
				// tables that a new file gets.
				DbMenu.onCreate(db)
				DbSett.onCreate(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}

		private fun onUpgrade_10(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				// DbCategory, DbPattern, DbExpPat and DbExpense are upgraded first, and DbCategory
				// is the only one given the Context. Then DbPart, DbNote, DbEvent and DbExpPart
				// create their tables in the same transaction.
				DbCategory.onUpgrade_10(context, db)
				DbPattern.onUpgrade_10(db)
				DbExpPat.onUpgrade_10(db)
				DbExpense.onUpgrade_10(db)

				DbPart.onCreate(db)

				DbNote.onCreate(db)
				DbEvent.onCreate(db)
				DbExpPart.onCreate(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}

		private fun onUpgrade_11(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				DbRefill.onUpgrade_11(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}

		private fun onUpgrade_12(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				DbVehicle.onUpgrade_12(db)
				DbRefill.onUpgrade_12(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}

		private fun onUpgrade_13(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}

		private fun onUpgrade_14(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}

		}
		
		private fun onUpgrade_15(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				// Adds the notify table to files below version 15, and the next step adds the
				// calendar table the same way.
				DbNotify.onCreate(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}
		}
		
		private fun onUpgrade_16(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				DbCalendar.onCreate(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}
		}
		
		private fun onUpgrade_17(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				// The image table is created before the vehicle change, in one transaction, so
				// either both are applied or neither is.
				DbImage.onCreate(db)

				DbVehicle.onUpgrade_17(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}
			
		}
		
		private fun onUpgrade_18(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				DbVehicle.onUpgrade_18(db)
				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}
			
		}

		private fun onUpgrade_19(db: SQLiteDatabase) {

			db.beginTransaction()
			try {

				DbVehicle.onUpgrade_19(db)

				db.setTransactionSuccessful()

			} finally {
				db.endTransaction()
			}
			
		}

	}

}
