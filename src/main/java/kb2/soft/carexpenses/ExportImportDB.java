/*
 * Copies the app's database file and shared-preferences XML between the app's private data
 * directory and a folder on external storage, and moves those copies to and from a Dropbox account
 * through the Dropbox Sync API. exportToDropbox uploads DATA/mydb.db, preferences.xml and
 * time_last_changes.txt under "_DBX" names. importFromDropbox downloads them into local files with
 * the same "_DBX" names, and updateDBFromDropbox backs up the live database and then overwrites
 * it, the preferences and the local time file with those copies. Two public static fields hold
 * last-change timestamps: checkTime reads both from the time files, and exportDB sets the local
 * one. Most public operations report their outcome only through a log line; deleteCopyLocale also
 * returns it.
 */
package kb2.soft.carexpenses;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.tool.BK;

public class ExportImportDB {

    private static final String LOG_TAG = "Dropbox";
    /**
     * Last-change time of the Dropbox copy in epoch milliseconds. It stays 0 until checkTime finds
     * time_last_changes_DBX.txt, and checkTime leaves it unchanged when that file is absent.
     */
    public static long time_dbx_mili = 0;
    /**
     * Last-change time of the local export in epoch milliseconds. checkTime loads it from
     * time_last_changes.txt, and exportDB sets it to the export moment even when writing the time
     * file fails.
     */
    public static long time_db_mili = 0;
    /**
     * Line terminator written after the timestamp and after each image name in the time file.
     */
    private static String nl = "\r\n";

