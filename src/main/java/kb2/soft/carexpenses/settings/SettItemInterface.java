/*
 * Declares writing a settings item to one string and restoring it from one.
 */
package kb2.soft.carexpenses.settings;

public interface SettItemInterface {
	public String getSerializedString();

	public void parseSerializedString(String string);
}
