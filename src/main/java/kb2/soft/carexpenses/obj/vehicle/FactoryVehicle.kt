/*
 * Caches the rows of the SQLite table veh_table as ItemVehicle objects, tracks one current
 * vehicle, and holds a working item for an add, edit or duplicate screen. Callers first choose a
 * mode with setAddingTask, setEditingTask or setDuplicatingTask; getItem then builds or loads the
 * working item lazily and keeps returning that same object until the next set call. The vehicle
 * list is read on the first call to getVehicles and is refreshed here only by requeryVehicleList,
 * so addVehicle, updateVehicle and the delete methods write to the database without touching the
 * cached list. When a chosen vehicle cannot be found, the current vehicle falls back to the row
 * with the highest _id, then to the first cached vehicle, then to a blank ItemVehicle.
 */
package kb2.soft.carexpenses.obj.vehicle

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.obj.FactoryObj

object FactoryVehicle : FactoryObj() {
	// main currentVehicle
	private var currentVehicle: ItemVehicle? = null
	// list of all vehicle
	private var vehicles: MutableList<ItemVehicle>? = null
	// current task without id
	private var itemAdding: ItemVehicle? = null
	// current task with id
	private var itemEditing: ItemVehicle? = null
	// id of task for editing
	private var itemEditingId = 0
	// current action
	private var action = FactoryObj.Action.ADDING

	//func add/edit/duplicate
	fun setAddingTask() {
		action = FactoryObj.Action.ADDING
		// Clearing the slot makes the next getItem build a fresh item with a new id instead of
		// reusing one from an earlier add.
		itemAdding = null

	}

	fun setEditingTask(id: Int) {
		action = FactoryObj.Action.EDITING
		itemEditingId = id
		// Clearing the slot makes getItem reload the row for the new id; itemAdding is left as it
		// was.
		itemEditing = null
	}

	fun setDuplicatingTask(id: Int) {
		action = FactoryObj.Action.DUPLICATING
		itemEditingId = id
		// Duplication shares the itemAdding slot with adding, so clearing it makes getItem load
		// the source row again.
		itemAdding = null
	}

	/**
	 * Returns the cached working item for the current action, creating it on first call; addNoEdit
	 * is true for adding and duplicating and false for editing.
	 */
	fun getItem(context: Context): ItemVehicle {
		var tmp: ItemVehicle
		when (action) {
			FactoryObj.Action.ADDING -> {
				if (itemAdding == null) {
					tmp = ItemVehicle(context)
					itemAdding = tmp
					// The new id comes from the table's sqlite_sequence value plus one, so a blank
					// item is numbered before it is ever inserted.
					itemAdding!!.id = getNextId(context)
				}
				itemAdding!!.addNoEdit = true
				return itemAdding!!
			}
			FactoryObj.Action.DUPLICATING -> {
				if (itemAdding == null) {
					// The copy is read from the database by the source id; if no such row exists,
					// the next branch substitutes a blank item.
					itemAdding = this[context, itemEditingId]
				}
				if (itemAdding == null) {
					tmp = ItemVehicle(context)
					itemAdding = tmp
					itemAdding!!.id = getNextId(context)
				}
				itemAdding!!.addNoEdit = true
				return itemAdding!!
			}
			else -> {
				if (itemEditing == null) {
					itemEditing = this[context, itemEditingId]
				}
				if (itemEditing == null) {
					tmp = ItemVehicle(context)
					itemEditing = tmp
					itemEditing!!.id = getNextId(context)
				}
				itemEditing!!.addNoEdit = false
				return itemEditing!!
			}
		}
	}

	/**
	 * Checks the cached list first, then the row with the highest _id, then the first cached
	 * vehicle, then a blank item. Example: with cached ids 3 and 5 and a request for 9, the
	 * vehicle with id 5 is read fresh from the database rather than taken from the cache.
	 */
	fun setCurrentVehicleId(context: Context, id: Int) {
		currentVehicle = null
		for (item in getVehicles(context)) {
			if (item.id == id) currentVehicle = item
		}
		if (currentVehicle == null) currentVehicle = get(context, getLastId(context))
		if (currentVehicle == null && getVehicles(context).isNotEmpty()) currentVehicle = getVehicles(context)[0]
		if (currentVehicle == null) currentVehicle = ItemVehicle(context)
		currentVehicle!!.initFieldFull()
	}

