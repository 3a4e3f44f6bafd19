/*
 * Keeps a vehicle part record that is read from a database cursor, saved, updated and deleted
 * through FactoryPart, with its images stored through FactoryImage, and written to or read from
 * delimited text. The core logic is checkCount, which walks the part's linked expense-part records
 * in mileage order to work out purchased and spent counts, installed status, mileage driven while
 * installed, and depreciation. It writes the part back only when the stored mileage or
 * depreciation changes. initFields runs only the linked-record count, while initFieldFull runs the
 * full balance and then loads the images. Text import fills the import fields and the stored
 * columns, but the derived mileage and depreciation are left for checkCount.
 */
package kb2.soft.carexpenses.obj.part

import android.content.Context
import android.database.Cursor
import android.graphics.drawable.Drawable

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.exppart.FactoryExpPart
import kb2.soft.carexpenses.obj.exppart.ItemExpPart
import kb2.soft.carexpenses.obj.image.FactoryImage
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilString
import kb2.soft.carexpenses.tool.toIntOrDefault

/**
 * Extends the Item base class with the list-row and export interfaces; objectType 3 tags this
 * part's images in FactoryImage.
 */
open class ItemPart(context: Context) : Item(context),
    ItemListInterface,
    ItemExportInterface {

    override var id: Int = 0
    var idVehicle: Int = 0
    var idCategory: Int = 0
    override var title: String = ""
    override var subTitle: String = ""
    override var childCount: Int = 0
    override var avatarResId: Int = 0
    override var avatarString: String? = null
    override val subTitleHighLight: BooleanArray? = null
    override var subItems: List<ItemListInterface>? = null
    override val itemModificator = -1
    override val avatarLayoutResId = R.drawable.square_layout
    override val avatarResBase = "ic_cat_000"
    override val colorCode = -1
    override val periodWhen = -1

    var images: MutableList<ItemImage> = ArrayList()
    var importId: Int = 0
    var importVehicleName = ""
    var importIdVehicle: Int = 0
    var importVehicleFound: Boolean = false
    /**
     * Running quantities from linked expense parts; countTotal is countIn minus countOut.
     */
    var countTotal: Float = 0.toFloat()
    var countIn: Float = 0.toFloat()
    var countOut: Float = 0.toFloat()
    /**
     * Only checkCount(true) changes this, and it assigns only STATUS_REMOVED or STATUS_INSTALLED.
     */
    var installedStatus = STATUS_REMOVED
    var isReusable: Int = 0
    var recycleMileage: Int = 0
    var basicMileage: Int = 0
    var totalMileage: Int = 0
    var depreciation: Int = 0
    var isInstalledAtPurchase: Int = 0
    var showAtEventsAlways: Int = 0

    val status: String
        get() = getStatus(context, installedStatus)

    init {
        // Each image's typeObject is set to this value, and images are looked up and deleted by
        // the pair (id, objectType).
        objectType = 3
    }

    override fun getSubTitles(context: Context): Array<String>? {
        return null
    }

    override fun getAvatarDrawable(context: Context): Drawable? {
        return null
    }

    /**
     * Always the selection color; the value passed to the setter is stored but not returned.
     */
    override var color: Int = 0
        get() {
            return AppConst.colorSelection
        }

    override fun getChildCountText(context: Context): String? {
        return null
    }

    override var progress: Float = 0.toFloat()
        get() {
            // Reusable parts with a recycle mileage report depreciation capped at 100, so 135
            // gives 100f; any other part gives -1f. The stored backing value is ignored.
            return if (isReusable == 1 && recycleMileage > 0) {
                if (depreciation <= 100)
                    depreciation.toFloat()
                else
                    100f
            } else {
                -1f
            }
        }

    override val imageCount: Int
        get() = images.size

    override fun checkCount() {

    }

    override fun checkFields() {

    }

    // Counts linked expense parts; with calcBalance also recomputes counts, mileage and depreciation
    private fun checkCount(calcBalance: Boolean) {
        // These values are snapshotted so that update() runs only when a persisted derived field
        // actually changes.
        var oldTotalMileage = totalMileage
        var oldDepreciation = depreciation

        var part: ItemExpPart
        var afterReinstall: Boolean
        // Parts bound to another vehicle skip the whole recount, so childCount and the balances
        // keep their previous values.
        if (idVehicle == 0 || idVehicle == FactoryVehicle.getCurrentVeh(context).id) {
            val args = arrayOf(id.toString())
            // The expense parts are sorted by expense mileage, so install and removal events are
            // replayed in odometer order.
            val parts = FactoryExpPart.getFilteredSorted(context, "e.mileage", "ep.id_part=? ", args)
            childCount = parts.size
            if (calcBalance) {
                countIn = 0f
                countOut = 0f
                // The installed mileage is accumulated as the base mileage minus each install
                // reading plus each removal reading. For example, 1000 base, installed at 20000
                // and removed at 35000, gives 16000.
                totalMileage = basicMileage
                afterReinstall = false
                if (isInstalledAtPurchase == 1) {
                    // A part fitted at purchase counts as installed from the first recorded
                    // mileage.
                    totalMileage -= AddData.calcExp.allFirstMileage
                    installedStatus = STATUS_INSTALLED
                    afterReinstall = true
                }
                for (i in parts.indices) {
                    part = parts[i]
                    // Each record is refreshed before its mileage and counts are read.
                    part.updateExpInfo()
                    // Records with zero mileage change no status or mileage, but their quantities
                    // still count below.
                    if (part.mileage != 0) {
                        // Code 1 removes the part only while it is installed, and code 2 installs
                        // it only while it is removed, so repeated events are ignored.
                        if (part.isInstalled == 1 && afterReinstall) {
                            installedStatus = STATUS_REMOVED
                            totalMileage += part.mileage
                            afterReinstall = false
                        }
                        if (part.isInstalled == 2 && !afterReinstall) {
                            installedStatus = STATUS_INSTALLED
                            totalMileage -= part.mileage
                            afterReinstall = true
                        }
                        // Code 3 starts a new life: the accumulated mileage, including
                        // basicMileage, is dropped and counting restarts at this reading.
                        if (part.isInstalled == 3) {
                            installedStatus = STATUS_INSTALLED
                            totalMileage = 0
                            totalMileage = 0 - part.mileage
                            afterReinstall = true
                        }
                    }
                    countIn += part.countIn
                    countOut += part.countOut
                }
                countTotal = countIn - countOut
                // A part still installed is closed at the last recorded mileage. Continuing the
                // example, a reinstall at 50000 with a last mileage of 60000 gives 16000 - 50000 +
                // 60000 = 26000.
                if (afterReinstall) {
                    totalMileage += AddData.calcExp.allLastMileage
                }

                if (recycleMileage > 0) {
                    // This is an integer percent that truncates and is not capped, so 26000 * 100
                    // / 30000 gives 86.
                    depreciation = totalMileage * 100 / recycleMileage
                } else {
                    depreciation = 0
                }
            }

        }
        // A count-only pass never changes these two fields, so only a full balance can trigger
        // update().
        if (oldTotalMileage != totalMileage || oldDepreciation != depreciation) {
            update()
        }
    }

    override fun addObject() {
        FactoryPart.addPart(context, this)
    }

    /**
     * Each image takes this part's id, so id must already hold the saved part's id.
     */
    override fun addSubjects() {
        var i = 0
        while (i < images.size) {
            images[i].idObject = id
            images[i].typeObject = objectType
            images[i].add()
            i++
        }
    }

    override fun prepareFields() {
        // Newlines are hidden before storing or exporting, and initFields restores them when
        // reading.
        title = UtilString.hideNewLine(title)
        subTitle = UtilString.hideNewLine(subTitle)
    }

    override fun initFields() {
        checkCount(false)
        title = UtilString.showNewLine(title)
        subTitle = UtilString.showNewLine(subTitle)
    }

    override fun initFieldFull() {
        checkCount(true)
        findImages(withImages)
    }

    override fun updateObject() {
        FactoryPart.updatePart(context, this)
    }

    override fun updateSubjects() {
        // Every stored image of this part is deleted and the current list is re-added, so images
        // removed from the list disappear.
        FactoryImage.deleteImageForObject(context, id, objectType)
        var i = 0
        while (i < images.size) {
            images[i].idObject = id
            images[i].typeObject = objectType
            images[i].add()
            i++
        }
    }

    override fun checkDelete(): Int {
        // childCount is refreshed first. For a part bound to another vehicle it keeps its earlier
        // value.
        checkCount(false)
        if (childCount > 0) {
            // 2 blocks deletion whenever any expense record references the part; 0 allows it.
            return 2
        } else {
            return 0
        }
    }

    override fun deleteObject() {
        FactoryPart.delPart(context, id)
    }

    override fun deleteSubjects() {
        FactoryImage.deleteImageForObject(context, id, objectType)
    }

    override fun foundExist(): Int {
        for (item in FactoryPart.getAll(context)) {
            // Title and comment are compared ignoring case, while vehicle and avatar must match
            // exactly.
            if (item.title.equals(title, ignoreCase = true) && item.subTitle.equals(subTitle, ignoreCase = true) && item.idVehicle == idVehicle && item.avatarResId == avatarResId) {
                // The matching part's id is adopted and returned. With no match the method returns
                // 0 and leaves id unchanged.
                id = item.id
                return id
            }
        }
        return 0
    }

    override fun generateLastId() {
        id = FactoryPart.getLastId(context)
    }

    override fun readFields(cursor: Cursor, offset: Int) {
        // Reads 13 consecutive columns starting at offset, so the query's column order must match
        // this sequence.
        var i = offset
        id = cursor.getInt(i++)
        idVehicle = cursor.getInt(i++)
        idCategory = cursor.getInt(i++)
        title = cursor.getString(i++)
        subTitle = cursor.getString(i++)
        avatarResId = cursor.getInt(i++)
        isReusable = cursor.getInt(i++)
        recycleMileage = cursor.getInt(i++)
        basicMileage = cursor.getInt(i++)
        isInstalledAtPurchase = cursor.getInt(i++)
        showAtEventsAlways = cursor.getInt(i++)
        totalMileage = cursor.getInt(i++)
        depreciation = cursor.getInt(i)
    }

    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        // This changes title and subTitle in place, replacing their newlines.
        prepareFields()
        var s = ""
        if (wantHeader) {
            val vehArr: String
            if (forAll) {
                vehArr = ""
            } else {
                // When forAll is false, vehicleName must be non-null here and below.
                vehArr = " (${vehicleName!!})"
            }
            s = "### parts info" + vehArr + "\r\n"
        }
        s += UtilString.getField("_id", id, wantHeader)
        if (!forAll) {
            s += UtilString.getField("vehicle", vehicleName!!, wantHeader)
        }
        // The padded names still import, because parse trims whitespace from each header before
        // comparing.
        s += UtilString.getField("name                                              ", title, wantHeader)
        s += UtilString.getField("comment                                              ", subTitle, wantHeader)
        s += UtilString.getField("avatar", avatarResId, wantHeader)
        s += UtilString.getField("reusable", isReusable, wantHeader)
        s += UtilString.getField("installed_at_puchase", isInstalledAtPurchase, wantHeader)
        s += UtilString.getField("show_at_events_always", showAtEventsAlways, wantHeader)
        s += UtilString.getField("recycle_mileage", recycleMileage, wantHeader)
        s += UtilString.getField("basic_mileage", basicMileage, wantHeader)
        s += UtilString.getField("total_mileage", totalMileage, wantHeader)
        // total_mileage and deprecation are exported but never read back by parse.
        s += UtilString.getFieldLast("deprecation", depreciation, wantHeader) + "\r\n"
        return StringBuilder(s)
    }

    override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
        // Returns true whenever both arrays are non-empty, even if no header matched.
        if (header.isNotEmpty() && values.isNotEmpty()) {
            var i = 0
            while (i < header.size) {
                // Headers without a matching value are skipped.
                if (i <= values.size - 1) {
                    var finded_one = false
                    var finded_two = false
                    var s_one = values[i]
                    var s_two = header[i]
                    // trim characters <= ' ' from both ends
                    var start_pos = 0
                    var end_pos = s_one.length - 1
                    // The first phase advances start_pos to the first non-space character. Once it
                    // finds one, the loop moves end_pos back to the last non-space character.
                    while (start_pos <= end_pos) {
                        val selectChar = s_one[if (!finded_one) start_pos else end_pos].code <= 32
                        if (!finded_one) if (!selectChar) finded_one = true else start_pos++
                        else if (!selectChar) break else end_pos--
                    }
                    s_one = s_one.subSequence(start_pos, end_pos + 1).toString()
                    start_pos = 0
                    end_pos = s_two.length - 1
                    while (start_pos <= end_pos) {
                        val selectChar = s_two[if (!finded_two) start_pos else end_pos].code <= 32
                        if (!finded_two) if (!selectChar) finded_two = true else start_pos++
                        else if (!selectChar) break else end_pos--
                    }
                    s_two = s_two.subSequence(start_pos, end_pos + 1).toString()
                    // _id is tested outside the else-if chain below, but no header can match both.
                    if (s_two.equals("_id", ignoreCase = true)) {
                        importId = s_one.toInt()
                    }
                    if (s_two.equals("vehicle", ignoreCase = true)) {
                        if (s_one.isNotEmpty()) {
                            importVehicleName = s_one
                        } else {
                            // An empty vehicle name is recorded as "0".
                            importVehicleName = "0"
                        }
                    } else if (s_two.equals("name", ignoreCase = true)) {
                        title = s_one
                    } else if (s_two.equals("comment", ignoreCase = true)) {
                        subTitle = s_one
                    } else if (s_two.equals("avatar", ignoreCase = true)) {
                        avatarResId = s_one.toIntOrDefault()
                    } else if (s_two.equals("reusable", ignoreCase = true)) {
                        isReusable = s_one.toIntOrDefault()
                    } else if (s_two.equals("installed_at_puchase", ignoreCase = true)) {
                        isInstalledAtPurchase = s_one.toIntOrDefault()
                    } else if (s_two.equals("show_at_events_always", ignoreCase = true)) {
                        showAtEventsAlways = s_one.toIntOrDefault()
                    } else if (s_two.equals("recycle_mileage", ignoreCase = true)) {
                        recycleMileage = s_one.toIntOrDefault()
                    } else if (s_two.equals("basic_mileage", ignoreCase = true)) {
                        basicMileage = s_one.toIntOrDefault()
                    }
                }
                i++
            }
            return true

        } else {
            return false
        }
    }

    private fun findImages(withImages: Boolean) {
        // The current list is replaced with the stored images; withImages is passed on to
        // FactoryImage.getFiltered.
        images = FactoryImage.getFiltered(context, id, objectType, withImages).toMutableList()
    }

    companion object {
        const val STATUS_NOT_CHANGED = 0
        const val STATUS_REMOVED = 1
        const val STATUS_REINSTALLED = 2
        const val STATUS_INSTALLED = 3

        /**
         * Any code other than removed, reinstalled or installed, including STATUS_NOT_CHANGED,
         * maps to the not-changed text.
         */
        fun getStatus(context: Context, status: Int): String {
            var result = ""
            when (status) {
                STATUS_REMOVED -> result = context.resources.getString(R.string.part_removed)
                STATUS_REINSTALLED -> result = context.resources.getString(R.string.part_reinstalled)
                STATUS_INSTALLED -> result = context.resources.getString(R.string.part_installed)
                else -> result = context.resources.getString(R.string.part_not_changed)
            }
            return result
        }
    }
}
