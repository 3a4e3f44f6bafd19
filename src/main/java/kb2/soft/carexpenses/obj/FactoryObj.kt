/*
 * Declares three edit actions on an object: adding, editing, duplicating.
 */
package kb2.soft.carexpenses.obj

abstract class FactoryObj {

    enum class Action {
        ADDING,
        EDITING,
        DUPLICATING
    }
}
