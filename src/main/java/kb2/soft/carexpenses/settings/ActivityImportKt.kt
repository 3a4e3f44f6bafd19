/*
 * Declares the package-level request code PICK_FILE, separate from PICK_FILE_DB.
 */
@file:JvmName("ActivityImportKt")

package kb2.soft.carexpenses.settings

const val PICK_FILE = 2
