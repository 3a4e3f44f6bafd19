/*
 * Base for a cloud file item, each bound to one fileType.
 */
package kb2.soft.carexpenses.cloud

abstract class ItemCloud {

    var fileType: Int = 0

    abstract fun upload()
    abstract fun download()
    abstract fun delete()
    abstract fun trash()
}
