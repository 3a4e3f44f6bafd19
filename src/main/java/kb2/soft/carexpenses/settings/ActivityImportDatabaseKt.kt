/*
 * Request code that both import activities use for the document picker.
 */
@file:JvmName("ActivityImportDatabaseKt")

package kb2.soft.carexpenses.settings

const val PICK_FILE_DB = 22
