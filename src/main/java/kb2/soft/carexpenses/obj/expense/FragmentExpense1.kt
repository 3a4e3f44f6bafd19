/*
 * A screen that shows the parts, patterns and images attached to the current expense, and lets the
 * user add, edit or remove them. onCreateView takes the expense from FactoryExpense and wires the
 * add buttons and list taps; every onResume calls refresh, which rebuilds both list adapters,
 * sizes the lists, recreates the image-source dialog and redraws the thumbnail strip. Parts and
 * patterns are added or edited through dialogs targeted at this fragment, while a long press
 * stores the expense state and opens a separate editor through AddData. Images come from the
 * gallery (request code 3) or the camera (request code 4); each result is scaled, rotated,
 * appended to expense.images and the expense is marked changed.
 */
package kb2.soft.carexpenses.obj.expense

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SimpleAdapter

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.binder.BinderArrayExpPart
import kb2.soft.carexpenses.binder.BinderArrayExpPat
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.dialog.DialogPartAdd
import kb2.soft.carexpenses.dialog.DialogPatAdd
import kb2.soft.carexpenses.fragments_tab.FragmentSingle
import kb2.soft.carexpenses.obj.exppart.ItemExpPart
import kb2.soft.carexpenses.obj.exppat.ItemExpPat
import kb2.soft.carexpenses.obj.image.ItemImage
import kb2.soft.carexpenses.obj.part.FactoryPart
import kb2.soft.carexpenses.obj.part.ItemPart
import kb2.soft.carexpenses.obj.pattern.FactoryPattern
import kb2.soft.carexpenses.tool.UtilImage
import kb2.soft.carexpenses.tool.UtilPermissions
import kb2.soft.carexpenses.tool.UtilView

