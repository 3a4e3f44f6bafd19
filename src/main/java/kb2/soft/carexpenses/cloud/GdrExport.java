/*
 * Uploads one local data file (database, preferences or last-change time) to the Drive root,
 * picked by the type passed to the constructor. exportToCloud fills new contents on a background
 * thread, creates a starred file, and fileCallback saves its id in AppSett. exportNewToCloud first
 * creates a titled file whose contents are never written to, then fileCallBack hands it to
 * EditContentsAsyncTask, which opens it write-only, copies the local "_GDR" file into it and
 * commits. Both paths use GdrMethods' shared client and project folder name, so GdrMethods must
 * set those before either is called.
 */
package kb2.soft.carexpenses.cloud;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import kb2.soft.carexpenses.common.AppSett;

public class GdrExport {

    /**
     * Type codes match the constructor argument; the path and name switches treat any value other
     * than 0 and 1 as the time file, but fileCallback stores an id only for 0, 1 and 2.
     */
    private static final int type_file_db = 0;
    private static final int type_file_sp = 1;
    private static final int type_file_tm = 2;
    
	DriveId folder;
	private int file_type = 0;
	Context ctx;
	
	/**
	 * The type fixes which file both upload paths handle, and the context is kept because
	 * EditContentsAsyncTask passes it to its superclass.
	 */
	public GdrExport(int type,Context c){
		this.file_type = type; 
		ctx = c;
	}
	
	/**
	 * Writes the file's raw bytes into new contents and creates a starred file with it in one step; the
	 * id is saved by fileCallback.
	 */
	public void exportToCloud() {
	    Drive.DriveApi.newDriveContents(GdrMethods.mGoogleApiClient)
	            .setResultCallback(driveContentsCallback);
	}
	
	/**
	 * Unlike exportToCloud, this path does not star the file and stores no id in AppSett; the
	 * bytes are written by a later commit instead of at creation.
	 */
	public void exportNewToCloud() {
	    Drive.DriveApi.newDriveContents(GdrMethods.mGoogleApiClient)
	            .setResultCallback(driveNewContentsCallback);
	}

	/**
	 * Handles the response from the {@link DriveApi#newDriveContents}
	 * request creating a new file.
	 */
	private final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback =
	        new ResultCallback<DriveApi.DriveContentsResult>() {
	    @Override
	    public void onResult(DriveApi.DriveContentsResult result) {
	        // On failure nothing is created and fileCallback never runs.
	        if (!result.getStatus().isSuccess()) {
	            Log.d(GdrMethods.LOG_TAG, "Error while trying to create new file contents");
	            return;
	        }
	        // Declared final so the anonymous thread below can capture it.
	        final DriveContents driveContents = result.getDriveContents();
	        
	        // Perform I/O off the UI thread.
	        new Thread() {
	        @Override
	        public void run() {
	        	File fileTemp = null; String fileName = ""; String fileExt = "";
	        	// For example, type 1 reads DATA/preferences.xml under the project folder and
	        	// titles the Drive file "preferences.xml".
	        	switch (file_type) {
	        	case type_file_db: 
	        		fileTemp = new File(Environment.getExternalStorageDirectory()+"/"+GdrMethods.PrjFolder+"/DATA/mydb.db");
	        		fileName = "mydb.db";
		        			fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType("db");
	        		break;
	        	case type_file_sp: 
	        		fileTemp = new File(Environment.getExternalStorageDirectory()+"/"+GdrMethods.PrjFolder+"/DATA/preferences.xml");
	        		fileName = "preferences.xml";
	        			fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType("xml");
	        		break;
	        	default: 
	        		fileTemp = new File(Environment.getExternalStorageDirectory()+"/"+GdrMethods.PrjFolder+"/DATA/time_last_changes.txt");
	        		fileName = "time_last_changes.txt";
	        			fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType("txt");
	        		break;
	        	}

	        	
	        	// The raw bytes are copied, as in EditContentsAsyncTask, so the upload matches the
	        	// local file exactly.
	        	OutputStream outputStream = driveContents.getOutputStream();
	        	try 
	        	    {FileInputStream in = new FileInputStream(fileTemp);
	        	    // An 8 KiB buffer is used, and the loop ends when read returns -1 at end of
	        	    // file.
	        	    byte[] buffer = new byte[0x2000]; int n;
	        	    while ((n = in.read(buffer)) > 0) outputStream.write(buffer, 0, n);
	        	    in.close();outputStream.close();}
                
	        	catch (IOException ex) {
	        	    Log.e("ContentValues", ex.getMessage());
	        	}

	            // createFile still runs after a caught I/O error, so a missing local file yields a
	            // Drive file with whatever bytes were written before the failure.
	            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
			    		.setTitle(fileName)
			            .setMimeType(fileExt)
		            	.setStarred(true)
			            .build();

	            // create a file in the root folder
	            Drive.DriveApi.getRootFolder(GdrMethods.mGoogleApiClient)
	                    .createFile(GdrMethods.mGoogleApiClient, changeSet, driveContents)
	                    .setResultCallback(fileCallback);
	        	  }
	        }.start();
	    }
	};