	/**
	 * A position outside the list leaves the previously selected vehicle in place, so the
	 * fallbacks apply only when nothing was selected before.
	 */
	fun setCurrentVehiclePosition(context: Context, position: Int) {
		if (getVehicles(context).size > position) currentVehicle = getVehicles(context)[position]
		if (currentVehicle == null) currentVehicle = get(context, getLastId(context))
		if (currentVehicle == null && getVehicles(context).isNotEmpty()) currentVehicle = getVehicles(context)[0]
		if (currentVehicle == null) currentVehicle = ItemVehicle(context)
		currentVehicle!!.initFieldFull()
	}

	/**
	 * When nothing is selected yet, the first cached vehicle is taken, so a non-null context and
	 * at least one stored vehicle are needed at that point.
	 */
	fun getCurrentVeh(context: Context?): ItemVehicle {
		if (currentVehicle == null) initCurrentVeh(context!!)
		return currentVehicle!!
	}

	private fun initCurrentVeh(context: Context) {
		if (getVehicles(context).isNotEmpty()) currentVehicle = getVehicles(context)[0]
	}

	/**
	 * The list is loaded once and then reused; callers must call requeryVehicleList after database
	 * changes to see them.
	 */
	fun getVehicles(context: Context): MutableList<ItemVehicle> {
		if (vehicles == null) requeryVehicleList(context)
		return vehicles!!
	}

	fun requeryVehicleList(context: Context) {
		vehicles = getAll(context)
	}

	/**
	 * Rows come back sorted by name and are read without images, unlike get, which uses readFull.
	 */
	private fun getAll(context: Context): MutableList<ItemVehicle> {
		val res = ArrayList<ItemVehicle>()
		var c = getVehicleAll(context)

		if (c.count > 0) {
			c.moveToFirst()
			for (i in 0 until c.count) {
				val tmp = ItemVehicle(context)
				tmp.readFullWithoutImages(c)
				res.add(tmp)
				c.moveToNext()
			}
		}
		c.close()

		return res
	}

	/**
	 * Returns null when no row has the given id.
	 */
	operator fun get(context: Context, id: Int): ItemVehicle? {
		var c = getVehicle(context, id)

		var result: ItemVehicle? = null
		if (c.count > 0) {
			c.moveToFirst()
			result = ItemVehicle(context)
			result.readFull(c)
		}
		c.close()
		return result
	}

	/**
	 * Returns 0 when the id is not cached, which cannot be told apart from a match at the first
	 * position.
	 */
	fun getPosition(context: Context, id: Int): Int {
		for (i in 0 until getVehicles(context).size) {
			if (vehicles!![i].id == id) {
				return i
			}
		}
		return 0
	}

	fun getNames(context: Context): MutableList<String> {
		val list = getVehicles(context)
		val result = ArrayList<String>(list.size)
		for (item in list) {
			result.add(item.title)
		}
		return result
	}

	/**
	 * The first slot holds the given title and each vehicle name moves up one place, e.g. title
	 * "All" with vehicles A and B gives [All, A, B]; the size call fills the cache before vehicles
	 * is read.
	 */
	fun getNamesWithTitle(context: Context, title: String): Array<String?> {
		val names = arrayOfNulls<String>(getVehicles(context).size + 1)
		names[0] = title
		for ((i, item) in vehicles!!.withIndex()) {
			names[i + 1] = item.title
		}
		return names
	}

	/**
	 * Counts rows in the database directly, so the result can differ from the cached list size
	 * until requeryVehicleList runs.
	 */
	fun getCount(context: Context): Int {
		var c = getVehicleAll(context)
		val result: Int = c.count
		c.close()
		return result
	}

	/**
	 * Gives the largest _id, or 0 when the table is empty.
	 */
	fun getLastId(context: Context): Int {
		var result = 0
		val c = getVehicleLastId(context)
		if (c.count > 0) {
			c.moveToFirst()
			result = c.getString(0).toInt()
		}
		c.close()
		return result
	}

