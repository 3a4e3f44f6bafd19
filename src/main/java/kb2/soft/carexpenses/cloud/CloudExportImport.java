/*
 * Moves the app's private database file (databases/mydb), its default shared-preferences XML and a
 * timestamp file between the app data directory, a DATA folder under the project folder on
 * external storage, and the root of a linked Dropbox account. exportDB copies the private files
 * out to DATA and stamps the current time there. exportToDropbox uploads those DATA files under
 * _DBX names, and importFromDropbox downloads them back into DATA with the same suffix.
 * updateDBFromDropbox and updateDBFromDrive back up the live database and then overwrite it, the
 * preferences and the local timestamp from the _DBX or _GDR copies. checkTime loads the three
 * timestamps into shared static fields, and reStartApp relaunches the main activity and ends the
 * process.
 */
package kb2.soft.carexpenses.cloud;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;

import kb2.soft.carexpenses.ActivityMain;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.BK;

public class CloudExportImport {

	private static final String LOG_TAG = "LOG_TAG_CLOUD";
	static GoogleApiClient mGoogleApiClient;
	
	// for cloud synchronization

	public static long time_dbx_mili = 0; // time last data change in Dropbox 
	/**
	 * Assigned only in checkTime, so it keeps its previous value (0 at start) while the _GDR time
	 * file is absent.
	 */
	public static long time_gdr_mili = 0; // time last data change GoogleDrive
	/**
	 * Set by checkTime from the local time file and by every exportDB run, including backup runs.
	 */
	public static long time_db_mili = 0; // time last data change in local
	
	/**
	 * Written after the timestamp by exportDB; readTime strips it from the line it reads.
	 */
	private static String nl = "\r\n";
	static String PrjFolder;
	
		
	/**
	 * Copies in 1024-byte chunks until read returns -1, so a 2500-byte stream is written as 1024,
	 * 1024 and 452 bytes. Neither stream is closed here; the caller owns and closes both.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Each of the three time files is read only if it exists, so a missing file leaves its static
	 * field at whatever value it held before the call.
	 */
	public static void checkTime(Context ctx){
		
	// read the times of the last data changes from the DATA folder
		
		Log.d(LOG_TAG,">>> checkTime start");
		
		String PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
		File fileDBtime  = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes.txt");
		File fileDBXtime  = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes_DBX.txt");
		File fileGDRtime  = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes_GDR.txt");
		
		if (fileDBtime.exists()) 	{time_db_mili = readTime(fileDBtime);}
		if (fileDBXtime.exists()) {time_dbx_mili = readTime(fileDBXtime);}
		if (fileGDRtime.exists()) {time_gdr_mili = readTime(fileGDRtime);}
		
		Log.d(LOG_TAG,"checkTime time_db_mili = "+time_db_mili);
		Log.d(LOG_TAG,"checkTime time_dbx_mili = "+time_dbx_mili);
		Log.d(LOG_TAG,"checkTime time_gdr_mili = "+time_gdr_mili);
						
	}
	
