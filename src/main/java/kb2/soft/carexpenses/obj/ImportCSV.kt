/*
 * Loads the app's own CSV export into the lists this class fills (preferences, filters, pages,
 * vehicles, expenses, refills and the rest), then ties the imported records to vehicles. The first
 * line must pass isOwnCsvFormat before anything is read. After that, a line starting with "###"
 * switches the active section and the line after it gives the column names. Each data row goes to
 * a new item object, which is kept only if its parse returns true. Once reading ends, patterns,
 * parts, notes, notifies, expenses and refills are matched to a vehicle by title, ignoring case,
 * and store that vehicle's list index; records with no match get index 0.
 */
package kb2.soft.carexpenses.obj

import android.content.Context

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import kb2.soft.carexpenses.obj.category.ItemCategory
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.exppart.ItemExpPart
import kb2.soft.carexpenses.obj.fueltype.ItemFuelType
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.menu.ItemMenu
import kb2.soft.carexpenses.obj.menu.Place
import kb2.soft.carexpenses.obj.moneytype.ItemMoneyType
import kb2.soft.carexpenses.obj.note.ItemNote
import kb2.soft.carexpenses.obj.notify.ItemNotify
import kb2.soft.carexpenses.obj.part.ItemPart
import kb2.soft.carexpenses.obj.pattern.ItemPattern
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.sett.ItemSettCards
import kb2.soft.carexpenses.obj.sett.ItemSettFilter
import kb2.soft.carexpenses.obj.vehicle.ItemVehicle
import kb2.soft.carexpenses.tool.UtilString

/**
 * No collection or counter written below is declared in this class body, and nothing here clears
 * them. Calling create twice on one instance therefore appends the second file's records to the
 * first's.
 */
class ImportCSV constructor(context: Context) : Import(context) {