	private fun getVehicleLastId(context: Context): Cursor {
		return AddData.getDataBase(context).query("veh_table", arrayOf("_id"),
			null, null, null, null, "_id DESC limit 1")
	}

	private fun getVehicleAll(context: Context): Cursor {
		return AddData.getDataBase(context).query("veh_table", null,
			null, null, null, null, "name")
	}

	/**
	 * Scans every sqlite_sequence row and keeps the seq value of veh_table, matched
	 * case-insensitively; e.g. seq 7 yields 8, and a missing row yields 1.
	 */
	private fun getNextId(context: Context): Int {
		val db = AddData.getDb(context)!!
		val c = db.getTabSeq()
		var nextId = 1
		if (c.moveToFirst()) {
			do {
				val curTable = c.getString(c.getColumnIndex("name"))
				val curVal = c.getString(c.getColumnIndex("seq"))
				val i = curVal!!.toInt()
				if (curTable.equals("veh_table", true))
					nextId = i + 1
			} while (c.moveToNext())
		}
		c.close()
		return nextId
	}

	private fun getVehicle(context: Context, id: Int): Cursor {
		return AddData.getDataBase(context).query("veh_table", null,
			"_id=?", arrayOf(id.toString()), null, null, null)
	}

	/**
	 * No _id is put, so the database assigns the id on insert, and item.id is not used here.
	 */
	fun addVehicle(context: Context?, item: ItemVehicle) {
		//создаем объект для данных
		val cv = ContentValues()

		cv.put("name", item.title)
		cv.put("comment", item.comment)
		cv.put("avatar", item.avatar)
		cv.put("mil_unit", item.mileageUnit.value)
		cv.put("vol_unit", item.volumeUnit.value)
		cv.put("volmil_unit", item.consumptionUnit.value)
		cv.put("currency", item.currency)
		cv.put("order_currency", item.orderCurrency)
		cv.put("miladd_method", item.mileageAddMethod)
		cv.put("tank_count", item.tankCount.value)
		cv.put("tank_main", item.tankMain)
		cv.put("tank_volume", item.tank0Volume)
		cv.put("tank_volume_rest", item.tank0VolumeRest)
		cv.put("tank_volume_1", item.tank1Volume)
		cv.put("tank_volume_rest_1", item.tank1VolumeRest)

		cv.put("sell_date", item.dateSell)
		cv.put("buy_date", item.dateBuy)
		cv.put("sell_price", item.priceSell)
		cv.put("buy_price", item.priceBuy)
		cv.put("sell_mileage", item.mileageSell)
		cv.put("buy_mileage", item.mileageBuy)

		cv.put("veh_manufacturer", item.manufacturer)
		cv.put("veh_model", item.model)
		cv.put("veh_modification", item.modification)
		cv.put("veh_equipment", item.equipment)
		cv.put("veh_birthday", item.birthday)
		cv.put("veh_vin", item.vin)
		cv.put("veh_body", item.avatarResId)
		cv.put("veh_color", item.bodyColor)
		cv.put("engine_volume", item.engineVolume)
		cv.put("engine_type", item.engineType)
		cv.put("tm_type", item.tmType)

		cv.put("mil_coef", item.mileageCoef)
		cv.put("w_def", item.tireWDef)
		cv.put("h_def", item.tireHDef)
		cv.put("r_def", item.tireRDef)
		cv.put("w_set", item.tireWSet)
		cv.put("h_set", item.tireHSet)
		cv.put("r_set", item.tireRSet)

		cv.put("coef_a", item.mileageCoefA)
		cv.put("coef_b", item.mileageCoefB)
		cv.put("coef_c", item.mileageCoefC)
		cv.put("coef_date", item.mileageCoefDate)

		// The capacity columns are always stored as empty strings, whatever the item holds.
		cv.put("oil_capacity", "")
		cv.put("oil_type", item.oil)
		cv.put("brake_fluid_capacity", "")
		cv.put("brake_fluid_type", item.brakeFluid)
		cv.put("coolant_capacity", "")
		cv.put("coolant_type", item.coolant)
		cv.put("key_code", item.keyCode)
		cv.put("mms_code", item.mmsCode)

		cv.put("tire_pressure_before", item.tirePressureBefore)
		cv.put("tire_pressure_behind", item.tirePressureBehind)

		cv.put("buy_calc", item.calcBuy)
		cv.put("sell_calc", item.calcSell)

		cv.put("last_mileage", item.mileageLast)
		cv.put("last_date", item.dateLast)

		AddData.getDataBase(context).insert("veh_table", null, cv)
	}

