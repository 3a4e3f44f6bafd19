/*
 * Holds one stored image tied to an owner through idObject and typeObject, and moves it between
 * three forms: the BLOB in the image table, a decoded Bitmap in bmp, and a Base64 text block used
 * for export and import. Reading a cursor fills the fields, and initFieldFull decodes the bytes
 * into bmp. Before saving, prepareFields rescales bmp and re-encodes it as PNG into image. The
 * add, update and delete hooks call FactoryImage. getStoredImage writes bmp to a file in the app's
 * documents temp folder and keeps its path in note, and deleteObject later uses that path to
 * remove the file.
 */
package kb2.soft.carexpenses.obj.image

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kb2.soft.carexpenses.interfaces.ItemExportInterface
import kb2.soft.carexpenses.obj.Item
import kb2.soft.carexpenses.tool.UtilFile
import kb2.soft.carexpenses.tool.UtilImage
import kb2.soft.carexpenses.tool.UtilString

class ItemImage(context: Context) : Item(context), ItemExportInterface {
	/**
	 * Row id from the table; it is 0 before insertion and is reset to 0 by deleteObject.
	 */
	var id = 0
	var idObject: Int = 0
	var typeObject: Int = 0
	var note: String = ""
	var image: ByteArray? = null
	var bmp: Bitmap? = null
	/**
	 * importId and importIdObject hold ids read by parse from an export, kept apart from the live
	 * id and idObject.
	 */
	private var importId = 0
	var importIdObject = 0

	override fun checkFields() {}

	init {
		objectType = 12
		typeObject = 0
	}

	/**
	 * Columns are read by position from offset in table order: _id, id_object, type_object, note,
	 * then image only when withImages is set. This order must match the column list in DbImage.
	 */
	override fun readFields(cursor: Cursor, offset: Int) {
		var i = offset
		id = cursor.getInt(i++)
		idObject = cursor.getInt(i++)
		typeObject = cursor.getInt(i++)
		note = cursor.getString(i++)

		if (withImages)
			image = cursor.getBlob(i++)
	}

	/**
	 * Drops both the byte and bitmap copies; a later prepareFields then has no bitmap and leaves
	 * image null.
	 */
	fun freeMemory() {
		image = null
		bmp = null
	}

	override fun initFieldFull() {
		if (withImages)
			prepareBmp()
	}

	override fun initFields() {}

	/**
	 * BitmapFactory returns null for bytes it cannot decode, so bmp can stay null even when image
	 * is set.
	 */
	private fun prepareBmp() {
		if (image != null) {
			bmp = getImage(image!!)
		}
	}

	/**
	 * Rebuilds image from bmp scaled to the target size for typeObject. When bmp is null, image
	 * keeps whatever it held before.
	 */
	override fun prepareFields() {
		if (bmp != null)
			image = getBytes(UtilImage.scaleDown(bmp as Bitmap, UtilImage.getTargetImageSize(typeObject), false))
	}

	override fun addObject() {
		FactoryImage.addImage(context, this)
	}

	override fun updateObject() {
		FactoryImage.updateImage(context, this)
	}

	override fun updateSubjects() {}

	/**
	 * The row is deleted first and id cleared. The file named in note is then removed only when it
	 * lies inside the temp folder.
	 */
	override fun deleteObject() {
		FactoryImage.deleteImage(context, id)
		id = 0
		if (note.isNotEmpty())
			deleteExistFile()
	}

	private fun deleteExistFile(): Boolean {
		var result = true
		val file = File(note)
		if (!isInStoredImageDir(file))
			return false
		if (file.exists()) {
			result = file.delete()
		}
		return result
	}

