/*
 * Callback contract through which dialogs report a chosen list entry or typed text.
 */
package kb2.soft.carexpenses.fragments;

public interface DialogInterface {
    void onActionChoosen(int function,int position);
    void onTextEntered(int function,String text);
}
