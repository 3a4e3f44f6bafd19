/*
 * Collects a user's login, e-mail, password and phone on one form page and writes each edit
 * straight into the shared AddData.USER object. Each text watcher first copies its field's text
 * into USER and then runs the matching check method. That method asks USER whether the value is
 * valid and shows or clears the error on the field's TextInputLayout. The connection spinner stays
 * hidden until the phone passes its check. Through CheckFieldsCallback, areFieldCorrect gives a
 * verdict on all four values without touching any view.
 */
package kb2.soft.carexpenses.avtobolt.ui;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.avtobolt.callback.CheckFieldsCallback;
import kb2.soft.carexpenses.avtobolt.content.AddData;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;

public class FragmentEnter2 extends Fragment implements CheckFieldsCallback {

    // Fields
    private EditText etMail;
    private TextInputLayout tilMail;

    /**
     * Per instance, so each onCreateView replaces it with the spinner of this fragment's newest view.
     */
    Spinner spConnect;

    private EditText etLogin;
    private TextInputLayout tilLogin;

    private EditText etPassword;
    private TextInputLayout tilPassword;

    private EditText etPhone;
    private TextInputLayout tilPhone;

    // Constructor
    public FragmentEnter2() {
    }

    // Create
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up every view before wiring any listener, because the watchers and check methods read
     * these fields. Each call rebinds the fields to the newly inflated layout.
     */
    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bolt_fragment_enter_2, container, false);

        tilLogin = (TextInputLayout) rootView.findViewById(R.id.tilLogin);
        tilMail = (TextInputLayout) rootView.findViewById(R.id.tilMail);
        tilPassword = (TextInputLayout) rootView.findViewById(R.id.tilPassword);
        tilPhone = (TextInputLayout) rootView.findViewById(R.id.tilPhone);

        etLogin = (EditText) rootView.findViewById(R.id.etLogin);
        etMail = (EditText) rootView.findViewById(R.id.etMail);
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        etPhone = (EditText) rootView.findViewById(R.id.etPhone);

        spConnect = (Spinner) rootView.findViewById(R.id.spConnect);
        // Stays hidden until a change to the phone text passes checkPhoneEntered. Nothing here
        // runs that check on the initial text.
        spConnect.setVisibility(View.GONE);

        etLogin.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // USER is written before the check because the check reads the value from USER,
                // not from the view. Swapping these two lines would validate the previous text.
                AddData.USER.LOGIN = etLogin.getText().toString();
                checkLoginEntered();
            }
        });
        etMail.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                AddData.USER.MAIL = etMail.getText().toString();
                checkMailEntered();
            }
        });
        etPassword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                AddData.USER.PASSWORD = etPassword.getText().toString();
                checkPasswordEntered();
            }
        });

        spConnect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Stores the position rather than the item. updateSpinners restores it with
                // setSelection, so the position must index the same title list each time.
                AddData.USER.CONNECT_POS = selectedItemPosition;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        etPhone.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                AddData.USER.PHONE = etPhone.getText().toString();
                checkPhoneEntered();
            }
        });

        // Fills the spinner only after its listener is attached. A restored selection that reaches
        // onItemSelected writes back the value CONNECT_POS already holds.
        updateSpinners();

        return rootView;
    }

    /**
     * Builds a fresh adapter from the current connection titles, with the connect string as its
     * prompt, then reselects the stored CONNECT_POS. It uses getContext and spConnect, so it needs
     * the fragment attached and onCreateView already run.
     */
    public void updateSpinners() {
        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getContext(), AddData.getTitlesConnects(getContext()), getResources().getString(R.string.connect));
        spConnect.setAdapter(ar_adapter);
        spConnect.setSelection(AddData.USER.CONNECT_POS);
    }

    /**
     * Returns true on error. An invalid phone hides the connection spinner and moves focus to the
     * phone field, and a valid one shows the spinner. Unlike the registration page, the phone here
     * is checked whether USER is being added or edited.
     */
    private boolean checkPhoneEntered() {
        boolean error = false;
        if (!AddData.USER.isCorrectPhone()) {
            error = true;
        }
        // Turning the error off clears an old message once the value becomes valid. setError runs
        // only on the error path, after the error has been enabled.
        tilPhone.setErrorEnabled(error);
        if (error){
            etPhone.requestFocus();
            tilPhone.setError(AddData.USER.getErrorCaptionPhone());
            spConnect.setVisibility(View.GONE);
        } else {
            spConnect.setVisibility(View.VISIBLE);
        }
        return error;
    }

    /**
     * Same pattern as the phone check but with no spinner effect. Because a failing check requests
     * focus, typing an invalid login keeps the cursor in this field.
     */
    private boolean checkLoginEntered() {
        boolean error = false;
        if (!AddData.USER.isCorrectLogin()) {
            error = true;
        }
        tilLogin.setErrorEnabled(error);
        if (error){
            etLogin.requestFocus();
            tilLogin.setError(AddData.USER.getErrorCaptionLogin());
        }
        return error;
    }

    private boolean checkMailEntered() {
        boolean error = false;
        if (!AddData.USER.isCorrectMail()) {
            error = true;
        }
        tilMail.setErrorEnabled(error);
        if (error){
            etMail.requestFocus();
            tilMail.setError(AddData.USER.getErrorCaptionMail());
        }
        return error;
    }

    private boolean checkPasswordEntered() {
        boolean error = false;
        if (!AddData.USER.isCorrectPassword()) {
            error = true;
        }
        tilPassword.setErrorEnabled(error);
        if (error){
            etPassword.requestFocus();
            tilPassword.setError(AddData.USER.getErrorCaptionPassword());
        }
        return error;
    }

    /**
     * Reads only USER and touches no view, so no error captions appear. All four validators must
     * pass, and && stops at the first failure.
     */
    @Override
    public boolean areFieldCorrect() {
        return AddData.USER.isCorrectLogin() && AddData.USER.isCorrectMail() && AddData.USER.isCorrectPassword() && AddData.USER.isCorrectPhone();
    }

    /**
     * Nothing is refreshed here; the spinner is refilled only through updateSpinners.
     */
    @Override
    public void needUpdate() {

    }
}
