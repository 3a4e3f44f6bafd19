/*
 * Imports fuel records from data.csv in the external storage root when the preference dialog is
 * closed with the positive button. The first line is skipped as a header, each later line is split
 * on commas, and every 11 fields become one DB.addRec call in the export's column order. A
 * malformed number stops the import, and rows already added remain in the database.
 */
package kb2.soft.fuelmanager;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class DialogImport extends DialogPreference {

    final String LOG_TAG = "CSV";

    Cursor cursor;
    DB db;

    int count;

    public DialogImport(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // The dialog's result is also stored as this preference's boolean value.
        persistBoolean(positiveResult);

        if (positiveResult) {
            Log.d(LOG_TAG, "====== Import =======");

            readCSV();

        }
    }


    private void readCSV() {

        File extDir = Environment.getExternalStorageDirectory();
        Log.d(LOG_TAG, "extDir:"+extDir.getAbsolutePath());
        // When storage is not a writable directory the failure toast is shown; a missing file
        // shows nothing.
        if (extDir.isDirectory() && extDir.canWrite()) {

            final File fileData = new File(extDir,"data.csv");
            if (fileData.exists()) {
                Log.d(LOG_TAG, "want to read file: "+fileData.toString());
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(fileData);
                } catch (FileNotFoundException e) {
                    // exception with open file
                    e.printStackTrace();
                    return;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                db = new DB(getContext());
                db.open();
                try {
                    // Reading begins only after the header line is consumed.
                    reader.readLine(); // First line = Header. No import
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // split drops trailing empty fields, so a line ending in an empty note
                        // yields 10 fields and adds nothing; a note containing commas shifts every
                        // later field.
                        String[] RowData = line.split(",");

                        int tdate, tfull;
                        float tmile, tcost, tvol, tvolcost, tcostmil, tmilvol, tvolmil, tmiladd;
                        String tnote;

                        // A line with 22 fields adds two records; leftover fields short of 11 are
                        // ignored.
                        for (int i = 0; i < RowData.length / 11; i++) {
                            tdate = Integer.parseInt(RowData[i * 11 + 0].trim());
                            tmile = Float.parseFloat(RowData[i * 11 + 1].trim());
                            tvol = Float.parseFloat(RowData[i * 11 + 2].trim());
                            tvolcost = Float.parseFloat(RowData[i * 11 + 3].trim());
                            tcost = Float.parseFloat(RowData[i * 11 + 4].trim());
                            tfull = Integer.parseInt(RowData[i * 11 + 5].trim());
                            tcostmil = Float.parseFloat(RowData[i * 11 + 6].trim());
                            tmilvol = Float.parseFloat(RowData[i * 11 + 7].trim());
                            tvolmil = Float.parseFloat(RowData[i * 11 + 8].trim());
                            tmiladd = Float.parseFloat(RowData[i * 11 + 9].trim());
                            tnote = RowData[i * 11 + 10].trim();
                            db.addRec(tdate, tmile, tvol, tvolcost, tcost, tfull, tcostmil, tmilvol, tvolmil, tmiladd, tnote);
                        }
                    }
                } catch (IOException e) {
                    // exception with reading lines
                } catch (NumberFormatException e) {
                    // malformed field, the remaining lines are not read
                    e.printStackTrace();
                } finally {
                    // The database and stream are closed on every path once the file opened,
                    // including after a parse error.
                    db.close();
                    try {
                        fis.close();// file open close
                    } catch (IOException e) {
                    }
                }
                // This toast follows any run that got past opening the file, even one cut short by
                // a bad field.
                Toast.makeText(getContext(), getContext().getResources().getText(R.string.data_success_import), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), getContext().getResources().getText(R.string.data_fail_import), Toast.LENGTH_LONG).show();
        }

    }

}