	/**
	 * Handles the callback for the request to create a file.
	 */
	private final ResultCallback<DriveFolder.DriveFileResult> fileCallback =
	        new ResultCallback<DriveFolder.DriveFileResult>() {
	    @Override
	    public void onResult(DriveFolder.DriveFileResult result) {
	        if (!result.getStatus().isSuccess()) {
	            Log.d(GdrMethods.LOG_TAG, "Error while trying to create the file");
	            return;
	        }

	        Log.d(GdrMethods.LOG_TAG, "Created a file in App Folder: "
	                + result.getDriveFile().getDriveId());
	        // Each id is stored as DriveId.toString() in the AppSett field matching the type;
	        // other type values store nothing.
	        switch (file_type) {
	        	case type_file_db: 	        		
	        		AppSett.gdr_file_db_id = result.getDriveFile().getDriveId().toString();
	        	break;
	        	case type_file_sp: 	        		
	        		AppSett.gdr_file_sp_id = result.getDriveFile().getDriveId().toString();
	        	break;
	        	case type_file_tm: 	        		
	        		AppSett.gdr_file_tm_id = result.getDriveFile().getDriveId().toString();
	        	break;
	        	default: 
	        	break;
	        }
	    }
	};
	
	
	/**
	 * Creates the file from the fresh contents without writing to them, so the upload carries only
	 * title and MIME type, and no file I/O happens on this callback.
	 */
	private final ResultCallback<DriveApi.DriveContentsResult> driveNewContentsCallback =
	new ResultCallback<DriveApi.DriveContentsResult>() {
	@Override
	public void onResult(DriveApi.DriveContentsResult result) {
	if (!result.getStatus().isSuccess()) {
	Log.d(GdrMethods.LOG_TAG, "Error while trying to create new file contents");
	return;
	}
	
	String fileName = ""; String fileExt = "";
	
	switch (file_type) {
	case type_file_db: 
		fileName = "mydb.db";
			fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType("db");
		break;
	case type_file_sp: 
		fileName = "preferences.xml";
			fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType("xml");
		break;
	default: 
		fileName = "time_last_changes.txt";
			fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType("txt");
		break;
	}

	MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
			.setTitle(fileName)
	            .setMimeType(fileExt)
	            .build();
	
	// create a file in the root folder
	Drive.DriveApi.getRootFolder(GdrMethods.mGoogleApiClient)
	.createFile(GdrMethods.mGoogleApiClient, changeSet, result.getDriveContents())
	.setResultCallback(fileCallBack);
	
	}
	};
	
	/**
	 * Runs once the contents-free file exists and passes it to the task that fills it.
	 */
	final ResultCallback<DriveFolder.DriveFileResult> fileCallBack = new
	ResultCallback<DriveFolder.DriveFileResult>() {
	@Override
	public void onResult(DriveFolder.DriveFileResult result) {
	if (!result.getStatus().isSuccess()) {
	Log.v("ContentValues", "Error while trying to create the file");
	return;
	}
	DriveFile mfile = result.getDriveFile();
	new EditContentsAsyncTask().execute(mfile);
	}
	};
	