    /**
     * Streams every byte from in to out in 1024-byte chunks until read returns -1. Neither stream
     * is closed here, so the caller owns both.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Collects the regular files directly in parentDir whose names start with "VEH_" and end with
     * ".jpg", without descending into subfolders. Matching is case-sensitive: "VEH_3.jpg" is kept,
     * while "veh_3.jpg" and "VEH_3.JPG" are not.
     */
    private static List<File> getImageFiles(File parentDir) {

        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files.length > 0) {
            for (File file : files) {
                // Directories fall into this empty branch, so they are neither added nor searched.
                if (file.isDirectory()) {
                } else if (file.getName().endsWith(".jpg") && (file.getName().startsWith("VEH_"))) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    /**
     * Loads both timestamps from the DATA folder. Each field is only overwritten when its file
     * exists, so a missing file keeps whatever value the field already held.
     */
    public static void checkTime(Context ctx) {

        Log.d(LOG_TAG, ">>> checkTime start");
        String PrjFolder;
        PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
        File fileDBtime = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/time_last_changes.txt");
        File fileDBXtime = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/time_last_changes_DBX.txt");
        if (fileDBtime.exists()) {
            time_db_mili = readTime(fileDBtime);
        }
        if (fileDBXtime.exists()) {
            time_dbx_mili = readTime(fileDBXtime);
        }
        Log.d(LOG_TAG, "checkTime time_db_mili = " + String.valueOf(time_db_mili));
        Log.d(LOG_TAG, "checkTime time_dbx_mili = " + String.valueOf(time_dbx_mili));
    }

    /**
     * Returns the first line of the file parsed as a long. It returns 0 when the file cannot be
     * opened or is empty. Later lines, such as the image names exportDB appends, are ignored.
     */
    private static long readTime(File file) {
        long time = 0;
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fIn != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));
            String aLine;
            try {
                // Only the first line is read; for a file written by exportDB this is the
                // String.valueOf(time) value.
                if ((aLine = reader.readLine()) != null) {
                    aLine = aLine.replace(nl, "");
                    time = Long.parseLong(aLine);
                }
            } catch (IOException e) {
                try {
                    fIn.close();
                } catch (IOException e1) {
                }
            } finally {
                try {
                    fIn.close();
                } catch (IOException e) {
                }
            }
        }
        return time;
    }

    /**
     * Returns every line after the first as a list in file order, using the layout exportDB
     * writes. A file holding only the timestamp gives an empty list.
     */
    private static ArrayList<String> readImgList(File file) {
        ArrayList<String> imgList = new ArrayList<>();
        int i = 0;
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fIn != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));
            String aLine;
            try {
                // first line holds the time, image names follow
                reader.readLine();
                while ((aLine = reader.readLine()) != null) {
                    aLine = aLine.replace(nl, "");
                    // Inserting at index i equals appending, because i always matches the list
                    // size at this point.
                    imgList.add(i, aLine);
                    i++;
                }
            } catch (IOException e) {
                try {
                    fIn.close();
                } catch (IOException e1) {
                }
            } finally {
                try {
                    fIn.close();
                } catch (IOException e) {
                }
            }
        }
        return imgList;
    }

    /**
     * Restores the database and the preferences XML from external storage into the app's data
     * directory. Both targets are overwritten in place, so the running app only sees the new data
     * after it reloads these files.
     */
    public static void importDB(Context ctx) {
        Log.d(LOG_TAG, ">>> importDB start");
        boolean result = true;
        String PrjFolder;
        String PkgName;
        PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
        PkgName = (String) ctx.getResources().getText(R.string.package_name);

        File extDir = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder);
        boolean success = true;
        // mkdir creates only the project folder itself. The DATA subfolder is not created here,
        // because it must already hold the files being imported.
        if (!extDir.exists()) {
            success = extDir.mkdir();
        }

        if (success) {
            try {
                File fromDb = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/mydb.db");
                File toDb = new File(ctx.getApplicationInfo().dataDir + "/databases/mydb");
                // The database is copied first, and the && below skips the preferences copy when
                // the database copy fails.
                result = CopyFile(fromDb, toDb);

                File fromPrefs = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/preferences.xml");
                File toPrefs = new File(ctx.getApplicationInfo().dataDir + "/shared_prefs/" + PkgName + "_preferences.xml");
                result = result && CopyFile(fromPrefs, toPrefs);
            } catch (Exception e) {
                Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
        Log.d(LOG_TAG, new StringBuilder().append("import data ").append(!result ? "UN" : "").append("completed").toString());
    }

    /**
     * Writes the database and preferences to external storage. With update_app false it targets
     * DATA, and with update_app true it targets a separate DATA folder whose name carries a
     * version and date suffix, leaving DATA itself untouched.
     */
    public static void exportDB(Context ctx, boolean update_app) {
        {
            Log.d(LOG_TAG, ">>> exportDB start");
            String PRJ_POSTFIX = "";
            // The suffix is "_BACKUP_V_" plus AppSett.last_version plus a value from BK.getDate,
            // so backups from different versions land in different folders.
            if (update_app) {
                PRJ_POSTFIX = "_BACKUP_" + "V_" + String.valueOf(AppSett.last_version) + "_" + String.valueOf(BK.getDate(Calendar.getInstance()));
            }
            boolean result = true;
            String PrjFolder;
            String PkgName;
            PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
            PkgName = (String) ctx.getResources().getText(R.string.package_name);
            // create sub folder
            File extDir;
            extDir = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA" + PRJ_POSTFIX);
            boolean success = true;
            // mkdir does not create missing parents, so when the project folder itself is absent
            // this fails, success stays false, and nothing is copied.
            if (!extDir.exists()) {
                success = extDir.mkdir();
            }

            if (success) {
                try {
                    File fromDb = new File(ctx.getApplicationInfo().dataDir + "/databases/mydb");
                    File toDb = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA" + PRJ_POSTFIX + "/" + "mydb" + ".db");
                    result = CopyFile(fromDb, toDb);
                    File fromPrefs = new File(ctx.getApplicationInfo().dataDir + "/shared_prefs/" + PkgName + "_preferences.xml");
                    File toPrefs = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA" + PRJ_POSTFIX + "/" + "preferences.xml");
                    result = result && CopyFile(fromPrefs, toPrefs);
                    Log.d(LOG_TAG, "export SP completed");

                    // One timestamp is taken once and used both for the static field and for the
                    // file contents, so the two match.
                    long time = System.currentTimeMillis();
                    File fileData = new File(extDir, "/time_last_changes.txt");
                    time_db_mili = time;
                    if (fileData.exists()) {
                        // The old time file is removed because the stream below opens in append
                        // mode; without the delete the new lines would follow the old ones. In
                        // backup mode the file is removed and no new one is written.
                        result = result && fileData.delete();
                    }
                    // Only a normal export records a time file. Its first line is the timestamp,
                    // and each following line is the name of a VEH_*.jpg image in the same folder,
                    // which is the layout readImgList expects.
                    if (!update_app) {

                        List<File> imageFiles = getImageFiles(new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA" + PRJ_POSTFIX + "/"));
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(fileData, true);
                            BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream, 0xFFFF);
                            // getBytes uses the platform default charset; the content is digits
                            // and file names plus "\r\n".
                            byte[] time_value = (String.valueOf(time) + nl).getBytes();
                            bos.write(time_value);
                            byte[] file_name;
                            for (int i = 0; i < imageFiles.toArray().length; i++) {
                                file_name = (imageFiles.get(i).getName() + nl).getBytes();
                                bos.write(file_name);
                            }
                            bos.flush();
                            bos.close();
                            Log.d(LOG_TAG, new StringBuilder().append("export time completed [").append(String.valueOf(time)).append("]").toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                            result = false;
                        } finally {

                            // The stream is closed again here so it is released even when a write
                            // fails before bos.close is reached.
                            if (fileOutputStream != null) try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                result = false;
                            }

                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
                    result = false;
                }
            }
            Log.d(LOG_TAG, new StringBuilder().append("export data ").append(!result ? "UN" : "").append("completed").toString());
        }
    }

    /**
     * Snapshots the autobackup CSV in the project folder into DATA_BACKUP under a name with "_v",
     * the app version and a BK.getDate value. Repeated calls that produce the same suffix
     * overwrite the earlier snapshot.
     */
    public static void exportBackupCSV(Context ctx) {
        Log.d(LOG_TAG, ">>> exportDB start");
        String POSTFIX = "_v" + String.valueOf(AppSett.last_version) + "_" + String.valueOf(BK.getDate(Calendar.getInstance()));
        boolean result = true;
        String PrjFolder;
        PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
        // create sub folder
        File extDir;
        extDir = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA_BACKUP");
        boolean success = true;
        if (!extDir.exists()) {
            // The DATA_BACKUP folder is created on demand; when this fails, no copy is attempted
            // and result stays true.
            success = extDir.mkdir();
        }

        if (success) {
            try {
                File from = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/" + ctx.getResources().getText(R.string.app_name) + "_autobackup.csv");
                File to = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA_BACKUP/" + ctx.getResources().getText(R.string.app_name) + POSTFIX + ".csv");
                result = CopyFile(from, to);
            } catch (Exception e) {
                Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
                result = false;
            }
        }
        Log.d(LOG_TAG, new StringBuilder().append("export data ").append(!result ? "UN" : "").append("completed").toString());
    }

    /**
     * Uploads the three files from the local DATA folder to the Dropbox root. Each target path is
     * deleted first and then recreated, so Dropbox always receives whole files.
     */
    public static void exportToDropbox(Context ctx, DbxAccountManager dbxAccountManager) {

        Log.d(LOG_TAG, ">>> exportToDropbox start");
        boolean result = true;
        try {
            final DbxFileSystem dbxFiles = DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount());
            final DbxPath db = new DbxPath("/mydb_DBX.db");
            final DbxPath sp = new DbxPath("/preferences_DBX.xml");
            final DbxPath tm = new DbxPath("/time_last_changes_DBX.txt");

            String PrjFolder;
            PrjFolder = (String) ctx.getText(R.string.folder_name);

            File fileDB = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/mydb.db");
            File fileSP = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/preferences.xml");
            File fileTM = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/time_last_changes.txt");

            // The uploads run in order, database, preferences, then time, and the && stops at the
            // first failure. Uploading the time file last means it only arrives after the data it
            // dates.
            result = CopyFileToDbx(dbxAccountManager, dbxFiles, db, fileDB);
            result = result && CopyFileToDbx(dbxAccountManager, dbxFiles, sp, fileSP);
            result = result && CopyFileToDbx(dbxAccountManager, dbxFiles, tm, fileTM);
            File fileDBtime = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/time_last_changes.txt");
        } catch (DbxException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, new StringBuilder().append("exportToDropbox data ").append(!result ? "UN" : "").append("completed").toString());
    }

    /**
     * Removes the local "_DBX" staging copies that importFromDropbox creates. Files that are
     * already absent count as deleted.
     */
    public static void deleteCopyDropbox(Context ctx) {
        Log.d(LOG_TAG, ">>> deleteCopyDropbox start");
        String PrjFolder;
        PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);

        File fileDB = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/mydb_DBX.db");
        File fileSP = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/preferences_DBX.xml");
        File fileTM = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/time_last_changes_DBX.txt");

        // Short-circuit order: if the database copy cannot be deleted, the preferences and time
        // files are not tried.
        boolean result = deleteExistFile(fileDB) && deleteExistFile(fileSP);
        result = result && deleteExistFile(fileTM);
        Log.d(LOG_TAG, new StringBuilder().append("deleteCopyDropbox data ").append(!result ? "UN" : "").append("completed").toString());
    }

    /**
     * Same as deleteCopyDropbox but for the plain DATA files that exportDB writes. The boolean is
     * true only when all three are gone or were never there.
     */
    public static boolean deleteCopyLocale(Context ctx) {
        Log.d(LOG_TAG, ">>> deleteCopyLocale start");
        String PrjFolder;
        PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);

        File fileDB = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/mydb.db");
        File fileSP = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/preferences.xml");
        File fileTM = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/time_last_changes.txt");

        boolean result = deleteExistFile(fileDB) && deleteExistFile(fileSP);
        result = result && deleteExistFile(fileTM);
        Log.d(LOG_TAG, new StringBuilder().append("deleteCopyLocale data ").append(!result ? "UN" : "").append("completed").toString());
        return result;
    }

    /**
     * Downloads the three "_DBX" files from the Dropbox root into DATA under the same names. This
     * gives updateDBFromDropbox its inputs and lets checkTime read the Dropbox timestamp.
     */
    public static void importFromDropbox(Context ctx, DbxAccountManager dbxAccountManager) {
        Log.d(LOG_TAG, ">>> importFromDropbox start");
        boolean result = true;
        try {
            final DbxFileSystem dbxFiles = DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount());
            // The file cache limit is set to 0 before any file is opened.
            dbxFiles.setMaxFileCacheSize(0);
            final DbxPath db = new DbxPath("/mydb_DBX.db");
            final DbxPath sp = new DbxPath("/preferences_DBX.xml");
            final DbxPath tm = new DbxPath("/time_last_changes_DBX.txt");

            String PrjFolder;
            PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
            File fileDB = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/mydb_DBX.db");
            File fileSP = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/preferences_DBX.xml");
            File fileTM = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/time_last_changes_DBX.txt");

            // A file missing on Dropbox makes CopyFileFromDbx return false, and the && then skips
            // the remaining downloads.
            result = CopyFileFromDbx(dbxAccountManager, dbxFiles, db, fileDB);
            result = result && CopyFileFromDbx(dbxAccountManager, dbxFiles, sp, fileSP);
            result = result && CopyFileFromDbx(dbxAccountManager, dbxFiles, tm, fileTM);
        } catch (DbxException.Unauthorized e) {
            e.printStackTrace();
        } catch (DbxException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, new StringBuilder().append("importFromDropbox data ").append(!result ? "UN" : "").append("completed").toString());
    }

    /**
     * Replaces the live database, the preferences and the local time file with the "_DBX" copies
     * from DATA. The current database is saved first, so the previous state can still be restored
     * from a file.
     */
    static void updateDBFromDropbox(Context ctx) {
        Log.d(LOG_TAG, ">>> updateDBFromDropbox start");
        boolean result = true;
        String PrjFolder;
        String PkgName;
        PrjFolder = (String) ctx.getResources().getText(R.string.folder_name);
        PkgName = (String) ctx.getResources().getText(R.string.package_name);
        File extDir = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder);
        boolean success = true;
        if (!extDir.exists()) {
            success = extDir.mkdir();
        }

        if (success) {
            Calendar cal = Calendar.getInstance();
            String eday = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), 2, "0");
            // Calendar.MONTH is zero-based, so 1 is added to get the calendar month number.
            String emounth = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.MONTH) + 1), 2, "0");
            String eyear = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.YEAR)), 4, "0");
            String ehour = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2, "0");
            String emin = BK.CorrectLengthBefore(String.valueOf(cal.get(Calendar.MINUTE)), 2, "0");
            File fromDb = new File(ctx.getApplicationInfo().dataDir + "/databases/mydb");
            // The backup name joins year, month and day, then a space, then hour and minute.
            // Copies made in different minutes therefore do not overwrite each other.
            File toBackup = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/mydb_BACKUP " + eyear+emounth+eday+" "+ehour+emin + ".db");
            result = CopyFile(fromDb, toBackup);

            File fromDbx = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/mydb_DBX.db");
            File toDb = new File(ctx.getApplicationInfo().dataDir + "/databases/mydb");
            // The live database is only overwritten when the backup copy succeeded, because of the
            // && chain.
            result = result && CopyFile(fromDbx, toDb);

            File fromPrefsDbx = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/preferences_DBX.xml");
            File toPrefs = new File(ctx.getApplicationInfo().dataDir + "/shared_prefs/" + PkgName + "_preferences.xml");
            result = result && CopyFile(fromPrefsDbx, toPrefs);

            File fromTimeDbx = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/time_last_changes_DBX.txt");
            File toTime = new File(Environment.getExternalStorageDirectory() + "/" + PrjFolder + "/DATA/time_last_changes.txt");
            // The Dropbox timestamp becomes the local one, so a later checkTime reads the same
            // value from both time files.
            result = result && CopyFile(fromTimeDbx, toTime);
        }
        Log.d(LOG_TAG, new StringBuilder().append("updateDBFromDropbox data ").append(!result ? "UN" : "").append("completed").toString());
    }

    /**
     * Relaunches ActivityMain through an alarm and then ends the process, so the main activity
     * starts again in a new process after imported files have replaced the old ones.
     */
    public static void reStartApp(Context ctx) {
        Log.d(LOG_TAG, ">>> reStartApp start");
        Intent mStartActivity = new Intent(ctx, ActivityMain.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // only this restart fires.
        PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The alarm must be registered before System.exit, because the process ends at that call;
        // the activity starts about 100 ms later.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * Returns true when the file is absent or was deleted, and false only when an existing file
     * could not be deleted.
     */
    private static boolean deleteExistFile(File toDel) {
        boolean result = true;
        if (toDel.exists()) {
            result = toDel.delete();
        }
        return result;
    }

    /**
     * Downloads a Dropbox file into a freshly created local file.
     */
    private static boolean CopyFileFromDbx(DbxAccountManager dbxAccountManager, DbxFileSystem dbxFiles, DbxPath from, File to) {
        // The result stays false when the Dropbox path does not exist, and the local file is then
        // left untouched.
        boolean result = false;
        DbxFile dbxDB;

        try {
            if (DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount()).exists(from)) {
                Log.d(LOG_TAG, "file from Dropbox " + from.getName() + " exists");
                dbxDB = dbxFiles.open(from);
                // update is called before reading so the read stream supplies the newest version
                // the sync layer holds.
                dbxDB.update();

                // Any older local copy is deleted first, and createNewFile then makes an empty
                // file to stream into.
                if (to.exists()) {
                    to.delete();
                }
                if (to.createNewFile()) {
                    FileOutputStream out = new FileOutputStream(to);
                    FileInputStream in = dbxDB.getReadStream();
                    copyFile(in, out);
                    out.close();
                    in.close();
                }
                dbxDB.close();
                Log.d(LOG_TAG, new StringBuilder().append("copy from ").append(from.getName()).append(" to ").append(to.getName()).append(" completed!").toString());
                result = true;
            }

        } catch (IOException e) {
            Log.d(LOG_TAG, new StringBuilder().append("copy from ").append(from.getName()).append(" to ").append(to.getName()).append(" error -").append(e.toString()).toString());
        }

        return result;
    }

    /**
     * Copies the whole content of from into to through FileChannel.transferFrom. FileOutputStream
     * truncates an existing target or creates a new one, but the parent folder must exist. Any
     * exception is logged and turned into false.
     */
    private static boolean CopyFile(File from, File to) {
        FileChannel srcFrom;
        FileChannel dstTo;
        boolean result;
        try {
            srcFrom = new FileInputStream(from).getChannel();
            dstTo = new FileOutputStream(to).getChannel();
            // The transfer starts at position 0 and spans srcFrom.size(), which is the source
            // length at this moment.
            dstTo.transferFrom(srcFrom, 0, srcFrom.size());
            srcFrom.close();
            dstTo.close();
            Log.d(LOG_TAG, new StringBuilder().append("copy from ").append(from.getName()).append(" to ").append(to.getName()).append(" completed!").toString());
            result = true;
        } catch (Exception e) {
            Log.d(LOG_TAG, new StringBuilder().append("copy from ").append(from.getName()).append(" to ").append(to.getName()).append(" error -").append(e.toString()).toString());
            result = false;
        }
        return result;
    }

    /**
     * Uploads the local file to into the Dropbox path named from. The parameter names are reversed
     * relative to the data flow: from is the Dropbox target and to is the local source. The call
     * returns true only after the create, write and close all complete.
     */
    private static boolean CopyFileToDbx(DbxAccountManager dbxAccountManager, DbxFileSystem dbxFiles, DbxPath from, File to) {
        boolean result = false;
        DbxFile dbxDB;

        try {
            // An existing Dropbox file is deleted first because create is used to make the target
            // afresh.
            if (DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount()).exists(from)) {
                DbxFileSystem.forAccount(dbxAccountManager.getLinkedAccount()).delete(from);
            }
            dbxDB = dbxFiles.create(from);
            // The second argument false is passed to writeFromExistingFile, and the content of the
            // local file becomes the new Dropbox file.
            dbxDB.writeFromExistingFile(to, false);

            dbxDB.close();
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
