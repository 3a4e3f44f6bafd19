/*
 * Writes the app's data as one CSV-style text backup, either into a file under the public
 * Documents folder (saveCSV) or into any stream the caller passes (saveFile).
 * loadVehicleAttributes sets the export flags first. saveFile then writes the sections in a fixed
 * order: preferences, vehicles, fuel types and money types; then refills, filters and cards for
 * each exported vehicle; then menus and, optionally, images. Most sections write a lead block from
 * the first item's getFields(…, true) and then one getFields(…, false) block per item.
 * vehicleList, vehicleNameSelected and vehicleIdExported are shared state that earlier steps set
 * and later section writers read, so the write order matters.
 */
package kb2.soft.carexpenses.obj

import android.content.Context
import android.os.Build
import android.os.Environment

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.exppart.ItemExpPart
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.image.FactoryImage
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.menu.FactoryMenu
import kb2.soft.carexpenses.obj.moneytype.FactoryMoneyType
import kb2.soft.carexpenses.obj.note.ItemNote
import kb2.soft.carexpenses.obj.notify.ItemNotify
import kb2.soft.carexpenses.obj.part.ItemPart
import kb2.soft.carexpenses.obj.pattern.ItemPattern
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.obj.vehicle.ItemVehicle
import kb2.soft.carexpenses.tool.UtilFile
import kb2.soft.carexpenses.tool.UtilString

class Export {

    /**
     * When false, only the vehicle whose id equals vehicleIdSelected gets its vehicle row and its
     * per-vehicle sections.
     */
    private var exportAll = false
    private var exportImages = false
    private var vehicleIdSelected = 0
    /**
     * Assigned only by writeVehiclesToBuffer, and saveFile's per-vehicle loop reads it afterwards,
     * so vehicles must always be written before that loop.
     */
    private lateinit var vehicleList: List<ItemVehicle>
    /**
     * Stays null until the first exported vehicle is reached, so preferences, vehicles, fuel types
     * and money types get null here; menus and images get the title of the last exported vehicle.
     */
    private var vehicleNameSelected: String? = null
    /**
     * The vehicle id used to look up filters and cards, set in saveFile's loop just before those
     * writers run.
     */
    private var vehicleIdExported = 0
    private var autoBackup = false
    /**
     * Set by saveCSV and saveFile, and read by every section writer, so none of them can run
     * before one of those two calls.
     */
    private lateinit var context: Context



    /**
     * Must be called before saveFile. With the defaults, exportAll is false and vehicleIdSelected
     * is 0, so only a vehicle with id 0 would be exported.
     */
    fun loadVehicleAttributes(autoBackup: Boolean, export_all: Boolean, veh_id_selected: Int, export_images: Boolean) {
        this.autoBackup = autoBackup
        this.exportAll = export_all
        this.vehicleIdSelected = veh_id_selected
        this.exportImages = export_images
    }