    /**
     * Opens the file and hands the stream to the InputStream overload, which also closes it. If
     * the file is missing, only a stack trace is printed and this is returned as it was. In that
     * case no default vehicle is added and no matching runs.
     */
    fun create(context: Context, fileData: File): ImportCSV {

        try {
            val fis = FileInputStream(fileData)
            create(context, fis)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return this;
    }

    /**
     * Any IOException while reading is swallowed, so the caller gets whatever was parsed before
     * the failure. The stream is closed in the finally block whether or not reading succeeds.
     * Callers must not use the stream after this returns.
     */
    fun create(context: Context, fis: InputStream): ImportCSV {

        val br = BufferedReader(InputStreamReader(fis))

        try {
            val firstLine = br.readLine()
            // The first line, minus one trailing tab, decides whether the file is read at all. An
            // empty stream reads as an empty first line.
            val origin = UtilString.cutCharAtEnd(firstLine ?: "", '\t')
            // If the format check fails, no rows are read. The default-vehicle step and the
            // matching loops below still run on whatever the lists already hold.
            if (isOwnCsvFormat(origin!!)) {
                var line: String?
                var linPar: Array<String> = arrayOf("")
                // Each flag is set on its own by a substring test on the header. If one header
                // contains more than one keyword, several flags are true and each row is offered
                // to every matching parser.
                var isPreferences = false
                var isFilters = false
                var isPageCards = false
                var isMenu = false
                var isVehicle = false
                var isRecords = false
                var isExpenses = false
                var isExpPart = false
                var isCategory = false
                var isPattern = false
                var isParts = false
                var isNotes = false
                var isNotifies = false
                var isFuelType = false
                var isMoneyType = false
                var isImage: Boolean = false

                while (br.readLine().also { line = it } != null) {
                    // An index of 0 means the line starts with the marker; "###" found later in a
                    // line does not start a section.
                    if (line!!.indexOf("###") == 0) {
                        // section header; the line after it holds the column names
                        isPreferences = line!!.contains("preferences")
                        isFilters = line!!.contains("filters")
                        isPageCards = line!!.contains("page_cards")

                        isMenu = line!!.contains("menu (fm)")
                        isVehicle = line!!.contains("vehicle info")
                        isRecords = line!!.contains("records")
                        isExpenses = line!!.contains("expenses")
                        isExpPart = line!!.contains("exp-part")
                        isCategory = line!!.contains("category")
                        isPattern = line!!.contains("pattern")
                        isParts = line!!.contains("parts")
                        isNotes = line!!.contains("notes")
                        isNotifies = line!!.contains("calendar")
                        isFuelType = line!!.contains("fuel_type")
                        isMoneyType = line!!.contains("money_type")
                        isImage = line!!.contains("image start")

                        // The column-name line is read here, so the next pass of the loop starts
                        // at the first data row. If the stream ends right after a header, an empty
                        // line is split instead.
                        linPar = UtilString.splitLine(br.readLine() ?: "")
                    } else if (line!!.length > 5 && linPar.size > 0) {
                        // Any row containing "//" is skipped as a whole, even when the slashes sit
                        // inside a field value.
                        if (!line!!.contains("//")) {

                            val linElt = UtilString.splitLine(line!!)

                            if (isPreferences) {
                                // Preferences are parsed with an empty separator. All later
                                // sections use preferences.digitSeparator, so a separator from the
                                // file only affects sections that come after the preferences
                                // section.
                                preferences.parse(linPar, linElt, "")
                            }

                            if (isFilters) {
                                val filter = ItemSettFilter(context, Place.NONE, 0)
                                if (filter.parse(linPar, linElt, preferences.digitSeparator)) {
                                    // A filter is added only if no stored filter has the same
                                    // vehicle name, type, place and position. The first such row
                                    // in the file wins, and later duplicates are dropped.
                                    val flts = filters.filter { it.importVehicleName == filter.importVehicleName }
                                    val ftts = flts.filter { it.type == filter.type }
                                    val fpts = ftts.filter { it.place == filter.place }
                                    val fits = fpts.filter { it.position == filter.position }
                                    if (fits.none()) {
                                        filters.add(filter)
                                    }
                                }
                            }

                            if (isPageCards) {
                                // Page cards follow the same rule as filters: the first row with a
                                // given vehicle name, type, place and position is kept.
                                val cards = ItemSettCards(context, Place.NONE, 0)
                                if (cards.parse(linPar, linElt, preferences.digitSeparator)) {
                                    val plts = pages.filter { it.importVehicleName == cards.importVehicleName }
                                    val ptts = plts.filter { it.type == cards.type }
                                    val ppts = ptts.filter { it.place == cards.place }
                                    val pits = ppts.filter { it.position == cards.position }
                                    if (pits.none()) {
                                        pages.add(cards)
                                    }
                                }
                            }

                            if (isMenu) {
                                val menu = ItemMenu(context)
                                if (menu.parse(linPar, linElt, preferences.digitSeparator)) {
                                    menus.add(menu)
                                }
                            }
                            if (isVehicle) {
                                val vehicle = ItemVehicle(context)
                                if (vehicle.parse(linPar, linElt, preferences.digitSeparator)) {
                                    vehicles.add(vehicle)
                                }
                            }
                            if (isRecords) {
                                val refill = ItemRefill(context)
                                if (refill.parse(linPar, linElt, preferences.digitSeparator)) {
                                    refills.add(refill)
                                }
                            }
                            if (isExpenses) {
                                val expense = ItemExpense(context)
                                if (expense.parse(linPar, linElt, preferences.digitSeparator)) {
                                    // An importId of 0 gets a generated id. For example, with
                                    // three expenses already stored the new one gets 1003, so its
                                    // embedded patterns can still point back to it.
                                    if (expense.importId == 0) {
                                        expense.importId = expenses.size + 1000
                                    }
                                    expenses.add(expense)
                                    // Patterns that came inside the expense row move to
                                    // expPatterns, tagged with the expense's import id. The list
                                    // is then cleared so the expense no longer holds them.
                                    for (i in expense.expPatList.indices) {
                                        expense.expPatList[i].importIdExpense = expense.importId
                                        expPatterns.add(expense.expPatList[i])
                                    }
                                    expense.expPatList.clear()
                                }
                            }
                            if (isExpPart) {
                                val expPart = ItemExpPart(context)
                                if (expPart.parse(linPar, linElt, preferences.digitSeparator)) {
                                    expParts.add(expPart)
                                }
                            }
                            if (isCategory) {
                                val category = ItemCategory(context)
                                if (category.parse(linPar, linElt, preferences.digitSeparator)) {
                                    categories.add(category)
                                }
                            }
                            if (isPattern) {
                                val pattern = ItemPattern(context)
                                if (pattern.parse(linPar, linElt, preferences.digitSeparator)) {
                                    // A vehicle name of two or more characters counts as naming a
                                    // vehicle and raises patVehCnt. The parts, notes and notifies
                                    // sections below keep their own counters the same way.
                                    if (pattern.importVehicleName.length > 1) {
                                        patVehCnt++
                                    }
                                    patterns.add(pattern)
                                }
                            }
                            if (isParts) {
                                val part = ItemPart(context)
                                if (part.parse(linPar, linElt, preferences.digitSeparator)) {
                                    if (part.importVehicleName.length > 1) {
                                        partVehCnt++
                                    }
                                    parts.add(part)
                                }
                            }
                            if (isNotes) {
                                val note = ItemNote(context)
                                if (note.parse(linPar, linElt, preferences.digitSeparator)) {
                                    if (note.importVehicleName.length > 1) {
                                        noteVehCnt++
                                    }
                                    notes.add(note)
                                }
                            }
                            if (isNotifies) {
                                val notify = ItemNotify(context)
                                if (notify.parse(linPar, linElt, preferences.digitSeparator)) {
                                    if (notify.importVehicleName.length > 1) {
                                        notifyVehCnt++
                                    }
                                    notifies.add(notify)
                                }
                            }
                            if (isFuelType) {
                                val fuelType = ItemFuelType(context)
                                if (fuelType.parse(linPar, linElt, preferences.digitSeparator)) {
                                    fuelTypes.add(fuelType)
                                }
                            }
                            if (isMoneyType) {
                                val moneyType = ItemMoneyType(context)
                                if (moneyType.parse(linPar, linElt, preferences.digitSeparator)) {
                                    moneyTypes.add(moneyType)
                                }
                            }
                            // For an image, the lines after the current row are joined with no
                            // separator up to the first line containing "image end". That end line
                            // is consumed and not appended. If the stream ends first, all
                            // remaining text becomes the image data. The outer loop then resumes
                            // after the image block.
                            if (isImage) {
                                val strBld = StringBuilder()
                                while (br.readLine().also { line = it } != null) {
                                    if (line!!.contains("image end")) break
                                    strBld.append(line)
                                }
                                val image = ItemImage(context)
                                if (image.parse(linPar, linElt, strBld.toString())) {
                                    images.add(image)
                                }
                            }
                        }
                    }
                }
            }
            // At least one vehicle is guaranteed here, so vehicles[0] is always valid in the
            // fallback loops for expenses and refills below.
            if (vehicles.size == 0) {
                val vehicle = ItemVehicle(context)
                vehicles.add(vehicle)
            }

            // Vehicles are visited in list order, and each unmatched record whose vehicle name
            // equals the title, ignoring case, takes that vehicle's list position as
            // importIdVehicle. The found flag stops a record from being matched twice, so with
            // duplicate titles the earlier vehicle wins. For example, vehicles "Car" and "car"
            // both match a record naming "CAR", and it goes to index 0.
            for (i in vehicles.indices) {
                for (k in patterns.indices) {
                    if (!patterns[k].importVehicleFound) {
                        if (vehicles[i].title.equals(patterns[k].importVehicleName, ignoreCase = true)) {
                            // These per-vehicle counters count only the records matched to that
                            // vehicle by title.
                            vehicles[i].importPatCnt++
                            patterns[k].importIdVehicle = i
                            patterns[k].importVehicleFound = true
                        }
                    }
                }
                for (k in parts.indices) {
                    if (!parts[k].importVehicleFound) {
                        if (vehicles[i].title.equals(parts[k].importVehicleName, ignoreCase = true)) {
                            vehicles[i].importPartCnt++
                            parts[k].importIdVehicle = i
                            parts[k].importVehicleFound = true
                        }
                    }
                }
                for (k in notes.indices) {
                    if (!notes[k].importVehicleFound) {
                        if (vehicles[i].title.equals(notes[k].importVehicleName, ignoreCase = true)) {
                            vehicles[i].importNoteCnt++
                            notes[k].importIdVehicle = i
                            notes[k].importVehicleFound = true
                        }
                    }
                }
                for (k in notifies.indices) {
                    if (!notifies[k].importVehicleFound) {
                        if (vehicles[i].title.equals(notifies[k].importVehicleName, ignoreCase = true)) {
                            vehicles[i].importNotifyCnt++
                            notifies[k].importIdVehicle = i
                            notifies[k].importVehicleFound = true
                        }
                    }
                }
                for (k in expenses.indices) {
                    if (!expenses[k].importVehicleFound) {
                        if (vehicles[i].title.equals(expenses[k].importVehicleName, ignoreCase = true)) {
                            vehicles[i].importExpCnt++
                            expenses[k].importIdVehicle = i
                            expenses[k].importVehicleFound = true
                        }
                    }
                }
                for (k in refills.indices) {
                    if (!refills[k].importVehicleFound) {
                        if (vehicles[i].title.equals(refills[k].importVehicleName, ignoreCase = true)) {
                            vehicles[i].importFuelCnt++
                            refills[k].importIdVehicle = i
                            refills[k].importVehicleFound = true
                        }
                    }
                }
            }
            // Unmatched patterns, parts, notes and notifies get index 0 and idVehicle 0, but no
            // vehicle's counter is raised for them.
            for (i in patterns.indices) {
                if (!patterns[i].importVehicleFound) {
                    patterns[i].importIdVehicle = 0
                    patterns[i].idVehicle = 0
                    patterns[i].importVehicleFound = true
                }
            }
            for (i in parts.indices) {
                if (!parts[i].importVehicleFound) {
                    parts[i].importIdVehicle = 0
                    parts[i].idVehicle = 0
                    parts[i].importVehicleFound = true
                }
            }
            for (i in notes.indices) {
                if (!notes[i].importVehicleFound) {
                    notes[i].importIdVehicle = 0
                    notes[i].idVehicle = 0
                    notes[i].importVehicleFound = true
                }
            }
            for (i in notifies.indices) {
                if (!notifies[i].importVehicleFound) {
                    notifies[i].importIdVehicle = 0
                    notifies[i].idVehicle = 0
                    notifies[i].importVehicleFound = true
                }
            }
            // Unmatched expenses and refills get importIdVehicle 0 and are counted on the first
            // vehicle.
            for (i in expenses.indices) {
                if (!expenses[i].importVehicleFound) {
                    vehicles[0].importExpCnt++
                    expenses[i].importIdVehicle = 0
                    expenses[i].importVehicleFound = true
                }
            }
            for (i in refills.indices) {
                if (!refills[i].importVehicleFound) {
                    vehicles[0].importFuelCnt++
                    refills[i].importIdVehicle = 0
                    refills[i].importVehicleFound = true
                }
            }
        } catch (ignored: IOException) {
        } finally {

            // The close has its own try block, so a failure to close is ignored and the parsed
            // data is still returned.
            try {
                fis.close();
            } catch (ignored: IOException) {
            }

        }

        // Returns the same instance, so the filled lists and counters are read from it after the
        // call.
        return this
    }
}
