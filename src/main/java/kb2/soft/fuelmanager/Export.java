/*
 * Writes one vehicle and its records to a tab-separated text file with a .csv name in a folder on
 * external storage. Callers set the number format with loadPrefs and load the vehicle row with
 * loadVehicleAttributes, then call saveCSV, which uses that stored state for the header rows and
 * the file name. saveCSV writes four parts in order: the vehicle header, the vehicle values, the
 * record header, then one line per record. The vehicle and record parts each pad their columns to
 * the same widths as their header rows. Each database access opens the shared ActivityMain
 * database and closes it in a finally block.
 */
package kb2.soft.fuelmanager;

import android.database.Cursor;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import kb2.soft.lib.BK;

public class Export {

	/**
	 * Replaces every "." in the numeric record values, so the export shows the decimal separator
	 * chosen through loadPrefs.
	 */
	private String digit_separator;
	/**
	 * Widens each numeric column of the record header and rows. For example, a value of 2 gives
	 * the mileage column 2 + 9 = 11 characters.
	 */
	private int digit_round;

	/**
	 * Chooses the file name in getName: one fixed name when true, or a name with the time stamp
	 * when false.
	 */
	private boolean autobackup;
	private String vehicle_name;
	private String vehicle_comment;
	private int vehicle_avatar;
	private int vehicle_mileage_unit;
	private int vehicle_volume_unit;
	private int vehicle_volmil_unit;
	private String vehicle_currency_unit;
	private int vehicle_currency_order;
	private int vehicle_tank_volume;
	private int vehicle_calc_method;
	private int vehicle_mileage_method;
	private int vehicle_tank_rest;

	public void loadPrefs(String digit_separator, int digit_round) {
		this.digit_separator = digit_separator;
		this.digit_round = digit_round;	
	}
	
	/**
	 * Reads only the first row the cursor returns. Any text column that Integer.parseInt cannot
	 * read throws a NumberFormatException, but the finally block still closes the cursor and the
	 * database.
	 */
	public void loadVehicleAttributes(boolean autobackup, int sel_veh_id) {

		this.autobackup  = autobackup;
		
		ActivityMain.openDB();
		Cursor c = ActivityMain.db.getVehData(sel_veh_id);
		try {
		if (c != null) {
			if (c.getCount() >= 1) {
				c.moveToFirst();
				vehicle_name = c.getString(1);
				vehicle_comment = c.getString(2);
				vehicle_avatar = Integer.parseInt(c.getString(3));
				vehicle_mileage_unit = Integer.parseInt(c.getString(4));
				vehicle_volume_unit = Integer.parseInt(c.getString(5));
				vehicle_volmil_unit = Integer.parseInt(c.getString(6));
				vehicle_currency_unit = c.getString(7);
				vehicle_currency_order = Integer.parseInt(c.getString(8));
				vehicle_tank_volume = Integer.parseInt(c.getString(9));
				vehicle_calc_method = Integer.parseInt(c.getString(10));
				// tank_rest is read from column 12 and mileage_method from column 11.
				// getVehicleFields writes them in that same order, tank_rest first.
				vehicle_tank_rest = Integer.parseInt(c.getString(12));
				vehicle_mileage_method = Integer.parseInt(c.getString(11));				
			}
		}		
		} finally {
			if (c != null) {
				c.close();
			}
			ActivityMain.closeDB();
		}
		
	}
	
	
	/**
	 * Returns true only when every write succeeds. It returns false if the folder cannot be made,
	 * is not a directory or is not writable, and in that case the database is never opened.
	 */
	public boolean saveCSV(String PrjFolder, String FileName, int sel_veh_id) {

		File fileData;
		FileOutputStream fos = null;
		BufferedOutputStream bos;
		boolean success = true;
		boolean append = true;
		boolean result = false;
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/" + PrjFolder);
		if (!file.exists()) {
			success = file.mkdir();
		}
		if (success && file.isDirectory() && file.canWrite()) {
			fileData = new File(file, getName(FileName));
			// The old file is deleted first, so the append-mode stream below starts from an empty
			// file.
			if (fileData.exists()) {fileData.delete();}

			ActivityMain.openDB();
			Cursor c = null;
			try {
				fos = new FileOutputStream(fileData, append);
				bos = new BufferedOutputStream(fos, 65535);

				byte[] vehicle_header = getVehicleHeaders().toString().getBytes();
				bos.write(vehicle_header);

				byte[] vehicle_attributes = getVehicleFields().toString().getBytes();
				bos.write(vehicle_attributes);

				String SortOption = "date,mileage";
				String FieldOption = "vehicle=?";
				String ConditionOption = String.valueOf(sel_veh_id);
				// Loads only this vehicle's records, ordered by date and then by mileage.
				c = ActivityMain.db.getSortViewRecData(SortOption, FieldOption, ConditionOption);
				
				// The record header is written even when the cursor is null or empty, so the file
				// always holds both header parts.
				byte[] data = getDataFields().toString().getBytes();
				bos.write(data);	
				
				if (c != null) {
					c.moveToFirst();
					// Runs once per row, getCount times, starting from moveToFirst. Each step
					// formats the row under the cursor and then advances it.
					for (int i = 1; i < c.getCount() + 1; i++) {
				
						byte[] vals = getDataValues(c).toString().getBytes();
						bos.write(vals);
						c.moveToNext();
					}
				}
				bos.flush();
				bos.close();
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (c != null) {
					c.close();
				}
				ActivityMain.closeDB();

			}
		}
		
		return result;
	}
	
