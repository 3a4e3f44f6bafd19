/*
 * Declares text export of an item's fields and parsing an item from header and value arrays.
 */
package kb2.soft.carexpenses.interfaces

interface ItemExportInterface {
    fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder
    fun parse(
        header: Array<String>,
        values: Array<String>,
        separator: String
    ): Boolean
}