	/**
	 * doInBackgroundConnected uses blocking await calls, so it must not run on the main thread;
	 * its constructor passes the outer instance's ctx to ApiClientAsyncTask.
	 */
	public class EditContentsAsyncTask extends
	ApiClientAsyncTask<DriveFile, Void, Boolean> {

	public EditContentsAsyncTask() {
	super(ctx);
	}

	@Override
	protected Boolean doInBackgroundConnected(DriveFile... args) {
	// Only the first argument is used; fileCallBack always passes exactly one file.
	DriveFile file = args[0];
	try {
		DriveApi.DriveContentsResult driveContentsResult = file.open(GdrMethods.mGoogleApiClient,
		DriveFile.MODE_WRITE_ONLY, null).await();
		if (!driveContentsResult.getStatus().isSuccess()) {
		return false;
		}
		DriveContents driveContents = driveContentsResult.getDriveContents();
		
		// This path reads the "_GDR" copies, e.g. type 0 reads DATA/mydb_GDR.db rather than the
		// mydb.db that exportToCloud uploads.
		File fileTemp = null; String path = "";
    	switch (file_type) {
    	case type_file_db: 
    		fileTemp = new File(Environment.getExternalStorageDirectory()+"/"+GdrMethods.PrjFolder+"/DATA/mydb_GDR.db");
    			path = fileTemp.getPath();
    		break;
    	case type_file_sp: 
    		fileTemp = new File(Environment.getExternalStorageDirectory()+"/"+GdrMethods.PrjFolder+"/DATA/preferences_GDR.xml");
	   			path = fileTemp.getPath();
    		break;
    	default: 
    		fileTemp = new File(Environment.getExternalStorageDirectory()+"/"+GdrMethods.PrjFolder+"/DATA/time_last_changes_GDR.txt");
	    		path = fileTemp.getPath();
    		break;
    	}
    	
    	String inFileName = path;
        // A missing file throws FileNotFoundException, which the catch below logs, and the task
        // then returns false.
        FileInputStream is = new FileInputStream(inFileName);
        BufferedInputStream in = new BufferedInputStream(is);
        byte[] buffer = new byte[0x2000];
        int n;
		BufferedOutputStream out = new BufferedOutputStream(driveContents.getOutputStream());
        while ((n = in.read(buffer)) > 0) {
          out.write(buffer, 0, n);
        }
        // Flushing moves the last buffered bytes, up to 8 KiB, into the contents stream; without
        // it, commit could store a truncated file.
        out.flush();
        in.close();

		com.google.android.gms.common.api.Status status =
				driveContents.commit(GdrMethods.mGoogleApiClient, null).await();
		// Success means both the open and the commit reported success.
		return status.getStatus().isSuccess();
	} catch (IOException e) {
		Log.e("ContentValues", "IOException while appending to the output stream", e);
	}
	return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	// False covers a failed open, an I/O error or a failed commit; each case is only logged.
	if (!result) {
		Log.d(GdrMethods.LOG_TAG, "Error while editing contents");
	    
	    return;
	}
	Log.d(GdrMethods.LOG_TAG, "Successfully edited contents");
	
	}
	}

	/**
	 * Joins the file's lines without separators, so "a\nb" becomes "ab"; on a missing file or read
	 * error it returns what was read so far, which is an empty string when the file cannot be
	 * opened.
	 */
	public static String getFileAsString(File fileName){
		StringBuilder stringBuilder = new StringBuilder();
		String line;
		try{
		    BufferedReader in = new BufferedReader(new FileReader(fileName));
		    while ((line = in.readLine()) != null) stringBuilder.append(line);
		}
		catch (FileNotFoundException e) {}
		catch (IOException e) {}

		return stringBuilder.toString();
	}
	
}
