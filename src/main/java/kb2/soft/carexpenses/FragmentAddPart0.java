/*
 * Edits the part held in the shared AddData.PART object: it fills the form from PART, and each
 * field listener writes its value back only when it differs from PART, flagging the part changed
 * by setChanged or setChangedWithCalc. Vehicles are read once from the database into a parallel id
 * array and name spinner, and the selected spinner index is kept in selected_vehicle for the
 * switch and spinner listeners. Images live in PART.IMAGES: camera or gallery results append to
 * it, the strip is rebuilt from it after each add or delete, and viewing an image first passes a
 * storage permission check whose callback resumes through the IMAGE field. The menu either saves
 * through AddData.Result or checks and confirms a delete, then finishes the host activity.
 */
package kb2.soft.carexpenses;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomImageAdapter;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.dialog.DialogIconSelect;
import kb2.soft.carexpenses.obj.ItemImage;
import kb2.soft.carexpenses.permissions.PermissionUtil;
import kb2.soft.carexpenses.tool.UtilImage;
import kb2.soft.carexpenses.tool.UtilString;

public class FragmentAddPart0 extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    private EditText etPartName, etPartComment, etPartBasicMileage, etPartRecycleMileage;
    private TextView tvPartBasicMileageUnit, tvPartRecycleMileageUnit, tvPartTotalMileage;
    private Switch swPartOnlyVeh, swPartReusable;
    private Spinner spPartOnlyVeh;
    private int[] vehicle_id;
    private int selected_vehicle = 0;
    private DialogIconSelect dlg_icon_select;
    private LinearLayout llCatColor, llTotalMileage;
    private ImageView ivPartAvatar;
    private AlertDialog dialogImageSelect;
    private LinearLayout llPartImages;
    private ItemImage IMAGE;

    public void onCreate(Bundle savedInstanceState){
        // Enables this fragment's option menu so onCreateOptionsMenu and onOptionsItemSelected are
        // called.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.part_edit_menu, menu);
        MenuItem item_delete = menu.findItem(R.id.part_menu_delete);
        // The delete item is hidden while a new part is being added and shown only when an
        // existing part is edited.
        item_delete.setVisible(!AddData.PART.ADD_NO_EDIT);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three id checks are independent ifs, and result becomes true for any item they
        // recognise, so the host sees the event as handled.
        boolean result = false;

        if (item.getItemId() == android.R.id.home) {

            getActivity().finish();
            result = true;
        }
        if (item.getItemId() == R.id.part_menu_delete) {
            // checkDelete returns a code: 0 asks for confirmation before deleting, 2 and 4 show a
            // toast explaining why deletion is refused, and any other code shows nothing.
            switch (AddData.PART.checkDelete()){
                case 0:{
                    new android.app.AlertDialog.Builder(getActivity())
                            .setMessage(R.string.delete_confirm)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                    Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.deleted), Toast.LENGTH_LONG).show();
                                    // The deletion itself is delegated to AddData.Do, and the
                                    // activity is finished only after that call returns.
                                    AddData.RESULT_LIST_FROM_FIRST = false;
                                    AddData.Do(getActivity(), 41, 8);
                                    getActivity().finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            })
                            .create()
                            .show();
                    break;
                }
                case 2:{
                    Toast.makeText(getActivity(), getActivity().getText(R.string.pat_not_delete_exp), Toast.LENGTH_LONG).show();
                    break;
                }
                case 4:{
                    Toast.makeText(getActivity(), getActivity().getText(R.string.pat_not_delete_fuel), Toast.LENGTH_LONG).show();
                    break;
                }
            }
            // Set for every delete tap, including codes that match no case.
            result = true;
        }

        if (item.getItemId() == R.id.part_menu_save) {
            successAdd();
            result = true;
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_part, container, false);

        ivPartAvatar = (ImageView) view.findViewById(R.id.ivPartAvatar);
        llCatColor = (LinearLayout) view.findViewById(R.id.llCatColor);
        llTotalMileage = (LinearLayout) view.findViewById(R.id.llTotalMileage);
        swPartOnlyVeh = (Switch) view.findViewById(R.id.swPartOnlyVeh);
        swPartReusable = (Switch) view.findViewById(R.id.swPartReusable);
        spPartOnlyVeh = (Spinner) view.findViewById(R.id.spPartOnlyVeh);
        etPartName = (EditText) view.findViewById(R.id.etPartName);
        etPartComment = (EditText) view.findViewById(R.id.etPartComment);
        etPartBasicMileage = (EditText) view.findViewById(R.id.etPartBasicMileage);
        etPartRecycleMileage = (EditText) view.findViewById(R.id.etPartRecycleMileage);
        tvPartBasicMileageUnit = (TextView) view.findViewById(R.id.tvPartBasicMileageUnit);
        tvPartRecycleMileageUnit = (TextView) view.findViewById(R.id.tvPartRecycleMileageUnit);
        tvPartTotalMileage = (TextView) view.findViewById(R.id.tvPartTotalMileage);

        // These count views are only filled once below, so they stay locals instead of fields.
        final TextView tvCountTotal = (TextView) view.findViewById(R.id.tvCountTotal);
        final TextView tvCountIn = (TextView) view.findViewById(R.id.tvCountIn);
        final TextView tvCountOut = (TextView) view.findViewById(R.id.tvCountOut);
        final CardView cvPartCount = (CardView) view.findViewById(R.id.cvPartCount);

        llPartImages = (LinearLayout) view.findViewById(R.id.llPartImages);
        view.findViewById(R.id.ibtnPartAddImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogImageSelect.show();
            }
        });

        // Looks up the resource id of the first category icon. UpdateAvatarView adds PART.AVATAR
        // to this id, so the icons must have consecutive ids in order.
        int id_cat_resource = getResources().getIdentifier("ic_cat_00", "drawable", getActivity().getPackageName());
        dlg_icon_select = DialogIconSelect.newInstance(new CustomImageAdapter(getActivity(), id_cat_resource, 92), 4);
        // Makes this fragment the icon dialog's target fragment, with request code 0.
        dlg_icon_select.setTargetFragment(FragmentAddPart0.this, 0);

        // The database is opened only for this vehicle query and closed right after the cursor is
        // read.
        AddData.openDB();

        Cursor cursor = AddData.db.getVehAll();
        int count = cursor.getCount();
        String[] vehicle_name = new String[count];

        // vehicle_id and vehicle_name are parallel arrays: spinner position i shows
        // vehicle_name[i] and maps to vehicle_id[i].
        vehicle_id = new int[count];

        //--- заполняем массив автомобилей из БД ---
        if (count>0){
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++){
                // Column 0 is read as text and parsed to an int id, and column 1 is the display
                // name.
                vehicle_id[i] = Integer.valueOf(cursor.getString(0));
                vehicle_name[i] = cursor.getString(1);

                // Finds the spinner index of the part's vehicle. For ids [3, 7] and
                // PART.ID_VEHICLE 7, selected_vehicle becomes 1; if no id matches, it keeps its
                // initial 0.
                if (AddData.PART.ID_VEHICLE == vehicle_id[i]){
                    selected_vehicle = i;
                }
                cursor.moveToNext();
            }
        }

        cursor.close();
        AddData.closeDB();

        CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), vehicle_name);
        spPartOnlyVeh.setAdapter(ar_adapter);


        llCatColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dlg_icon_select.show(getActivity().getSupportFragmentManager(), "dlg_icon");
            }
        });

        spPartOnlyVeh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Recorded even while the switch is off, so turning the switch on later binds the
                // last vehicle picked in the spinner.
                selected_vehicle = position;

                // With the switch off, a spinner pick changes nothing in PART.
                if (swPartOnlyVeh.isChecked()) {

                    int ID_VEHICLE = vehicle_id[selected_vehicle];

                    if (AddData.PART.ID_VEHICLE != ID_VEHICLE){
                        // The vehicle binding, the mileages and the reusable flag use
                        // setChangedWithCalc, while the name, comment and image edits use only
                        // setChanged.
                        AddData.PART.setChangedWithCalc();
                        AddData.PART.ID_VEHICLE = ID_VEHICLE;
                    }

                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        etPartName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String NAME = UtilString.ParseString(etPartName.getText().toString(), "");
                // The comparison is case-sensitive, so an edit that only changes letter case, such
                // as "Oil" to "oil", also marks the part changed and updates NAME.
                if (!AddData.PART.NAME.equals(NAME)){
                    AddData.PART.setChanged();
                    AddData.PART.NAME = NAME;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        etPartComment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String COMMENT = UtilString.ParseString(etPartComment.getText().toString());
                if (!AddData.PART.COMMENT.equals(COMMENT)){
                    AddData.PART.setChanged();
                    AddData.PART.COMMENT = COMMENT;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        etPartBasicMileage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Text is parsed on every edit, and PART is updated only when the parsed number
                // differs from the stored one.
                int BASIC_MILEAGE = UtilString.ParseInt(etPartBasicMileage.getText().toString());
                if (AddData.PART.BASIC_MILEAGE != BASIC_MILEAGE) {
                    AddData.PART.setChangedWithCalc();
                    AddData.PART.BASIC_MILEAGE = BASIC_MILEAGE;
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        etPartRecycleMileage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int RECYCLE_MILEAGE = UtilString.ParseInt(etPartRecycleMileage.getText().toString());
                if (AddData.PART.RECYCLE_MILEAGE != RECYCLE_MILEAGE) {
                    AddData.PART.setChangedWithCalc();
                    AddData.PART.RECYCLE_MILEAGE = RECYCLE_MILEAGE;
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

    swPartOnlyVeh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // 0 means the part is not bound to any vehicle; the view setup tests ID_VEHICLE > 0 to
            // decide whether the switch starts on.
            int ID_VEHICLE = 0;

            // The length check keeps vehicle_id[selected_vehicle] from being read from an empty
            // array when no vehicles exist, leaving the id at 0.
            if (isChecked && vehicle_id.length > 0)
                ID_VEHICLE = vehicle_id[selected_vehicle];

            if (AddData.PART.ID_VEHICLE != ID_VEHICLE){
                AddData.PART.setChangedWithCalc();
                AddData.PART.ID_VEHICLE = ID_VEHICLE;
            }

            // The spinner can only be used while the switch is on.
            spPartOnlyVeh.setEnabled(isChecked);
        }
    });

    swPartReusable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // PART stores the reusable flag as 1 or 0, not as a boolean.
            int REUSABLE = 0;

            if (isChecked){
                REUSABLE = 1;
            }

            if (AddData.PART.REUSABLE != REUSABLE){
                AddData.PART.setChangedWithCalc();
                AddData.PART.REUSABLE = REUSABLE;
            }

            // The mileage inputs and the total mileage row are active only for reusable parts.
            etPartBasicMileage.setEnabled(isChecked);
            etPartRecycleMileage.setEnabled(isChecked);
            llTotalMileage.setVisibility(isChecked?View.VISIBLE:View.GONE);
        }
    });

        // The form is filled after all listeners are attached, so these setters fire them. Each
        // listener compares with PART first, so a value that parses back to the stored one is not
        // flagged as a change.
        etPartName.setText( AddData.PART.NAME );
        etPartComment.setText( AddData.PART.COMMENT );
        swPartReusable.setChecked( (AddData.PART.REUSABLE==1) );
        etPartBasicMileage.setText( String.valueOf(AddData.PART.BASIC_MILEAGE) );
        etPartRecycleMileage.setText( String.valueOf(AddData.PART.RECYCLE_MILEAGE) );
        // Built once at view creation and not refreshed by the mileage listeners. For
        // TOTAL_MILEAGE 1500 and DEPRECIATION 30 it reads "1500", the mileage unit, then " - 30
        // %".
        tvPartTotalMileage.setText( String.valueOf(AddData.PART.TOTAL_MILEAGE) + " " + AppSett.unit_mileage + " - " + String.valueOf(AddData.PART.DEPRECIATION) + " %");

        UpdateAvatarView();

        // The image source dialog has to exist before the add-image button can be tapped, because
        // that button only calls show on it.
        setImageDialog();
        updateImages();

        tvPartBasicMileageUnit.setText( AppSett.unit_mileage );
        tvPartRecycleMileageUnit.setText( AppSett.unit_mileage );

        // Checking the switch fires its listener, which reads vehicle_id[selected_vehicle]. The
        // loop above already set that index to the part's own vehicle, so the id matches and
        // nothing is flagged.
        swPartOnlyVeh.setChecked( (AddData.PART.ID_VEHICLE>0) );
        spPartOnlyVeh.setEnabled( (AddData.PART.ID_VEHICLE>0) );
        // The spinner is moved to the part's vehicle only when one is bound; otherwise it stays at
        // position 0.
        if ( AddData.PART.ID_VEHICLE>0 ) spPartOnlyVeh.setSelection( selected_vehicle );

        // The count card is shown if any of the three counts is positive and hidden when all are
        // zero or less. Each count is formatted with the app's rounding, decimal separator and
        // thousands settings, followed by the pieces unit.
        if (AddData.PART.COUNT_TOTAL>0 || AddData.PART.COUNT_IN>0 || AddData.PART.COUNT_OUT>0 ) {
            cvPartCount.setVisibility(View.VISIBLE);
            tvCountTotal.setText(UtilString.FloatFormatString(AddData.PART.COUNT_TOTAL, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + getResources().getString(R.string.unit_pcs));
            tvCountIn.setText(UtilString.FloatFormatString(AddData.PART.COUNT_IN, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + getResources().getString(R.string.unit_pcs));
            tvCountOut.setText(UtilString.FloatFormatString(AddData.PART.COUNT_OUT, AppSett.digit_round, AppSett.digit_separator, AppSett.digit_thou) + " " + getResources().getString(R.string.unit_pcs));
        }else {
            cvPartCount.setVisibility(View.GONE);
        }

        return view;
    }

    private void UpdateAvatarView()
    {
        int id_cat_resource = getResources().getIdentifier("ic_cat_00", "drawable", getActivity().getPackageName());
        // The avatar drawable is the first icon's id plus PART.AVATAR, so AVATAR 3 shows the
        // fourth category icon.
        ivPartAvatar.setImageResource(id_cat_resource + AddData.PART.AVATAR);
        Drawable dr = getResources().getDrawable( R.drawable.square_layout );
        if ( dr!=null ){
            // Tints the square background with the selection colour. SRC_ATOP keeps the shape of
            // the drawable and replaces only its colour.
            dr.setColorFilter(  AppConst.color_selection, PorterDuff.Mode.SRC_ATOP);
            llCatColor.setBackground(dr);
        }
    }

    @Override
    public void onResume() {

        // Redrawn on every resume, so a change to PART.AVATAR made while the fragment was paused
        // shows up.
        UpdateAvatarView();

        super.onResume();
    }

    private void successAdd()
    {
        // RESULT_SUCCESS is set even when nothing changed, but AddData.Result is called and a
        // toast shown only for a changed part. The toast says added or edited, according to
        // ADD_NO_EDIT.
        AddData.RESULT_SUCCESS = true;

        if (AddData.PART.isChanged()){
            if (AddData.PART.ADD_NO_EDIT ) Toast.makeText(getActivity(), getResources().getText(R.string.added), Toast.LENGTH_LONG).show();
            else Toast.makeText(getActivity(), getResources().getText(R.string.edited), Toast.LENGTH_LONG).show();
            
            AddData.Result();
        }
        
        getActivity().finish();
    }

    private void setImageDialog() {

        // Built once per view creation and reused each time the add-image button is tapped. The
        // camera is the positive button and the gallery the negative button.
        dialogImageSelect = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.image_select)
                .setPositiveButton(R.string.image_from_camera, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Camera and gallery both use request code 4, so onActivityResult
                        // handles both. A result without a data URI is taken from its thumbnail
                        // bitmap there.
                        startActivityForResult(intent, 4);
                    }
                })
                .setNegativeButton(R.string.image_from_gallery, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent,getResources().getString(R.string.image_select)), 4);
                    }
                })
                .create();

    }

    private void updateImages()
    {
        // The strip is rebuilt from scratch from PART.IMAGES on every call, so after an add or
        // delete the tags below again match list positions.
        llPartImages.removeAllViews();
        // Only the first 20 images get views. image_layouts is sized to the whole list, so slots
        // from index 20 on stay null and are never added.
        int max_count = 20;

        if ( AddData.PART.IMAGES.size() > 0 ) {

            View image_layouts[] = new View[AddData.PART.IMAGES.size()];

            for (int i = 0; i < AddData.PART.IMAGES.size(); i++) {
                //показываем не больше max_count изображений
                if (i<max_count) {

                    image_layouts[i] = LayoutInflater.from(getActivity()).inflate(R.layout.item_image, null);
                    // Each view stores its list index as a tag keyed by its own view id, and the
                    // click handlers read it back with v.getTag(v.getId()).
                    image_layouts[i].setTag(image_layouts[i].getId(), i);
                    ImageView img = (ImageView) image_layouts[i].findViewById(R.id.ivImage);
                    img.setImageBitmap(AddData.PART.IMAGES.get(i).BMP);
                    img.setTag(img.getId(), i);

                    View.OnClickListener viewListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The tapped image is kept in the IMAGE field because showImage may
                            // run later from the permission callback instead of right here.
                            IMAGE = AddData.PART.IMAGES.get( (int) v.getTag( v.getId() ) );
                            wantShowImage();
                        }
                    };
                    img.setOnClickListener(viewListener);

                    ImageView imgClear = (ImageView) image_layouts[i].findViewById(R.id.ivClear);
                    imgClear.setTag(imgClear.getId(), i);
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The image's delete method runs before it leaves the list. The (int)
                            // cast unboxes the Integer tag, so List.remove(int) removes by
                            // position and not by object.
                            AddData.PART.IMAGES.get(((int) v.getTag(v.getId()))).delete();
                            AddData.PART.IMAGES.remove((int) v.getTag(v.getId()));
                            AddData.PART.setChanged();

                            // Rebuilding right away re-tags the remaining views, since every image
                            // after the removed one has shifted down one position.
                            updateImages();
                        }
                    };
                    imgClear.setOnClickListener(clickListener);

                    llPartImages.addView(image_layouts[i]);
                }
            }
        }
    }

    private void wantShowImage()
    {
        // On API levels below 23 storage permissions are granted at install time, so the runtime
        // check is skipped there. On newer levels both read and write access must already be
        // granted.
        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ||
                Build.VERSION.SDK_INT < 23) {
            showImage();
        } else {
            // Request code 1 is the one onRequestPermissionsResult handles by calling showImage.
            requestPermissions(AppConst.PERMISSIONS_STORAGE, 1);
        }
    }

    private void showImage()
    {
        // The image opens only when getStoredImage returns a stored copy; the viewer is given a
        // file URI built from IMAGE.NOTE with an image MIME type.
        if ( IMAGE.getStoredImage(getContext())!=null ) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType( Uri.parse("file://" + IMAGE.NOTE), "image/*");
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: {
                // showImage runs only when verifyPermissions accepts every grant result; otherwise
                // only the deny toast is shown.
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();
                    showImage();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // This branch handles results that carry a content URI, normally from the gallery, and
        // decodes the full bitmap through the content resolver. If decoding throws IOException,
        // the trace is printed and no image is added.
        if ( requestCode == 4 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null ) {

            Uri uri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                // This local IMAGE hides the field of the same name, so the image selected for
                // viewing is left untouched.
                ItemImage IMAGE = new ItemImage();
                // The bitmap is scaled down with UtilImage to the target size for setting 3 before
                // it is stored, so the full-size decode is not kept in the list.
                IMAGE.BMP = UtilImage.scaleDown(bitmap, UtilImage.getTargetImageSize(3), false);
                IMAGE.EXIST = true;

                // New images go to the end of PART.IMAGES, and the part is flagged changed before
                // the strip is rebuilt to show them.
                AddData.PART.IMAGES.add(IMAGE);
                AddData.PART.setChanged();

                updateImages();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if ( requestCode == 4 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap ) {
            ItemImage IMAGE = new ItemImage();
            IMAGE.BMP = UtilImage.scaleDown((Bitmap) data.getExtras().get("data"), UtilImage.getTargetImageSize(3), false);
            IMAGE.EXIST = true;
            AddData.PART.IMAGES.add(IMAGE);
            AddData.PART.setChanged();
            updateImages();
        }
    }

}
