/*
 * Copies records that have already been loaded into its in-memory lists into the app's database
 * and settings, either replacing stored data or adding only records the database does not already
 * hold. importData is the entry point: it deletes or imports each kind of record through the
 * matching Factory object, or through the item's own add(), according to the flags in
 * ImportFields. After a parent record is stored, the updateLink* steps copy its database id into
 * each dependent item that refers to it by an import id or by a vehicle title. Parents must
 * therefore be added before their link step runs, and dependents must be added after it. Each add
 * raises a per-kind counter, and importData sums these counters into importCnt at the end.
 */
package kb2.soft.carexpenses.obj

import android.content.Context
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.obj.category.FactoryCategory
import kb2.soft.carexpenses.obj.category.ItemCategory
import kb2.soft.carexpenses.obj.event.SourceEvent
import kb2.soft.carexpenses.obj.expense.FactoryExpense
import kb2.soft.carexpenses.obj.expense.ItemExpense
import kb2.soft.carexpenses.obj.exppart.FactoryExpPart
import kb2.soft.carexpenses.obj.exppart.ItemExpPart
import kb2.soft.carexpenses.obj.exppat.FactoryExpPat
import kb2.soft.carexpenses.obj.exppat.ItemExpPat
import kb2.soft.carexpenses.obj.fueltype.FactoryFuelType
import kb2.soft.carexpenses.obj.fueltype.ItemFuelType
import kb2.soft.carexpenses.obj.image.FactoryImage
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.menu.FactoryMenu
import kb2.soft.carexpenses.obj.menu.ItemMenu
import kb2.soft.carexpenses.obj.moneytype.FactoryMoneyType
import kb2.soft.carexpenses.obj.moneytype.ItemMoneyType
import kb2.soft.carexpenses.obj.note.FactoryNote
import kb2.soft.carexpenses.obj.note.ItemNote
import kb2.soft.carexpenses.obj.notify.FactoryNotify
import kb2.soft.carexpenses.obj.notify.ItemNotify
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.part.ItemPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.obj.pattern.ItemPattern
import kb2.soft.carexpenses.obj.refill.FactoryRefill
import kb2.soft.carexpenses.obj.refill.ItemRefill
import kb2.soft.carexpenses.obj.sett.FactorySett
import kb2.soft.carexpenses.obj.sett.ItemSettCards
import kb2.soft.carexpenses.obj.sett.ItemSettFilter
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.obj.vehicle.ItemVehicle

/**
 * Holds the Context passed to every Factory call and to ItemPref. The lists below are public so
 * that a caller can fill them before calling importData.
 */
open class Import(var context: Context) {

    /**
     * Two CSV app identifiers; the code here does not read them.
     */
    companion object {
        const val CSV_APP_CE = 0
        const val CSV_APP_FM = 1
    }

    /**
     * existCnt* fields hold the number of records already stored. checkExistCount fills five of
     * them; the rest are public and are not set here.
     */
    var existCntCat : Int = 0

    var existCntVeh   : Int = 0
    var existCntMoneyType   : Int = 0
    var existCntFuelType   : Int = 0
    var existCntFuel   : Int = 0
    var existCntExp   : Int = 0
    var existCntImage : Int = 0
    var existCntPat   : Int = 0
    var existCntPart  : Int = 0
    var existCntNote  : Int = 0
    var existCntNotify: Int = 0

    var existCntPatVeh   : Int = 0
    var existCntPartVeh  : Int = 0
    var existCntNoteVeh  : Int = 0
    var existCntNotifyVeh: Int = 0

    /**
     * Public per-vehicle counters; nothing in this class writes to them.
     */
    var noteVehCnt   : Int = 0
    var notifyVehCnt : Int = 0
    var patVehCnt    : Int = 0
    var partVehCnt   : Int = 0

    /**
     * Per-kind counts of records this instance has added. They are only ever incremented and are
     * never reset here, so repeated imports on one instance keep adding to them.
     */
    private var importCntVeh      : Int = 0
    private var importCntCat      : Int = 0
    /**
     * Total of the per-kind import counters, computed at the end of importData.
     */
    var importCnt                 : Int = 0
    private var importCntMoneyType: Int = 0
    private var importCntFuelType : Int = 0
    private var importCntPartVeh  : Int = 0
    private var importCntPatVeh   : Int = 0
    private var importCntPart     : Int = 0
    private var importCntPat      : Int = 0
    private var importCntNoteVeh  : Int = 0
    private var importCntNotifyVeh: Int = 0
    private var importCntFuel     : Int = 0
    private var importCntNote     : Int = 0
    private var importCntNotify   : Int = 0
    private var importCntExp      : Int = 0
    private var importCntExpPart  : Int = 0
    private var importCntExpPat   : Int = 0
    private var importCntImage    : Int = 0

