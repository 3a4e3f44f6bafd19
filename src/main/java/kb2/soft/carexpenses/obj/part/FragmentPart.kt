/*
 * Provides the editing screen for one part record. onCreateView takes the part from FactoryPart,
 * binds the layout, and attaches listeners. Each listener copies its edit into part and marks it
 * changed, using setChangedWithCalc for vehicle, mileage and switch edits and setChanged for text,
 * images and icon. The screen is then filled from the part. Photos come from the gallery (request
 * 7) or the camera (request 8). Each photo is scaled, rotated, appended to part.images and redrawn
 * by updateImages, and imagePath carries the camera target file across recreation. Icon choices
 * come back from DialogIconSelect through selectItem.
 */
package kb2.soft.carexpenses.obj.part

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomImageAdapter
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter
import kb2.soft.carexpenses.dialog.DialogIconSelect
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.interfaces.SelectionListener
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.vehicle.FactoryVehicle
import kb2.soft.carexpenses.tool.UtilFormat
import kb2.soft.carexpenses.tool.UtilImage
import kb2.soft.carexpenses.tool.UtilPermissions
import kb2.soft.carexpenses.tool.UtilString

class FragmentPart : FragmentSingle(), SelectionListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Spinner position of the chosen vehicle, used as an index into FactoryVehicle.getVehicles
     * when the vehicle-only switch is on. It is seeded from part.idVehicle before any listener can
     * fire.
     */
    private var vehicleSelected = 0
    private lateinit var dialogIconSelect: DialogIconSelect
    /**
     * Not private, and assigned only in onCreateView, so any read before the view is created
     * throws.
     */
    lateinit var part: ItemPart
    private lateinit var ivPartAvatar: ImageView
    private lateinit var llCatColor: LinearLayout
    private lateinit var llTotalMileage: LinearLayout
    private lateinit var llReusable: LinearLayout
    private lateinit var swPartOnlyVeh: Switch
    private lateinit var swPartReusable: Switch
    private lateinit var swPartInstalledAtPurchase: Switch
    private lateinit var swPartShowAtEventsAlways: Switch
    private lateinit var spPartOnlyVeh: Spinner
    private lateinit var etPartName: EditText
    private lateinit var etPartComment: EditText
    private lateinit var etPartBasicMileage: EditText
    private lateinit var etPartRecycleMileage: EditText
    private lateinit var tvPartRecycleMileageUnit: TextView
    private lateinit var tvPartTotalMileage: TextView
    /**
     * The image whose thumbnail was tapped last; showImage reads it, possibly after a permission
     * round trip.
     */
    private var image: ItemImage? = null
    private lateinit var llPartImages: LinearLayout
    private lateinit var dialogImageSelect: AlertDialog
    /**
     * A "file:" URI string naming the file the camera writes to. It is kept in instance state
     * because the fragment can be recreated while the camera app is in front, and onActivityResult
     * still needs it.
     */
    private var imagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restores the camera target so a result arriving after recreation can still find its
            // file.
            imagePath = savedInstanceState.getString("imagePath")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("imagePath", imagePath)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_add_part, container, false)
        // Every onCreateView call fetches the part again, so a recreated view edits whatever
        // FactoryPart returns at that moment.
        part = FactoryPart.getItem(requireContext())
        ivPartAvatar = rootView.findViewById(R.id.ivPartAvatar)
        llCatColor = rootView.findViewById(R.id.llCatColor)
        llTotalMileage = rootView.findViewById(R.id.llTotalMileage)
        llReusable = rootView.findViewById(R.id.llReusable)
        swPartOnlyVeh = rootView.findViewById(R.id.swPartOnlyVeh)
        swPartReusable = rootView.findViewById(R.id.swPartReusable)
        swPartInstalledAtPurchase = rootView.findViewById(R.id.swPartInstalledAtPurchase)
        swPartShowAtEventsAlways = rootView.findViewById(R.id.swPartShowAtEventsAlways)
        spPartOnlyVeh = rootView.findViewById(R.id.spPartOnlyVeh)
        etPartName = rootView.findViewById(R.id.etPartName)
        etPartComment = rootView.findViewById(R.id.etPartComment)
        etPartBasicMileage = rootView.findViewById(R.id.etPartBasicMileage)
        etPartRecycleMileage = rootView.findViewById(R.id.etPartRecycleMileage)
        val tvPartBasicMileageUnit = rootView.findViewById<TextView>(R.id.tvPartBasicMileageUnit)
        tvPartRecycleMileageUnit = rootView.findViewById(R.id.tvPartRecycleMileageUnit)
        tvPartTotalMileage = rootView.findViewById(R.id.tvPartTotalMileage)
        val tvCountTotal = rootView.findViewById<TextView>(R.id.tvCountTotal)
        val tvCountIn = rootView.findViewById<TextView>(R.id.tvCountIn)
        val tvCountOut = rootView.findViewById<TextView>(R.id.tvCountOut)
        val cvPartCount = rootView.findViewById<CardView>(R.id.cvPartCount)
        llPartImages = rootView.findViewById(R.id.llPartImages)
        val ibtnPartAddImage = rootView.findViewById<View>(R.id.ibtnPartAddImage)
        // dialogImageSelect is built later in this method by setImageDialog, so it exists by the
        // time the view can be clicked.
        ibtnPartAddImage.setOnClickListener { dialogImageSelect.show() }

        val icon = resources.getIdentifier("ic_cat_000", "drawable", requireActivity().packageName)
        // Gives the icon adapter the first category icon's resource id; a choice returns through
        // selectItem as a position counted from that icon.
        dialogIconSelect = DialogIconSelect.newInstance(this, CustomImageAdapter(requireActivity(), icon, 107), 4)
        val items: MutableList<String> = FactoryVehicle.getNames(requireContext())
        // Computed before the switch is set below, because the switch listener indexes the vehicle
        // list with this position.
        vehicleSelected = FactoryVehicle.getPosition(requireContext(), part.idVehicle)
        if (items.isNotEmpty()) {
            spPartOnlyVeh.adapter = CustomSpinnerAdapter(requireActivity(), items)
        }
        llCatColor.setOnClickListener { dialogIconSelect.show(requireFragmentManager(), "dlg_icon") }
        spPartOnlyVeh.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Always remembers the position, but writes part.idVehicle only while the switch is
            // on; with the switch off, the choice is kept for when it is turned on.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                vehicleSelected = position
                if (swPartOnlyVeh.isChecked) {
                    // Assumes the vehicle list and the name list shown in the spinner share the
                    // same order.
                    val id = FactoryVehicle.getVehicles(requireContext())[position].id
                    if (part.idVehicle != id) {
                        part.setChangedWithCalc()
                        part.idVehicle = id
                    }
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        etPartName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // onTextChanged runs for every edit, including the programmatic setText below, so the
            // inequality check keeps unchanged text from flagging the part.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val title = UtilString.parseString(s.toString())
                // The comparison is case-sensitive, so an edit that only changes letter case is
                // stored and flagged as a change.
                if (part.title != title) {
                    part.setChanged()
                    part.title = title
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        etPartComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val subTitle = UtilString.parseString(s.toString())
                if (part.subTitle != subTitle) {
                    part.setChanged()
                    part.subTitle = subTitle
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        etPartBasicMileage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Mileage edits use setChangedWithCalc rather than setChanged, unlike the name and
                // comment edits.
                val mileage = UtilString.parseInt(s.toString())
                if (part.basicMileage != mileage) {
                    part.setChangedWithCalc()
                    part.basicMileage = mileage
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        etPartRecycleMileage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val mileage = UtilString.parseInt(s.toString())
                if (part.recycleMileage != mileage) {
                    part.setChangedWithCalc()
                    part.recycleMileage = mileage
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        swPartOnlyVeh.setOnCheckedChangeListener { _, isChecked ->
            val id = if (isChecked) FactoryVehicle.getVehicles(requireContext())[vehicleSelected].id else 0
            if (part.idVehicle != id) {
                part.setChangedWithCalc()
                part.idVehicle = id
            }
            // The spinner is shown only while the part is tied to one vehicle.
            spPartOnlyVeh.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        swPartReusable.setOnCheckedChangeListener { _, isChecked ->
            if (part.isReusable != if (isChecked) 1 else 0) {
                part.setChangedWithCalc()
                part.isReusable = if (isChecked) 1 else 0
            }
            // The reusable section is visible only while the switch is checked.
            llReusable.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
        swPartInstalledAtPurchase.setOnCheckedChangeListener { _, isChecked ->
            if (part.isInstalledAtPurchase != if (isChecked) 1 else 0) {
                part.setChangedWithCalc()
                part.isInstalledAtPurchase = if (isChecked) 1 else 0
            }
        }
        swPartShowAtEventsAlways.setOnCheckedChangeListener { _, isChecked ->
            if (part.showAtEventsAlways != if (isChecked) 1 else 0) {
                part.setChangedWithCalc()
                part.showAtEventsAlways = if (isChecked) 1 else 0
            }
        }

        // Filling runs after the listeners are attached, so setText and isChecked trigger them.
        // The inequality checks leave part unflagged when the values already match. A switch
        // listener fires only when the checked state actually changes, so a switch that stays in
        // its layout state also keeps its layout visibility.
        etPartName.setText(part.title)
        etPartComment.setText(part.subTitle)
        val isReusable = part.isReusable
        swPartReusable.isChecked = isReusable == 1
        swPartInstalledAtPurchase.isChecked = part.isInstalledAtPurchase == 1
        swPartShowAtEventsAlways.isChecked = part.showAtEventsAlways == 1
        etPartBasicMileage.setText(part.basicMileage.toString())
        etPartRecycleMileage.setText(part.recycleMileage.toString())
        // Shows total mileage with the user's unit, followed by the depreciation as a percentage.
        tvPartTotalMileage.text = UtilFormat.getWithMileageUnit(part.totalMileage) + " - " + part.depreciation + " %"
        updateAvatar()
        setImageDialog()
        updateImages()
        tvPartBasicMileageUnit.text = AppSett.unitMileage
        tvPartRecycleMileageUnit.text = AppSett.unitMileage
        // Setting the switch here runs its listener with the vehicleSelected computed above. The
        // same id is found again, so nothing is flagged.
        swPartOnlyVeh.isChecked = part.idVehicle > 0
        spPartOnlyVeh.visibility = if (part.idVehicle > 0) View.VISIBLE else View.GONE
        if (part.idVehicle > 0) {
            // The spinner's onItemSelected for this position runs later with the switch already
            // on, and it resolves to the same id.
            spPartOnlyVeh.setSelection(vehicleSelected)
        }
        // The count card appears only if at least one of the total, in or out counts is positive.
        if (part.countTotal > 0 || part.countIn > 0 || part.countOut > 0) {
            cvPartCount.visibility = View.VISIBLE
            tvCountTotal.text = UtilFormat.getAsDigit(part.countTotal) + " " + resources.getString(R.string.unit_pcs)
            tvCountIn.text = UtilFormat.getAsDigit(part.countIn)+ " " + resources.getString(R.string.unit_pcs)
            tvCountOut.text = UtilFormat.getAsDigit(part.countOut)+ " " + resources.getString(R.string.unit_pcs)
        } else {
            cvPartCount.visibility = View.GONE
        }
        updateAvatar()
        return rootView
    }

    /**
     * Shows the chosen category icon and tints the background square behind it.
     */
    private fun updateAvatar() {
        // Category icons are consecutive drawables starting at ic_cat_000
        val icon = resources.getIdentifier("ic_cat_000", "drawable", requireActivity().packageName)
        // Icon ids are consecutive, so avatarResId is an offset: avatarResId 5 shows the drawable
        // five ids past ic_cat_000.
        ivPartAvatar.setImageResource(icon + part.avatarResId)
        val shape = resources.getDrawable(R.drawable.square_layout)
        if (shape != null) {
            // SRC_ATOP paints the selection color only where the shape is drawn, so the square
            // keeps its outline and transparency.
            shape.setColorFilter(AppConst.colorSelection, PorterDuff.Mode.SRC_ATOP)
            llCatColor.background = shape
        }
    }

    private fun setImageDialog() {
        // The positive button goes through the camera permission check, and the negative one opens
        // a chooser for any image type with request code 7.
        dialogImageSelect = AlertDialog.Builder(activity).setMessage(R.string.image_select).setPositiveButton(R.string.image_from_camera) { dialog, which -> wantTakeCameraImage() }.setNegativeButton(R.string.image_from_gallery) { dialog, which ->
            val intent = Intent().apply {
                type = "image/*"
                action = Intent.ACTION_GET_CONTENT
            }
            startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.image_select)), 7)
        }.create()
    }

    /**
     * Does nothing when no app can handle the capture intent; a failure to create the target file
     * also returns quietly without starting the camera.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            val photoFile: File
            try {
                photoFile = createImageFile()
            } catch (e: IOException) {
                return
            }
            try {
                // The camera app writes the full-size photo to the file behind this URI, and
                // imagePath names this same file. Request code 8 routes the result
                // to the camera branch of onActivityResult.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(requireActivity(), "kb2.soft.fuelmanager.provider", photoFile))
                startActivityForResult(takePictureIntent, 8)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"))
        imagePath = "file:" + image.absolutePath
        return image
    }

    @SuppressLint("InflateParams")
    private fun updateImages() {
        llPartImages.removeAllViews()
        if (part.images.isNotEmpty()) {
            val views = arrayOfNulls<View>(part.images.size)
            for (i in 0 until part.images.size) {
                if (i < 20) {
                    views[i] = LayoutInflater.from(requireActivity()).inflate(R.layout.item_image, null)
                    // Each row view, thumbnail and clear button stores its list index as a tag
                    // keyed by its own view id. The click listeners read the index back the same
                    // way.
                    views[i]!!.setTag(views[i]!!.id, i)
                    val ivImage = views[i]!!.findViewById<ImageView>(R.id.ivImage)
                    ivImage.setImageBitmap(part.images[i].bmp)
                    ivImage.setTag(ivImage.id, i)
                    ivImage.setOnClickListener { view ->
                        image = part.images[view.getTag(view.id) as Int]
                        wantShowImage()
                    }
                    val ivClear = views[i]!!.findViewById<ImageView>(R.id.ivClear)
                    ivClear.setTag(ivClear.id, i)
                    ivClear.setOnClickListener { view ->
                        val position = view.getTag(view.id) as Int
                        part.images[position].delete()
                        part.images.removeAt(position)
                        part.setChanged()
                        updateImages()
                    }
                    llPartImages.addView(views[i])
                }
            }
        }
    }

    private fun wantTakeCameraImage() {
        // If camera permission is missing, the request result arrives in
        // onRequestPermissionsResult, whose code 4 branch retries the capture.
        UtilPermissions.checkCameraPermissionsAndDo(requireActivity()) { dispatchTakePictureIntent() }
    }

    private fun wantShowImage() {
        // If memory permission is missing, the code 1 branch of onRequestPermissionsResult retries
        // showImage.
        UtilPermissions.checkMemoryPermissionsAndDo(requireActivity()) { showImage() }
    }

    private fun showImage() {
        // Requires image to be set, which happens only through a thumbnail click before this call.
        val imageFile = image!!.getStoredImage(requireContext())
        // A null stored file means nothing is opened.
        if (imageFile != null) {
            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                data = FileProvider.getUriForFile(requireActivity(), "kb2.soft.fuelmanager.provider", imageFile)
            }
            // Lets the external viewer read the content URI; without this grant it could not open
            // the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Maps permission request codes back to the action that was waiting for them; any other
        // code goes to the base class.
        when (requestCode) {
            1 -> UtilPermissions.onRequestPermissionsResult(grantResults, requireActivity(), { showImage() })
            4 -> UtilPermissions.onRequestPermissionsResult(grantResults, requireActivity(), { dispatchTakePictureIntent() })
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Gallery branch: runs only for a successful pick that carries a content URI.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            val uri = data.data
            var bitmap: Bitmap
            try {
                bitmap = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)
                val image = ItemImage(requireContext())
                // Downscales the picked bitmap before rotating it by the source orientation, so
                // the stored image is bounded by UtilImage.getTargetImageSize(2).
                bitmap = UtilImage.scaleDown(bitmap!!, UtilImage.getTargetImageSize(2), false)
                image.bmp = UtilImage.rotateImageIfRequired(requireContext(), bitmap, uri!!)
                // Appending, flagging and redrawing happen only if decoding succeeded; an
                // IOException leaves the list unchanged.
                part.images.add(image)
                part.setChanged()
                updateImages()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            val uri = Uri.parse(imagePath)
            val file = File(uri.path!!)
            try {
                val inputStream = FileInputStream(file)
                val image = ItemImage(requireContext())
                var bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                bitmap = UtilImage.scaleDown(bitmap, UtilImage.getTargetImageSize(2), false)
                image.bmp = UtilImage.rotateImageIfRequired(requireContext(), bitmap, uri)
                part.images.add(image)
                part.setChanged()
                updateImages()
            } catch (fnfe: FileNotFoundException) {
                // A missing file returns before the media scan, so nothing is announced for a
                // photo that was never written.
                return
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Asks the media scanner to index the new photo so gallery apps can see it; it also
            // runs after an IOException while decoding.
            MediaScannerConnection.scanFile(activity, arrayOf(uri.path), null) { path, uri -> }
        }
    }

    /**
     * Callback from DialogIconSelect: position is the chosen icon's offset from ic_cat_000.
     * Re-selecting the current icon changes nothing.
     */
    override fun selectItem(position: Int) {
        if (part.avatarResId != position) {
            part.avatarResId = position
            part.setChanged()
            updateAvatar()
        }
    }

    /**
     * Not used by this screen; the icon dialog reaches it only through selectItem.
     */
    override fun selectItemWithModulator(position: Int, modulator: Int) {}
}
