/*
 * Serializable pair of main and top icon offsets with non-zero starting values.
 */
package kb2.soft.carexpenses.widget

import java.io.Serializable

class ItemWidgetSetActualMileage : Serializable {

    var AVATAR_MAIN: Int = 22
    var AVATAR_TOP: Int = 1

}