	/**
	 * Parses only the first line as a long. Returns 0 when the file cannot be opened or is empty;
	 * a first line that is not a number lets NumberFormatException reach the caller.
	 */
	private static long readTime(File file) {
		FileInputStream fis = null;
		long time = 0;
		// On FileNotFoundException the stream stays null, the block below is skipped and 0 is
		// returned.
		try {fis = new FileInputStream(file);} catch (FileNotFoundException e1) {e1.printStackTrace();}
		if (fis != null) {
			BufferedReader buffreader = new BufferedReader(new InputStreamReader(fis));
			String readString;
			try {
				if ((readString = buffreader.readLine()) != null) {
					time = Long.parseLong(readString.replace(nl, ""));
				}
			} catch (IOException e) {
				try {
					fis.close();
				} catch (IOException e1) {}
			} finally {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		return time;
	}

	/**
	 * Overwrites the private database with DATA/mydb.db and then the preferences file with
	 * DATA/preferences.xml. The preferences copy runs only if the database copy succeeded. The
	 * outcome is only logged, and exceptions other than those CopyFile already absorbs are shown
	 * as a toast.
	 */
	public static void importDB(Context ctx) {
		// import exists DATA/mydb.db -> databases/mydb
		// import exists DATA/preferences.xml -> shared_prefs/kb2.soft.carexpenses_preferences.xml
		Log.d(LOG_TAG,">>> importDB start");
		boolean result = true;
		String PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
		String PkgName = (String) ctx.getResources().getText(R.string.package_name);
		File file = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder);
		boolean success = true;
		// mkdir creates only the project folder itself, not DATA, so a missing DATA folder makes
		// the copies below fail and log an error.
		if (!file.exists()) {success = file.mkdir();}
		if (success){
		    try {	    		
	    		// import data base
		        File sd = Environment.getExternalStorageDirectory();
		        // import exists new data base file
		        File dbFile_new = new File(sd+"/"+PrjFolder+"/DATA/mydb.db");
		        // overwrite the local data base
		        File dbFile_old = new File(ctx.getApplicationInfo().dataDir+"/databases/mydb");
		        // CopyFile opens the source before the destination, so a missing DATA/mydb.db
		        // leaves the private database untouched.
		        result = CopyFile(dbFile_new,dbFile_old);
		        // import exists sp file
		        String currentSP = "/"+PrjFolder+"/DATA/preferences.xml";
		        File Settings_new = new File(sd+currentSP);
		        File Settings_old = new File(ctx.getApplicationInfo().dataDir+"/shared_prefs/"+PkgName+"_preferences.xml");
		        // The && short-circuits, so the preferences copy is skipped once the database copy
		        // has failed.
		        if (result && CopyFile(Settings_new,Settings_old)) {result = true;} else {result = false;}
		    } catch (Exception e) {
		        Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
		    }
		}
		Log.d(LOG_TAG,"import data "+(!result?"UN":"")+"completed");
		
	}

	/**
	 * With update_app false, writes to DATA and records the current time in
	 * DATA/time_last_changes.txt. With update_app true, writes to a separate folder named
	 * DATA_BACKUP_V_<AppSett.last_version>_<BK.getDate value> and writes no time file there. For
	 * example, last_version 12 gives a folder name beginning DATA_BACKUP_V_12_.
	 */
	public static void exportDB(Context ctx, boolean update_app) {
		// export databases/mydb -> DATA/mydb.db
		// export shared_prefs/kb2.soft.carexpenses_preferences.xml -> DATA/preferences.xml
		Log.d(LOG_TAG,">>> exportDB start");
		String PRJ_POSTFIX = "";
		if (update_app){
			PRJ_POSTFIX = "_BACKUP_V_"+String.valueOf(AppSett.last_version)+"_"+String.valueOf(BK.getDate(Calendar.getInstance()));
		}
		boolean result = true;
		String PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
		String PkgName = (String) ctx.getResources().getText(R.string.package_name);
		File file = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA"+PRJ_POSTFIX);
		boolean success = true;
		// mkdirs also creates the project folder if it is missing, unlike the mkdir used in
		// importDB.
		if (!file.exists()) {success = file.mkdirs();}
	    if (success){
	    	try {
		    	// export data base
			    File dbFile_old = new File(ctx.getApplicationInfo().dataDir+"/databases/mydb");
		        String dbFile_copy = "mydb";
		        // export exists new data base file
		        File sd = Environment.getExternalStorageDirectory();
		        File dbFile_new = new File(sd+"/"+PrjFolder+"/DATA"+PRJ_POSTFIX+"/"+dbFile_copy+".db");
		        result = CopyFile(dbFile_old,dbFile_new);
		        // export exists SP file
		        File Settings_old = new File(ctx.getApplicationInfo().dataDir+"/shared_prefs/"+PkgName+"_preferences.xml");
		        File Settings_new = new File(sd+"/"+PrjFolder+"/DATA"+PRJ_POSTFIX+"/preferences.xml");
		        if (result && CopyFile(Settings_old,Settings_new)) {result = true;} else {result = false;}
		        Log.d(LOG_TAG,"export SP completed");
		        // The static local time is updated here, before the time file is written and
		        // whether or not the copies above succeeded.
		        long time = System.currentTimeMillis();
		        time_db_mili = time;
		        // Resolved inside the target folder, so a backup run points at the versioned
		        // folder's time file, not the one in DATA.
		        File fileData = new File(file,"/time_last_changes.txt");
			    // The old file is deleted because the stream below opens in append mode; without
			    // the delete each export would add another line, while readTime reads only the
			    // first.
			    if (fileData.exists()) {if (result && fileData.delete()) {result = true;} else {result = false;}}
			    if (!update_app){
			        File saveFile = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA"+PRJ_POSTFIX+"/");
			        FileOutputStream fos = null;
					try {
			            fos = new FileOutputStream(fileData,true);
			            BufferedOutputStream bos = new BufferedOutputStream(fos, 65535); 
			            // The file holds the epoch milliseconds as decimal text followed by CRLF,
			            // the format readTime parses.
			            byte[] time_value = (String.valueOf(time)+nl).getBytes();
			            bos.write(time_value);
			           	bos.flush(); 
			           	bos.close();
			           	Log.d(LOG_TAG,"export time completed ["+time+"]");
			        } catch (IOException e) {
			            e.printStackTrace();
			            result = false;
					} finally {
						if (fos != null)
							try {
								fos.close();} catch (IOException e) {e.printStackTrace();result=false;}
					}
			    }
			} catch (Exception e) {
		        Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
		        result = false;
		    }
	    }
		Log.d(LOG_TAG,"export data "+(!result?"UN":"")+"completed");
	}
	
	/**
	 * Copies <app_name>_autobackup.csv from the project folder into DATA_BACKUP as
	 * <app_name>_v<last_version>_<BK.getDate value>.csv. The result is only logged. A missing
	 * source CSV makes CopyFile fail without creating the target.
	 */
	public static void exportBackupCSV(Context ctx) {
		
		
		Log.d(LOG_TAG,">>> exportDB start");
		String POSTFIX = "";
		
		POSTFIX = "_v"+String.valueOf(AppSett.last_version)+"_"+String.valueOf(BK.getDate(Calendar.getInstance()));
		boolean result = true;
		String PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
		File file = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA_BACKUP");
		boolean success = true;
		// mkdir needs the project folder to exist already; if it does not, success is false and
		// nothing is copied.
		if (!file.exists()) {success = file.mkdir();}
	    if (success){
	    	try {
		    	// export csv auto backup
			    File csvFile_old = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/"+ctx.getResources().getText(R.string.app_name)+"_autobackup.csv");

		        // copy to a versioned and dated csv file
		        File dbFile_new = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA_BACKUP/"+ctx.getResources().getText(R.string.app_name)+POSTFIX+".csv");
		        result = CopyFile(csvFile_old,dbFile_new);
			} catch (Exception e) {
		        Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
		        result = false;
		    }
	    }
		Log.d(LOG_TAG,"export data "+(!result?"UN":"")+"completed");
	}
	
	/**
	 * Uploads DATA/mydb.db, DATA/preferences.xml and DATA/time_last_changes.txt to the Dropbox
	 * root as mydb_DBX.db, preferences_DBX.xml and time_last_changes_DBX.txt. The uploads run in
	 * that order, and each one runs only if every earlier one succeeded. Call exportDB first so
	 * the DATA files are current.
	 */
	public static void exportToDropbox(Context ctx, DbxAccountManager dbxAccountManager) {
		// export preferences.xml -> Dropbox/preferences_DBX.xml
		// export mydb.db -> Dropbox/mydb_DBX.db
		// export time_last_changes -> Dropbox/time_last_changes_DBX.txt
		
		Log.d(LOG_TAG,">>> exportToDropbox start");
		boolean result = true;
		try{
			// One file system object for the linked account is shared by the three uploads;
			// CopyFileToDbx also gets its own instances for the exists and delete checks.
			DbxFileSystem dbxFiles = DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount());
			DbxPath db = new DbxPath("/mydb_DBX.db");
			DbxPath sp = new DbxPath("/preferences_DBX.xml");
			DbxPath tm = new DbxPath("/time_last_changes_DBX.txt");

			String PrjFolder = (String) ctx.getText(R.string.folder_name);
			File fileDB = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/mydb.db");
			File fileSP = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/preferences.xml");
			File fileTM = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes.txt");
			
			result = CopyFileToDbx(dbxAccountManager,dbxFiles,db,fileDB);
			// The && chain skips the remaining uploads after the first failure, so the time file
			// is uploaded only when both data files were.
			if (result && CopyFileToDbx(dbxAccountManager,dbxFiles,sp,fileSP)) {result = true;} else {result = false;}
			if (result && CopyFileToDbx(dbxAccountManager,dbxFiles,tm,fileTM)) {result = true;} else {result = false;}

			File time_last_changes_db = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes.txt");
			
		} catch (DbxException e) {e.printStackTrace();result = false;}
		 
		Log.d(LOG_TAG,"exportToDropbox data "+(!result?"UN":"")+"completed");
		
	}
	
