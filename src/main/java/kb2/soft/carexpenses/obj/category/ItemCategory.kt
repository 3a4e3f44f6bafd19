/*
 * Holds one expense category and moves it between a database cursor, the shared Item save and
 * delete steps, and a text export and import format. readFields fills the fields from a cursor,
 * parse fills them from header and value string arrays, and getFields writes them back out as
 * text. Saving, updating and deleting go through FactoryCategory, while checkCount and checkDelete
 * ask FactoryPattern how many rows refer to this category's id. initFields and prepareFields pass
 * title and subTitle through opposite UtilString calls, and getFields runs prepareFields itself.
 */
package kb2.soft.carexpenses.obj.category

import android.content.Context
import android.database.Cursor
import android.graphics.drawable.Drawable

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.interfaces.ItemListInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.tool.toIntOrDefault
import kb2.soft.carexpenses.tool.UtilString

class ItemCategory(context: Context) : Item(context), ItemListInterface, ItemExportInterface, Cloneable {
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any  = super.clone()

//list
    override var id: Int =0
    override var title: String = ""
    override var subTitle: String = ""
    override var progress: Float = -1f
    override var color: Int = -1
    override var colorCode: Int=0
    override val itemModificator: Int = -1
    override var avatarResId: Int = -1
    /**
     * A non-empty title gives its first character. An empty title shows "?".
     */
    override val avatarString: String
        get() = if (title.length >0) title.substring(0, 1)
                else "?"
    override val avatarResBase: String? =null
    override val avatarLayoutResId: Int = R.drawable.round_layout
    override val periodWhen: Int = -1
    override var childCount: Int =0
    override val imageCount: Int=0
    override val subItems: List<ItemListInterface>? = null
    override val subTitleHighLight: BooleanArray? = null

    /**
     * Filled only by parse from the "_id" column. parse leaves id alone, and getFields exports id
     * rather than this value.
     */
    var importId = 0
    var statI = 0
    var statIncluded: Int=1
    var fuelIncludes: Int = 0
    var expenseType = 1
    init {
        objectType = 6
    }

    /**
     * Reads seven consecutive columns, starting at offset, in this exact order. The caller's query
     * must place the category columns there; for example, offset 3 reads id from column 3 and
     * fuelIncludes from column 9.
     */
    override fun readFields(cursor: Cursor,  offset: Int) {
        var fieldNum = offset
        id = cursor.getInt(fieldNum++)
        title = cursor.getString(fieldNum++)
        subTitle = cursor.getString(fieldNum++)
        expenseType = cursor.getInt(fieldNum++)
        colorCode = cursor.getInt(fieldNum++)
        statIncluded = cursor.getInt(fieldNum++)
        fuelIncludes = cursor.getInt(fieldNum++)
    }

    override fun getChildCountText(context: Context): String?  {
        return null;
    }

    override fun getAvatarDrawable(context: Context): Drawable? = null

    override fun getSubTitles(context: Context): Array<String>? = null

    /**
     * childCount becomes the size of the list FactoryPattern returns for rows whose id_category
     * equals this id.
     */
    override fun checkCount() {
        val filter= arrayOf(id.toString())
        val uniqueSet= FactoryPattern.getFilteredSorted(context, "_id", "id_category=? ", filter)
        childCount = uniqueSet.size
    }

    override fun addSubjects()  = Unit

    override fun updateSubjects()  = Unit

    override fun deleteSubjects()  = Unit

    override fun addObject() {
        FactoryCategory.addCat(context, this)
    }

    override fun initFields() {
        title=UtilString.showNewLine(title)
        subTitle=UtilString.showNewLine(subTitle)
    }

    override fun checkFields() {
        // A category with fuelIncludes 1 always ends up with statIncluded 1; otherwise
        // statIncluded keeps its value.
        statIncluded = if(fuelIncludes == 1) 1 else statIncluded
    }

    override fun checkDelete(): Int {
        // Returns 3 when fuelIncludes is 1, without counting anything. Otherwise it refreshes
        // childCount and returns 1 if any row refers to this category, else 0. For example,
        // fuelIncludes 0 with two linked rows gives 1.
        return if(fuelIncludes==1) 3
               else {
                    checkCount()
                    if (childCount > 0) 1
                    else 0
               }
    }

    override fun initFieldFull() = Unit

    override fun prepareFields() {
        title=UtilString.hideNewLine(title)
        subTitle=UtilString.hideNewLine(subTitle)
    }

    override fun updateObject() {
        FactoryCategory.updateCat(context, this)
    }

    override fun deleteObject() {
        FactoryCategory.delCat(context, id)
    }

    /**
     * Looks for a stored category whose title and subTitle match ignoring case and whose
     * colorCode, statIncluded and fuelIncludes match exactly; expenseType is not compared. On the
     * first match it copies that id into this item and returns it; 0 means no match.
     */
    override fun foundExist(): Int {
        val itemList = FactoryCategory.getAll(context)
        for (item in itemList) {
            if (item.title.equals(title, ignoreCase = true) &&
                item.subTitle.equals(subTitle, ignoreCase = true)) {
                if ( item.colorCode!=colorCode ) continue
                if ( item.statIncluded!=statIncluded ) continue
                if ( item.fuelIncludes!=fuelIncludes ) continue
                var found=item.id
                id=item.id
                return found
            }
        }
        return 0
    }

    override fun generateLastId()  {
        id=FactoryCategory.getLastId(context)
    }

    /**
     * Pairs header[i] with values[i] by position, trims both, and assigns fields by
     * case-insensitive key. Unknown keys are skipped, and headers past the last value are ignored.
     * For example, header [_id, name, color] with values [7, " Oil "] sets importId from "7" and
     * title to "Oil", and leaves colorCode unchanged. Returns false only when either array is
     * empty.
     */
    override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
        if (header.size!=0 && values.size!=0 ) {
            for (i in header.indices) {
                if (i<=values.size- 1) {
                    val value = values[i].trim { it <= ' ' }
                    val key = header[i].trim { it <= ' ' }
                    when {
                        key.equals("_id", ignoreCase = true) -> importId = value.toIntOrDefault()
                        key.equals("name", ignoreCase = true) -> title = value
                        key.equals("comment", ignoreCase = true) -> subTitle = value
                        key.equals("color", ignoreCase = true) -> colorCode = value.toIntOrDefault()
                        key.equals("stat_included", ignoreCase = true) -> statIncluded =value.toIntOrDefault()

                        key.equals("fuel_includes", ignoreCase = true) -> fuelIncludes = value.toIntOrDefault()
                        // An empty expense_type value falls back to 1, the field's initial value.
                        key.equals("expense_type", ignoreCase = true) -> expenseType = if (value.isNotEmpty()) value.toIntOrDefault() else 1
                        else -> {
                        }
                    }
                }
            }
            return true
        }
        return false
    }


    override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {
        // Changes title and subTitle in place, so they keep the exported form after this returns
        // until initFields runs. The header line is added only when wantHeader is true.
        prepareFields()
        var result = StringBuilder()
        if (wantHeader) result.append("### category info", "\r\n")
        result.append(
        UtilString.getField("_id",             id, wantHeader),
                    UtilString.getField("name                                              ",          title, wantHeader),
                    UtilString.getField("comment                                            ",       subTitle, wantHeader),
                    UtilString.getField("color",          colorCode, wantHeader),
                    UtilString.getField("stat_included",           statIncluded, wantHeader),
                    UtilString.getField("fuel_includes",           fuelIncludes, wantHeader),
                    UtilString.getFieldLast("expense_type", expenseType, wantHeader),
                    "\r\n"
        )
        return result
    }
}
