/*
 * Edits the vehicle currently held in AddData.VEH: it fills the name, comment, currency, mileage
 * coefficient, unit spinners and avatar from that shared object, and every widget listener writes
 * changes straight back to it. Most writes happen only when the parsed value differs from the
 * stored one, and each is flagged with setChanged or setChangedWithCalc. An optional mileage
 * recalculation card, toggled by a checkbox, governs whether the A, B and C coefficient fields are
 * written at all; when it is off they are reset to values that leave mileage unchanged. The avatar
 * comes from a camera or gallery result, or from a body-type icon, and the image dialog is rebuilt
 * after each avatar change so its delete button matches the current image. The tire calculator
 * dialog opens only in the pro build; otherwise an analytics event is sent and the upgrade screen
 * opens.
 */
package kb2.soft.carexpenses;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.dialog.DialogTireCalc;
import kb2.soft.carexpenses.obj.ItemImage;
import kb2.soft.carexpenses.tool.UtilImage;
import kb2.soft.carexpenses.tool.UtilString;

/**
 * All state lives in the shared AddData.VEH object, so this fragment holds only view references
 * and the recalculation flag; any other screen reading AddData.VEH sees edits made here right
 * away.
 */
public class FragmentAddVeh00 extends Fragment {

    /**
     * Mirrors the recalculation checkbox; the three coefficient watchers read it to decide whether
     * typed values reach AddData.VEH.
     */
    private boolean show_full = false;
    private ImageView ivAvatar;
    private AlertDialog dialogImageSelect;
    /**
     * Created once per view; the target fragment is set so the dialog can reach this fragment
     * through getTargetFragment.
     */
    private DialogTireCalc dlg_tire;
    private EditText etName, etComment, etCurrencyAdd, etDenominal, etMilCoef;
    private EditText etMilRecalcCoefA, etMilRecalcCoefB, etMilRecalcCoefC;
    private TextInputLayout tilMilRecalcCoefA, tilMilRecalcCoefB, tilMilRecalcCoefC;
    private TextView tvMilRecalcFormula, tvMilRecalcEntered, tvMilRecalcSaved;
    private CardView cvVehMilRecalc;
    private CheckBox chbVehMilRecalc;
    private LinearLayout llDenominal;