    /**
     * Returns the written file, or null if the folder cannot be used or an IOException ends the
     * write. mkdir creates only the last folder level, so a missing Documents folder leads to
     * null.
     */
    fun saveCSV(context: Context, fileName: String, masterMode: Boolean): File? {
        this.context = context

        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val dir = File(root.absolutePath + File.separator + UtilFile.getAppFolderName(context))

        if (!dir.exists()) {
            dir.mkdir()
        }

        dir.isDirectory
        dir.canWrite()

        if (dir.isDirectory && dir.canWrite()) {
            // An existing file with the same name is removed first. This happens every time in
            // master mode, and for an autobackup in the same month or a manual export in the same
            // minute.
            val file = File(dir, getName(fileName, masterMode))
            if (file.exists()) {
                file.delete()
            }

            try {
                // The append flag has no effect on content here, because any older file was
                // deleted just above.
                val fileOutputStream = FileOutputStream(file, true)

                try {
                    // saveFile closes this stream through its buffered wrapper. The finally block
                    // still closes it if saveFile threw before reaching its own close.
                    saveFile(context, fileOutputStream)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Only exceptions that escape saveFile get here, such as a failing flush or
                    // close. The section writers catch their own IOExceptions, so a failed section
                    // leaves a shorter file that is still returned.
                    file.delete()
                    return null
                } finally {
                    try {
                        fileOutputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }

                // The file is returned only when saveFile completed. A write failure or an unusable
                // directory yields null.
                return file
            } catch (e: IOException) {
                // Reached when the FileOutputStream cannot be opened, since FileNotFoundException
                // is an IOException.
                e.printStackTrace()
                return null
            }

        } else {
            return null
        }
    }




    /**
     * Writes the whole export through a 65535-byte buffer and closes the caller's stream at the
     * end, so the caller must not write to it afterwards.
     */
    @Throws(IOException::class)
    fun saveFile(context: Context, fos: OutputStream) {
        this.context = context
        val dest = BufferedOutputStream(fos, 65535)

        //preferences
        writePrefToBuffer(dest)

        //vehicles
        writeVehiclesToBuffer(dest, true)

        //fuel types
        writeFuelTypesToBuffer(dest, true)

        //money types
        writeMoneyTypesToBuffer(dest, true)

        //per-vehicle data
        if (vehicleList.isNotEmpty()) {
            // Walks every vehicle loaded by writeVehiclesToBuffer and applies the same selection
            // as the vehicle rows.
            for (i in vehicleList.indices) {
                if (!exportAll && vehicleList[i].id != vehicleIdSelected) continue
                // The id is passed as a one-element selection argument for the vehicle=? filter,
                // and the results are ordered by date, then mileage.
                val vId = arrayOf(vehicleList[i].id.toString())
                // These two fields must be set before the writers below, which read them for the
                // vehicle name and the filter/card lookups.
                vehicleNameSelected = vehicleList[i].title
                vehicleIdExported = vehicleList[i].id
                val refillList = FactoryRefill.getFilteredSorted(context, "date,mileage", "vehicle=?", vId)
                // The check is needed because writeRefillsToBuffer reads index 0 without checking;
                // for vehicles with no refills, their refill section is simply left out.
                if (refillList.isNotEmpty()) {
                    //refills
                    writeRefillsToBuffer(dest, refillList, false)
                }

                //write filters for vehicle
                writeFiltersToBuffer(dest, false)

                //write cards for vehicle
                writeCardsToBuffer(dest, false)

            }
        }

        //menus
        writeMenusToBuffer(dest, true)

        //images
        if (exportImages) {
            val imageList = FactoryImage.getAll(context,true)
            if (imageList.isNotEmpty()) {
                writeImagesToBuffer(dest, imageList, true)
            }
        }

        // Flushes the buffer into fos and then closes both streams; an IOException here reaches
        // the caller.
        dest.flush()
        dest.close()
    }

    /**
     * Writes two blocks from the same ItemPref, first with the flag true and then with false.
     */
    private fun writePrefToBuffer(bos: BufferedOutputStream) {
        try {
            val pref = ItemPref(context)
            var str = pref.getFields(true, vehicleNameSelected, true).toString()
            var byteIt = str.toByteArray()
            bos.write(byteIt)
            str = pref.getFields(true, vehicleNameSelected, false).toString()
            byteIt = str.toByteArray()
            bos.write(byteIt)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the other sections, each image is written with the flag true. freeMemory is called on
     * each image right after its text is built, before the bytes are written.
     */
    private fun writeImagesToBuffer(bos: BufferedOutputStream, imageList: List<ItemImage>, forAll: Boolean) {
        try {
            var str: String
            var byteIt: ByteArray
            for (image in imageList) {
                str = image.getFields(forAll, vehicleNameSelected, true).toString()
                byteIt = str.toByteArray()
                image.freeMemory()
                bos.write(byteIt)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Requires a non-empty list: an empty one makes refillList[0] throw IndexOutOfBoundsException,
     * which this catch does not handle.
     */
    private fun writeRefillsToBuffer(bos: BufferedOutputStream, refillList: List<ItemRefill>, forAll: Boolean) {
        try {
            var str = refillList[0].getFields(forAll, vehicleNameSelected, true).toString()
            var byteIt = str.toByteArray()
            bos.write(byteIt)
            for (item in refillList) {
                str = item.getFields(forAll, vehicleNameSelected, false).toString()
                byteIt = str.toByteArray()
                bos.write(byteIt)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Same lead-then-rows layout as the refill writer, and it likewise requires a non-empty list.
     */
    private fun writeExpPartsToBuffer(bos: BufferedOutputStream, itemExpPartList: List<ItemExpPart>, forAll: Boolean) {
        try {
            var str = itemExpPartList[0].getFields(forAll, vehicleNameSelected, true).toString()
            var byteIt = str.toByteArray()
            bos.write(byteIt)
            for (item in itemExpPartList) {
                str = item.getFields(forAll, vehicleNameSelected, false).toString()
                byteIt = str.toByteArray()
                bos.write(byteIt)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Requires a non-empty expenseList, since index 0 is read before the loop.
     */
    private fun writeExpsToBuffer(bos: BufferedOutputStream, expenseList: List<ItemExpense>, forAll: Boolean) {
        try {
            var str = expenseList[0].getFields(forAll, vehicleNameSelected, true).toString()
            var byteIt = str.toByteArray()
            bos.write(byteIt)
            for (item in expenseList) {
                str = item.getFields(forAll, vehicleNameSelected, false).toString()
                byteIt = str.toByteArray()
                bos.write(byteIt)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Requires a non-empty notifyList for the same index-0 read.
     */
    private fun writeNotifiesToBuffer(bos: BufferedOutputStream, notifyList: List<ItemNotify>, forAll: Boolean) {
        try {
            var str = notifyList[0].getFields(forAll, vehicleNameSelected, true).toString()
            var byteIt = str.toByteArray()
            bos.write(byteIt)
            for (item in notifyList) {
                str = item.getFields(forAll, vehicleNameSelected, false).toString()
                byteIt = str.toByteArray()
                bos.write(byteIt)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Requires a non-empty noteList for the same index-0 read.
     */
    private fun writeNotesToBuffer(bos: BufferedOutputStream, noteList: List<ItemNote>, forAll: Boolean) {
        try {
            var str = noteList[0].getFields(forAll, vehicleNameSelected, true).toString()
            var byteIt = str.toByteArray()
            bos.write(byteIt)
            for (item in noteList) {
                str = item.getFields(forAll, vehicleNameSelected, false).toString()
                byteIt = str.toByteArray()
                bos.write(byteIt)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Requires a non-empty partList for the same index-0 read.
     */
    private fun writePartsToBuffer(bos: BufferedOutputStream, partList: List<ItemPart>, forAll: Boolean) {
        try {
            var str = partList[0].getFields(forAll, vehicleNameSelected, true).toString()
            var byteIt = str.toByteArray()
            bos.write(byteIt)
            for (item in partList) {
                str = item.getFields(forAll, vehicleNameSelected, false).toString()
                byteIt = str.toByteArray()
                bos.write(byteIt)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Requires a non-empty patternList for the same index-0 read.
     */
    private fun writePatternsToBuffer(bos: BufferedOutputStream, patternList: List<ItemPattern>, forAll: Boolean) {
        try {
            var str = patternList[0].getFields(forAll, vehicleNameSelected, true).toString()
            var byteIt = str.toByteArray()
            bos.write(byteIt)
            for (item in patternList) {
                str = item.getFields(forAll, vehicleNameSelected, false).toString()
                byteIt = str.toByteArray()
                bos.write(byteIt)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Loads the categories itself and writes nothing when there are none.
     */
    private fun writeCategoriesToBuffer(bos: BufferedOutputStream, forAll: Boolean) {
        try {
            val categories = FactoryCategory.getAll(context)
            if (categories.isNotEmpty()) {
                var str = categories[0].getFields(forAll, vehicleNameSelected, true).toString()
                var byteIt = str.toByteArray()
                bos.write(byteIt)
                for (item in categories) {
                    str = item.getFields(forAll, vehicleNameSelected, false).toString()
                    byteIt = str.toByteArray()
                    bos.write(byteIt)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Loads the fuel types itself; an empty result writes nothing.
     */
    private fun writeFuelTypesToBuffer(bos: BufferedOutputStream, forAll: Boolean) {
        try {
            val fuels = FactoryFuelType.getFuelTypes(context)
            if (fuels.isNotEmpty()) {
                var str = fuels[0].getFields(forAll, vehicleNameSelected, true).toString()
                var byteIt = str.toByteArray()
                bos.write(byteIt)
                for (item in fuels) {
                    str = item.getFields(forAll, vehicleNameSelected, false).toString()
                    byteIt = str.toByteArray()
                    bos.write(byteIt)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Loads the money types itself; an empty result writes nothing.
     */
    private fun writeMoneyTypesToBuffer(bos: BufferedOutputStream, forAll: Boolean) {
        try {
            val moneys = FactoryMoneyType.getAll(context, false)
            if (moneys.isNotEmpty()) {
                var str = moneys[0].getFields(forAll, vehicleNameSelected, true).toString()
                var byteIt = str.toByteArray()
                bos.write(byteIt)
                for (item in moneys) {
                    str = item.getFields(forAll, vehicleNameSelected, false).toString()
                    byteIt = str.toByteArray()
                    bos.write(byteIt)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * In master mode the name is the fixed "_MasterBackup.csv", and FileName is ignored. Otherwise
     * FileName is trimmed of leading and trailing characters up to the space character, and its
     * spaces become underscores. An autobackup adds the device model in lowercase plus only year
     * and month, e.g. "Car_<model>_autobackup_v<version>_YYYYMM.csv", so there is one name per
     * model per month. A manual export adds a full stamp, e.g. "Car_v<version>_YYYYMMDD_HHMM.csv".
     */
    fun getName(FileName: String, masterMode: Boolean): String {
        if (masterMode) return "_MasterBackup.csv"

        val c = Calendar.getInstance()
        val dd = UtilString.correctLengthBefore(c[Calendar.DAY_OF_MONTH].toString(), 2, "0")
        // Calendar.MONTH is zero-based, so index 2 becomes "3" and is padded to "03".
        val mm = UtilString.correctLengthBefore((c[Calendar.MONTH] + 1).toString(), 2, "0")
        val yyyy = UtilString.correctLengthBefore(c[Calendar.YEAR].toString(), 4, "0")
        val hh = UtilString.correctLengthBefore(c[Calendar.HOUR_OF_DAY].toString(), 2, "0")
        val mi = UtilString.correctLengthBefore(c[Calendar.MINUTE].toString(), 2, "0")
        val strVersion = AppSett.currentVersion
        return if (autoBackup) FileName.trim { it <= ' ' }.replace(" ", "_") + "_" +
                Build.MODEL.replace(" ", "_").lowercase(Locale.getDefault()) + "_autobackup_v" +
                strVersion + "_" + yyyy + mm + ".csv" else
            FileName.trim { it <= ' ' }.replace(" ", "_") + "_v" +
                    strVersion + "_" + yyyy + mm + dd + "_" + hh + mi + ".csv"
    }

    /**
     * Every row built below ends with a carriage return and line feed.
     */
    private val nl = "\r\n"
    private fun getNotifyHeaders(): StringBuilder {
        // Builds the section title line plus a column line: "type" padded to 10 characters, then a
        // space, a tab and "value".
        return StringBuilder("### notifications info" + nl + UtilString.correctLengthAfter("type", 10, " ") + " \t" + "value" + nl)
    }
    /**
     * Returns three rows, for popup, push and calendar, each with its padded label, a space and a
     * tab, and the matching AppSett reminder setting string.
     */
    private fun writeNotifies(): java.util.ArrayList<StringBuilder> {
        val strNotifies = ArrayList<StringBuilder>()
        strNotifies.add(StringBuilder(UtilString.correctLengthAfter("popup", 10, " ") + " \t" + AppSett.reminderPopup.getSettString() + nl))
        strNotifies.add(StringBuilder(UtilString.correctLengthAfter("push", 10, " ") + " \t" + AppSett.reminderPush.getSettString() + nl))
        strNotifies.add(StringBuilder(UtilString.correctLengthAfter("calendar", 10, " ") + " \t" + AppSett.reminderCalendar.getSettString() + nl))
        return strNotifies
    }

    /**
     * Relies on vehicleIdExported being set, so it is only meaningful inside saveFile's
     * per-vehicle loop.
     */
    private fun writeFiltersToBuffer(bos: BufferedOutputStream, forAll: Boolean) {
        try {
            val filterList = FactorySett.getSettFilterAll(context, vehicleIdExported)
            if (filterList.isNotEmpty()) {
                var str = filterList[0].getFields(forAll, vehicleNameSelected, true).toString()
                var byteIt = str.toByteArray()
                bos.write(byteIt)
                for (item in filterList) {
                    str = item.getFields(forAll, vehicleNameSelected, false).toString()
                    byteIt = str.toByteArray()
                    bos.write(byteIt)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the cards for vehicleIdExported, so like the filters it must run after the loop sets
     * that field.
     */
    private fun writeCardsToBuffer(bos: BufferedOutputStream, forAll: Boolean) {
        try {
            val cardsList = FactorySett.getSettCardsAll(context, vehicleIdExported)
            if (cardsList.isNotEmpty()) {
                var str = cardsList[0].getFields(forAll, vehicleNameSelected, true).toString()
                var byteIt = str.toByteArray()
                bos.write(byteIt)
                for (item in cardsList) {
                    str = item.getFields(forAll, vehicleNameSelected, false).toString()
                    byteIt = str.toByteArray()
                    bos.write(byteIt)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Menus are written once, after all vehicles, with the flag forAll true.
     */
    private fun writeMenusToBuffer(bos: BufferedOutputStream, forAll: Boolean) {
        try {
            val menus = FactoryMenu.getMenus(context)
            if (menus.isNotEmpty()) {
                var str = menus[0].getFields(forAll, vehicleNameSelected, true).toString()
                var byteIt = str.toByteArray()
                bos.write(byteIt)
                for (item in menus) {
                    str = item.getFields(forAll, vehicleNameSelected, false).toString()
                    byteIt = str.toByteArray()
                    bos.write(byteIt)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Also loads vehicleList for saveFile's later loop. The lead block always comes from the first
     * vehicle, even when that vehicle is not exported.
     */
    private fun writeVehiclesToBuffer(bos: BufferedOutputStream, forAll: Boolean) {
        try {
            vehicleList = FactoryVehicle.getVehicles(context)
            if (vehicleList.isNotEmpty()) {
                var str = vehicleList[0].getFields(forAll, vehicleNameSelected, true).toString()
                var byteIt = str.toByteArray()
                bos.write(byteIt)
                for (item in vehicleList) {
                    // With exportAll off, only the vehicle whose id matches gets a row. If no id
                    // matches, only the lead block is written.
                    if (!exportAll && item.id != vehicleIdSelected) continue
                    str = item.getFields(forAll, vehicleNameSelected, false).toString()
                    byteIt = str.toByteArray()
                    bos.write(byteIt)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
