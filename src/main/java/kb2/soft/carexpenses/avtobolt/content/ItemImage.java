/*
 * Holds one picture attached to an order and moves it between a database blob, a Bitmap and JPEG
 * files. read fills the fields from the current cursor row and decodes the blob into BMP. add
 * shrinks BMP, encodes it and inserts it under ID_ORDER, and delete removes the row by ID. The
 * file helpers and getByte all encode the in-memory BMP, so BMP must be set before any of them is
 * called.
 */
package kb2.soft.carexpenses.avtobolt.content;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kb2.soft.carexpenses.avtobolt.AB_API;
import kb2.soft.carexpenses.obj.Item;

public class ItemImage extends Item {
	public int ID=0;
	public int ID_ORDER=0;
	public String NOTE="";
	private byte[] IMAGE;
	public Bitmap BMP;

	public boolean EXIST=false;

	/**
	 * Reads only the row the cursor already points at, so the caller must position and advance the
	 * cursor. A null or empty cursor leaves every field unchanged.
	 */
	public void read(Cursor c){
		if (c!=null){
			if (c.getCount()>0){
				ID=c.getInt(0);
				ID_ORDER=c.getInt(1);
				NOTE=c.getString(2);
				IMAGE=c.getBlob(3);
				BMP=getImage(IMAGE);
			}
		}
	}

	public void add(){
		// The stored blob is the downscaled copy, so reading it back gives a smaller bitmap than
		// the one that was added.
		IMAGE=getBytes(AddData.scaleDown(BMP, AddData.getDBImageSize(), false));
		AddData.db.open();
		AddData.db.addImage(ID_ORDER, NOTE, IMAGE);
		AddData.db.close();
	}

	public void delete(){
		AddData.db.open();
		AddData.db.deleteImage(ID);
		AddData.db.close();
	}

	private byte[] getBytes(Bitmap I){
		//	IMAGE AS BYTE
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		I.compress(Bitmap.CompressFormat.JPEG, AB_API.IMAGE_QUALITY, stream);  
		return stream.toByteArray();
	}

	private Bitmap getImage(byte[] img){
		  // BitmapFactory returns null when the bytes cannot be decoded, so BMP may be null after
		  // read.
		  return BitmapFactory.decodeByteArray(img, 0, img.length);
	}

	public File getStoredImage(){
		// Always writes the same file name in the external storage root, so each call overwrites
		// the previous image. Any exception makes the method return null.
		String externalRootDir = Environment.getExternalStorageDirectory().toString(); 
	    File file = new File(externalRootDir,"anyName.jpg"); 
	    OutputStream outStream = null;
	    try {
	        outStream = new FileOutputStream(file);
	        BMP.compress(Bitmap.CompressFormat.JPEG, AB_API.IMAGE_QUALITY, outStream); 	        	       
	        outStream.flush();           	        
	        outStream.close();            
	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    } finally {
	        if (outStream!=null){
	            try {
	                outStream.close();
	            } catch (IOException e){
	                e.printStackTrace();
	            }
	        }
	    }
		return file;
	}

	/**
	 * Unlike add, this encodes BMP at its full size without scaling.
	 */
	public byte[] getByte(){
		return getBytes(BMP);
	}

	// Writes the bitmap as JPEG to a new temp file in the cache directory
	public File storeImage(Context context) {
		File dir = context.getCacheDir();
		boolean success = true;
		if(!dir.exists())
		   success = dir.mkdir();
		if(success&&dir.isDirectory()&&dir.canWrite()){
			File Imagefile=null;
			try{
		        Imagefile = File.createTempFile("image-",".jpg",dir);
		    }catch (IOException e){
		       e.printStackTrace();
		       return null;
		    }
		    // createTempFile leaves an empty file on disk; it is removed here and the stream below
		    // creates it again.
		    if(Imagefile.exists())
		        Imagefile.delete();
		    FileOutputStream fOut = null;
			try {
			    fOut = new FileOutputStream(Imagefile,true);
			    Bitmap bitmap = BMP;
			    bitmap.compress(Bitmap.CompressFormat.JPEG, AB_API.IMAGE_QUALITY, fOut);			    
			} catch (FileNotFoundException e){
			   e.printStackTrace();
			} finally{
			    if(fOut!=null){
			        try {
			            fOut.close();
			        } catch (IOException e){
			           e.printStackTrace();
			        }
			    }
			}
			return Imagefile;
		}
		return null;
	}
}