	fun updateVehicle(context: Context?, item: ItemVehicle) {
		//создаем объект для данных
		val cv = ContentValues()

		cv.put("name", item.title)
		cv.put("comment", item.comment)
		cv.put("avatar", item.avatar)
		cv.put("mil_unit", item.mileageUnit.value)
		cv.put("vol_unit", item.volumeUnit.value)
		cv.put("volmil_unit", item.consumptionUnit.value)
		cv.put("currency", item.currency)
		cv.put("order_currency", item.orderCurrency)
		cv.put("miladd_method", item.mileageAddMethod)
		cv.put("tank_count", item.tankCount.value)
		cv.put("tank_main", item.tankMain)
		cv.put("tank_volume", item.tank0Volume)
		cv.put("tank_volume_rest", item.tank0VolumeRest)
		cv.put("tank_volume_1", item.tank1Volume)
		cv.put("tank_volume_rest_1", item.tank1VolumeRest)

		cv.put("sell_date", item.dateSell)
		cv.put("buy_date", item.dateBuy)
		cv.put("sell_price", item.priceSell)
		cv.put("buy_price", item.priceBuy)
		cv.put("sell_mileage", item.mileageSell)
		cv.put("buy_mileage", item.mileageBuy)

		cv.put("veh_manufacturer", item.manufacturer)
		cv.put("veh_model", item.model)
		cv.put("veh_modification", item.modification)
		cv.put("veh_equipment", item.equipment)
		cv.put("veh_birthday", item.birthday)
		cv.put("veh_vin", item.vin)
		cv.put("veh_body", item.avatarResId)
		cv.put("veh_color", item.bodyColor)
		cv.put("engine_volume", item.engineVolume)
		cv.put("engine_type", item.engineType)
		cv.put("tm_type", item.tmType)

		cv.put("mil_coef", item.mileageCoef)
		cv.put("w_def", item.tireWDef)
		cv.put("h_def", item.tireHDef)
		cv.put("r_def", item.tireRDef)
		cv.put("w_set", item.tireWSet)
		cv.put("h_set", item.tireHSet)
		cv.put("r_set", item.tireRSet)

		cv.put("coef_a", item.mileageCoefA)
		cv.put("coef_b", item.mileageCoefB)
		cv.put("coef_c", item.mileageCoefC)
		cv.put("coef_date", item.mileageCoefDate)

		cv.put("oil_capacity", "")
		cv.put("oil_type", item.oil)
		cv.put("brake_fluid_capacity", "")
		cv.put("brake_fluid_type", item.brakeFluid)
		cv.put("coolant_capacity", "")
		cv.put("coolant_type", item.coolant)
		cv.put("key_code", item.keyCode)
		cv.put("mms_code", item.mmsCode)

		cv.put("tire_pressure_before", item.tirePressureBefore)
		cv.put("tire_pressure_behind", item.tirePressureBehind)

		cv.put("buy_calc", item.calcBuy)
		cv.put("sell_calc", item.calcSell)

		cv.put("last_mileage", item.mileageLast)
		cv.put("last_date", item.dateLast)

		// Only the row whose _id equals item.id is changed; an id with no row changes nothing.
		AddData.getDataBase(context).update("veh_table", cv, "_id = " + item.id, null)
	}

	fun delete(context: Context?, id: Int) {
		AddData.getDataBase(context).delete("veh_table", "_id = " + id, null)
	}

	/**
	 * Removing the table's sqlite_sequence entry as well makes getNextId return 1 afterward, so
	 * new ids start again from one.
	 */
	fun deleleAll(context: Context?) {
		AddData.getDataBase(context).delete("veh_table", null, null)
		AddData.getDataBase(context).delete("sqlite_sequence", "name = 'veh_table'", null)
	}
}
