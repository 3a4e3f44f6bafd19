/*
 * Static entry points for Drive sync that hold the shared client and project folder name used by
 * GdrExport and GdrImport, plus the folder id. exportToDrive and importFromDrive store the client
 * and folder name, then start one export or import for each of types 0, 1 and 2. These requests
 * are asynchronous, so the final log line runs before they finish. The folder-creation and
 * id-lookup callbacks record the folder and then call doNowExport, which only logs.
 */
package kb2.soft.carexpenses.cloud;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppSett;

public class GdrMethods  {
  
    /**
     * Each entry point replaces this before issuing requests, and every Drive call here and in
     * GdrExport reads it.
     */
    static GoogleApiClient mGoogleApiClient;
    static DriveId idFolder = null;
    static String PrjFolder;
    
    public final static String LOG_TAG = "LOG_TAG_CLOUD";

    /**
     * On success it stores the folder's resource id in AppSett and its DriveId in idFolder, in
     * that order, before calling doNowExport.
     */
    static final ResultCallback<DriveFolder.DriveFolderResult> callbackCreateFolderDrive = new ResultCallback<DriveFolder.DriveFolderResult>() {
        @Override
        public void onResult(DriveFolder.DriveFolderResult result) {
            if (!result.getStatus().isSuccess()) {
                Log.d(LOG_TAG, "Error while trying to create the folder");    return;
            }
            Log.d(LOG_TAG, "Created a folder: "
                    + result.getDriveFolder().getDriveId()+"/"+result.getDriveFolder().getDriveId().getResourceId());
            
        	AppSett.gdr_folder_id = result.getDriveFolder().getDriveId().getResourceId(); 
        	idFolder = result.getDriveFolder().getDriveId();
        	
        	doNowExport();
        }
     };					
     
        /**
         * The new folder is created in the Drive root under the name held in PrjFolder, so that
         * name must already be set.
         */
        public static void createFolderDrive() {
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(PrjFolder)
                    .build();
            Drive.DriveApi.getRootFolder(mGoogleApiClient)
                    .createFolder(mGoogleApiClient, changeSet)
                    .setResultCallback(callbackCreateFolderDrive);
        	 }

        /**
         * A failed lookup falls back to creating the folder, and a successful one records the
         * found id, so either branch ends with idFolder set once its request succeeds.
         */
        private static final ResultCallback<DriveApi.DriveIdResult> idCallback = new ResultCallback<DriveApi.DriveIdResult>() {
		    @Override
		    public void onResult(DriveApi.DriveIdResult result) {
		        if (!result.getStatus().isSuccess()) {
		        	Log.d(LOG_TAG, "Cannot find DriveId. Are you authorized to view this file?");
		        	GdrMethods.createFolderDrive();
		            return;
		        }
		        idFolder = result.getDriveId();
		        GdrMethods.doNowExport();
		    }
		 };
		    

                                    
    public static void exportToDrive(final Context ctx,GoogleApiClient gClient){
    	
    	mGoogleApiClient = gClient;    	    	

    	// This must be set before the exports start, because GdrExport builds local paths from it.
    	PrjFolder = (String) ctx.getText(R.string.folder_name);
    		
    		Log.d(LOG_TAG, ">>> exportToDrive start");
    		// Types 0, 1 and 2 are the database, preferences and time file; the three requests are
    		// issued back to back without waiting for each other.
    		GdrExport gdrExport = new GdrExport(0,ctx);
    		gdrExport.exportNewToCloud();    		
    		gdrExport = new GdrExport(1,ctx);
    		gdrExport.exportNewToCloud();    		
    		gdrExport = new GdrExport(2,ctx);
    		gdrExport.exportNewToCloud();    		
    		
    		Log.d(LOG_TAG, "exportToDrive data completed");
    }    
    
    
    /**
     * Both folder callbacks end here, and the method only writes a log line.
     */
    public static void doNowExport(){
		Log.d(LOG_TAG, "exportToDrive data completed");
    }    
    
    public static void importFromDrive(final Context ctx,GoogleApiClient gClient){
    	
    	mGoogleApiClient = gClient;    	    	

    	PrjFolder = (String) ctx.getText(R.string.folder_name);
    	
    		Log.d(LOG_TAG, ">>> importFromDrive start");
    	
    	boolean result = true ;
    	
    		// Each GdrImport handles one file type, in the same 0 to 2 order as the exports.
    		GdrImport gdrImport= new GdrImport(0);
    		gdrImport.importFromCloud();    		
    		gdrImport= new GdrImport(1);
    		gdrImport.importFromCloud();   		
    		gdrImport= new GdrImport(2);
    		gdrImport.importFromCloud();    		
    		
    		Log.d(LOG_TAG, "importFromDrive data "+(!result?"UN":"")+"completed");
    	
    }    
    
}