    /**
     * Obtained from the application object, which is cast to ApplicationAnalytics, so the host
     * application must be that class.
     */
    private Tracker mTracker;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_add_veh_00, container, false);

        ApplicationAnalytics application = (ApplicationAnalytics) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        etName = (EditText) view.findViewById(R.id.etName);
        etComment = (EditText) view.findViewById(R.id.etComment);
        etCurrencyAdd = (EditText) view.findViewById(R.id.etCurrencyAdd);
        ivAvatar=(ImageView) view.findViewById(R.id.ivAvatar);
        etDenominal = (EditText) view.findViewById(R.id.etDenominal);
        llDenominal = (LinearLayout) view.findViewById(R.id.llDenominal);
        cvVehMilRecalc = (CardView) view.findViewById(R.id.cvVehMilRecalc);
        chbVehMilRecalc = (CheckBox) view.findViewById(R.id.chbVehMilRecalc);
        etMilRecalcCoefA = (EditText) view.findViewById(R.id.etMilRecalcCoefA);
        etMilRecalcCoefB = (EditText) view.findViewById(R.id.etMilRecalcCoefB);
        etMilRecalcCoefC = (EditText) view.findViewById(R.id.etMilRecalcCoefC);
        tvMilRecalcFormula = (TextView) view.findViewById(R.id.tvMilRecalcFormula);
        tvMilRecalcEntered = (TextView) view.findViewById(R.id.tvMilRecalcEntered);
        tvMilRecalcSaved = (TextView) view.findViewById(R.id.tvMilRecalcSaved);
        tilMilRecalcCoefA = (TextInputLayout) view.findViewById(R.id.tilMilRecalcCoefA);
        tilMilRecalcCoefB = (TextInputLayout) view.findViewById(R.id.tilMilRecalcCoefB);
        tilMilRecalcCoefC = (TextInputLayout) view.findViewById(R.id.tilMilRecalcCoefC);

        // The card starts open only when the vehicle already has additional settings.
        show_full = AddData.VEH.haveAdditionalSettings();

        chbVehMilRecalc.setChecked(show_full);
        // Worked example: with I = 1000, A = 100, B = 1.5 and C = 50, the saved value is S = (1000
        // - 100) * 1.5 + 50 = 1400.
        tvMilRecalcFormula.setText("S = (I - A)*B + C");
        tvMilRecalcEntered.setText("I - " + getString(R.string.veh_mil_coef_recalc_entered));
        tvMilRecalcSaved.setText("S - " + getString(R.string.veh_mil_coef_recalc_saved));
        etMilRecalcCoefA.setHint(getString(R.string.veh_mil_coefficient) + " A");
        etMilRecalcCoefB.setHint(getString(R.string.veh_mil_coefficient) + " B");
        etMilRecalcCoefC.setHint(getString(R.string.veh_mil_coefficient) + " C");
        tilMilRecalcCoefA.setHint(getString(R.string.veh_mil_coefficient) + " A");
        tilMilRecalcCoefB.setHint(getString(R.string.veh_mil_coefficient) + " B");
        tilMilRecalcCoefC.setHint(getString(R.string.veh_mil_coefficient) + " C");

        // These fields are filled before their watchers are attached below, so loading them does
        // not mark the vehicle as changed.
        etMilRecalcCoefA.setText(Integer.toString(AddData.VEH.MILEAGE_COEF_A));
        etMilRecalcCoefB.setText(Float.toString(AddData.VEH.MILEAGE_COEF_B));
        etMilRecalcCoefC.setText(Integer.toString(AddData.VEH.MILEAGE_COEF_C));

        setImageDialog();
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogImageSelect.show();

            }
        });

        // While the card is closed the watchers ignore edits, so turning it on copies whatever the
        // fields hold at that moment into AddData.VEH.
        chbVehMilRecalc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                show_full = isChecked;
                if (isChecked) {
                    AddData.VEH.MILEAGE_COEF_A = UtilString.ParseInt(etMilRecalcCoefA.getText().toString(), 0);
                    AddData.VEH.MILEAGE_COEF_B = UtilString.ParseFloat(etMilRecalcCoefB.getText().toString(), 1f);
                    AddData.VEH.MILEAGE_COEF_C = UtilString.ParseInt(etMilRecalcCoefC.getText().toString(), 0);
                    AddData.VEH.setChanged();
                }
                updateVisibility();
            }
        });

        // Reparses the whole field after each edit and stores it only while the card is open and
        // the number has changed; an empty field stores 0.
        etMilRecalcCoefA.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int MILEAGE_COEF_A = UtilString.ParseInt(etMilRecalcCoefA.getText().toString(), 0);
                if (show_full) {
                    if (AddData.VEH.MILEAGE_COEF_A!=MILEAGE_COEF_A) {
                        AddData.VEH.setChanged();
                        AddData.VEH.MILEAGE_COEF_A = MILEAGE_COEF_A;
                    }
                }
            }
        });

        // The float is compared with exact inequality, so any parse that differs by even the last
        // bit counts as a change; an empty field stores 1.
        etMilRecalcCoefB.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                float MILEAGE_COEF_B = UtilString.ParseFloat(etMilRecalcCoefB.getText().toString(), 1f);
                if (show_full) {
                    if (AddData.VEH.MILEAGE_COEF_B!=MILEAGE_COEF_B) {
                        AddData.VEH.setChanged();
                        AddData.VEH.MILEAGE_COEF_B = MILEAGE_COEF_B;
                    }
                }
            }
        });

        etMilRecalcCoefC.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int MILEAGE_COEF_C = UtilString.ParseInt(etMilRecalcCoefC.getText().toString(), 0);
                if (show_full) {
                    if (AddData.VEH.MILEAGE_COEF_C!=MILEAGE_COEF_C) {
                        AddData.VEH.setChanged();
                        AddData.VEH.MILEAGE_COEF_C = MILEAGE_COEF_C;
                    }
                }
            }
        });

        // Applies a denomination coefficient: the typed value is kept in AddData.DENOM_COEF and
        // AddData.Do runs with fixed arguments.
        Button btnDenominal = (Button) view.findViewById(R.id.btnDenominal);
        btnDenominal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float DENOM_COEF = UtilString.ParseFloat(etDenominal.getText().toString(), 1f);
                // A value of 1, which is also what empty or unparsable text yields, would change
                // nothing, so no call is made.
                if (DENOM_COEF!=1f) {
                    AddData.DENOM_COEF = DENOM_COEF;
                    AddData.Do(getContext(), 47, 1);
                }
            }
        });

        etMilCoef = (EditText) view.findViewById(R.id.etMilCoef);

        etName.setText(AddData.VEH.NAME);
        etComment.setText(AddData.VEH.COMMENT);

        etMilCoef.setText(String.valueOf(AddData.VEH.MIL_COEF));

        // In this mode the field shows the default currency string, and because the watcher is
        // attached later, AddData.VEH.CURRENCY keeps its own value until the user edits the field.
        if (AddData.VEH.ADD_NO_EDIT) {
            etCurrencyAdd.setText(getText(R.string.veh_currency_def));
        } else {
            etCurrencyAdd.setText(AddData.VEH.CURRENCY);
        }

        // setTargetFragment needs this fragment instance, so the dialog is built here rather than
        // in a field initializer.
        dlg_tire = new DialogTireCalc();
        dlg_tire.setTargetFragment(this, 0);

        view.findViewById(R.id.ivMilCoef).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the pro build opens the calculator; otherwise the tap is reported as an
                // analytics event with value 25 before the upgrade screen starts.
                if (AppConfig.pro) {
                    dlg_tire.show(getActivity().getSupportFragmentManager(), "dlg_tire_calc");
                } else {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("r_GoPro").setAction("Veh Tire").setValue(25).build());
                    Intent intent = new Intent(getActivity(), ActivityPro.class);
                    startActivity(intent);
                }
            }
        });

        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty name falls back to the restored-title string. The comparison is
                // case-sensitive, so a case-only edit is stored too.
                String NAME = UtilString.ParseString(etName.getText().toString(), getResources().getString(R.string.veh_restored_title));
                if (!AddData.VEH.NAME.equals(NAME)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.NAME=NAME;
                }
            }
        });

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule as the name: an empty comment falls back to a resource string, and
                // case-only edits are stored too.
                String COMMENT = UtilString.ParseString(etComment.getText().toString(), getResources().getString(R.string.veh_restored_subtitle));
                if (!AddData.VEH.COMMENT.equals(COMMENT)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.COMMENT=COMMENT;
                }
            }
        });

        etCurrencyAdd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field stores the default currency string rather than an empty currency.
                String CURRENCY = UtilString.ParseString(etCurrencyAdd.getText().toString(), getResources().getString(R.string.veh_currency_def));
                if (!AddData.VEH.CURRENCY.equals(CURRENCY)) {
                    AddData.VEH.setChanged();
                    AddData.VEH.CURRENCY=CURRENCY;
                }
                // the "DNM" currency code reveals the denomination controls
                if (CURRENCY.equalsIgnoreCase("DNM")) {
                    // This watcher only ever shows the row; typing a different currency afterwards
                    // leaves it visible.
                    llDenominal.setVisibility(View.VISIBLE);
                }
            }
        });

        etMilCoef.addTextChangedListener(new TextWatcher() {
             @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
             }

             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
             }

            @Override
            public void afterTextChanged(Editable editable) {
                // Unlike the name and currency fields, a change here calls setChangedWithCalc, the
                // same call the unit spinners use; empty or unparsable text stores 1.
                float MIL_COEF = UtilString.ParseFloat(etMilCoef.getText().toString(), 1f);
                if (AddData.VEH.MIL_COEF!=MIL_COEF) {
                    AddData.VEH.setChangedWithCalc();
                    AddData.VEH.MIL_COEF = MIL_COEF;
                }
            }
         });

        // Each spinner stores its selected position as an integer index into these resource
        // arrays, so reordering an array changes the meaning of saved values.
        String[] data_mil_unit = getResources().getStringArray(R.array.veh_mileage_array);
        String[] data_vol_unit = getResources().getStringArray(R.array.veh_volume_array);
        String[] data_volmil_unit = getResources().getStringArray(R.array.veh_volmil_array);
        String[] data_currency_order = getResources().getStringArray(R.array.veh_currency_order_array);
        String[] data_miladd_method = getResources().getStringArray(R.array.veh_miladd_method_array);

        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), data_mil_unit);
        Spinner spMileageAdd=(Spinner) view.findViewById(R.id.spMileageAdd);
        spMileageAdd.setAdapter(ar_adapter);
        // The selection is set before the listener is attached, and the listener compares
        // positions, so a selection callback for the stored index writes nothing.
        spMileageAdd.setSelection(AddData.VEH.MIL_UNIT);
        spMileageAdd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {
            }
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AddData.VEH.MIL_UNIT!=position) {
                    AddData.VEH.setChangedWithCalc();
                    AddData.VEH.MIL_UNIT=position;
                }
            }
        });

        CustomSpinnerAdapter ar_adapter1 = new CustomSpinnerAdapter(getActivity(), data_vol_unit);
        Spinner spVolumeAdd=(Spinner) view.findViewById(R.id.spVolumeAdd);
        spVolumeAdd.setAdapter(ar_adapter1);
        spVolumeAdd.setSelection(AddData.VEH.VOL_UNIT);
        spVolumeAdd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             public void onNothingSelected(AdapterView<?> parent) {
             }
             public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 if (AddData.VEH.VOL_UNIT!=position) {
                     AddData.VEH.setChangedWithCalc();
                     AddData.VEH.VOL_UNIT=position;
                 }
             }
        });

        CustomSpinnerAdapter ar_adapter2 = new CustomSpinnerAdapter(getActivity(), data_volmil_unit);
        Spinner spVolMilAdd=(Spinner) view.findViewById(R.id.spVolMilAdd);
        spVolMilAdd.setAdapter(ar_adapter2);
        spVolMilAdd.setSelection(AddData.VEH.VOLMIL_UNIT);
        spVolMilAdd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {
            }
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AddData.VEH.VOLMIL_UNIT!=position) {
                    AddData.VEH.setChangedWithCalc();
                    AddData.VEH.VOLMIL_UNIT=position;
                }
            }
        });

        CustomSpinnerAdapter ar_adapter3 = new CustomSpinnerAdapter(getActivity(), data_currency_order);
        Spinner spCurrencyOrderAdd=(Spinner) view.findViewById(R.id.spCurrencyOrderAdd);
        spCurrencyOrderAdd.setAdapter(ar_adapter3);
        spCurrencyOrderAdd.setSelection(AddData.VEH.ORDER_CURRENCY);
        spCurrencyOrderAdd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {
            }
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Currency order and the mileage add method use plain setChanged, while the three
                // unit spinners use setChangedWithCalc.
                if (AddData.VEH.ORDER_CURRENCY!=position) {
                    AddData.VEH.setChanged();
                    AddData.VEH.ORDER_CURRENCY=position;
                }
            }
        });

        CustomSpinnerAdapter ar_adapter4 = new CustomSpinnerAdapter(getActivity(), data_miladd_method);
        Spinner spMilAddMethodAdd =(Spinner) view.findViewById(R.id.spMilAddMethodAdd);
        spMilAddMethodAdd.setAdapter(ar_adapter4);
        spMilAddMethodAdd.setSelection(AddData.VEH.MILADD_METHOD);
        spMilAddMethodAdd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {
            }
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AddData.VEH.MILADD_METHOD!=position) {
                    AddData.VEH.setChanged();
                    AddData.VEH.MILADD_METHOD=position;
                }
            }
        });

        // Runs after every field is set up; if the card starts closed this resets the coefficients
        // and marks the vehicle changed even when the user has touched nothing.
        updateVisibility();

        // Also rebuilds the image dialog, so at this point the dialog has been created twice.
        setAvatar();
        return view;
    }

    /**
     * Builds a fresh dialog each time so the neutral delete button exists only when the vehicle
     * currently has an image.
     */
    private void setImageDialog () {
        dialogImageSelect = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.image_select)
                .setPositiveButton(R.string.image_from_camera, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Camera and gallery both use request code 1, and onActivityResult tells
                        // them apart by whether the result carries a URI or a bitmap extra.
                        startActivityForResult(cameraIntent, 1);
                    }
                })
                .setNegativeButton(R.string.image_from_gallery, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.image_select)), 1);
                    }
                })
                .create();
        // After deletion setAvatar runs, which shows the body icon and rebuilds this dialog
        // without the delete button.
        if (AddData.VEH.IMAGE.EXIST) {
            dialogImageSelect.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AddData.VEH.IMAGE.delete();
                    setAvatar();
                }
            });
        }
    }

    /**
     * A stored image is cropped to the avatar dimension; without one the icon is chosen by body
     * type, where BODY 0 gives ic_veh_00 itself.
     */
    private void setAvatar() {
        if (AddData.VEH.IMAGE.EXIST) {
            int pxSize = getActivity().getResources().getDimensionPixelSize(R.dimen.round_image_vehicle_avatar_size);
            Bitmap round_image = UtilImage.getCroppedBitmap(AddData.VEH.IMAGE.BMP, pxSize);
            Drawable div = new BitmapDrawable(getResources(), round_image);
            ivAvatar.setImageDrawable(div);
        } else {
            // body type is an offset from the first vehicle icon resource
            int resId = getContext().getResources().getIdentifier("ic_veh_00", "drawable", getContext().getPackageName());
            ivAvatar.setImageResource(AddData.VEH.BODY + resId);
        }
        // Must follow every avatar change so the dialog's delete option matches whether an image
        // now exists.
        setImageDialog();
    }

    /**
     * Shows or hides the recalculation card from show_full; hiding it also discards any
     * coefficients.
     */
    private void updateVisibility() {
        if (show_full) {
            cvVehMilRecalc.setVisibility(View.VISIBLE);
        } else {
            cvVehMilRecalc.setVisibility(View.GONE);
            // A = 0, B = 1, C = 0 make S = (I - 0) * 1 + 0 = I, so mileage is stored exactly as
            // entered.
            AddData.VEH.MILEAGE_COEF_A = 0;
            AddData.VEH.MILEAGE_COEF_B = 1f;
            AddData.VEH.MILEAGE_COEF_C = 0;
            AddData.VEH.setChanged();
        }
    }

    /**
     * Writing MIL_COEF back into the field fires its watcher, which stores nothing because the
     * reparsed value equals the stored one; setChangedWithCalc is then called on every resume
     * regardless.
     */
    @Override
    public void onResume() {
        etMilCoef.setText(String.valueOf(AddData.VEH.MIL_COEF));
        AddData.VEH.setChangedWithCalc();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles both image sources under request code 1; results with any other request code are
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, a missing intent or a result with neither a content URI nor a
        // camera bitmap is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null)  {
            Uri uri = data.getData();

            try {
                // The image is read from the content URI, or taken from the camera's returned
                // bitmap, and then scaled down before it is kept in memory.
                Bitmap bitmap;
                // A content URI, as the gallery chooser returns, takes priority; otherwise the
                // bitmap in the camera's "data" extra is used.
                if (uri != null) {
                    bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                } else {
                    return;
                }
                // A new image object is built rather than the old one being edited, so the old
                // image can be deleted first.
                ItemImage IMAGE = new ItemImage();
                IMAGE.BMP = UtilImage.scaleDown(bitmap, UtilImage.getTargetImageSize(1), false);
                // The previous image is deleted only if one exists, then replaced and marked as
                // present so setAvatar shows it.
                if (AddData.VEH.IMAGE.EXIST) AddData.VEH.IMAGE.delete();
                AddData.VEH.IMAGE = IMAGE;
                AddData.VEH.IMAGE.EXIST = true;
                setAvatar();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
