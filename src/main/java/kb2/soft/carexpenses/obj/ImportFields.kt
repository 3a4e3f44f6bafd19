/*
 * Holds the option flags for a data import and fills them from one of two presets. There are three
 * groups of flags: import flags, delete flags paired with them by suffix, and access flags.
 * setAllRewite turns on every import and delete flag. setAllCustom turns on most import flags but
 * only some delete flags. Neither preset writes the access flags, so whatever sets those must do
 * so separately, and calling a preset afterwards leaves them unchanged.
 */
package kb2.soft.carexpenses.obj

class ImportFields {
    /**
     * Each preset resets idVehicle and indexVehicle to 0 and updateVeh to false, so any vehicle
     * choice must be set after the preset is called.
     */
    var idVehicle: Int = 0
    var indexVehicle: Int = 0
    var updateVeh: Boolean = false

    /**
     * Only importAll starts as true; every other flag starts false until a preset or a caller sets
     * it. setAllRewite sets importAll to true and setAllCustom sets it to false.
     */
    var importAll = true
    var importPart = false
    var importCat = false
    var importPat = false
    var importExp = false
    var importVeh = false
    var importPartVeh = false
    var importPatVeh = false
    var importRefills = false
    var importFueltype = false
    var importMoneytype = false
    var importNote = false
    var importNoteVeh = false
    var importNotify = false
    var importNotifyVeh = false
    var importImage = false
    var importApp = false

    /**
     * Each delete flag pairs with the import flag of the same suffix, and both presets set them
     * together in pairs.
     */
    var deletePart = false
    var deleteCat = false
    var deletePat = false
    var deleteExp = false
    var deleteVeh = false
    var deletePartVeh = false
    var deletePatVeh = false
    var deleteRefills = false
    var deleteFueltype = false
    var deleteMoneytype = false
    var deleteNote = false
    var deleteNoteVeh = false
    var deleteNotify = false
    var deleteNotifyVeh = false
    var deleteImage = false

    /**
     * The access flags are outside both presets, so their values come only from outside this
     * class.
     */
    var accessDeletePart = false
    var accessDeleteCat = false
    var accessDeletePat = false
    var accessDeleteExp = false
    var accessDeleteVeh = false
    var accessDeletePartVeh = false
    var accessDeletePatVeh = false
    var accessDeleteFuel = false
    var accessDeleteFueltype = false
    var accessDeleteMoneytype = false
    var accessDeleteNote = false
    var accessDeleteNoteVeh = false
    var accessDeleteNotify = false
    var accessDeleteNotifyVeh = false
    var accessDeleteImage = false

    var accessImportPart = false
    var accessImportCat = false
    var accessImportPat = false
    var accessImportExp = false
    var accessImportVeh = false
    var accessImportPartVeh = false
    var accessImportPatVeh = false
    var accessImportFuel = false
    var accessImportFueltype = false
    var accessImportMoneytype = false
    var accessImportNote = false
    var accessImportNoteVeh = false
    var accessImportNotify = false
    var accessImportNotifyVeh = false
    var accessImportImage = false
    var accessImportApp = false

    /**
     * Sets every delete flag and every import flag, importApp included, to true.
     */
    fun setAllRewite() {
        importAll = true
        updateVeh = false
        indexVehicle = 0
        idVehicle = 0

        importApp = true

        deleteCat = true
        importCat = true

        deletePat = true
        importPat = true

        deletePart = true
        importPart = true

        deleteNote = true
        importNote = true

        deleteNotify = true
        importNotify = true

        deleteVeh = true
        importVeh = true

        deleteMoneytype = true
        importMoneytype = true

        deleteFueltype = true
        importFueltype = true

        deleteImage = true
        importImage = true

        deletePatVeh = true
        importPatVeh = true

        deletePartVeh = true
        importPartVeh = true

        deleteNoteVeh = true
        importNoteVeh = true

        deleteNotifyVeh = true
        importNotifyVeh = true

        deleteExp = true
        importExp = true

        deleteRefills = true
        importRefills = true
    }

    /**
     * Keeps the same import flags as setAllRewite, except that importApp and importMoneytype are
     * cleared. The delete flags are split: the first group is cleared, and the group from
     * deleteImage down is set to true.
     */
    fun setAllCustom() {
        importAll = false
        updateVeh = false
        indexVehicle = 0
        idVehicle = 0

        importApp = false

        deleteCat = false
        importCat = true

        deletePat = false
        importPat = true

        deletePart = false
        importPart = true

        deleteNote = false
        importNote = true

        deleteNotify = false
        importNotify = true

        deleteVeh = false
        importVeh = true

        deleteMoneytype = false
        // importMoneytype is the only suffix whose import flag this preset clears.
        importMoneytype = false

        deleteFueltype = false
        importFueltype = true

        // From here on, each pair is set to true on both sides, the same as in setAllRewite.
        deleteImage = true
        importImage = true

        deletePatVeh = true
        importPatVeh = true

        deletePartVeh = true
        importPartVeh = true

        deleteNoteVeh = true
        importNoteVeh = true

        deleteNotifyVeh = true
        importNotifyVeh = true

        deleteExp = true
        importExp = true

        deleteRefills = true
        importRefills = true

    }
}
