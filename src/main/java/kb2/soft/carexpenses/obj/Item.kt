/*
 * Serves as the base for records that are loaded from a database Cursor and saved back through a
 * fixed sequence of steps that subclasses fill in. read clears the change flags and, only if the
 * cursor has rows, reads fields, then checks them, then initialises them, and initialises the full
 * set when asked to. add, update and delete each call their abstract steps in a set order.
 * storeCurrentAction and restoreCurrentAction save and put back the AddData action and update
 * values, once per pair of calls.
 */
package kb2.soft.carexpenses.obj

import android.content.Context
import android.database.Cursor

import java.io.Serializable

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData

abstract class Item(val context: Context) : Serializable {
    /**
     * setChangedWithCalc sets both isChanged and isRecalcNeeded, setChanged sets only isChanged,
     * and setNotChanged clears both; read and update call setNotChanged.
     */
    var isChanged = false
    var isRecalcNeeded = false
    var isVirtual = false
    var objectType = 0
    var withImages = false
    var addNoEdit = true
    var needRecalcMileage = true
    /**
     * mergeCorrect ANDs a new result into isCorrect, so once it is false it stays false. For
     * example, true then false then true gives false. Only a direct assignment resets it.
     */
    var isCorrect = true

    /**
     * These hold private copies of AddData.update and AddData.action; actionStored shows whether
     * the copies are valid.
     */
    private var update = 0
    private var action = 0
    private var actionStored = false

    fun mergeCorrect(correct_field: Boolean) {
        isCorrect = isCorrect && correct_field
    }

    fun setChangedWithCalc() {
        isRecalcNeeded = true
        isChanged = true
    }

    fun setChanged() {
        isChanged = true
    }

    fun setNotChanged() {
        isChanged = false
        isRecalcNeeded = false
    }

    fun storeCurrentAction() {
        // A second store before a restore does nothing, so the values kept are the earliest ones.
        if (!actionStored) {
            action = AddData.action
            update = AddData.update
            actionStored = true
        }
    }

    fun restoreCurrentAction() {
        // A restore without an earlier store does nothing, and clearing actionStored makes a
        // second restore do nothing too.
        if (actionStored) {
            AddData.action = action
            AddData.update = update
            actionStored = false
        }
    }

    /**
     * The read variants differ only in the flags they pass as fullRead, withImages, readComplex
     * and offset. For example, readComplex passes true, false, true, 0, and readWithOffset passes
     * false, the given withImages, true, and the given offset.
     */
    fun readSimple(cursor: Cursor) {
        read(cursor, false, false, false, 0)
    }

    fun readFull(cursor: Cursor) {
        read(cursor, true, true, false, 0)
    }

    fun readFullWithoutImages(cursor: Cursor) {
        read(cursor, true, false, false, 0)
    }

    fun readComplex(cursor: Cursor) {
        read(cursor, true, false, true, 0)
    }

    fun readWithOffset(cursor: Cursor, offset: Int, withImages: Boolean) {
        read(cursor, false, withImages, true, offset)
    }

    fun read(cursor: Cursor, fullRead: Boolean = false, withImages: Boolean = false,
             readComplex: Boolean = false, offset: Int = 0) {
        this.withImages = withImages
        setNotChanged()
        // On an empty cursor only withImages is set and the change flags are cleared; no fields
        // are read, checked or initialised.
        if (cursor.count > 0) {
            if (readComplex) {
                readComplexFields(cursor, offset)
            } else {
                readFields(cursor, offset)
            }

            // Fields are checked before they are initialised, and initFieldFull runs last, only on
            // a full read.
            checkFields()
            initFields()

            if (fullRead) {
                initFieldFull()
            }
        }
    }

    /**
     * By default a complex read falls back to the plain readFields with the same offset.
     */
    open fun readComplexFields(cursor: Cursor, offset: Int) {
        readFields(cursor, offset)
    }

    abstract fun initFieldFull()

    abstract fun initFields()

    abstract fun checkFields()

    abstract fun readFields(cursor: Cursor, offset: Int)

    open fun getAvatarSizeInPx(context: Context): Int {
        return context.resources.getDimension(R.dimen.round_image_list_layout_size).toInt()
    }

    abstract fun checkCount()

    /**
     * By default foundExist returns -1 and checkDelete returns 0; subclasses may override them.
     */
    open fun foundExist(): Int {
        return -1
    }

    open fun checkDelete(): Int {
        return 0
    }

    open fun add() {
        // generateLastId runs after addObject and before addSubjects. Unlike update, add does not
        // clear the change flags.
        checkFields()
        prepareFields()
        addObject()
        generateLastId()
        addSubjects()
    }

    open fun update() {
        checkFields()
        prepareFields()
        updateObject()
        updateSubjects()
        setNotChanged()
    }

    open fun delete() {
        // delete skips checkFields and prepareFields and removes the object before its subjects.
        deleteObject()
        deleteSubjects()
    }

    abstract fun prepareFields()

    abstract fun addObject()

    abstract fun generateLastId()

    abstract fun updateObject()

    abstract fun deleteObject()

    abstract fun addSubjects()

    abstract fun updateSubjects()

    abstract fun deleteSubjects()

    companion object {
        // Holds a carriage return plus line feed pair.
        const val nl = "\r\n"
    }
}