    /**
     * Records loaded for import. Items refer to each other through import ids or vehicle titles
     * until the updateLink* steps replace those references with database ids.
     */
    var vehicles : ArrayList<ItemVehicle>  = ArrayList()
    var categories : ArrayList<ItemCategory> = ArrayList()
    var patterns   : ArrayList<ItemPattern>    = ArrayList()
    var parts      : ArrayList<ItemPart>    = ArrayList()
    var expenses  : ArrayList<ItemExpense> = ArrayList()
    var expParts  : ArrayList<ItemExpPart> = ArrayList()
    var expPatterns  : ArrayList<ItemExpPat> = ArrayList()
    var refills  : ArrayList<ItemRefill> = ArrayList()
    var notes    : ArrayList<ItemNote>   = ArrayList()
    var fuelTypes  : ArrayList<ItemFuelType>   = ArrayList()
    var images    : ArrayList<ItemImage>   = ArrayList()

    /**
     * Settings-related records. pages and filters are linked to vehicles by title, and menus are
     * merged into the stored menus by importMenus.
     */
    var moneyTypes  : ArrayList<ItemMoneyType>   = ArrayList()
    var pages    : ArrayList<ItemSettCards>   = ArrayList()
    var filters    : ArrayList<ItemSettFilter>   = ArrayList()
    var menus    : ArrayList<ItemMenu>   = ArrayList()

    var notifies    : ArrayList<ItemNotify>   = ArrayList()
    /**
     * Built from the constructor's context when the object is created; importPreferences copies
     * its values into AppSett, and updateLinkVeh matches its selectedVehicle against vehicle
     * titles.
     */
    var preferences    : ItemPref   = ItemPref(context)


    /**
     * Sums the sizes of twelve of the data lists; for example, 2 vehicles and 30 refills with
     * every other list empty gives 32.
     */
    fun getImportFileDataCount() : Int {
        return vehicles.size + categories.size + patterns.size + parts.size + expenses.size + expParts.size +
            expPatterns.size + refills.size + notes.size + fuelTypes.size + images.size + moneyTypes.size
    }


    //იმპორტი საერთოებზე --------------------------------------------------------------------------------------------

    fun importData(fields: ImportFields) {
        // Full import: settings and vehicles are replaced, and reference tables and refills are
        // deleted and re-added without duplicate checks.
        if (fields.importAll) {
            importPreferences()
            // Called only after importPreferences has assigned every AppSett field, so it runs
            // with the imported values.
            AppSett.writePreference(context)
            importMenus(context)

            // Stored settings are cleared here, and importCards and importFilters re-add pages and
            // filters a few steps later.
            FactorySett.deleteAll(context)

            deleteVehAll()
            // Vehicles are added before updateLinkVeh because that step copies each vehicle's id
            // into the items that name it.
            importVehAll()
            updateLinkVeh()

            // Runs after updateLinkVeh so pages and filters are stored with the vehicle ids just
            // linked.
            importCards()
            importFilters()
            deleteMoneyTypeAll()
            importMoneyTypeAll()

            // Stored fuel types are replaced only when the file contains some; with an empty list
            // they are kept as they are.
            if (fuelTypes.size > 0) {
                deleteFuelTypeAll()
                importFuelTypeAll()
                updateLinkFuelType()
            }

            // Stored images are deleted even when the file has none, while adding is skipped for
            // an empty list.
            deleteImageAll()
            if (images.size > 0) {
                importImageAll()
                updateLinkImage()
            }

            // Runs after the fuel type link step, so only refills still left with fuel type 0
            // receive the fallback, and before the refills are stored.
            defineFuelType()
            // Refills are added last, after their vehicle and fuel type ids are set.
            deleteFuelAll()
            importFuelAll()
        } else {
            // Partial import: each kind is handled only if its flag is set, and the delete flags
            // are separate from the import flags.
            if (fields.importApp) {
                importPreferences()
                AppSett.writePreference(context)
                importMenus(context)
            }

            if (fields.importVeh) {
                // updateVeh overwrites the stored vehicle fields.idVehicle with the chosen file
                // vehicle, so updateLinkVeh then links the file's items to that existing id.
                if (fields.updateVeh) {
                    // indexVehicle picks one vehicle from the file; an index past the end of the
                    // list skips the step.
                    if (vehicles.size > 0 && fields.indexVehicle <= vehicles.size - 1) updateVeh(
                        fields.idVehicle,
                        vehicles[fields.indexVehicle]
                    )
                } else {
                    // Adds the chosen file vehicle as a new record.
                    if (vehicles.size > 0 && fields.indexVehicle <= vehicles.size - 1) {
                        importVeh(
                            vehicles[fields.indexVehicle]
                        )
                        // Later steps such as deleteFuel and importFuelCheck use fields.idVehicle,
                        // so it is switched to the id of the vehicle just added.
                        fields.idVehicle = vehicles[fields.indexVehicle].id
                    }
                }
                // Runs even when no vehicle was imported; every item whose vehicle title matches a
                // file vehicle gets that vehicle's current id.
                updateLinkVeh()
            }

            // Runs after updateLinkVeh so cards and filters carry linked vehicle ids.
            if (fields.importApp) {
                FactorySett.deleteAll(context)
                importCards()
                importFilters()
            }

            // Delete and import are independent: deleting without importing leaves the table
            // empty, and importing without deleting adds only records foundExist() reports as new.
            if (fields.deleteMoneytype) deleteMoneyTypeAll()
            if (fields.importMoneytype) {
                importMoneyTypeCheck()
            }

            if (fields.deleteFueltype) deleteFuelTypeAll()
            if (fields.importFueltype) {
                importFuelTypeCheck()
                // Must follow importFuelTypeCheck so refills see the ids of the fuel types just
                // added.
                updateLinkFuelType()
            }

            if (fields.deleteImage) deleteImageAll()
            if (fields.importImage) {
                importImageCheck()
                updateLinkImage()
            }

            // Refills without a fuel type get the fallback before the check import below.
            defineFuelType()
            // Removes only the refills stored for fields.idVehicle, which may already have been
            // replaced by a newly added vehicle's id.
            if (fields.deleteRefills) deleteFuel(fields.idVehicle)
            // With idVehicle 0, importFuelCheck considers refills of every vehicle.
            if (fields.importRefills) importFuelCheck(fields.idVehicle)
        }

        // Adds up the counters raised during this and any earlier call on the same instance.
        importCnt = importCntVeh + importCntCat + importCntPat + importCntPatVeh + importCntPart + importCntPartVeh +
                importCntNote + importCntNotify + importCntMoneyType + importCntFuelType + importCntExp +
                importCntExpPart + importCntExpPat + importCntFuel + importCntImage
    }

