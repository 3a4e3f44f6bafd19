/*
 * Edits the parts, pats and images of the expense held in the static AddData.EXP, as one page of a
 * tabbed host activity. Each onResume calls refresh, which rebuilds both lists and the image strip
 * from AddData.EXP, so changes made by DialogPartAdd, DialogPatAdd or another activity show up
 * when this page returns. Row taps and add buttons open those dialogs with this fragment as
 * target, while long presses load a database row into AddData.c and hand it to AddData.Do. Images
 * arrive through request code 2 in onActivityResult, and are viewed after a storage-permission
 * check under request code 1. The floating button commits through AddData.Result and closes the
 * host activity.
 */
package kb2.soft.carexpenses;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kb2.soft.carexpenses.binder.BinderArrayExpPart;
import kb2.soft.carexpenses.binder.BinderArrayExpPat;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.dialog.DialogPartAdd;
import kb2.soft.carexpenses.dialog.DialogPatAdd;
import kb2.soft.carexpenses.obj.ItemExpPart;
import kb2.soft.carexpenses.obj.ItemExpPat;
import kb2.soft.carexpenses.obj.ItemImage;
import kb2.soft.carexpenses.permissions.PermissionUtil;
import kb2.soft.carexpenses.tool.UtilImage;
import kb2.soft.carexpenses.tool.UtilView;

