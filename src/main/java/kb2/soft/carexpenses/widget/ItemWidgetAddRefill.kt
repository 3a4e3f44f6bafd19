/*
 * Holds a refill widget's two icon offsets; clear resets both to zero.
 */
package kb2.soft.carexpenses.widget

import java.io.Serializable

class ItemWidgetAddRefill : Serializable {

    var AVATAR_MAIN = 0
    var AVATAR_TOP = 0

    fun clear() {
        AVATAR_MAIN = 0
        AVATAR_TOP = 0
    }

}