    private fun defineFuelType() {
        // defineIdFuelType(1) is called only for refills whose idFuelType is still 0; already
        // linked refills keep their value.
        for (i in refills.indices) if (refills[i].idFuelType == 0) refills[i].defineIdFuelType(1)
    }

    /**
     * Refreshes the counts of stored vehicles, money types, fuel types, refills and images from
     * the database; the idVehicle argument does not affect the result.
     */
    fun checkExistCount(idVehicle: Int) {
        idVehicle.toString()
        existCntVeh     = FactoryVehicle.getCount(context)
        existCntMoneyType     = FactoryMoneyType.getCount(context)
        existCntFuelType     = FactoryFuelType.getCount(context)
        existCntFuel    = FactoryRefill.getCount(context)
        existCntImage    = FactoryImage.getCount(context)
    }
    //------------------------------------------------------------------------------------------------------------------


    //------ კატეგორიები -----------------------------------------------------------------------------------------------

    private fun deleteCatAll() {
        // Removes every stored category through FactoryCategory.
        FactoryCategory.delCatAll(context)
    }

    /**
     * Adds every file category without a duplicate check, then has FactoryCategory requery its
     * category list so it includes the new rows.
     */
    private fun importCatAll() {
        for (cat in categories) {
            cat.add()
            importCntCat ++
        }
        FactoryCategory.requeryCategoryList(context)
    }

    /**
     * Adds only categories for which foundExist() returns 0, then requeries the category list even
     * when nothing was added.
     */
    private fun importCatCheck() {
        for (cat in categories) {
            if (cat.foundExist() == 0) {
                cat.add()
                importCntCat ++
            }
        }
        FactoryCategory.requeryCategoryList(context)
    }

    /**
     * For each pattern whose importIdCategory equals a category's importId, that category's
     * database id is stored; patterns without a match keep their idCategory. Categories must be
     * added first so their ids are set.
     */
    private fun updateLinkCat() {
        // დაუდგინე ახალი category pattern-ებს
        for (idxCat in categories.indices) {
            for (idxPat in patterns.indices) {
                if (categories[idxCat].importId == patterns[idxPat].importIdCategory) {
                    patterns[idxPat].idCategory = categories[idxCat].id
                }

            }

        }
    }
    //------------------------------------------------------------------------------------------------------------------


    //------ პატერნები -----------------------------------------------------------------------------------------------------

    private fun deletePat(veh_id: Long) {
        // Deletes patterns with the selection "vehicle=?", bound to the vehicle id as a string.
        val vehID = veh_id.toString()
        FactoryPattern.delPatAll(context, "vehicle=?", vehID)
    }

    private fun deletePatAll() {
        FactoryPattern.delPatAll(context)
    }

