/*
 * Registration page that gathers login, e-mail, password and phone, plus region, city and
 * connection choices, into the shared AddData.USER, then hands the result to addUserTask. Each
 * text watcher writes its field into USER and reruns that field's check, and each spinner listener
 * stores the chosen position. The spinners are held in static fields so the static updateSpinners
 * can refill them, driven by a broadcast receiver registered in onCreateView and removed in
 * onDestroyView. The save button is shown only while the page is visible to the user. Pressing it
 * either starts the upload and closes the activity or marks the incomplete fields.
 */
package kb2.soft.carexpenses.avtobolt.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.Toast;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.avtobolt.content.AddData;
import kb2.soft.carexpenses.avtobolt.content.ItemUser;
import kb2.soft.carexpenses.avtobolt.rest.addUserTask;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;

public class FragmentIntroRegistration extends Fragment {

    /**
     * Static so updateSpinners can reach them without an instance. They are null before the first
     * onCreateView and after onDestroyView clears them, which updateSpinners checks for.
     */
    static Spinner spRegion;
    static Spinner spCity;
    static Spinner spConnect;
    private TextInputLayout tilMail;
    private EditText etMail;
    private TextInputLayout tilLogin;
    private EditText etLogin;
    private TextInputLayout tilPassword;
    private EditText etPassword;
    private TextInputLayout tilOrderPhone;
    private EditText etOrderPhone;
    /**
     * Registered on the activity in onCreateView and unregistered in onDestroyView; each created
     * view makes a new receiver.
     */
    BroadcastReceiver br;
    private FloatingActionButton fab;
    /**
     * Set at the end of onCreateView. Until then fab is null, so setUserVisibleHint must not touch
     * it.
     */
    private boolean initiated = false;

    // Create
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        super.onCreate(savedInstanceState);
    }

    // Constructor
    public FragmentIntroRegistration() { }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bolt_fragment_intro_registration, container, false);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        spRegion = (Spinner) rootView.findViewById(R.id.spRegion);
        spCity = (Spinner) rootView.findViewById(R.id.spCity);

        tilLogin = (TextInputLayout) rootView.findViewById(R.id.tilLogin);
        tilMail = (TextInputLayout) rootView.findViewById(R.id.tilMail);
        tilPassword = (TextInputLayout) rootView.findViewById(R.id.tilPassword);

        etLogin = (EditText) rootView.findViewById(R.id.etLogin);
        etMail = (EditText) rootView.findViewById(R.id.etMail);
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);

        etOrderPhone = (EditText) rootView.findViewById(R.id.etOrderPhone);
        tilOrderPhone = (TextInputLayout) rootView.findViewById(R.id.tilOrderPhone);
        spConnect = (Spinner) rootView.findViewById(R.id.spConnect);
        // Stays hidden until checkPhoneEntered shows it, which needs a valid phone or a user that
        // is not being added.
        spConnect.setVisibility(View.GONE);

        // The terms text opens the user agreement page in whichever app handles ACTION_VIEW for
        // that link.
        rootView.findViewById(R.id.tvCondition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://service.example/useragreement"));
                startActivity(browserIntent);
            }
        });

        // Starts hidden; setUserVisibleHint shows it once this page becomes visible to the user.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveUser();
            }
        });

        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Positions, not titles, are stored; updateSpinners puts them back with
                // setSelection.
                AddData.USER.REGION_POS = selectedItemPosition;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                AddData.USER.CITY_POS = selectedItemPosition;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        spConnect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                AddData.USER.CONNECT_POS = selectedItemPosition;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        etLogin.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // USER must be written before the check because the check reads the value from
                // USER.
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

        etOrderPhone.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                AddData.USER.PHONE = etOrderPhone.getText().toString();
                checkPhoneEntered();
            }
        });

        // Any BROADCAST_NEED_UPDATE_ORDER_PROTOTYPE broadcast rebuilds all three spinner adapters
        // from AddData's current title lists.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateSpinners(context);
            }
        };
        IntentFilter intentFilter = new IntentFilter("BROADCAST_NEED_UPDATE_ORDER_PROTOTYPE");
        getActivity().registerReceiver(br, intentFilter);

        // Fills the spinners after their listeners are set, so restored selections write back the
        // same positions USER already holds.
        updateSpinners(getContext());

        initiated = true;

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if(initiated){
            if(isVisibleToUser) {
                fab.show();
            }else {
                fab.hide();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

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
     * Returns true on error. A bad phone counts only while USER, cast to ItemUser, has ADD_NO_EDIT
     * set. In add mode an invalid phone gives true, hides the spinner and takes focus; the same
     * phone in edit mode gives false and the spinner shows.
     */
    private boolean checkPhoneEntered() {
        boolean error = false;
        if (!AddData.USER.isCorrectPhone() && ((ItemUser)AddData.USER).ADD_NO_EDIT) {error = true;}
        tilOrderPhone.setErrorEnabled(error);
        if (error){
            etOrderPhone.requestFocus();
            tilOrderPhone.setError(AddData.USER.getErrorCaptionPhone());
            spConnect.setVisibility(View.GONE);
        } else {
            spConnect.setVisibility(View.VISIBLE);
        }
        return error;
    }

    /**
     * When USER reports its required fields present, starts the background addUserTask and
     * finishes the activity at once, without waiting for the result. Otherwise it runs the login,
     * password and mail checks to show their errors and shows a long toast. Each failing check
     * takes focus, so the last failing one in that order keeps it; the phone is not rechecked
     * here.
     */
    private void saveUser() {

        if (AddData.USER.haveUserFields()) {
            addUserTask AddUserTask = new addUserTask(getContext());
            AddUserTask.execute();
            getActivity().finish();

        } else {
            checkLoginEntered();
            checkPasswordEntered();
            checkMailEntered();
            Toast toast = Toast.makeText(getContext(), getResources().getText(R.string.check_entered), Toast.LENGTH_LONG);
            toast.show();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(br);
        // Clears the static spinners only while they still belong to this fragment's view. If
        // another instance has since created its view and replaced them, they are left for that
        // instance.
        if (getView() != null && spRegion == getView().findViewById(R.id.spRegion)) {
            spRegion = null;
            spCity = null;
            spConnect = null;
        }
    }

    /**
     * Does nothing until all three spinners exist. Each spinner gets a new adapter built from ctx
     * with its own title list and prompt string, and then its stored USER position is reselected.
     */
    public static void updateSpinners(Context ctx) {
        if (spRegion == null || spCity == null || spConnect == null) {
            return;
        }
        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(ctx, AddData.getTitlesRegions(ctx), ctx.getResources().getString(R.string.region));
        spRegion.setAdapter(ar_adapter);
        spRegion.setSelection(AddData.USER.REGION_POS);

        CustomSpinnerAdapter ar_adapter1 = new CustomSpinnerAdapter(ctx, AddData.getTitlesCities(ctx), ctx.getResources().getString(R.string.city));
        spCity.setAdapter(ar_adapter1);
        spCity.setSelection(AddData.USER.CITY_POS);

        CustomSpinnerAdapter ar_adapter2 = new CustomSpinnerAdapter(ctx, AddData.getTitlesConnects(ctx), ctx.getResources().getString(R.string.connect));
        spConnect.setAdapter(ar_adapter2);
        spConnect.setSelection(AddData.USER.CONNECT_POS);
    }
}
