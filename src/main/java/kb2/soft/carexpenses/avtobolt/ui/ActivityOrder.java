/*
 * Shows one order held in the shared static ORDER, either for creating it (ADD_NO_EDIT true) or
 * for read-only viewing, and mirrors every edit straight back into ORDER. onCreate binds the
 * views, fills them from ORDER, attaches listeners that copy text and spinner positions into
 * ORDER, builds the spinner adapters through updateFields, then locks the form in view mode and
 * finally builds the image-source dialog. Sending checks the order with haveMinimalFields, runs
 * prepareFields and addOrderTask, and closes the screen. Camera and gallery results come back
 * through onActivityResult, are scaled, appended to ORDER.IMAGES and redrawn by updateImages.
 */
package kb2.soft.carexpenses.avtobolt.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.IOException;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.avtobolt.content.ItemImage;
import kb2.soft.carexpenses.avtobolt.content.ItemOrder;
import kb2.soft.carexpenses.avtobolt.rest.addOrderTask;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;

import static kb2.soft.carexpenses.avtobolt.content.AddData.Do;
import static kb2.soft.carexpenses.avtobolt.content.AddData.ORDER;
import static kb2.soft.carexpenses.avtobolt.content.AddData.USER;
import static kb2.soft.carexpenses.avtobolt.content.AddData.getTargetImageSize;
import static kb2.soft.carexpenses.avtobolt.content.AddData.getTitlesCategories;
import static kb2.soft.carexpenses.avtobolt.content.AddData.getTitlesCities;
import static kb2.soft.carexpenses.avtobolt.content.AddData.getTitlesConnects;
import static kb2.soft.carexpenses.avtobolt.content.AddData.getTitlesRegions;
import static kb2.soft.carexpenses.avtobolt.content.AddData.mTracker;
import static kb2.soft.carexpenses.avtobolt.content.AddData.scaleDown;
import static kb2.soft.carexpenses.common.AppConst.PERMISSIONS_STORAGE;

/**
 * Every access casts ORDER to ItemOrder to read ADD_NO_EDIT, so the activity expects ORDER to hold
 * an ItemOrder; any other type would throw ClassCastException on the first cast in onCreate.
 */
public class ActivityOrder extends AppCompatActivity {

    private EditText etOrderTitle;
    private TextInputLayout tilOrderTitle;
    private EditText etOrderText;
    private TextInputLayout tilOrderText;
    private EditText etOrderPhone;
    private TextInputLayout tilOrderPhone;
    ImageButton ibtnAddImage;
    Spinner spCategory, spConnect, spRegion, spCity;
    LinearLayout llImages;
    CardView cvImages, cvEvents;
    private TextView tvImages, tvComment, tvOffer, tvPerformer;
    private Toolbar toolBar;
    private ImageView ivComment, ivCommentAdd, ivOffer, ivOfferAdd, ivOfferOk, ivOfferCancel;
    private LinearLayout llComments, llOffers, llPerformers;

    /**
     * Separates spinner selections made by the user from those the code makes while filling the
     * form; the spinner listeners read it to decide the selected_any_* flags.
     */
    private boolean manual = false;
    /**
     * The image the user last tapped in the images row; updateImages sets it just before
     * wantShowImage, and showImage reads it.
     */
    private ItemImage IMAGE;