	/**
	 * Canonical paths resolve ".." and links, so a note such as ".../temp/../x.png" falls outside
	 * and is refused. Appending the separator stops a sibling folder like "temp2" from matching by
	 * prefix. An IOException yields false, so nothing is deleted.
	 */
	private fun isInStoredImageDir(file: File): Boolean {
		return try {
			val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath + "/" + UtilFile.getAppFolderName(context) + "/temp").canonicalFile
			file.canonicalFile.path.startsWith(dir.path + File.separator)
		}
		catch (e: IOException) {
			false
		}
	}

	override fun deleteSubjects() {}

	override fun checkCount() {}

	override fun generateLastId() {
		id = FactoryImage.getLastId(context)
	}

	/**
	 * A stored row matches only when its image is loaded and it has the same owner pair and byte
	 * length; the bytes themselves are not compared. On a match id takes that row's id and is
	 * returned, otherwise 0.
	 */
	override fun foundExist(): Int {
		if (image != null) {
			val items = FactoryImage.getAll(context, false)
			for (item in items)
				if (item.image != null && item.idObject == idObject && item.typeObject == typeObject && item.image!!.size == image!!.size) {
					id = item.id
					return id
				}
		}
		return 0
	}

	override fun addSubjects() {}

	/**
	 * PNG is lossless, so Bitmap.compress ignores the quality value here.
	 */
	private fun getBytes(bitmap: Bitmap): ByteArray {
		val stream = ByteArrayOutputStream()
		var comressFormat = Bitmap.CompressFormat.PNG
		bitmap.compress(comressFormat, UtilImage.getImageQuality(typeObject), stream)
		return stream.toByteArray()
	}

	private fun getImage(image: ByteArray): Bitmap {
		return BitmapFactory.decodeByteArray(image, 0, image.size)
	}

	/**
	 * Returns null when the temp folder cannot be created or writing fails. mkdir creates only the
	 * last folder, so its parent must already exist. Failing to create .nomedia is only printed.
	 * The file name comes from id, so later calls for the same row overwrite the same file. The
	 * update call stores the new note.
	 */
	fun getStoredImage(context: Context): File? {
		val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath + "/" + UtilFile.getAppFolderName(context) + "/temp"
		val dir = File(path)
		if (!dir.exists())
			if (!dir.mkdir()) {
				return null
			}
		val noMedia = File(dir, ".nomedia")
		if (!noMedia.exists()) {
			try {
				noMedia.createNewFile()
			}
			catch (e: IOException) {
				e.printStackTrace()
			}
		}
		var file = File(dir, "image_$id.jpg")
		try {
			if (bmp != null) {
				FileOutputStream(file).use { out ->
					bmp!!.compress(Bitmap.CompressFormat.PNG, UtilImage.getImageQuality(typeObject), out)
					out.flush()
				}
			}
		}
		catch (e: Exception) {
			e.printStackTrace()
			return null
		}
		// note takes the file path and is saved even when there was no bitmap.
		note = file.absolutePath
		update()
		return file
	}

	private fun convertBitMapToString(bitmap: Bitmap): String {
		val byteArrayOutputStream = ByteArrayOutputStream()
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
		val byteArray: ByteArray = byteArrayOutputStream.toByteArray()
		return Base64.encodeToString(byteArray, Base64.DEFAULT)
	}

	/**
	 * Bad Base64 throws and is caught here, and undecodable bytes make BitmapFactory return null,
	 * so both cases give null.
	 */
	private fun convertStringToBitMap(encodedString: String): Bitmap? {
		return try {
			val bytes = Base64.decode(encodedString, Base64.DEFAULT)
			BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
		}
		catch (e: Exception) {
			e.message
			null
		}
	}

	// separator carries the Base64-encoded bitmap of the image
	override fun parse(header: Array<String>, values: Array<String>, separator: String): Boolean {
		// Headers and values are paired by index, and headers without a value are skipped. A
		// non-numeric id field makes toInt throw. The result is true only when the Base64 text
		// decodes to a bitmap.
		if (header.isNotEmpty() && values.isNotEmpty()) {
			for (i in header.indices) {
				if (i <= values.size - 1) {
					val vField = values[i].trim { it <= ' ' }
					val nField = header[i].trim { it <= ' ' }
					if (nField.equals("_id", ignoreCase = true))
						importId = vField.toInt()
					if (nField.equals("id_object", ignoreCase = true))
						importIdObject = vField.toInt()
					if (nField.equals("type_object", ignoreCase = true))
						typeObject = vField.toInt()
					else if (nField.equals("note", ignoreCase = true))
						note = vField
				}
			}
			if (separator.isNotEmpty()) {
				bmp = convertStringToBitMap(separator)
				if (bmp != null)
					return true
			}
		}
		return false
	}

	override fun getFields(forAll: Boolean, vehicleName: String?, wantHeader: Boolean): StringBuilder {

		// Nothing is exported without a bitmap. Otherwise the block has a start marker, a line
		// built with the last flag true (including note), a line built with it false, the Base64
		// PNG and an end marker.
		return if(bmp!=null)
			StringBuilder(
					"### image start info\r\n" +
							UtilString.getField("id_object", idObject, true) +
							UtilString.getField("type_object", typeObject, true) +
							UtilString.getField("note", note, true) + "\r\n" +
							UtilString.getField("id_object", idObject, false) +
							UtilString.getFieldLast("type_object", typeObject, false) + "\r\n" +
							convertBitMapToString(bmp as Bitmap) + "### image end\r\n"
			)
		else
			StringBuilder("")
	}
}
