/*
 * Holds one picture linked to another record by object id and object type, with its PNG bytes, a
 * decoded Bitmap and a note that can hold a file path. read loads a row and can decode the blob
 * into BMP; add and update go the other way, scaling BMP to the size set for the object type and
 * compressing it into IMAGE before writing through the shared AddData database. getStoredImage and
 * getTemporaryStoredImage write BMP to a file, the first also saving its path in NOTE and
 * rewriting the row. getFields and parse carry the picture as a text block whose body is Base64.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.UtilImage;
import kb2.soft.carexpenses.tool.UtilString;

public class ItemImage extends Item {

	public int ID = 0;														// variables exists fieds 
	public int ID_OBJECT = 0;										// from table
	public int TYPE_OBJECT = 0; 
	public String NOTE = "";
	/**
	 * Set by read; cleared by update and delete.
	 */
	public boolean EXIST = false; 

	/**
	 * Filled by parse from the _id and id_object columns, leaving ID and ID_OBJECT untouched.
	 */
	public int IMPORT_ID = 0;
	public int IMPORT_ID_OBJECT = 0;
   	public boolean IMPORT_ID_OBJECT_FOUND = false;

    /**
     * Compressed bytes of the last row read or written; FoundExist compares their length.
     */
    private byte[] IMAGE; 
    public Bitmap BMP;
	/**
	 * Size value read from the image column by parse.
	 */
	public int IMAGE_SIZE = 0;
	
	// ------------------------------------------------------------------------ main 
   
    public void read(Cursor c, boolean read_image) {
        if (c != null && c.getCount()>0) {
        	ID = c.getInt(0);
        	ID_OBJECT = c.getInt(1);
    		TYPE_OBJECT = c.getInt(2);
        	NOTE = c.getString(3);
        	IMAGE = c.getBlob(4);
        	if (read_image) {
        		BMP = getImage(IMAGE);
        	}
        	EXIST = true;
        }	
    }

    public void add() {
    	// BMP must be set; it is scaled to the target size for TYPE_OBJECT, then compressed to PNG
    	// bytes.
    	IMAGE = getBytes(UtilImage.scaleDown(this.BMP, UtilImage.getTargetImageSize(this.TYPE_OBJECT), false));
    	AddData.openDB();
    	AddData.db.addImage(ID_OBJECT, TYPE_OBJECT, NOTE, IMAGE);
    	AddData.closeDB();
    }

    public void update() {
    	IMAGE = getBytes(UtilImage.scaleDown(this.BMP, UtilImage.getTargetImageSize(this.TYPE_OBJECT), false));
    	AddData.openDB();
    	AddData.db.updateImage(ID, ID_OBJECT, TYPE_OBJECT, NOTE,IMAGE);
    	AddData.closeDB();
    	EXIST = false;
    }

    public void delete() {
    	AddData.openDB();
    	AddData.db.deleteImage(ID);
    	AddData.closeDB();
    	EXIST = false;
    	ID = 0;
    	// NOTE is treated as a file path, so a file saved by getStoredImage is removed with the
    	// row.
    	if (NOTE.length() > 0) {
    		deleteExistFile();
    	}
    }
 
	private boolean deleteExistFile() {
		boolean ok = true;
 		File file = new File(NOTE);
    	// Deletes only an existing file under external storage; returns true when there is nothing
    	// to delete.
    	if (file.exists() && isInsideExternalStorage(file)) {
    	    ok = file.delete();
    	}
		return ok;
	}

	private static boolean isInsideExternalStorage(File file) {
		try {
			String base = Environment.getExternalStorageDirectory().getCanonicalPath();
			String target = file.getCanonicalPath();
			// Canonical paths resolve ".." and links, and the added separator stops a sibling
			// folder matching by prefix: with base "/storage/emulated/0", the path
			// "/storage/emulated/0x/a.png" fails.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
   
    public void getLastId() {
    	AddData.openDB();
	    Cursor cursor = AddData.db.getImageLastId();
	    if (cursor != null) {
            cursor.moveToFirst();
            ID = Integer.valueOf(cursor.getString(0));
            cursor.close(); 
	    }
    	AddData.closeDB();
    }
    
    /**
     * A stored row matches when object id, object type and blob length all equal this item's;
     * this.IMAGE must already hold bytes, as after add, update or read.
     */
    public long FoundExist() {
    	long idlong = 0;
    	AddData.openDB();
	    Cursor c = AddData.db.getImageAll();
	    if (c != null) {
            c.moveToFirst();
            for (int j = 1; j < c.getCount() + 1; j++) {
		    	ItemImage IMAGE_OTHER = new ItemImage();
		    	IMAGE_OTHER.read(c, false);
		    	if (IMAGE_OTHER.ID_OBJECT == ID_OBJECT && 
		    		IMAGE_OTHER.TYPE_OBJECT == TYPE_OBJECT &&
		    		IMAGE_OTHER.IMAGE.length == this.IMAGE.length) {
		    		idlong = IMAGE_OTHER.ID;
		    		ID = IMAGE_OTHER.ID;
		    		break;
		    	}
		    	c.moveToNext();
            }
            c.close();
	    }
    	AddData.closeDB();
	    return idlong;
    }

    
	// -----------------------------------------------------------------------caclculate image
    // convert from bitmap to byte array
    private byte[] getBytes(Bitmap bitmap) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Quality comes from the object type; Android ignores the quality argument for PNG.
      bitmap.compress(Bitmap.CompressFormat.PNG, UtilImage.getImageQuality(this.TYPE_OBJECT), stream);
      return stream.toByteArray();
    }

    // convert from byte array to bitmap
    private Bitmap getImage(byte[] image) {
      // BitmapFactory returns null for bytes it cannot decode.
      return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    
	//-----------------------------------------------------------------------save / restore object
    
	public File getStoredImage(Context context) {
		// Target folder is the app folder name under external storage, with a TEMP subfolder.
		String path = Environment.getExternalStorageDirectory()+"/"+ context.getResources().getText(R.string.folder_name) + "/TEMP";
		File extDir = new File(path);
		boolean success = true;
		if (!extDir.exists()) {
			success = extDir.mkdir();	
		}
		File fileData = null;
		if (success) {
		    // A .nomedia file keeps media scanners out of the folder; failing to create it is only
		    // logged.
		    File nomedia = new File(extDir, ".nomedia");
		    // check if file exists 
		    if (!nomedia.exists()) { 
		    	try { 
		    		nomedia.createNewFile();
		    	} catch (IOException e) { 
		    		e.printStackTrace(); 
		    	} 
		    }

		    // The name comes from ID, so saving the same image again overwrites its earlier file.
		    fileData = new File(extDir, "image_" + String.valueOf(ID) + ".jpg");
		    OutputStream outStream = null;
		    boolean written = false;
		    try {
		    	outStream = new FileOutputStream(fileData);
		        this.BMP.compress(Bitmap.CompressFormat.PNG, UtilImage.getImageQuality(this.TYPE_OBJECT), outStream);
		        outStream.flush();
		        written = true;
		    } catch (Exception e) {
		        e.printStackTrace();
		    } finally {
		    	if (outStream != null) {
		    		try {
		    			outStream.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    			// A failed close counts as a failed write.
		    			written = false;
		    		}
		    	}
		    }
		    // On any write failure null is returned and NOTE is left as it was; when the folder
		    // cannot be made fileData stays null.
		    if (!written) return null;
		    NOTE = fileData.getAbsolutePath();
		    // Persists the new path; update also recompresses BMP into IMAGE.
		    update();
		}
        return fileData;
	}    
		
    public byte[] getByte() {
    	return getBytes(this.BMP);
    }  
    
	public File getTemporaryStoredImage(Context context) {
		// Uses the app cache folder, which needs no external storage.
		File extDir = context.getCacheDir();
		File fileData = null;
		boolean success = true;
	    if (!extDir.exists()) {
	    	success = extDir.mkdir();
	    }
	    if (success && extDir.isDirectory() && extDir.canWrite()) {
			try {
				// createTempFile gives a unique name; the empty file is then deleted and the
				// stream below creates it again.
				fileData = File.createTempFile("image-", ".jpg", extDir);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			if (fileData.exists()) {
				fileData.delete();
			}
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(fileData, true);
				this.BMP.compress(Bitmap.CompressFormat.PNG, UtilImage.getImageQuality(this.TYPE_OBJECT), outStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	    } 		
	    return fileData;
	} 	
	
	public StringBuilder getFields() {
    	// The block is a start marker, the fields written with the header flag set and then
    	// cleared, the Base64 PNG body of BMP and an end marker, all with CRLF line ends.
    	String value = 	"### image start info" + "\r\n" +
    		UtilString.getField("id_object", ID_OBJECT, true) + 
    		UtilString.getField("type_object", TYPE_OBJECT, true) +
    		UtilString.getField("note", NOTE, true) + "\r\n" +
    		UtilString.getField("id_object", ID_OBJECT, false) +
    		UtilString.getFieldLast("type_object", TYPE_OBJECT, false) + "\r\n" +
   			BitMapToString(this.BMP) +
    		"### image end" + "\r\n";
    	return new StringBuilder(value);
    }
	
  	
	private String BitMapToString(Bitmap bitmap){
		String temp = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // Base64.DEFAULT wraps the output into lines, so the body spans several lines.
        temp = Base64.encodeToString(b, Base64.DEFAULT);
        return temp;
    }
    
    /**
     * Returns null when the text is not valid Base64 or the bytes do not decode.
     */
    private Bitmap StringToBitMap(String encodedString){
    	Bitmap bitmap = null;
     	try{
     		byte [] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch(Exception e) {
            e.getMessage(); 
            return null;
        }
        return bitmap;
    }


    /**
     * image is the Base64 body; non-numeric id, type or size values throw NumberFormatException.
     */
    public boolean parse(String veh_header, String values, String image) {
    	boolean ok = false;
    	String[] header = veh_header.split("\t");
    	String[] val_arr = values.split("\t");
    	String val = "";
    	if (header.length > 0 && val_arr.length > 0) {
	    	for (int i = 0; i < header.length; i++) {
	    		if (i <= val_arr.length - 1) {
		    		val = val_arr[i].trim();
		    		String head = header[i].trim();
		    		if (head.equalsIgnoreCase("_id")) {
		    			IMPORT_ID = Integer.parseInt(val);
		    		}
		    		if (head.equalsIgnoreCase("id_object")) {
		    			IMPORT_ID_OBJECT = Integer.parseInt(val);
		    		}
		    		if (head.equalsIgnoreCase("type_object")) {
		    			TYPE_OBJECT = Integer.parseInt(val);
		    		} else if (head.equalsIgnoreCase("note")) {
		    			NOTE = val;
		    		} else if (head.equalsIgnoreCase("image")) {
		    			IMAGE_SIZE = Integer.parseInt(val);
		    		} 
	    		}
	    	}
	    	// Success depends only on the image decoding; an empty body gives false even when the
	    	// header fields parsed.
	    	if (image.length() != 0) {
	    		BMP = StringToBitMap(image);
	    		if (BMP != null) {
	    			ok = true;
	    		} 
	    	}
    	}
    	return ok;
    }
    
}