	/**
	 * Depends on the autobackup flag set by loadVehicleAttributes. An autobackup export therefore
	 * replaces the same file each time.
	 */
	public String getName(String FileName) {
		String name;
		if (autobackup) {
			name = FileName.trim() + "_autobackup.csv";
		} else {
			Calendar cal = Calendar.getInstance();
			String eday = BK.CorrectLengthBefore(
							String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), 2, "0");
			String emounth = BK.CorrectLengthBefore(
							String.valueOf(cal.get(Calendar.MONTH) + 1), 2, "0");
			String eyear = BK.CorrectLengthBefore(
							String.valueOf(cal.get(Calendar.YEAR)), 4, "0");
			String ehour = BK.CorrectLengthBefore(
							String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2, "0");
			String emin = BK.CorrectLengthBefore(
			        		String.valueOf(cal.get(Calendar.MINUTE)), 2, "0");
	
			// The result is the trimmed name, a space, year, month and day, a space, hour and
			// minute, then ".csv".
			name = FileName.trim() + " " + eyear + emounth + eday + " "
					+ ehour + emin + ".csv";
		}
		return name;
	}
	
	private StringBuilder getVehicleHeaders() {
		
		StringBuilder data = new StringBuilder("export_version 1.0\nvehicle info\n");	
		// The widths of these padded titles match the widths getVehicleFields uses for each value.
		data.append("name                 \tcomment                        \tavatar     \tmileage_unit    \tvolume_unit     \tvolmil_unit     \tcurrency_unit   \tcurrency_order  \ttank_volume     \tcalc_method     \ttank_rest  \tmileage_method ");

		data.append("\n");

		return data;
		
	}
	
	private StringBuilder getVehicleFields() {
		
		StringBuilder data = new StringBuilder(
		BK.CorrectLengthAfter(vehicle_name, 20, " ") + " \t" +
		BK.CorrectLengthAfter(vehicle_comment, 30, " ") + " \t" +
		BK.CorrectLengthAfter(String.valueOf(vehicle_avatar), 10, " ") + " \t" +
		BK.CorrectLengthAfter(String.valueOf(vehicle_mileage_unit), 15, " ") + " \t" +
		BK.CorrectLengthAfter(String.valueOf(vehicle_volume_unit), 15, " ") + " \t" +
		BK.CorrectLengthAfter(String.valueOf(vehicle_volmil_unit), 15, " ") + " \t" +
		BK.CorrectLengthAfter(vehicle_currency_unit, 15, " ") + " \t" +
		BK.CorrectLengthAfter(String.valueOf(vehicle_currency_order), 15, " ") + " \t" +
		BK.CorrectLengthAfter(String.valueOf(vehicle_tank_volume), 15, " ") + " \t" +
		BK.CorrectLengthAfter(String.valueOf(vehicle_calc_method), 15, " ") + " \t" +
		BK.CorrectLengthAfter(String.valueOf(vehicle_tank_rest), 10, " ") + " \t" +
		BK.CorrectLengthAfter(String.valueOf(vehicle_mileage_method), 15, " ") + "\n");

		return data;
		
	}
	
	/**
	 * Column widths here must stay equal to those in getDataValues, or the titles and the values
	 * will not line up.
	 */
	private StringBuilder getDataFields() {
		
		StringBuilder data = new StringBuilder(
		"records info\n" +
		BK.CorrectLengthAfter("date", 10, " ") + " \t" +
		BK.CorrectLengthAfter("note", 50, " ") + " \t" +
		BK.CorrectLengthAfter("mileage", digit_round + 9, " ") + " \t" +
		BK.CorrectLengthAfter("volume", digit_round + 6, " ") + " \t" +
		BK.CorrectLengthAfter("volumecost", digit_round + 10, " ") + " \t" +
		BK.CorrectLengthAfter("cost", digit_round + 6, " ") + " \t" +
		BK.CorrectLengthAfter("type", 10, " ") + " \t" +
		BK.CorrectLengthAfter("full", 6, " ") + " \t" +
		BK.CorrectLengthAfter("mark", 6, " ") + " \t" +
		BK.CorrectLengthAfter("costmileage", digit_round + 13, " ") + " \t" +
		BK.CorrectLengthAfter("mileagevolume", digit_round + 13, " ") + " \t" +
		BK.CorrectLengthAfter("volumemileage", digit_round + 13, " ") + " \t" +
		BK.CorrectLengthAfter("mileageadd", digit_round + 13, " ") + " \t" +
		BK.CorrectLengthAfter("tankvolume", digit_round + 6, " ") + " \t" + 
		BK.CorrectLengthAfter("latitude", digit_round + 13, " ") + " \t" +
		BK.CorrectLengthAfter("longtitude", digit_round + 13, " ") + "\n");
		
		return data;
		
	}

	/**
	 * The cursor must be on a row. Column 2 is skipped. Date, note, type, full, mark and the two
	 * coordinate columns are written as stored, without the separator replacement.
	 */
	private StringBuilder getDataValues(Cursor c) {
	
		StringBuilder data = new StringBuilder(
		BK.CorrectLengthAfter(c.getString(1), 10, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(3), 50, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(4).replace(".", digit_separator), digit_round + 9, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(5).replace(".", digit_separator), digit_round + 6, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(6).replace(".", digit_separator), digit_round + 10, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(7).replace(".", digit_separator), digit_round + 6, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(8), 10, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(9), 6, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(10), 6, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(11).replace(".", digit_separator), digit_round + 13, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(12).replace(".", digit_separator), digit_round + 13, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(13).replace(".", digit_separator), digit_round + 13, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(14).replace(".", digit_separator), digit_round + 13, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(15).replace(".", digit_separator), digit_round + 6, " ") + " \t" + 
		BK.CorrectLengthAfter(c.getString(16), digit_round + 13, " ") + " \t" +
		BK.CorrectLengthAfter(c.getString(17), digit_round + 13, " ") + "\n");
		
		return data;
		
	}
	
}