	/**
	 * Removes the downloaded _DBX copies from DATA. A file that is already absent counts as
	 * deleted. Because of the short-circuits, a failed delete leaves the later files in place, and
	 * the outcome is only logged.
	 */
	public static void deleteCopyDropbox(Context ctx){  // delete local copies of the Dropbox files
		Log.d(LOG_TAG,">>> deleteCopyDropbox start");
		
		String PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
		File fileDB = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/mydb_DBX.db");
		File fileSP = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/preferences_DBX.xml");
		File fileTM = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes_DBX.txt");
		boolean result = false;
		if (deleteExistFile(fileDB) && deleteExistFile(fileSP)) {result = true;} else {result = false;}
		if (result && deleteExistFile(fileTM)) {result = true;} else {result = false;}
		Log.d(LOG_TAG,"deleteCopyDropbox data "+(!result?"UN":"")+"completed");
	}
	
	/**
	 * Same as deleteCopyDropbox but for the plain exported files. It returns true only if all
	 * three are gone or were never there.
	 */
	public static boolean deleteCopyLocale(Context ctx){  // delete the local exported files
		Log.d(LOG_TAG,">>> deleteCopyLocale start");
		
		String PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
		File fileDB = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/mydb.db");
		File fileSP = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/preferences.xml");
		File fileTM = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes.txt");
		boolean result = false;
		if (deleteExistFile(fileDB) && deleteExistFile(fileSP)) {result = true;} else {result = false;}
		if (result && deleteExistFile(fileTM)) {result = true;} else {result = false;}
		Log.d(LOG_TAG,"deleteCopyLocale data "+(!result?"UN":"")+"completed");
		return result;
	}
	