    /**
     * Built at the end of onCreate by setImageDialog; the add-image button shows it, and clicks
     * can only arrive after onCreate has returned, so it is already set by then.
     */
    private AlertDialog dialogImageSelect;

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks up the user's chosen theme.
        setTheme(AppConst.theme_id[AppSett.theme]);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bolt_activity_order);

        toolBar = (Toolbar) findViewById(R.id.toolbar);
        if (toolBar != null) {
            setSupportActionBar(toolBar);

            if (getSupportActionBar() != null) {

                // In view mode the toolbar shows the order's own title, and in create mode it
                // shows a creating label with the user's login as subtitle.
                if (!((ItemOrder) ORDER).ADD_NO_EDIT) {
                    getSupportActionBar().setTitle(ORDER.TITLE);
                    getSupportActionBar().setSubtitle(getResources().getText(R.string.viewing));
                } else {
                    getSupportActionBar().setTitle(getResources().getText(R.string.creating));
                    getSupportActionBar().setSubtitle(USER.LOGIN);
                }
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_revers);
            }
        }

        FloatingActionButton fab_send = (FloatingActionButton) findViewById(R.id.fab_send);
        etOrderTitle = (EditText) findViewById(R.id.etOrderTitle);
        tilOrderTitle = (TextInputLayout) findViewById(R.id.tilOrderTitle);
        etOrderText = (EditText) findViewById(R.id.etOrderText);
        tilOrderText = (TextInputLayout) findViewById(R.id.tilOrderText);
        etOrderPhone = (EditText) findViewById(R.id.etOrderPhone);
        tilOrderPhone = (TextInputLayout) findViewById(R.id.tilOrderPhone);
        spCategory = (Spinner) findViewById(R.id.spCategory);
        spConnect = (Spinner) findViewById(R.id.spConnect);
        spRegion = (Spinner) findViewById(R.id.spRegion);
        spCity = (Spinner) findViewById(R.id.spCity);
        ibtnAddImage = (ImageButton) findViewById(R.id.ibtnAddImage);
        llImages = (LinearLayout) findViewById(R.id.llImages);
        cvImages = (CardView) findViewById(R.id.cvImages);
        tvImages = (TextView) findViewById(R.id.tvImages);
        cvEvents = (CardView) findViewById(R.id.cvEvents);
        tvComment = (TextView) findViewById(R.id.tvComment);
        tvOffer = (TextView) findViewById(R.id.tvOffer);
        tvPerformer = (TextView) findViewById(R.id.tvPerformer);
        ivComment = (ImageView) findViewById(R.id.ivComment);
        ivCommentAdd = (ImageView) findViewById(R.id.ivCommentAdd);
        ivOffer = (ImageView) findViewById(R.id.ivOffer);
        ivOfferAdd = (ImageView) findViewById(R.id.ivOfferAdd);
        ivOfferOk = (ImageView) findViewById(R.id.ivOfferOk);
        ivOfferCancel = (ImageView) findViewById(R.id.ivOfferCancel);
        llComments = (LinearLayout) findViewById(R.id.llComments);
        llOffers = (LinearLayout) findViewById(R.id.llOffers);
        llPerformers = (LinearLayout) findViewById(R.id.llPerformers);

        // The contact-method spinner stays hidden until checkPhoneEntered finds a valid phone
        // number.
        spConnect.setVisibility(View.GONE);
        // These first setText calls run before the text watchers are attached, so they do not
        // write back to ORDER or trigger validation.
        etOrderTitle.setText(ORDER.TITLE);
        etOrderText.setText(ORDER.TEXT);
        etOrderPhone.setText(ORDER.PHONE);
        spCategory.setSelection(ORDER.CATEGORY_POS);
        spConnect.setSelection(ORDER.CONNECT_POS);
        // In create mode the images card gets a prompt label; in view mode it gets a label for
        // images already attached.
        tvImages.setText(((ItemOrder) ORDER).ADD_NO_EDIT ? R.string.orders_fields_image : R.string.images_selected);
        updateEventCard();

        // Sending is only offered while creating; in view mode the floating button is hidden and
        // the send menu item is hidden too.
        if (!((ItemOrder) ORDER).ADD_NO_EDIT) {
            fab_send.hide();
        }

        fab_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendOrder();
            }
        });

        // Category selection sets selected_any_category to true once the user has interacted, and
        // nothing here resets it to false. Region and city, in contrast, overwrite their flags on
        // every selection.
        spCategory.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                if (manual) ORDER.selected_any_category = true;
                ORDER.CATEGORY_POS = selectedItemPosition;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spConnect.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                ORDER.CONNECT_POS = selectedItemPosition;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                // Each selection overwrites the flag with the current manual value. In view mode
                // the flag therefore always becomes false, and in create mode it becomes true
                // after any user interaction.
                ORDER.selected_any_region = manual ? true : false;
                ORDER.REGION_POS = selectedItemPosition;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View itemSelected, int selectedItemPosition, long selectedId) {
                ORDER.selected_any_city = manual ? true : false;
                ORDER.CITY_POS = selectedItemPosition;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Each edit copies the whole field into ORDER and revalidates it at once, so ORDER always
        // holds what is on screen.
        etOrderTitle.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                ORDER.TITLE = etOrderTitle.getText().toString();
                checkTitleEntered();
            }
        });

        etOrderText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) {
                ORDER.TEXT = etOrderText.getText().toString();
                checkTextEntered();
            }
        });

        etOrderPhone.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) {
                ORDER.PHONE = etOrderPhone.getText().toString();
                checkPhoneEntered();
            }
        });

        // Opens the camera-or-gallery choice. The button exists only in create mode, because view
        // mode hides it below.
        ibtnAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogImageSelect.show();
            }
        });

        // The spinners get their adapters here. The positions stored in ORDER are re-applied just
        // after, because updateFields resets category and connect to 0.
        updateFields(this);
        // These setText calls now fire the watchers above, so in create mode they also run
        // validation. A restored invalid value can therefore show its error and take focus at
        // once. Empty values are skipped.
        if(ORDER.TITLE.length()>0) etOrderTitle.setText(ORDER.TITLE);
        if(ORDER.TEXT.length()>0) etOrderText.setText(ORDER.TEXT);
        if(ORDER.PHONE.length()>0) etOrderPhone.setText(ORDER.PHONE);
        spCategory.setSelection(ORDER.CATEGORY_POS);
        spConnect.setSelection(ORDER.CONNECT_POS);

        // manual becomes true only in add mode, at the user's first interaction, which comes
        // after the initial selections. In view mode it stays false, so the spinner listeners
        // never set the selected_any_* flags there.
        if(((ItemOrder) ORDER).ADD_NO_EDIT){
            // manual is set in onUserInteraction.
        }else{
            // View mode makes the whole form read-only and removes the add-image button. The order
            // can only be read, opened by link or deleted.
            spCategory.setEnabled(false);
            spConnect.setEnabled(false);
            spRegion.setEnabled(false);
            spCity.setEnabled(false);
            etOrderTitle.setEnabled(false);
            etOrderText.setEnabled(false);
            etOrderPhone.setEnabled(false);
            ibtnAddImage.setVisibility(View.GONE);

            // In view mode the image thumbnails are drawn straight away. An order without images
            // loses the images card entirely.
            if(ORDER.IMAGES.size()>0){
                updateImages();
            }else{
                cvImages.setVisibility(View.GONE);
            }
        }

        // Built last so that the dialog exists before any click can reach the add-image button.
        setImageDialog();

    }

    /**
     * Both choices start their activity with request code 1, so onActivityResult handles them
     * through one path. Without EXTRA_OUTPUT the camera returns only a small thumbnail in the
     * "data" extra, while the gallery chooser returns a content Uri.
     */
    private void setImageDialog(){
        dialogImageSelect = new AlertDialog.Builder(this)
                .setMessage(R.string.image_select)
                .setPositiveButton(R.string.image_from_camera, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, 1);
                    }
                })
                .setNegativeButton(R.string.image_from_gallery, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.image_select)), 1);
                    }
                })
                .create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view to the analytics tracker every time the screen comes to the
        // foreground, not only on first creation.
        mTracker.setScreenName("ActivityOrder");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Android calls this before each touch, key or trackball event is dispatched. The first real
     * interaction in create mode therefore turns manual on for every later spinner callback.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (((ItemOrder) ORDER).ADD_NO_EDIT) manual = true;
    }

    /**
     * Hides the events card while creating or when the order has no events. Otherwise the whole
     * card opens ORDER.LINK, and separate rows show comment counts, offer counts and the performer
     * state.
     */
    private void updateEventCard(){

        if(((ItemOrder) ORDER).ADD_NO_EDIT||ORDER.EVENTS.size()==0){
            cvEvents.setVisibility(View.GONE);
        }else{
            cvEvents.setVisibility(View.VISIBLE);
            cvEvents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ORDER.LINK)));
                }
            });

            // The count is formatted into a plain or an "unread" string, and the matching icon is
            // swapped in. For example, 3 unread comments use comments_unread_count with 3 and show
            // ivCommentAdd instead of ivComment.
            if(ORDER.COUNT_COMMENT>0){
                llComments.setVisibility(View.VISIBLE);
                tvComment.setText(getResources().getString(
                        ORDER.COMMENT_UNREAD?R.string.comments_unread_count:R.string.comments_count,
                        ORDER.COUNT_COMMENT));
                if(ORDER.COMMENT_UNREAD){
                    ivCommentAdd.setVisibility(View.VISIBLE);
                    ivComment.setVisibility(View.GONE);
                }else{
                    ivCommentAdd.setVisibility(View.GONE);
                    ivComment.setVisibility(View.VISIBLE);
                }
            }else{
                llComments.setVisibility(View.GONE);
            }

            if(ORDER.COUNT_OFFER>0){
                llOffers.setVisibility(View.VISIBLE);
                tvOffer.setText(getResources().getString(
                        ORDER.OFFER_UNREAD?R.string.offers_unread_count:R.string.offers_count,
                        ORDER.COUNT_OFFER));
                if(ORDER.OFFER_UNREAD){
                    ivOfferAdd.setVisibility(View.VISIBLE);
                    ivOffer.setVisibility(View.GONE);
                }else{
                    ivOfferAdd.setVisibility(View.GONE);
                    ivOffer.setVisibility(View.VISIBLE);
                }
            }else{
                llOffers.setVisibility(View.GONE);
            }

            // If OFFER_OK and OFFER_CANCEL are both true, both icons show. The performer text ends
            // up as the canceled string because it is set last.
            if(ORDER.OFFER_OK||ORDER.OFFER_CANCEL){
                llPerformers.setVisibility(View.VISIBLE);
                if(ORDER.OFFER_OK){
                    ivOfferOk.setVisibility(View.VISIBLE);
                    tvPerformer.setText(R.string.performer_setted);
                }else{
                    ivOfferOk.setVisibility(View.GONE);
                }
                if(ORDER.OFFER_CANCEL){
                    ivOfferCancel.setVisibility(View.VISIBLE);
                    tvPerformer.setText(R.string.performer_canceled);
                }else{
                    ivOfferCancel.setVisibility(View.GONE);
                }
            }else{
                llPerformers.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The menu depends on the mode. Viewing offers link and delete, and creating offers only send.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bolt_order_menu, menu);
        menu.findItem(R.id.order_link).setVisible(!((ItemOrder) ORDER).ADD_NO_EDIT);
        menu.findItem(R.id.order_delete).setVisible(!((ItemOrder) ORDER).ADD_NO_EDIT);
        menu.findItem(R.id.order_send).setVisible(((ItemOrder) ORDER).ADD_NO_EDIT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The toolbar's up arrow simply closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.order_link) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ORDER.LINK)));
        } else if (item.getItemId() == R.id.order_send) {
            sendOrder();
        } else if (item.getItemId() == R.id.order_delete) {
            // Deletion needs confirmation. On yes, AddData.Do is called with the base context and
            // arguments 2 and 3, and the screen closes straight away without waiting for any
            // result. Cancel only dismisses the dialog.
            new AlertDialog.Builder(ActivityOrder.this)
                    .setTitle(R.string.delete_confirm)
                    .setMessage(R.string.deletion_info)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Do(getBaseContext(), 2, 3);
                            finish();
                        }})
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }})
                    .create()
                    .show();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * When the minimal fields are present, the order is prepared, the upload task is started and
     * the screen closes while the task runs on its own. Otherwise all three checks run so that
     * every invalid field shows its error.
     */
    private void sendOrder() {
        if (ORDER.haveMinimalFields()) {
            ORDER.prepareFields(this);
            new addOrderTask(this).execute();
            finish();
        } else {
            // Each failing check requests focus, so the last failing one keeps it. Because title
            // is checked last, focus lands on the top-most invalid field: an invalid title and
            // phone leave focus on the title.
            checkPhoneEntered();
            checkTextEntered();
            checkTitleEntered();
            Toast.makeText(this, getResources().getText(R.string.check_entered), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives each spinner a CustomSpinnerAdapter built from AddData's title lists, with a localized
     * caption for each. Category and connect always start at position 0, and the caller restores
     * them afterwards.
     */
    public void updateFields(Context ctx) {
        CustomSpinnerAdapter ar_adapter= new CustomSpinnerAdapter(ctx, getTitlesCategories(ctx), ctx.getResources().getString(R.string.category));
        spCategory.setAdapter(ar_adapter);
        spCategory.setSelection(0);

        CustomSpinnerAdapter ar_adapter1= new CustomSpinnerAdapter(ctx, getTitlesConnects(ctx), ctx.getResources().getString(R.string.connect));
        spConnect.setAdapter(ar_adapter1);
        spConnect.setSelection(0);

        CustomSpinnerAdapter ar_adapter2= new CustomSpinnerAdapter(ctx, getTitlesRegions(ctx), ctx.getResources().getString(R.string.region));
        // Region and city start from the user's saved positions when creating and from the order's
        // positions when viewing. Their listeners then copy the selected position into
        // ORDER.REGION_POS and ORDER.CITY_POS.
        spRegion.setAdapter(ar_adapter2);
        // Region and city start from the user's saved positions when creating, and from the
        // order's when viewing. Their listeners then copy whatever is selected into
        // ORDER.REGION_POS and ORDER.CITY_POS.
        spRegion.setSelection(((ItemOrder) ORDER).ADD_NO_EDIT ? USER.REGION_POS : ORDER.REGION_POS);

        CustomSpinnerAdapter ar_adapter3= new CustomSpinnerAdapter(ctx, getTitlesCities(ctx), ctx.getResources().getString(R.string.city));
        spCity.setAdapter(ar_adapter3);
        spCity.setSelection(((ItemOrder) ORDER).ADD_NO_EDIT ? USER.CITY_POS : ORDER.CITY_POS);
    }

    /**
     * A field only counts as an error in create mode, so view mode never shows errors.
     * setErrorEnabled(false) clears a previous error once the title becomes valid.
     */
    private boolean checkTitleEntered(){
        boolean error = !ORDER.isCorrectTitle() && ((ItemOrder) ORDER).ADD_NO_EDIT;
        tilOrderTitle.setErrorEnabled(error);
        if(error) {
            etOrderTitle.requestFocus();
            tilOrderTitle.setError(ORDER.getErrorCaptionTitle());
        }
        return error;
    }

    /**
     * Follows the same rule as the title check, using ORDER's text validator and error caption.
     */
    private boolean checkTextEntered(){
        boolean error = !ORDER.isCorrectText() && ((ItemOrder) ORDER).ADD_NO_EDIT;
        tilOrderText.setErrorEnabled(error);
        if(error) {
            etOrderText.requestFocus();
            tilOrderText.setError(ORDER.getErrorCaptionText());
        }
        return error;
    }

    /**
     * Works like the other checks, but a valid phone also reveals the contact-method spinner. In
     * this file the spinner is hidden again only in onCreate.
     */
    private boolean checkPhoneEntered(){
        boolean error = !ORDER.isCorrectPhone() && ((ItemOrder) ORDER).ADD_NO_EDIT;
        tilOrderPhone.setErrorEnabled(error);
        if(error) {
            etOrderPhone.requestFocus();
            tilOrderPhone.setError(ORDER.getErrorCaptionPhone());
        }else {
            spConnect.setVisibility(View.VISIBLE);
        }
        return error;
    }

    /**
     * Rebuilds the thumbnail row from ORDER.IMAGES each time and stores each image's list index as
     * a tag keyed by the view's id. Only the first max_count images are drawn: with 12 images,
     * indices 0 to 9 appear and 10 and 11 are held but not shown.
     */
    private void updateImages(){
        llImages.removeAllViews();
        final int max_count = 10;
        int cnt = ORDER.IMAGES.size();
        if (cnt > 0) {
            View[] image_layouts = new View[ORDER.IMAGES.size()];
            for (int i = 0; i < ORDER.IMAGES.size(); i++) {
                // only the first max_count images are shown
                if (i >= max_count) {
                    break;
                }
                image_layouts[i] = LayoutInflater.from(this).inflate(R.layout.item_image, null);
                image_layouts[i].setTag(image_layouts[i].getId(), i);

                ImageView img = (ImageView) image_layouts[i].findViewById(R.id.ivImage);
                img.setImageBitmap(ORDER.IMAGES.get(i).BMP);
                img.setTag(img.getId(), i);
                View.OnClickListener viewListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // The index is read back from the tag, so the tapped thumbnail selects its
                        // own ItemImage from the list.
                        IMAGE = ORDER.IMAGES.get((int)v.getTag(v.getId()));
                        wantShowImage();
                    }
                };
                img.setOnClickListener(viewListener);

                ImageView imgClear = (ImageView) image_layouts[i].findViewById(R.id.ivClear);
                imgClear.setTag(imgClear.getId(), i);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        // The (int) cast makes this call List.remove(int), by index, not
                        // remove(Object). Rebuilding afterwards renumbers the tags: removing index
                        // 1 of three images turns the former index 2 into 1.
                        ORDER.IMAGES.remove((int)v.getTag(v.getId()));
                        updateImages();
                    }
                };
                // Thumbnails can only be removed while creating; in view mode their clear icon is
                // hidden.
                if (((ItemOrder) ORDER).ADD_NO_EDIT) {
                    imgClear.setOnClickListener(clickListener);
                } else {
                    imgClear.setVisibility(View.GONE);
                }

                llImages.addView(image_layouts[i]);
            }
        }
    }

    /**
     * The condition groups as (read granted and write granted) or API below 23, where storage
     * permissions are granted at install. When permission is missing, it is only requested with
     * code 1, and the image is not opened by this call.
     */
    private void wantShowImage(){
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showImage();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        }
    }

    private void showImage() {
        File file = IMAGE.getStoredImage();
        // getStoredImage gives null when the image could not be written, so nothing is opened.
        if (file == null) return;
        IMAGE.NOTE = "file://" + file.getAbsolutePath();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(IMAGE.NOTE), "image/*");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera and gallery choices both use request code 1, so both results arrive here.
        // Results with neither a data Uri nor a camera thumbnail are dropped.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {

                Uri uri = data.getData();

                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    ItemImage image = new ItemImage();
                    image.BMP = scaleDown(bitmap, getTargetImageSize(), false);
                    ORDER.IMAGES.add(image);
                    updateImages();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                ItemImage image = new ItemImage();
                // The camera thumbnail goes through the same scaleDown call with
                // getTargetImageSize() and false as the gallery bitmap, so both sources are stored
                // at one target size.
                image.BMP = scaleDown((Bitmap) data.getExtras().get("data"), getTargetImageSize(), false);
                ORDER.IMAGES.add(image);
                updateImages();
            }
        }
    }

}