class FragmentExpense1 : FragmentSingle(), OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Assigned in onCreateView, so refresh and every listener rely on the view having been created
     * before they run.
     */
    lateinit var expense: ItemExpense
    /**
     * Set by a thumbnail tap before the storage permission check, so that showImage can still find
     * it when it runs later from onRequestPermissionsResult.
     */
    private var image: ItemImage? = null
    private lateinit var fab: FloatingActionButton
    private lateinit var lvExpPart : ListView
    private lateinit var lvExpPat : ListView
    private lateinit var llExpImages: LinearLayout
    private lateinit var dialogImageSelect: AlertDialog
    /**
     * The "file:"-prefixed path of the file the camera writes to, set by createImageFile and read
     * when request 4 returns; it is kept in the saved state so it survives recreation of the
     * fragment while the camera runs.
     */
    private var imagePath: String? = null
    /**
     * setUserVisibleHint can be called before onCreateView, when fab is still uninitialized; this
     * flag guards that case.
     */
    private var isViewInited = false
    /**
     * Set on a part long press so that the next refresh reloads each part's info after the editor
     * returns; refresh clears it again.
     */
    private var needUpdatePartInfo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved value wins; with no saved state the field keeps its current value, null on a
        // fresh start.
        imagePath = savedInstanceState?.getString("imagePath") ?: imagePath
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("imagePath", imagePath)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_add_expense_1, container, false)
        expense = FactoryExpense.getItem(requireActivity())
        fab = view.findViewById(R.id.fab)
        // Saving goes through interfaceItemEdit, which must be non-null by the time the button is
        // tapped; the button starts hidden and is shown from setUserVisibleHint.
        fab.setOnClickListener { interfaceItemEdit!!.save() }
        fab.hide()
        // One listener serves all three add buttons; onClick tells them apart by view id.
        val listener: OnClickListener = this
        view.findViewById<View>(R.id.ibtnExpAddImage).setOnClickListener(listener)
        view.findViewById<View>(R.id.ibtnExpAddPart).setOnClickListener(listener)
        view.findViewById<View>(R.id.ibtnExpAddPat).setOnClickListener(listener)

        llExpImages = view.findViewById(R.id.llExpImages)

        lvExpPart = view.findViewById(R.id.lvExpPart)
        lvExpPart.isClickable = true
        lvExpPart.onItemClickListener = OnItemClickListener { _, _, position, _ ->
            expense.partAddNoEdit = false
            expense.partIndex = position
            val part: ItemExpPart = expense.expPartList.get(expense.partIndex!!)
            val dialogPopupPartAdd = DialogPartAdd.newInstance(part)
            dialogPopupPartAdd!!.setTargetFragment(this, 0)
            dialogPopupPartAdd.show(requireFragmentManager(), "dlgPopupPartAdd")
        }
        lvExpPart.onItemLongClickListener = OnItemLongClickListener { _, _, position, _ ->
            expense.storeCurrentAction()
            val part: ItemPart = expense.expPartList[position].part!!
            val idEdit = part.id
            needUpdatePartInfo = true
            FactoryPart.setEditingTask(idEdit)
            // open the editor for the selected part
            AddData.doAction(requireActivity(), 40, 8)
            true
        }

        lvExpPat = view.findViewById(R.id.lvExpPat)
        lvExpPat.isClickable = true
        lvExpPat.onItemClickListener = OnItemClickListener { _, _, position, _ ->
            expense.patAddNoEdit = false
            // Pattern rows are offset by one because refresh never shows element 0; tapping row 0
            // opens expPatList[1].
            expense.patIndex = position + 1
            val exppat: ItemExpPat = expense.expPatList.get(expense.patIndex!!)
            val dialogPopupPatAdd = DialogPatAdd.newInstance(exppat, deletable = true, cost_fields_visible = true)
            dialogPopupPatAdd!!.setTargetFragment(this, 0)
            dialogPopupPatAdd.show(requireFragmentManager(), "dlgPopupPatAdd")
        }
        lvExpPat.onItemLongClickListener = OnItemLongClickListener { _, _, position, _ ->
            expense.storeCurrentAction()
            // Same offset as the tap handler: row position p maps to expPatList[p + 1].
            val exppat: ItemExpPat = expense.expPatList[position + 1]
            val Pattern = exppat.pattern!!
            val idEdit = Pattern.id
            FactoryPattern.setEditingTask(idEdit)
            // open the editor for the selected pattern
            AddData.doAction(requireActivity(), 19, 6)
            true
        }

        isViewInited = true
        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // On becoming visible the button is hidden and then shown again; on becoming invisible it
        // is only hidden.
        if (isViewInited) {
            if (isVisibleToUser) {
                fab.hide()
                fab.show()
            } else {
                fab.hide()
            }
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on each resume makes changes made in the dialogs or in the editor activities
        // appear.
        refresh()
    }

    /**
     * Rebuilds the part list, the pattern list, the list heights, the image dialog and the
     * thumbnails, in that order; an empty list is only hidden, its old adapter stays.
     */
    private fun refresh() {
        // Parts......................
        if (expense.expPartList.isEmpty()) {
            lvExpPart.visibility = View.GONE
        } else {
            lvExpPart.visibility = View.VISIBLE
            val data: MutableList<MutableMap<String, Any>> = ArrayList(
                expense.expPartList.size)
            var m: MutableMap<String, Any>
            for (i in expense.expPartList.indices) {
                val exppart: ItemExpPart = expense.expPartList[i]!!
                if (needUpdatePartInfo) {
                    exppart.updatePartInfo()
                }
                // Row total is part cost times count plus work cost; for example cost 5, count 2
                // and work 3 gives 13.
                val cost = exppart.costPart * exppart.countIn + exppart.costWork
                m = HashMap()
                // Every part row gets the same selection color, unlike pattern rows, which take
                // their category color.
                m["ATTR_PART_COLOR"] = AppConst.colorSelection
                m["ATTR_PART_NAME"] = exppart.part!!.title
                m["ATTR_PART_COMMENT"] = exppart.comment
                m["ATTR_PART_AVATAR"] = exppart.part!!.avatarResId
                m["ATTR_PART_COST"] = cost
                data.add(m)
            }
            // Cleared only when the part list is non-empty; with an empty list the flag stays set
            // until parts exist.
            needUpdatePartInfo = false
            // Keys and view ids pair by position, so the nth key fills the nth view id;
            // BinderArrayExpPart handles the binding of these values.
            val from = arrayOf("ATTR_PART_COLOR", "ATTR_PART_NAME"
                    , "ATTR_PART_COMMENT", "ATTR_PART_AVATAR", "ATTR_PART_COST")
            val to = intArrayOf(R.id.llPartAvatar, R.id.tvPartName, R.id.tvPartComment, R.id.ivPartAvatar, R.id.tvPartCost)
            val sAdapter = SimpleAdapter(activity, data,
                R.layout.item_sub_part, from, to)
            sAdapter.viewBinder = BinderArrayExpPart(requireActivity())
            lvExpPart.adapter = sAdapter
        }
        // Patterns...................
        if (expense.expPatList.isEmpty()) {
            lvExpPat.visibility = View.GONE
        } else {
            lvExpPat.visibility = View.VISIBLE
            val data: MutableList<MutableMap<String, Any>> = ArrayList(
                expense.expPatList.size)
            var m: MutableMap<String, Any>
            // Starts at 1, so element 0 never becomes a row; a list of 3 shows 2 rows, and a list
            // holding only element 0 is visible with no rows.
            for (i in 1 until expense.expPatList.size) {
                val exppat: ItemExpPat = expense.expPatList[i]!!
                // Pattern and category info are reloaded before their title, color and avatar are
                // read.
                exppat.updatePatInfo()
                exppat.pattern!!.updateCatInfo()
                m = HashMap()
                m["ATTR_PAT_COLOR"] = exppat.pattern!!.category!!.colorCode
                m["ATTR_PAT_NAME"] = exppat.pattern!!.title
                m["ATTR_CAT_NAME"] = exppat.pattern!!.category!!.title
                m["ATTR_PAT_COMMENT"] = exppat.note
                // Pattern cost is part plus work, without any count factor.
                m["ATTR_PAT_COST"] = exppat.costPart + exppat.costWork
                m["ATTR_PAT_AVATAR"] = exppat.pattern!!.avatarResId
                data.add(m)
            }
            val from = arrayOf("ATTR_PAT_COLOR", "ATTR_PAT_NAME"
                    , "ATTR_CAT_NAME", "ATTR_PAT_COMMENT", "ATTR_PAT_COST", "ATTR_PAT_AVATAR")
            val to = intArrayOf(R.id.llAvatar, R.id.tvName, R.id.tvCategory, R.id.tvComment, R.id.tvCost, R.id.ivAvatar)
            val sAdapter = SimpleAdapter(activity, data,
                R.layout.item_sub_pat, from, to)
            sAdapter.viewBinder = BinderArrayExpPat(requireActivity())
            lvExpPat.adapter = sAdapter
        }

        // Height.......
        val heightForViewExpPart = (resources.getDimensionPixelSize(R.dimen.round_image_layout_size) + resources.getDimensionPixelSize(R.dimen.dimen_medium) * 2)
        UtilView.setListViewHeightBasedOnChildren(lvExpPart, heightForViewExpPart)
        UtilView.setListViewHeightBasedOnChildren(lvExpPat, heightForViewExpPart)

        // dialogImageSelect is only created here, so the add-image button relies on refresh having
        // run once in onResume.
        setImageDialog()
        updateImages()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ibtnExpAddImage -> dialogImageSelect.show()
            R.id.ibtnExpAddPart -> {
                // A fresh ItemExpPart is passed with the flag set to true, unlike the list tap,
                // which passes an existing entry.
                expense.partAddNoEdit = true
                val part = ItemExpPart(requireContext())
                val dialogPopupPartAdd = DialogPartAdd.newInstance(part)
                dialogPopupPartAdd!!.setTargetFragment(this, 0)
                dialogPopupPartAdd.show(requireFragmentManager(), "dlgPopupPartAdd")
            }
            R.id.ibtnExpAddPat -> {
                expense.patAddNoEdit = true
                val pat = ItemExpPat(requireContext())
                // New pattern entries open with deletable false, while entries opened from the
                // list pass true.
                val dialogPopupPatAdd = DialogPatAdd.newInstance(pat, deletable = false, cost_fields_visible = true)
                dialogPopupPatAdd!!.setTargetFragment(this, 0)
                dialogPopupPatAdd.show(requireFragmentManager(), "dlgPopupPatAdd")
            }
        }
    }

    /**
     * Builds the image-source dialog: the positive button takes a photo after the camera
     * permission check, the negative one opens the gallery; code 4 in onRequestPermissionsResult
     * calls dispatchTakePictureIntent again after a permission answer.
     */
    private fun setImageDialog() {
        dialogImageSelect = AlertDialog.Builder(activity)
            .setMessage(R.string.image_select)
            .setPositiveButton(R.string.image_from_camera) { _, _ ->
                UtilPermissions.checkCameraPermissionsAndDo(requireActivity()) { dispatchTakePictureIntent() }
            }
            .setNegativeButton(R.string.image_from_gallery) { _, _ ->
                val intent = Intent()
                // Any image type is accepted, and the request is wrapped in a chooser titled with
                // the same prompt.
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                // request code 3: image picked from the gallery
                startActivityForResult(
                    Intent.createChooser(intent,
                        resources.getString(R.string.image_select)),
                    3)
            }
            .create()
    }

    /**
     * Runs only if some app can handle the capture intent; if the target file cannot be created
     * the IOException is swallowed and nothing is started.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ignored: IOException) {
            }
            if (photoFile != null) {
                // FileProvider hands the camera app a content URI for the file; the authority must
                // match the provider declared in the app manifest.
                val photoUri = FileProvider.getUriForFile(requireActivity(), "kb2.soft.fuelmanager.provider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // request code 4: photo taken with the camera
                startActivityForResult(takePictureIntent, 4)
            }
        }
    }

    private fun createImageFile():File {
        // The timestamp is year, month, day, an underscore, then hour, minute, second;
        // createTempFile adds a unique part between the prefix and ".jpg".
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // The file goes into the public DCIM/Camera directory; createTempFile throws IOException
        // if it cannot create the file there.
        val storageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )

        // The "file:" prefix lets Uri.parse in onActivityResult turn the string back into a URI
        // whose path is the file.
        imagePath = "file:" + image.absolutePath
        return image
    }

    /**
     * Clears the strip and inflates one thumbnail per image, but only for the first 20 images; any
     * further images stay in the list without a thumbnail.
     */
    private fun updateImages() {
        llExpImages.removeAllViews()
        if (expense.images.size > 0) {
            val imageViews = arrayOfNulls<View>(expense.images.size)
            for (i in 0 until expense.images.size) {
                if (i < 20) {
                    imageViews[i] = LayoutInflater.from(activity).inflate(R.layout.item_image, null)
                    imageViews[i]!!.setTag(imageViews[i]!!.id, i)
                    imageViews[i]!!.findViewById<ImageView>(R.id.ivImage).setImageBitmap(expense.images[i].bmp)
                    imageViews[i]!!.findViewById<ImageView>(R.id.ivImage).setTag(R.id.ivImage, i)
                    imageViews[i]!!.findViewById<ImageView>(R.id.ivImage).setOnClickListener { view ->
                        val position = view.getTag(view.id) as Int
                        image = expense.images[position]
                        UtilPermissions.checkMemoryPermissionsAndDo(requireActivity()) { showImage() }
                    }
                    imageViews[i]!!.findViewById<ImageView>(R.id.ivClear).setTag(R.id.ivClear, i)
                    imageViews[i]!!.findViewById<ImageView>(R.id.ivClear).setOnClickListener { view ->
                        val position = view.getTag(view.id) as Int
                        // The stored image is deleted before it is removed from the list; the
                        // rebuild then renumbers the index tags, since removal shifts every later
                        // image down by one.
                        expense.images[position].delete()
                        expense.images.removeAt(view.getTag(view.id) as Int)
                        expense.setChanged()
                        updateImages()
                    }
                    llExpImages.addView(imageViews[i])
                }
            }
        }
    }

    private fun showImage() {
        // Nothing opens when no stored file exists; otherwise an external viewer gets a content
        // URI with read permission granted.
        val fileImage = image!!.getStoredImage(requireActivity())
        if (fileImage != null) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val contentUri = FileProvider.getUriForFile(
                requireActivity(),
                "kb2.soft.fuelmanager.provider",
                fileImage)
            intent.data = contentUri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // memory permission
            1 -> UtilPermissions.onRequestPermissionsResult(grantResults,
                requireActivity(), { showImage() })
            // camera permission
            4 -> UtilPermissions.onRequestPermissionsResult(grantResults,
                requireActivity(), {
                try {
                    dispatchTakePictureIntent()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            })
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Gallery result: the bitmap is loaded, scaled down to getTargetImageSize(2), rotated
        // according to the picked URI, then appended and the thumbnails redrawn.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null) {
                val selectedImage = data.data
                try {
                    val bitmap: Bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, selectedImage)
                    val image = ItemImage(requireContext())
                    image.bmp =
                        UtilImage.rotateImageIfRequired(requireContext(),
                            UtilImage.scaleDown(
                                bitmap,
                                UtilImage.getTargetImageSize(2),
                                false)
                            , selectedImage!!)
                    expense.images.add(image)
                    expense.setChanged()
                    updateImages()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            // Rebuilds the file from imagePath, which createImageFile set before the camera
            // started.
            val contentUri = Uri.parse(imagePath)
            val file = File(contentUri.path!!)
            try {
                val ins: InputStream = FileInputStream(file)
                val image = ItemImage(requireContext())
                image.bmp = UtilImage.rotateImageIfRequired(
                    requireContext(),
                    UtilImage.scaleDown(
                        ins.use { BitmapFactory.decodeStream(it) },
                        UtilImage.getTargetImageSize(2),
                        false),
                    contentUri)
                expense.images.add(image)
                expense.setChanged()
                updateImages()
            } catch (e: FileNotFoundException) {
                // A missing photo file ends handling here, so the media scan below is skipped.
                return
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Registers the new photo with the media scanner so other apps on the device can find
            // it.
            MediaScannerConnection.scanFile(
                activity,
                arrayOf(contentUri.path),
                null
            ) { _, _ -> }
        }
    }

}