	/**
	 * Downloads the three _DBX files from the Dropbox root into DATA under the same names,
	 * stopping after the first failure. A file missing in Dropbox counts as a failure and leaves
	 * the local copy unchanged. updateDBFromDropbox then consumes these copies.
	 */
	public static void importFromDropbox(Context ctx, DbxAccountManager dbxAccountManager) {
		// import Dropbox/preferences_DBX.xml -> DATA/preferences_DBX.xml
		// import Dropbox/mydb_DBX.db -> DATA/mydb_DBX.db
		// import Dropbox/time_last_changes_DBX.txt -> DATA/time_last_changes_DBX.txt
		Log.d(LOG_TAG,">>> importFromDropbox start");
		boolean result = true;
		try {
			DbxFileSystem dbxFiles = DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount());
			// Limits the Sync API's local file cache to zero bytes for this file system.
			dbxFiles.setMaxFileCacheSize(0);
			DbxPath db = new DbxPath("/mydb_DBX.db");
			DbxPath sp = new DbxPath("/preferences_DBX.xml");
			DbxPath tm = new DbxPath("/time_last_changes_DBX.txt");

			String PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
			File fileDB = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/mydb_DBX.db");
			File fileSP = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/preferences_DBX.xml");
			File fileTM = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes_DBX.txt");
			
			result = CopyFileFromDbx(dbxAccountManager,dbxFiles,db,fileDB);
			if (result && CopyFileFromDbx(dbxAccountManager,dbxFiles,sp,fileSP)) {result = true;} else {result = false;}
			if (result && CopyFileFromDbx(dbxAccountManager,dbxFiles,tm,fileTM)) {result = true;} else {result = false;}
		} catch (DbxException.Unauthorized e) {
			e.printStackTrace();
			result = false;
		} catch (DbxException e) {
			e.printStackTrace();
			result = false;
		}
		Log.d(LOG_TAG,"importFromDropbox data "+(!result?"UN":"")+"completed");
	}
	
	/**
	 * Applies the downloaded Dropbox copies in four steps. Each step runs only if all earlier ones
	 * succeeded, so a failed backup leaves the live database untouched. The local time file is
	 * replaced last, so it takes the Dropbox time only when the database and preferences were both
	 * replaced.
	 */
	public static void updateDBFromDropbox(Context ctx){

		Log.d(LOG_TAG,">>> updateDBFromDropbox start");
		boolean result = true;
		String PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
		String PkgName = (String) ctx.getResources().getText(R.string.package_name);
		File file = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder);
		boolean success = true;
		if (!file.exists()) {success = file.mkdir();}
	    if (success){
		    Calendar cal = Calendar.getInstance();
		    
		    String eday = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),2,"0");
		    // Calendar.MONTH is zero-based, so a value of 2 becomes 3 before it is passed to
		    // BK.CorrectLengthBefore with width 2 and fill "0".
		    String emounth = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.MONTH)+1),2,"0");
		    String eyear = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.YEAR)),4,"0");
		    String ehour = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)),2,"0");
		    String emin = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.MINUTE)),2,"0");
		    
		    // 1) create local backup
		    File currentDb = new File(ctx.getApplicationInfo().dataDir+"/databases/mydb");
		    // The name follows the pattern mydb_BACKUP <year><month><day> <hour><minute>.db. Two
		    // runs within the same minute write to the same name, and the second overwrites the
		    // first.
		    File backupFile = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/mydb_BACKUP "+eyear+emounth+eday+" "+ehour+emin+".db");
		    result = CopyFile(currentDb,backupFile);
		    // 2) copy db from Dropbox
	        File syncedDb = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/mydb_DBX.db");
	        File localDb = new File(ctx.getApplicationInfo().dataDir+"/databases/mydb");
	        // The database copy is skipped when the backup failed, so the live database is never
	        // overwritten without a backup made in this run.
	        if (result && CopyFile(syncedDb,localDb)) {result = true;} else {result = false;}
	        // 3) copy sp from Dropbox
	        File syncedPrefs = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/preferences_DBX.xml");
	        File localPrefs = new File(ctx.getApplicationInfo().dataDir+"/shared_prefs/"+PkgName+"_preferences.xml");
	        if (result && CopyFile(syncedPrefs,localPrefs)) {result = true;} else {result = false;}
	        // 4) copy tm from Dropbox
	        File syncedTime = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes_DBX.txt");
	        File localTime = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes.txt");
	        if (result && CopyFile(syncedTime,localTime)) {result = true;} else {result = false;}
	    }
		Log.d(LOG_TAG,"updateDBFromDropbox data "+(!result?"UN":"")+"completed");
		
	}
	
	/**
	 * Same four-step sequence as updateDBFromDropbox, but it reads the _GDR files from DATA;
	 * nothing in this class creates them.
	 */
	public static void updateDBFromDrive(Context ctx){

		Log.d(LOG_TAG,">>> updateDBFromDrive start");
		boolean result = true;
		String PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
		String PkgName = (String) ctx.getResources().getText(R.string.package_name);
		File file = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder);
		boolean success = true;
		if (!file.exists()) {success = file.mkdir();}
	    if (success){
		    Calendar cal = Calendar.getInstance();
		    String eday = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),2,"0");
		    String emounth = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.MONTH)+1),2,"0");
		    String eyear = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.YEAR)),4,"0");
		    String ehour = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)),2,"0");
		    String emin = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.MINUTE)),2,"0");
		    
		    // 1) create local backup
		    File currentDb = new File(ctx.getApplicationInfo().dataDir+"/databases/mydb");
		    // Uses the same backup pattern as the Dropbox path, so backups from both sources share
		    // one naming scheme and can overwrite each other within a minute.
		    File backupFile = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/mydb_BACKUP "+eyear+emounth+eday+" "+ehour+emin+".db");
		    result = CopyFile(currentDb,backupFile);
		    // 2) copy db from GoogleDrive
	        File syncedDb = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/mydb_GDR.db");
	        File localDb = new File(ctx.getApplicationInfo().dataDir+"/databases/mydb");
	        if (result && CopyFile(syncedDb,localDb)) {result = true;} else {result = false;}
	        // 3) copy sp from GoogleDrive
	        File syncedPrefs = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/preferences_GDR.xml");
	        File localPrefs = new File(ctx.getApplicationInfo().dataDir+"/shared_prefs/"+PkgName+"_preferences.xml");
	        if (result && CopyFile(syncedPrefs,localPrefs)) {result = true;} else {result = false;}
	        // 4) copy tm from GoogleDrive
	        File syncedTime = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes_GDR.txt");
	        File localTime = new File(Environment.getExternalStorageDirectory()+"/"+PrjFolder+"/DATA/time_last_changes.txt");
	        if (result && CopyFile(syncedTime,localTime)) {result = true;} else {result = false;}
	    }
		Log.d(LOG_TAG,"updateDBFromDrive data "+(!result?"UN":"")+"completed");
		
	}
	
	/**
	 * Schedules ActivityMain to start about 100 ms later through AlarmManager and then ends the
	 * process with System.exit(0). Code after a call to this method never runs.
	 */
	public static void reStartApp(Context ctx){
		Log.d(LOG_TAG,">>> reStartApp start");
		Intent mStartActivity = new Intent(ctx, ActivityMain.class);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int mPendingIntentId = 123456;
		// FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 123456, so
		// repeated calls leave a single scheduled start.
		PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device, so the start may wait until it is
		// awake.
		mgr.set(AlarmManager.RTC,System.currentTimeMillis() + 100, mPendingIntent);
		System.exit(0);

	}
	
	/**
	 * Returns true when the file is absent or was deleted, and false only when delete fails.
	 */
	private static boolean deleteExistFile(File toDel){
		if (!toDel.exists()) {return true;} else {if (toDel.delete()) {return true;} else {return false;}}
	}
	
	/**
	 * Downloads the Dropbox file at from into the local file to. It returns false without touching
	 * the local file when the remote file does not exist or an IOException occurs. An existing
	 * local file is deleted and recreated before the bytes are written.
	 */
	private static boolean CopyFileFromDbx(DbxAccountManager dbxAccountManager, DbxFileSystem dbxFiles, DbxPath from, File to){
		boolean result = false;
		try {
			if (DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount()).exists(from)){
				Log.d(LOG_TAG,"file from Dropbox "+from.getName()+" exists");
				DbxFile dbxDB = dbxFiles.open(from);
				try {
					// update moves the open handle to the newest version held by the Sync API
					// before it is read.
					dbxDB.update();
					if (to.exists()) {to.delete();}
					if (to.createNewFile()) {
						FileOutputStream out = new FileOutputStream(to);
						InputStream in = null;
						try {
							in = dbxDB.getReadStream();
							copyFile(in, out);
						} finally {
							try {
								out.close();
							} finally {
								if (in != null) {in.close();}
							}
						}
					}
				} finally {
					dbxDB.close();
				}
				Log.d(LOG_TAG,"copy from "+from.getName()+" to "+to.getName()+" completed!");
				result = true;
			}
		} catch (IOException e) {Log.d(LOG_TAG,"copy from "+from.getName()+" to "+to.getName()+" error -"+e.toString());}
		return result;
	}
	
	/**
	 * Copies the whole file in one transferFrom call, from position 0 for the source's size. The
	 * destination is truncated on open. Any exception is logged and makes the result false; both
	 * channels are closed in finally whatever happens.
	 */
	private static boolean CopyFile(File from, File to){
		boolean result = false;
		FileChannel srcFrom = null;
		FileChannel dstTo = null;
	    try {
	        // Opening the source first means a missing source fails before the destination is
	        // opened, so the destination keeps its old contents.
	        srcFrom = new FileInputStream(from).getChannel();
	        dstTo = new FileOutputStream(to).getChannel();
	        dstTo.transferFrom(srcFrom, 0, srcFrom.size());
	        srcFrom.close();
	        dstTo.close();
	        Log.d(LOG_TAG,"copy from "+from.getName()+" to "+to.getName()+" completed!");
	        result = true;
	    } catch (Exception e) {
	        Log.d(LOG_TAG,"copy from "+from.getName()+" to "+to.getName()+" error -"+e.toString());
	        result = false;
	    } finally {
	        try {if (srcFrom != null) {srcFrom.close();}} catch (IOException e) {}
	        try {if (dstTo != null) {dstTo.close();}} catch (IOException e) {}
	    }
	    return result;
	} 
	
	/**
	 * Here from is the Dropbox path that is written and to is the local file that is read. An
	 * existing remote file is deleted first, then the local file is written into a newly created
	 * one. It returns true only if every step completes without exception.
	 */
	private static boolean CopyFileToDbx(DbxAccountManager dbxAccountManager, DbxFileSystem dbxFiles, DbxPath from, File to){
		boolean result = false;
		
	    try {
	    	if (DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount()).exists(from)) {
				DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount()).delete(from);}
		   	DbxFile dbxDB = dbxFiles.create(from);
			try {
				// The false flag keeps the local file in place rather than letting the library
				// take it over.
				dbxDB.writeFromExistingFile(to, false);
			} finally {
				dbxDB.close();
			}
		   	result = true;
		} catch (DbxException.Unauthorized e) {
			e.printStackTrace();
		} catch (DbxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
		return result;
	}

}
