/*
 * Declares what a refill row reads from a record: date, mileage and added mileage, volume, cost,
 * price, trip cost, consumption with its colour, tank state, note and avatar.
 */
package kb2.soft.carexpenses.obj.refill;

import android.content.Context;

import java.util.Calendar;

public interface ItemListRefillInterface {
	int getId();
	Calendar getDate();
	int getConsumptionColor();
	int getMileage();
	String getNote();
	boolean isMissed();
	int getUsedTank();
	int[] getProgress();
	float getConsumption();
	int getMileageAdd();
	float getVolume();
	int getAvatarLayoutResId();
	boolean isTankRestKnown();
	float getCost();
	float getPrice();
	float getTripCost();
	int getAvatarMarkRes();
	String getFuelTypeName(Context context);
	boolean isFinalRecord();
	int getColor();
}
