/*
 * Converts values between the user's mileage, volume and consumption units and kilometres, litres
 * and litres per 100 km, then uses these conversions to derive distance, fuel volume or
 * consumption. The get methods map a value into metric units and the do methods map it back. Each
 * method compares the unit string with resource strings, and a unit that matches none passes the
 * value through unchanged. The calc methods chain a get conversion, metric arithmetic and a do
 * conversion.
 */
package kb2.soft.carexpenses.tool;

import android.content.Context;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AppSett;

public class UtilFuel {
	
	//get miles mileage to km mileage
	static public float getMileage(Context context, float mil, String mil_unit) {
		float mil_km = mil;
		if (mil_unit.equals(context.getResources().getString(R.string.veh_mileage_mile_value))) {
			// For example, 100 miles gives 160.9 km.
			mil_km = (float) (mil * 1.609);
		}
		return mil_km;
	}

	//get gallons volume to litres volume
	static public float getVolume(Context context, float vol, String vol_unit) {
		float vol_l = vol;
		if (vol_unit.equals(context.getResources().getString(R.string.veh_volume_gallon_usa_value))) {
			// For example, 10 US gallons give 37.85 litres.
			vol_l = (float) (vol * 3.785);
		} else if (vol_unit.equals(context.getResources().getString(R.string.veh_volume_gallon_uk_value))) {
			vol_l = (float) (vol * 4.546);
		}
		return vol_l;
	}

	//back convert of getVolume
	static public float doVolume(Context context, float vol_l, String vol_unit) {
		float vol;
		if (vol_unit.equals(context.getResources().getString(R.string.veh_volume_gallon_usa_value))) {
			vol = (float) (vol_l / 3.785);
		} else if (vol_unit.equals(context.getResources().getString(R.string.veh_volume_gallon_uk_value))) {
			vol = (float) (vol_l / 4.546);
		} else vol = vol_l;
		return vol;
	}

	//back convert of getMileage
	static public float doMileage(Context context, float mil_km, String mil_unit) {
		float mil = mil_km;
		if (mil_unit.equals(context.getResources().getString(R.string.veh_mileage_mile_value))) {
			mil = (float) (mil_km / 1.609);
		}
		return mil;
	}

	//convert volmileage to liters per 100 km
	static public float getVolumeMileage(Context context, float volmil, String volmil_unit) {
		float volmil_l100km = volmil;
		if (volmil_unit.equals(context.getResources().getString(R.string.veh_volmil_MPG_usa))) {
			// MPG is inverted: 25 US MPG gives 235 / 25 = 9.4 l/100 km, and a zero input yields
			// infinity. A unit not listed here, such as l/100 km, is returned as is.
			volmil_l100km = 235.0F / volmil;
		} else if (volmil_unit.equals(context.getResources().getString(R.string.veh_volmil_MPG_uk))) {
			volmil_l100km = 282.0F / volmil;
		} else if (volmil_unit.equals(context.getResources().getString(R.string.veh_volmil_kml))) {
			volmil_l100km = 100 / volmil;
		} 
		return volmil_l100km;
	}
	
	static public float calcMileage(Context context, float volume, String volume_unit, float vol_mil, String vol_mil_unit, String mileage_unit){
		float mileage = 0f;
		// A consumption that is not positive yields 0 instead of a distance.
		if (vol_mil>0) {
			float volume_l = getVolume(context, volume, volume_unit);
			float volume_km = getVolumeMileage(context, vol_mil, vol_mil_unit);
			// Distance = 100 × litres / (litres per 100 km), so 40 l at 8 l/100 km gives 500 km,
			// which is then converted to the mileage unit.
			float mil_km = 100*volume_l/(volume_km>0 ? volume_km : 1);
			mileage = doMileage(context, mil_km, mileage_unit);
		}
		return mileage;
	}
	
	static public float calcVolume(Context context, float mileage, String mileage_unit, float vol_mil, String vol_mil_unit, String volume_unit){
		float mileage_km = getMileage(context, mileage, mileage_unit); 
		float volume_km = getVolumeMileage(context, vol_mil, vol_mil_unit);
		// The inverse of calcMileage: 500 km at 8 l/100 km gives 5 × 8 = 40 l. A rate that is not
		// positive is replaced by 1.
		float vol_l = mileage_km/100*(volume_km>0 ? volume_km : 1);
		float volume = doVolume(context, vol_l, volume_unit);
		return volume;
	}

	//get liters per 100 kilometers or miles on gallon or kilometers on liter
	static public float calcVolMil(Context context, float volume, float mileage){
		float result = 0f;
		// Returned when volume or mileage is zero; a consumption unit that matches no branch
		// returns 0.
		float empty = 777f;
		if ((volume != 0f) && (mileage !=0f)) {

			float vol_l = getVolume(context, volume, AppSett.unit_volume);
			float mil_km = getMileage(context, mileage, AppSett.unit_mileage);

			// Both inputs use the AppSett units and are made metric first. For example, 40 l over
			// 500 km gives 8 l/100 km, or 500/1.609 ≈ 310.8 miles over 40/3.785 ≈ 10.57 US gallons
			// ≈ 29.4 MPG.
			if (AppSett.unit_consumption.equals(context.getResources().getString(R.string.veh_volmil_l100km))) {
				//result = liters on 100 km
				result = (float) (vol_l * 100 / mil_km);
			} else if (AppSett.unit_consumption.equals(context.getResources().getString(R.string.veh_volmil_MPG_usa))) {
				//result = miles on gallon
				result = (float) ((mil_km/1.609)/(vol_l/3.785));
			} else if (AppSett.unit_consumption.equals(context.getResources().getString(R.string.veh_volmil_MPG_uk))) {
				//result = miles on gallon
				result = (float) ((mil_km/1.609)/(vol_l/4.546));
			} else if (AppSett.unit_consumption.equals(context.getResources().getString(R.string.veh_volmil_kml))) {
				//result = kilometers on liter
				result = mil_km / vol_l;
			}
		} else {result = empty;}
		return result;
	}	
}