public class FragmentAddExp1 extends Fragment implements OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback{
    private boolean  need_update_pat_info    = false;
    /**
     * Set by a part long press so the next refresh reloads every part's info once; refresh clears
     * it after its loop.
     */
    private boolean need_update_part_info    = false;
    private AlertDialog dialogImageSelect;
    private LinearLayout llExpImages;
    private ListView lvExpPat, lvExpPart;
    /**
     * Image picked by a tap; held in a field because showImage may run later, from
     * onRequestPermissionsResult, after the permission prompt.
     */
    private ItemImage IMAGE;
    private FloatingActionButton fab;
    /**
     * Becomes true only at the end of onCreateView; setUserVisibleHint can be called before the
     * view exists, when fab is still null.
     */
    private boolean isViewInited = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_exp_1, container, false);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                successAdd();
            }
        });
        // Hidden unless this page is already visible; setUserVisibleHint shows it later.
        if (!getUserVisibleHint()) {
            fab.hide();
        }

        view.findViewById(R.id.ibtnExpAddImage).setOnClickListener(this);
        view.findViewById(R.id.ibtnExpAddPart).setOnClickListener(this);
        view.findViewById(R.id.ibtnExpAddPat).setOnClickListener(this);

        llExpImages = (LinearLayout)view.findViewById(R.id.llExpImages);

        lvExpPart = (ListView)view.findViewById(R.id.lvExpPart);
        lvExpPart.setClickable(true);
        lvExpPart.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Part rows map one to one onto EXPPART_LIST, so the position is used as the index
                // unchanged; false here marks an edit, unlike the add button, which sets true.
                AddData.EXP.PART_ADD_NO_EDIT = false;
                AddData.EXP.PART_INDEX = position;
                ItemExpPart EDIT_EXPPART = (ItemExpPart) AddData.EXP.EXPPART_LIST.get(AddData.EXP.PART_INDEX);
                DialogPartAdd dlgPopupPartAdd = DialogPartAdd.newInstance(EDIT_EXPPART);
                dlgPopupPartAdd.setTargetFragment(FragmentAddExp1.this, 0);
                dlgPopupPartAdd.show(getActivity().getSupportFragmentManager(), "dlgPopupPartAdd");
            }
        });
        lvExpPart.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                // Stores the current action before another screen is opened; successAdd restores
                // it before committing.
                AddData.EXP.storeCurrentAction();
                ItemExpPart EDIT_EXPPART = (ItemExpPart) AddData.EXP.EXPPART_LIST.get(pos);
                long lv_id = EDIT_EXPPART.PART.ID;
                // Set before the database work so the part rows are reloaded when this page
                // resumes after the edit.
                need_update_part_info = true;
                AddData.openDB();
                Cursor cursor = AddData.db.getPart(lv_id);
                // The cursor is moved to its first row and shared through AddData.c for the call
                // to AddData.Do; it is closed as soon as Do returns, so AddData.c points at a
                // closed cursor afterwards.
                if(cursor != null){
                    cursor.moveToFirst();
                    AddData.c = cursor;
                    AddData.Do(getActivity(), 40, 8);
                    cursor.close();
                }
                AddData.closeDB();
                return true;
            }
        });

        lvExpPat = (ListView)view.findViewById(R.id.lvExpPat);
        lvExpPat.setClickable(true);
        lvExpPat.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AddData.EXP.PAT_ADD_NO_EDIT = false;
                // refresh skips element 0 of EXPPAT_LIST, so rows are shifted by one: tapping the
                // first row (position 0) edits EXPPAT_LIST.get(1).
                AddData.EXP.PAT_INDEX = position + 1;
                ItemExpPat EDIT_EXPPAT = (ItemExpPat) AddData.EXP.EXPPAT_LIST.get(AddData.EXP.PAT_INDEX);
                DialogPatAdd dlgPopupPatAdd = DialogPatAdd.newInstance(EDIT_EXPPAT, true, true);
                dlgPopupPatAdd.setTargetFragment(FragmentAddExp1.this, 0);
                dlgPopupPatAdd.show(getActivity().getSupportFragmentManager(), "dlgPopupPatAdd");
            }
        });
        lvExpPat.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                AddData.EXP.storeCurrentAction();
                // Same one-step shift as the tap handler: pos 0 reads EXPPAT_LIST.get(1).
                ItemExpPat EDIT_EXPPAT = (ItemExpPat) AddData.EXP.EXPPAT_LIST.get(pos + 1);
                long lv_id = EDIT_EXPPAT.PAT.ID;
                need_update_pat_info = true;
                AddData.openDB();
                Cursor cursor = AddData.db.getPat(lv_id);
                if(cursor != null){
                    cursor.moveToFirst();
                    AddData.c = cursor;
                    AddData.Do(getActivity(), 19, 6);
                    cursor.close();
                }
                AddData.closeDB();
                return true;
            }
        });

        isViewInited = true;
        return view;
    }

    /**
     * Restores the action stored at a long press, flags success, then runs AddData.Result before
     * finishing the host activity, so the result is handled while the activity is still open.
     */
    private void successAdd(){
        AddData.EXP.restoreCurrentAction();
        AddData.RESULT_SUCCESS = true;
        AddData.Result();
        getActivity().finish();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Before the view exists this only records the hint; onCreateView then reads
        // getUserVisibleHint to decide whether the button starts hidden.
        if (isViewInited) {
            if (isVisibleToUser) {
                fab.show();
            }else {
                fab.hide();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Rebuilds both adapters from scratch on each call rather than updating them, and then
     * rebuilds the image dialog and the image strip.
     */
    private void refresh(){
        if (AddData.EXP.EXPPART_LIST.isEmpty()) {
            lvExpPart.setVisibility(View.GONE);
        } else {
            lvExpPart.setVisibility(View.VISIBLE);
            ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(AddData.EXP.EXPPART_LIST.size());
            Map<String, Object> m;
            for (int i=0; i<AddData.EXP.EXPPART_LIST.size(); i++) {
                ItemExpPart ITEM = (ItemExpPart)AddData.EXP.EXPPART_LIST.get(i);
                if (need_update_part_info) {
                    ITEM.updatePartInfo();
                }
                // A part's cost counts the part price once per unit plus the work: COSTPART 2.5,
                // COUNT_IN 4 and COSTWORK 10 give 2.5 × 4 + 10 = 20.
                float cost = ITEM.COSTPART * ITEM.COUNT_IN + ITEM.COSTWORK;
                m = new HashMap<String, Object>();
                m.put("ATTR_PART_COLOR", AppConst.color_selection);
                m.put("ATTR_PART_NAME", ITEM.PART.NAME);
                m.put("ATTR_PART_COMMENT", ITEM.COMMENT);
                m.put("ATTR_PART_AVATAR", ITEM.PART.AVATAR);
                m.put("ATTR_PART_COST", cost);
                data.add(m);
            }
            // Cleared only after every item has been updated, so one long press causes one reload.
            need_update_part_info = false;
            String[] from = { "ATTR_PART_COLOR", "ATTR_PART_NAME", "ATTR_PART_COMMENT", "ATTR_PART_AVATAR", "ATTR_PART_COST" };
            SimpleAdapter sAdapter = new SimpleAdapter(getActivity(), data, R.layout.item_sub_part, from,  new int[] { R.id.llPartAvatar, R.id.tvPartName, R.id.tvPartComment, R.id.ivPartAvatar, R.id.tvPartCost });
            sAdapter.setViewBinder(new BinderArrayExpPart(getActivity()));
            lvExpPart.setAdapter(sAdapter);
        }
        if (AddData.EXP.EXPPAT_LIST.isEmpty()) {
            lvExpPat.setVisibility(View.GONE);
        } else {
            lvExpPat.setVisibility(View.VISIBLE);
            String[] from = null;
            ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(AddData.EXP.EXPPAT_LIST.size());
            Map<String, Object> m;
            // Starts at 1, so element 0 is never shown; a list that holds only element 0 is not
            // empty, and the list view stays visible with no rows.
            for (int i=1; i<AddData.EXP.EXPPAT_LIST.size(); i++) {
                ItemExpPat ITEM = AddData.EXP.EXPPAT_LIST.get(i);
                // The database is opened and closed around each item's info update, so each pat
                // and its category are read fresh on every refresh.
                AddData.openDB();
                ITEM.updatePatInfo();
                ITEM.PAT.updateCatInfo();
                AddData.closeDB();
                m = new HashMap<>();
                m.put("ATTR_PAT_COLOR", ITEM.PAT.CAT.COLOR);
                m.put("ATTR_PAT_NAME", ITEM.PAT.NAME);
                m.put("ATTR_CAT_NAME", ITEM.PAT.CAT.NAME);
                m.put("ATTR_PAT_COMMENT", ITEM.NOTE);
                // Unlike parts, a pat's cost has no count: COSTPART 30 and COSTWORK 15 give 45.
                m.put("ATTR_PAT_COST", ITEM.COSTPART + ITEM.COSTWORK);
                m.put("ATTR_PAT_AVATAR", ITEM.PAT.AVATAR);
                data.add(m);
            }
            from = new String[]{ "ATTR_PAT_COLOR", "ATTR_PAT_NAME", "ATTR_CAT_NAME", "ATTR_PAT_COMMENT", "ATTR_PAT_COST", "ATTR_PAT_AVATAR" };
            SimpleAdapter sAdapter = new SimpleAdapter(getActivity(), data, R.layout.item_sub_pat, from,  new int[] { R.id.llAvatar, R.id.tvName, R.id.tvCategory, R.id.tvComment, R.id.tvCost, R.id.ivAvatar });
            sAdapter.setViewBinder(new BinderArrayExpPat(getActivity()));
            lvExpPat.setAdapter(sAdapter);
        }
        // One fixed row height, the round image size plus two medium margins, is used to size both
        // lists so they take the height of all their rows.
        final int item_height = getResources().getDimensionPixelSize(R.dimen.round_image_layout_size) + getResources().getDimensionPixelSize(R.dimen.dimen_medium) * 2;
        UtilView.setListViewHeightBasedOnChildren(lvExpPart, item_height);
        UtilView.setListViewHeightBasedOnChildren(lvExpPat, item_height);
        // The image dialog is built here, so the add-image button depends on refresh having run in
        // onResume before it is clicked.
        setImageDialog();
        updateImages();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtnExpAddPart: {
                // True marks a new part; on return the dialog reads this flag rather than
                // PART_INDEX, which only row taps set.
                AddData.EXP.PART_ADD_NO_EDIT = true;
                ItemExpPart NEW_EXPPART = new ItemExpPart();
                DialogPartAdd dlgPopupPartAdd = DialogPartAdd.newInstance(NEW_EXPPART);
                dlgPopupPartAdd.setTargetFragment(this, 0);
                dlgPopupPartAdd.show(getActivity().getSupportFragmentManager(), "dlgPopupPartAdd");
                break;
            }
            case R.id.ibtnExpAddPat: {
                AddData.EXP.PAT_ADD_NO_EDIT = true;
                ItemExpPat NEW_EXPPAT = new ItemExpPat();
                // The row-tap path passes true as the first flag for an existing pat; a new pat
                // passes false.
                DialogPatAdd dlgPopupPatAdd = DialogPatAdd.newInstance(NEW_EXPPAT, false, true);
                dlgPopupPatAdd.setTargetFragment(this, 0);
                dlgPopupPatAdd.show(getActivity().getSupportFragmentManager(), "dlgPopupPatAdd");
                break;
            }
            case R.id.ibtnExpAddImage: {
                dialogImageSelect.show();
                break;
            }
        }
    }

    private void setImageDialog(){
        dialogImageSelect = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.image_select)
                .setPositiveButton(R.string.image_from_camera, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Records page 1 in the host's static pager position before the camera
                        // activity takes over.
                        ActivityAddExpTab.pagerPagePosition = 1;
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Request code 2 is the only code onActivityResult handles.
                        startActivityForResult(intent, 2);
                    }
                })
                .setNegativeButton(R.string.image_from_gallery, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        ActivityAddExpTab.pagerPagePosition = 1;
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.image_select)), 2);
                    }
                })
                .create();
    }

    private void updateImages(){
        // Clearing first lets this run again after each removal without duplicating views.
        llExpImages.removeAllViews();
        if(AddData.EXP.IMAGES.size() > 0){
            View[] image_layouts = new View[AddData.EXP.IMAGES.size()];
            // At most 20 thumbnails are shown; images past index 19 stay in IMAGES with no view,
            // and their array slots stay null.
            int max_count = 20;
            for (int i=0; i < AddData.EXP.IMAGES.size(); i++) {
                if(i < max_count){
                    // Base Layout
                    image_layouts[i] = LayoutInflater.from(getActivity()).inflate(R.layout.item_image, null);
                    // The list index is stored under the view's own id as the tag key, and the
                    // listeners read it back from the clicked view; each rebuild re-tags, so
                    // indexes stay right after a removal.
                    image_layouts[i].setTag(image_layouts[i].getId(), i);

                    // ImageView
                    ImageView img = (ImageView)image_layouts[i].findViewById(R.id.ivImage);
                    img.setImageBitmap(AddData.EXP.IMAGES.get(i).BMP);
                    img.setTag(img.getId(), i);
                    OnClickListener viewListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityAddExpTab.pagerPagePosition = 1;
                            // The tag names the tapped image; it is kept in IMAGE because the
                            // permission prompt may delay showImage.
                            IMAGE = AddData.EXP.IMAGES.get((Integer)v.getTag(v.getId()));
                            wantShowImage();
                        }
                    };
                    img.setOnClickListener(viewListener);

                    // ImageClear
                    ImageView imgClear = (ImageView)image_layouts[i].findViewById(R.id.ivClear);
                    imgClear.setTag(imgClear.getId(), i);
                    OnClickListener clickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The image's delete runs before it leaves the list, so the object is
                            // still reachable here.
                            AddData.EXP.IMAGES.get((Integer)v.getTag(v.getId())).delete();
                            // intValue forces List.remove(int) by position; passing the Integer
                            // would call remove(Object) and look for an equal element instead.
                            AddData.EXP.IMAGES.remove(((Integer)v.getTag(v.getId())).intValue());
                            // Marks the expense changed, then rebuilds the strip so the remaining
                            // images get fresh index tags.
                            AddData.EXP.setChanged();
                            updateImages();
                        }
                    };
                    imgClear.setOnClickListener(clickListener);

                    // Add to Layout
                    llExpImages.addView(image_layouts[i]);
                }
            }
        }
    }

    private void wantShowImage() {
        int permission_read = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission_write = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // && binds tighter than ||, so this reads as both permissions granted, or SDK below 23,
        // where no runtime check applies.
        if (permission_read == PackageManager.PERMISSION_GRANTED && permission_write == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < 23) {
            showImage();
        } else {
            // The fragment's own requestPermissions sends the answer to this fragment's
            // onRequestPermissionsResult under code 1.
            requestPermissions(AppConst.PERMISSIONS_STORAGE, 1);
        }
    }

    private void showImage() {
        // Opens the viewer only if the stored image can be loaded; the viewer gets a file Uri
        // built from IMAGE.NOTE.
        Bitmap b = IMAGE.getStoredImage(getContext());
        if(b != null){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + IMAGE.NOTE), "image/*");
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            // On success shows the image the user tapped before the prompt, which is still held in
            // IMAGE.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                Toast.makeText(getActivity(), getResources().getString(R.string.permission_allow), Toast.LENGTH_SHORT).show();
                showImage();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other code goes to the superclass a second time, since it was already called at
            // the top.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures and picks are ignored, so nothing is added.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // A result with no Uri in its data adds the camera thumbnail from its extras, if any.
            if(data != null && data.getData() != null){
                Uri uri = data.getData();
                try {
                    // Loads the full-size bitmap from the picked Uri, then scales it down with
                    // scaleDown and getTargetImageSize(2) before storing it; on IOException the
                    // stack trace is printed and no image is added.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                    ItemImage IMAGE = new ItemImage();
                    IMAGE.BMP = UtilImage.scaleDown(bitmap, UtilImage.getTargetImageSize(2), false);
                    IMAGE.EXIST = true;
                    AddData.EXP.IMAGES.add(IMAGE);
                    AddData.EXP.setChanged();
                    updateImages();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                ItemImage IMAGE = new ItemImage();
                // The thumbnail is scaled the same way as a picked image, so both paths store
                // images of the same target size.
                IMAGE.BMP = UtilImage.scaleDown(bitmap, UtilImage.getTargetImageSize(2), false);
                IMAGE.EXIST = true;
                AddData.EXP.IMAGES.add(IMAGE);
                AddData.EXP.setChanged();
                updateImages();
            }
        }
    }

}