    /**
     * Copies each pattern's database id into expense-patterns, notifies and images that name it by
     * import id, so patterns must already be added.
     */
    private fun updateLinkPat() {

        // დაუდგინე ახალი პატერნი ხარჯებს
        for (idxPat in patterns.indices) {
            for (idxExpPat in expPatterns.indices) {
                if (patterns[idxPat].importId == expPatterns[idxExpPat].importIdPattern) {
                    expPatterns[idxExpPat].idPattern = patterns[idxPat].id
                }
            }

            // დაუდგინე ახალი პატერნი შეტყობინებას
            for (idxNotify in notifies.indices) {
                // The eventSrc check is needed because notifies of every source share
                // importIdParent; without it a note or part with the same import id would receive
                // a pattern's id.
                if (notifies[idxNotify].eventSrc == SourceEvent.PATTERN) if (patterns[idxPat].importId == notifies[idxNotify].importIdParent) {
                    notifies[idxNotify].idParent = patterns[idxPat].id
                }
            }

            // დაუდგინე ახალი პატერნი სურათს
            for (idxImage in images.indices) {
                // Images are matched on both import id and typeObject 5, so an image of another
                // object type with an equal import id is not relinked here.
                if (images[idxImage].importIdObject == patterns[idxPat].importId &&
                    images[idxImage].typeObject == 5) {
                    images[idxImage].idObject = patterns[idxPat].id
                }
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------


    //------ პატერნები-ხარჯები --------------------------------------------------------------------------------------------

    private fun importPatAll() {
        // checkCat runs before add on each pattern. A pattern with idVehicle 0 counts as common,
        // and any other value counts as vehicle-bound.
        for (pat in patterns) {
            pat.checkCat()
            pat.add()
            if (pat.idVehicle == 0) importCntPat ++
            else importCntPatVeh ++
        }
    }

    /**
     * Only patterns whose idVehicle equals the argument are considered, so 0 selects only the
     * common patterns; of those, only ones that foundExist() reports as new are added.
     */
    private fun importPatCheck(idVehicle: Int) {
        for (pat in patterns) {
            if(pat.idVehicle == idVehicle) {
                if (pat.foundExist() == 0) {
                    pat.checkCat()
                    pat.updateCatInfo()
                    pat.add()

                    // The counter is chosen by the argument, which equals pat.idVehicle at this
                    // point.
                    if(idVehicle == 0) importCntPat ++
                    else importCntPatVeh ++
                }
            }

        }
    }

    /**
     * Links items to expenses after the expenses are added: expense-parts and expense-patterns by
     * importIdExpense, and images by import id together with typeObject 2.
     */
    private fun updateLinkExp() {

        // დაუდგინე ახალი ხარჯი ნაწილს
        for (idxExp in expenses.indices) {
            for (idxExpPart in expParts.indices) {
                // The idExpense == 0 test keeps the first link made, and importId > 0 prevents
                // expenses without an import id from matching items that lack one.
                if (expenses[idxExp].importId == expParts[idxExpPart].importIdExpense) if(expParts[idxExpPart].idExpense == 0 && expenses[idxExp].importId > 0) {
                    expParts[idxExpPart].idExpense = expenses[idxExp].id
                }
            }

            // დაუდგინe ახალი ხარჯი ხარჯი-პატერნს
            for (idxExpPat in expPatterns.indices) {
                if (expenses[idxExp].importId == expPatterns[idxExpPat].importIdExpense) if(expPatterns[idxExpPat].idExpense == 0 && expenses[idxExp].importId > 0) {
                    expPatterns[idxExpPat].idExpense = expenses[idxExp].id
                }
                // Fallback for expense-patterns with no importIdExpense: importOrderExpense is
                // taken as a position in expenses, so a value of 3 links to expenses[3].id.
                if (idxExp == expPatterns[idxExpPat].importOrderExpense && expPatterns[idxExpPat].idExpense == 0 && expPatterns[idxExpPat].importIdExpense == 0) {
                    expPatterns[idxExpPat].idExpense = expenses[idxExp].id
                }
            }

            // დაუდგინე ახალი ხარჯი სურათს
            for (idxImage in images.indices) {
                if (images[idxImage].importIdObject == expenses[idxExp].importId &&
                    images[idxImage].typeObject == 2) {
                    images[idxImage].idObject = expenses[idxExp].id
                }
            }


        }
    }

    /**
     * Only expense-patterns already linked to an expense (idExpense != 0) and reported as new by
     * foundExist() are added.
     */
    private fun importExpPatAll() {
        for (expPat in expPatterns) {
            if (expPat.idExpense != 0) {
                if (expPat.foundExist() == 0) {
                    expPat.add()
                    importCntExpPat ++
                }
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    //------ ნაწილები ----------------------------------------------------------------------------------------------------------

    private fun deletePart(idVehicle: Int) {
        // Deletes parts with the selection "vehicle=?", bound to the vehicle id as a string.
        val vehicle = idVehicle.toString()
        FactoryPart.delPartAll(context, "vehicle=?", vehicle)
    }

    private fun deletePartAll() {
        FactoryPart.delPartAll(context)
    }

    /**
     * Copies each part's database id into expense-parts by importIdPart, into notifies whose
     * source is PART, and into images with typeObject 3.
     */
    private fun updateLinkPart() {

        // დაუდგინე ახალი ნაწილი ხარჯს
        for (idxPart in parts.indices) {
            for (idxExpPart in expParts.indices) {
                if (parts[idxPart].importId == expParts[idxExpPart].importIdPart) {
                    expParts[idxExpPart].idPart = parts[idxPart].id
                }
            }

            // დაუდგინe ახალი ნაწილი შეტყობინებას
            for (idxNotify in notifies.indices) {
                // The source check keeps a pattern or note with an equal import id from taking
                // this link.
                if (notifies[idxNotify].eventSrc == SourceEvent.PART) if (parts[idxPart].importId == notifies[idxNotify].importIdParent) {
                    notifies[idxNotify].idParent = parts[idxPart].id
                }
            }

            // დაუდგინe ახალი ნაწილი სურათს
            for (idxImage in images.indices) {
                if (images[idxImage].importIdObject == parts[idxPart].importId &&
                    images[idxImage].typeObject == 3) {
                    images[idxImage].idObject = parts[idxPart].id
                }
            }
        }
    }

    /**
     * Adds every part without a duplicate check; parts with idVehicle 0 count as common and the
     * others count as vehicle-bound.
     */
    private fun importPartAll() {
        for (part in parts) {
            part.add()
            if (part.idVehicle == 0) importCntPart ++
            else importCntPartVeh ++
        }
    }

    /**
     * Same filter as importPatCheck: only parts of the given vehicle, with 0 meaning common parts,
     * and only ones foundExist() reports as new.
     */
    private fun importPartCheck(idVehicle: Int) {
        for (part in parts) {
            if(part.idVehicle == idVehicle) {
                if (part.foundExist() == 0) {
                    part.add()

                    if (idVehicle == 0) importCntPart ++
                    else importCntPartVeh ++
                }
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    //------ შენიშვნები --------------------------------------------------------------------------------------------------------

    private fun deleteNote(idVehicle: Int) {
        val vehicle = idVehicle.toString()
        FactoryNote.delNoteAll(context, "vehicle=?", vehicle)
    }

    private fun deleteNoteAll() {
        FactoryNote.delNoteAll(context)
    }

    /**
     * Only notes whose idVehicle equals the argument are added, and only when foundExist() returns
     * 0; the argument 0 selects only common notes.
     */
    private fun importNoteCheck(idVehicle: Int) {
        for (note in notes) {
            if(note.idVehicle == idVehicle) {
                if(note.foundExist() == 0) {
                    note.add()

                    if (idVehicle == 0) importCntNote ++
                    else importCntNoteVeh ++
                }
            }
        }
    }

    /**
     * Adds every note with needRecalcMileage cleared, then counts it as common or vehicle-bound
     * depending on its idVehicle.
     */
    private fun importNoteAll() {
        for (note in notes) {
            note.needRecalcMileage = false
            note.add()

            if (note.idVehicle == 0) importCntNote ++
            else importCntNoteVeh ++
        }
    }

    /**
     * Copies each note's database id into notifies whose source is NOTE and into images with
     * typeObject 4, matched by import id.
     */
    private fun updateLinkNote() {

        // დაუდგინe ახალი შენიშვნა შეტყობინებას
        for (idxNote in notes.indices) {
            for (idxNotify in notifies.indices) {
                if (notifies[idxNotify].eventSrc == SourceEvent.NOTE) if (notes[idxNote].importId == notifies[idxNotify].importIdParent) {
                    notifies[idxNotify].idParent = notes[idxNote].id
                }
            }

            // დაუდგინe ახალი შენიშვნა სურათს
            for (idxImage in images.indices) {
                if (images[idxImage].importIdObject == notes[idxNote].importId &&
                    images[idxImage].typeObject == 4) {
                    images[idxImage].idObject = notes[idxNote].id
                }
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    //------ შეტყობინებები ---------------------------------------------------------------------------------------------------

    private fun deleteNotify(idVehicle: Int) {
        val vehicle = idVehicle.toString()
        FactoryNotify.deleteNotifyAll(context, "vehicle=?", vehicle)
    }

    private fun deleteNotifyAll() {
        FactoryNotify.deleteNotifyAll(context)
    }

    /**
     * Filters by vehicle and by foundExist() in the same way as importNoteCheck.
     */
    private fun importNotifyCheck(idVehicle: Int) {
        for (notify in notifies) {
            if(notify.idVehicle == idVehicle) {
                if (notify.foundExist() == 0) {
                    notify.add()
                    // generateLastId is called on each notify right after its add().
                    notify.generateLastId()

                    if (idVehicle == 0) importCntNotify ++
                    else importCntNotifyVeh ++
                }
            }
        }
    }

    /**
     * Adds every notify without a duplicate check, calling generateLastId after each add.
     */
    private fun importNotifyAll() {
        for (notify in notifies) {
            notify.add()
            notify.generateLastId()

            if (notify.idVehicle == 0) importCntNotify ++
            else importCntNotifyVeh ++
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    //------ "fuel-type" ----------------------------------------------------------------------------------------------------------------

    private fun deleteFuelTypeAll() {
        FactoryFuelType.delFuelTypeAll(context)
    }

    /**
     * Adds fuel types that foundExist() reports as new, then requeries the fuel type list whether
     * or not anything was added.
     */
    private fun importFuelTypeCheck() {
        for (idx in fuelTypes.indices) {
            if (fuelTypes[idx].foundExist() == 0) {
                fuelTypes[idx].add()
                importCntFuelType ++
            }
        }
        FactoryFuelType.requeryFuelTypeList(context)
    }

    /**
     * Adds every fuel type without a duplicate check; importData calls this only after deleting
     * the stored ones.
     */
    private fun importFuelTypeAll() {
        for (idx in fuelTypes.indices) {
            fuelTypes[idx].add()
            importCntFuelType ++
        }
        FactoryFuelType.requeryFuelTypeList(context)
    }

    /**
     * Must run after the fuel types are added, since it copies their new ids into refills.
     */
    private fun updateLinkFuelType() {

        // დაუდგინe ახალი საწვავის ტიპი გასამართს
        for (idxFuelType in fuelTypes.indices) {
            for (idxFuel in refills.indices) {
                // Refills whose importIdFuelType matches no fuel type keep idFuelType as it was,
                // and defineFuelType later handles those still at 0.
                if (fuelTypes[idxFuelType].importId == refills[idxFuel].importIdFuelType) {
                    refills[idxFuel].idFuelType = fuelTypes[idxFuelType].id
                }
            }
        }

    }
    //------------------------------------------------------------------------------------------------------------------

    //------ images ----------------------------------------------------------------------------------------------------------------

    private fun deleteImageAll() {
        // Clears all stored images through FactoryImage.
        FactoryImage.delImageAll(context)
    }

    /**
     * Adds images that foundExist() reports as new; an image's idObject is whatever the link steps
     * assigned before this call.
     */
    private fun importImageCheck() {
        for (idx in images.indices) {
            if (images[idx].foundExist() == 0) {
                images[idx].add()

                importCntImage ++
            }
        }
    }

    /**
     * Adds every image without a duplicate check.
     */
    private fun importImageAll() {
        for (idx in images.indices) {
            images[idx].add()

            importCntImage ++
        }
    }

    private fun updateLinkImage() {
        // image links are set by the other updateLink* functions
    }
    //------------------------------------------------------------------------------------------------------------------

    //------ "money-type" ----------------------------------------------------------------------------------------------------------------

    private fun deleteMoneyTypeAll() {
        FactoryMoneyType.delMoneyTypeAll(context)
    }

    /**
     * Adds money types that foundExist() reports as new; unlike fuel types, no list requery
     * follows.
     */
    private fun importMoneyTypeCheck() {
        for (idx in moneyTypes.indices) {
            if (moneyTypes[idx].foundExist() == 0) {
                moneyTypes[idx].add()
                importCntMoneyType ++
            }
        }
    }

    /**
     * Adds every money type without a duplicate check; importData calls this right after
     * deleteMoneyTypeAll.
     */
    private fun importMoneyTypeAll() {
        for (idx in moneyTypes.indices) {
            moneyTypes[idx].add()
            importCntMoneyType ++
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    //------ ხარჯები ---------------------------------------------------------------------------------------------------------------

    private fun deleteExp(idVehicle: Int) {
        // Deletes expenses with the selection "vehicle=?", bound to the vehicle id as a string.
        val vehicle = idVehicle.toString()
        FactoryExpense.deleteExpenseAll(context, "vehicle=?", vehicle)
    }

    private fun deleteExpAll() {
        FactoryExpense.deleteExpenseAll(context)
    }

    private fun deleteExpPartAll() {
        FactoryExpPart.delExpPartAll(context)
    }

    /**
     * Adds expense-parts that are linked to an expense and not yet stored; these adds do not raise
     * importCntExpPart.
     */
    private fun importExpPart() {
        for (part in expParts) {
            if(part.idExpense != 0) if (part.foundExist() == 0) part.add()
        }
    }

    /**
     * Adds every expense-part without checking for a link or duplicate, and counts each one.
     */
    private fun importExpPartAll() {
        for (idx in expParts.indices) {
            expParts[idx].add()
            importCntExpPart ++
        }
    }

    private fun deleteExpPatAll() {
        FactoryExpPat.delExpPatAll(context)
    }

    /**
     * Here idVehicle 0 means every expense regardless of vehicle, unlike the pattern, part, note
     * and notify checks, where 0 selects only common items.
     */
    private fun importExpCheck(idVehicle: Int) {
        for (idx in expenses.indices) {
            if (expenses[idx].idVehicle == idVehicle || idVehicle == 0) {
                if(expenses[idx].foundExist() == 0) {
                    expenses[idx].needRecalcMileage = false
                    expenses[idx].add()

                    importCntExp++
                }
            }
        }
    }

    /**
     * Adds every expense with needRecalcMileage cleared, without a duplicate check.
     */
    private fun importExpAll() {
        for (idx in expenses.indices) {
            expenses[idx].needRecalcMileage = false
            expenses[idx].add()
            importCntExp ++
        }
    }

    /**
     * For each expense, findPats and findParts are called and the record is then saved with
     * update() rather than added.
     */
    private fun updateExpAll() {
        for (idx in expenses.indices) {
            expenses[idx].needRecalcMileage = false
            expenses[idx].findPats()
            expenses[idx].findParts()
            expenses[idx].update()
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    //------ საწვავი -----------------------------------------------------------------------------------------------------------------

    private fun deleteFuel(idVehicle: Int) {
        // Deletes refills with the selection "vehicle=?", bound to the vehicle id as a string.
        val vehicle = idVehicle.toString()
        FactoryRefill.deleteRefillAll(context, "vehicle=?", vehicle)
    }

    private fun deleteFuelAll() {
        FactoryRefill.deleteRefillAll(context)
    }

    /**
     * As with expenses, idVehicle 0 takes refills of every vehicle; others are limited to the
     * given vehicle, and only those foundExist() reports as new are added.
     */
    private fun importFuelCheck(idVehicle: Int) {
        for (idx in refills.indices) {
           if (refills[idx].idVehicle == idVehicle || idVehicle == 0) {
               if(refills[idx].foundExist() == 0) {
                   refills[idx].needRecalcMileage = false
                   refills[idx].add()
                    importCntFuel++
                }
           }
        }
    }

    /**
     * Adds every refill without a duplicate check; importData runs this right after deleteFuelAll
     * and defineFuelType.
     */
    private fun importFuelAll() {
        for (idx in refills.indices) {
            refills[idx].needRecalcMileage = false
            refills[idx].add()
            importCntFuel++
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    // vehicles ---------------------------------------------------------------------------------------------------------------

    private fun deleteVehAll() {
        // Removes every stored vehicle through FactoryVehicle.deleleAll.
        FactoryVehicle.deleleAll(context)
    }

    /**
     * Adds every file vehicle; updateLinkVeh then reads the id each vehicle holds.
     */
    private fun importVehAll() {
        for (idx in vehicles.indices) {
            vehicles[idx].add()
            importCntVeh ++
        }
    }

    /**
     * Adds one vehicle and counts it; importData reads vehicle.id afterwards.
     */
    private fun importVeh(vehicle: ItemVehicle) {
        vehicle.add()
        importCntVeh ++
    }


    /**
     * Saves the file vehicle's data over an existing record and does not count it as imported.
     */
    private fun updateVeh(veh_id: Int, vehicle: ItemVehicle) {
        // The stored vehicle's id replaces the file one, so update() targets that record and later
        // links point to it.
        vehicle.id = veh_id
        vehicle.update()
    }

    /**
     * Links items to vehicles by comparing their importVehicleName with the vehicle title,
     * ignoring case. Images are the exception and are matched by import id with typeObject 1. When
     * two vehicles share a title, the later one in the list wins because its id is written last.
     */
    private fun updateLinkVeh() {
        for (i in vehicles.indices) {
            //------ დაუდგინe ახალი მანქანა პატერნს
            for (j in patterns.indices) {
                // An item whose vehicle name matches no title keeps its previous idVehicle.
                if (patterns[j].importVehicleName.equals(vehicles[i].title, ignoreCase = true)) {
                    patterns[j].idVehicle = vehicles[i].id
                }
            }
            //------ ---------------------------------------
            //------ დაუდგინe ახალი მანქანა ნაწილს
            for (j in parts.indices) {
                if (parts[j].importVehicleName.equals(vehicles[i].title, ignoreCase = true)) {
                    parts[j].idVehicle = vehicles[i].id
                }
            }
            //------ ---------------------------------------
            //------ დაუდგინe ახალი მანქანა შენიშვნას
            for (j in notes.indices) {
                if (notes[j].importVehicleName.equals(vehicles[i].title, ignoreCase = true)) {
                    notes[j].idVehicle = vehicles[i].id
                }
            }
            //------ ---------------------------------------
            //------ დაუდგინe ახალი მანქანა შეტყობინებას
            for (j in notifies.indices) {
                if (notifies[j].importVehicleName.equals(vehicles[i].title, ignoreCase = true)) {
                    notifies[j].idVehicle = vehicles[i].id
                }
            }
            //------ ---------------------------------------
            //------ დაუდგინe ახალი მანქანა ხარჯს
            for (j in expenses.indices) {
                if (expenses[j].importVehicleName.equals(vehicles[i].title, ignoreCase = true)) {
                    expenses[j].idVehicle = vehicles[i].id
                }
            }
            //------ ---------------------------------------
            //------ დაუდგინe ახალი მანქანა გასამართს
            for (j in refills.indices) {
                if (refills[j].importVehicleName.equals(vehicles[i].title, ignoreCase = true)) {
                    refills[j].idVehicle = vehicles[i].id
                }
            }
            //------ ---------------------------------------
            //------ დაუდგინe ახალი მანქანა სურათს
            for (j in images.indices) {
                // Uses the vehicle's importId rather than its title, together with typeObject 1.
                if (images[j].importIdObject == vehicles[i].importId &&
                    images[j].typeObject == 1) {
                    images[j].idObject = vehicles[i].id
                }
            }
            //------ ---------------------------------------
            //------ დაუდგინe ახალი მანქანა გვერდებს
            for (j in pages.indices) {
                if (pages[j].importVehicleName.equals(vehicles[i].title, ignoreCase = true)) {
                    pages[j].idVehicle = vehicles[i].id
                }
            }
            //------ ---------------------------------------
            //------ დაუდგინe ახალი მანქანა ფილტერს
            for (j in filters.indices) {
                if (filters[j].importVehicleName.equals(vehicles[i].title, ignoreCase = true)) {
                    filters[j].idVehicle = vehicles[i].id
                }
            }
            //------ ---------------------------------------

            // დამყარდა კონექშენი შენახულ-მანქანასა და იმპორტირებულ-მანქანას შორის
            if (preferences.selectedVehicle.equals(vehicles[i].title, ignoreCase = true)) {
                // The stored selected vehicle name is matched by title, ignoring case; the
                // matching vehicle becomes current and is written to the vehicle preferences.
                FactoryVehicle.setCurrentVehicleId(context, vehicles[i].id)
                AppSett.writeVehiclePreferences(context)

                // Cleared only when a title matched the stored selection.
                AddData.needSelectLastVehicle = false
            }
        }
    }
    //------------------------------------------------------------------------------------------------------------------

    // ----- Preferences ---------------------
    private fun importPreferences() {
        // Copies the fields of the loaded ItemPref into AppSett one by one; AppSett fields not
        // listed here keep their current values.
        AppSett.dateFormat = preferences.dateFormat
        AppSett.dateSeparator = preferences.dateSeparator

        AppSett.moneyRound = preferences.moneyRound

        AppSett.digitRound = preferences.digitRound
        AppSett.digitSeparator = preferences.digitSeparator
        AppSett.digitThou = preferences.digitThou

        AppSett.calcRestPeriod = preferences.calcRestPeriod
        AppSett.calcTripCost = preferences.calcTripCost

        AppSett.showDlgExitApp = preferences.showDlgExitApp
        AppSett.showConsumptionTrue = preferences.showConsumptionTrue

        AppSett.refuelsBarShow = preferences.showRefillsBars
        AppSett.refuelsTripCostShow = preferences.showRefillsTripCost

        AppSett.settMileagePrediction = preferences.settMileagePrediction

        AppSett.theme = preferences.theme
        AppSett.animationEnabled = preferences.animationEnabled
        AppSett.imageQuality = preferences.imageQuality

        // fabPosition maps to the two flags as follows: 0 gives only the floating button, 1 only
        // the bar, 2 both, and any other value neither.
        AppSett.showFabAdd = (preferences.fabPosition == 0 ||
                                preferences.fabPosition == 2)
        AppSett.showBarAdd = (preferences.fabPosition == 1 ||
                                preferences.fabPosition == 2)

        AppSett.cardColumnCountLandscape = preferences.cardColumnCountLandscape
        AppSett.cardColumnCountPortrait = preferences.cardColumnCountPortrait

        AppSett.eventPredictionField =  preferences.eventPredictionField
        AppSett.autoBackupFrequency = preferences.autoBackupFreq

        AppSett.valueLabelChartCountLandscape = preferences.valueLabelChartCountLandscape
        AppSett.valueLabelChartCountPortrait = preferences.valueLabelChartCountPortrait

        AppSett.profitIsPositive = preferences.profitIsPositive

        AppSett.expToPredicateMileage = preferences.expToPredicateMileage

        AppSett.checkEnteredData = preferences.checkEnteredData
        AppSett.recordAutoSubstitution = preferences.recordAutoSubstitution

        AppSett.statFirstLaunchTime = preferences.statFirstLaunchTime
        AppSett.statUserRecordsCount = preferences.statUserRecordsCount
        AppSett.statUserAppLaunchCount = preferences.statUserAppLaunchCount

        AppSett.statUserGPPageVisited = preferences.statUserGPPageVisited
        AppSett.statUserProPageOpenedCount = preferences.statUserProPageOpenedCount

    }

    // ----- Settings Cards ---------------------
    private fun importCards() {
        for (i in pages.indices) {
            pages[i].add()
        }
    }

    // ----- Settings Filter ---------------------
    private fun importFilters() {
        for (i in filters.indices) {
            filters[i].add()
        }
    }

    // ----- Menu --------------------------------
    private fun importMenus(context: Context) {

        // Stored menus are read first so imported menus can be merged into them.
        val dbMenus = FactoryMenu.getMenusForCategory(context, 0,true)

        // without any base menu the first imported one becomes base
        if (menus.size > 0)
            // If no imported menu is marked isBase, the first one is marked; an empty list is left
            // unchanged.
            if (!menus.any { it.isBase})
                menus[0].isBase = true

        // ---------- განაახლოს იგივეობა, დააკავშიროს parent-ები ------
        for (dbIndex in dbMenus.indices) {
            for (mIndex in menus.indices) {
                // A stored menu matches an imported one only when both place and title are equal.
                if (dbMenus[dbIndex].place == menus[mIndex].place && dbMenus[dbIndex].title == menus[mIndex].title) {

                    // The stored record keeps its own id, and every other field shown here is
                    // overwritten from the imported menu before update().
                    dbMenus[dbIndex].isBase = menus[mIndex].isBase
                    dbMenus[dbIndex].isVisible = menus[mIndex].isVisible
                    dbMenus[dbIndex].position = menus[mIndex].position
                    dbMenus[dbIndex].idParent = menus[mIndex].idParent
                    dbMenus[dbIndex].importedIdParent = menus[mIndex].importedIdParent
                    dbMenus[dbIndex].importedId = menus[mIndex].importedId
                    dbMenus[dbIndex].update()

                    // Removing the matched imported menu keeps it from matching a second stored
                    // menu. The break is needed because the loop range was fixed before removeAt
                    // shifted the list.
                    menus.removeAt(mIndex)
                    break
                }
            }
        }

        // ---------- დაუბიძოს ჩაილდ-ები ---------
        for (parent in dbMenus) {
            // For each stored menu, collects the stored menus whose importedIdParent equals its
            // importedId, so parent links can be rebuilt from import ids.
            val listChild = ArrayList<ItemMenu>()
            for (item in dbMenus) {
                // Menus with importedIdParent 0 are never collected as children, so they keep
                // their idParent.
                if (item.importedIdParent != 0)
                    if (parent.importedId == item.importedIdParent) listChild.add(item)
            }

            for (child in listChild) {
                // The parent's database id replaces the imported parent reference, and each child
                // is saved at once.
                child.idParent = parent.id
                child.update()
            }

        }
    }


    //------------------------------------------------------------------------------------------------------------------
    // CSV import -----------------------------------------------------------------------
    fun isOwnCsvFormat(line: String) : Boolean {
        /* Check for the own csv format markers */

        return line.contains("### CE") || line.contains("### FM")

    }
}
