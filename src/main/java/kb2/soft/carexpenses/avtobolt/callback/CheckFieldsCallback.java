package kb2.soft.carexpenses.avtobolt.callback;

/**
 * Declares a boolean check, areFieldCorrect, and a no-argument notification, needUpdate.
 */
public interface CheckFieldsCallback {
    public boolean areFieldCorrect();

    public void needUpdate();
}
