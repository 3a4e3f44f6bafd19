/*
 * Lists the context-menu actions, each paired with an integer code from 0 to 12. forValue maps a
 * code back to its constant, and count gives how many constants there are.
 */
package kb2.soft.carexpenses.common

enum class MenuContext(val value: Int) {
	NONE(0),
	CONTEXT_MENU_LIST(1),
	CONTEXT_MENU_ADD(2),
	CONTEXT_MENU_EDIT(3),
	CONTEXT_MENU_DELETE(4),
	CONTEXT_MENU_DUPLICATE(5),
	CONTEXT_MENU_RENAME(6),
	CONTEXT_MENU_MOVE_UP(7),
	CONTEXT_MENU_MOVE_DOWN_TO(8),
	CONTEXT_MENU_HIDE(9),
	CONTEXT_MENU_SHOW(10),
	CONTEXT_MENU_SET_ICON(11),
	CONTEXT_MENU_SET_DEFAULT(12);

	/**
	 * Any value outside 0–11, including negatives, yields CONTEXT_MENU_SET_DEFAULT. It is a member
	 * function, so it must be called on an existing constant.
	 */
	fun forValue(value: Int): MenuContext {
		return when (value) {
			0 -> NONE
			1 -> CONTEXT_MENU_LIST
			2 -> CONTEXT_MENU_ADD
			3 -> CONTEXT_MENU_EDIT
			4 -> CONTEXT_MENU_DELETE
			5 -> CONTEXT_MENU_DUPLICATE
			6 -> CONTEXT_MENU_RENAME
			7 -> CONTEXT_MENU_MOVE_UP
			8 -> CONTEXT_MENU_MOVE_DOWN_TO
			9 -> CONTEXT_MENU_HIDE
			10 -> CONTEXT_MENU_SHOW
			11 -> CONTEXT_MENU_SET_ICON
			else -> CONTEXT_MENU_SET_DEFAULT
		}
	}

	companion object {
		/**
		 * Equals the number of constants declared above.
		 */
		const val count = 13
	}
}
