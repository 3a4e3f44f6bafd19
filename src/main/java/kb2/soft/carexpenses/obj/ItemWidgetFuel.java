/*
 * Holds two serializable avatar values that clear() resets to zero.
 */
package kb2.soft.carexpenses.obj;

import java.io.Serializable;

public class ItemWidgetFuel implements Serializable  {

	public int AVATAR_MAIN;
	public int AVATAR_TOP;

	public void clear() {
		AVATAR_MAIN = 0;
		AVATAR_TOP = 0;
	}

}
