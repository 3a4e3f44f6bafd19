/*
 * Models one order and keeps it in step with the local database and the option lists shared
 * through AddData. read loads the row, resolves the category, contact, region and city names into
 * list positions, and loads the order's images by ID and its events by ID_API. add and
 * prepareFields go the other way, turning positions back into names before writing. add also
 * fetches the new row ID so the images can be stored under it. The lists in AddData must be loaded
 * before read, add or prepareFields run.
 */
package kb2.soft.carexpenses.avtobolt.content;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.obj.Item;

public class ItemOrder extends Item{
	public int ID=0;
	public String ID_API="";
	public int ID_USER=0;
	public String ID_USER_API="";
	public String TITLE="";
	public String TEXT="";
	public String CATEGORY="";
	public String PHONE="";
	public String CONNECT="";
	public String REGION="";
	public String CITY="";
	public String LINK="";
	public long DATE=0;
	public String DATE_LABEL="";
	public String CATEGORY_LABEL="";
	public int CATEGORY_POS=0;
	public int REGION_POS=0;
	public int CONNECT_POS=0;
	public int CITY_POS=0;
	
	public boolean selected_any_category=false;
	public boolean selected_any_connect=false;
	public boolean selected_any_region=false;
	public boolean selected_any_city=false;
	public boolean DELETED=false;
	public int COUNT_COMMENT=0;
	public int COUNT_OFFER=0;
	public boolean COMMENT_UNREAD=false;
	public boolean OFFER_UNREAD=false;
	public boolean OFFER_OK=false;
	public boolean OFFER_CANCEL=false;
	public ArrayList <ItemImage> IMAGES=new ArrayList<ItemImage>();
	public ArrayList <ItemEvent> EVENTS=new ArrayList<ItemEvent>();

	public void read(Cursor c){
		if (c!=null){
			if (c.getCount()>0){
				ID=c.getInt(0);
				ID_API=c.getString(1);
				ID_USER=c.getInt(2);
				ID_USER_API=c.getString(3);
				DATE=c.getLong(4);
				TITLE=c.getString(5);
				TEXT=c.getString(6);
				CATEGORY=c.getString(7);
				PHONE=c.getString(8);
				CONNECT=c.getString(9);
				REGION=c.getString(10);
				CITY=c.getString(11);
				LINK=c.getString(12);
			}
		}
		// The label is built even when the cursor gave no row. In that case DATE is still 0 and
		// formats as the epoch date in the device time zone.
		Calendar DATE_CAL=Calendar.getInstance();
		DATE_CAL.setTimeInMillis(DATE);
		SimpleDateFormat format1 = new SimpleDateFormat("dd.MM.yyyy");
		DATE_LABEL=format1.format(DATE_CAL.getTime());		
		findCategoryPos();
		findConnectPos();
		findRegionPos();
		findCityPos();
		// Images are looked up by the local ID and events by ID_API, so both must be read from the
		// row first.
		findImages();
		findEvents();
	}

	/**
	 * Replaces IMAGES rather than appending, so rereading an order does not duplicate pictures.
	 * Each ItemImage reads the row the cursor is on before the cursor is advanced.
	 */
	private void findImages(){
		Cursor cursor = AddData.db.getImageForOrder(ID);
		IMAGES=new ArrayList<ItemImage>();
		if (cursor!=null) 
		{					
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				for(int i=0; i<cursor.getCount();i++)
				{
				  	ItemImage IMAGE=new ItemImage();
					IMAGE.read(cursor);			
					IMAGES.add(IMAGE);
					cursor.moveToNext();
				}
			}				
			cursor.close();
		}
	}

	private void findEvents(){
		Cursor cursor = AddData.db.getEventForOrder(ID_API);
		EVENTS=new ArrayList<ItemEvent>();
		// Counters and flags are reset so that a repeated read recomputes them from the events
		// alone.
		COUNT_COMMENT=0;
		COUNT_OFFER=0;
		COMMENT_UNREAD=false;
		OFFER_UNREAD=false;
		OFFER_OK=false;
		OFFER_CANCEL=false;
		if (cursor!=null) 
		{					
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				for(int i=0; i<cursor.getCount();i++)
				{
				  	ItemEvent EVENT=new ItemEvent();
					EVENT.read(cursor);			
					EVENTS.add(EVENT);
					
					if (EVENT.TYPE.equalsIgnoreCase("addpost") || EVENT.TYPE.equalsIgnoreCase("addpost_offer")){
						COUNT_COMMENT++;
						// A STATUS of "1" sets COMMENT_UNREAD; any other value leaves the flag as
						// it was.
						if (EVENT.STATUS.equalsIgnoreCase("1")) COMMENT_UNREAD=true;
					}else if (EVENT.TYPE.equalsIgnoreCase("addoffer")){
						COUNT_OFFER++;
						if (EVENT.STATUS.equalsIgnoreCase("1")) OFFER_UNREAD=true;
					}else if (EVENT.TYPE.equalsIgnoreCase("setperformer")){
						OFFER_OK=true;
						OFFER_CANCEL=false;
					}else if (EVENT.TYPE.equalsIgnoreCase("refuse") 
							|| EVENT.TYPE.equalsIgnoreCase("refuselastperformer")){
						OFFER_OK=false;
						OFFER_CANCEL=true;
					}
					cursor.moveToNext();
				}
			}				
			cursor.close();
		}		
	}

	/**
	 * The loop has no break, so with duplicate names the last match wins. With no match,
	 * CATEGORY_LABEL, CATEGORY_POS and the flag keep their previous values.
	 */
	private void findCategoryPos(){	
		for (int i=0; i<AddData.CATEGORIES.size();i++){
			if (AddData.CATEGORIES.get(i).NAME.equalsIgnoreCase(CATEGORY)){
				CATEGORY_LABEL=AddData.CATEGORIES.get(i).LABEL;
				CATEGORY_POS=i;
				selected_any_category=true;
			}
		}		
	}

	private void findConnectPos(){		
		for (int i=0; i<AddData.CONNECTS.size();i++){
			if (AddData.CONNECTS.get(i).NAME.equalsIgnoreCase(CONNECT)){				
				CONNECT_POS=i;
				selected_any_connect=true;
			}
		}		
	}

	private void findRegionPos(){		
		for (int i=0; i<AddData.REGIONS.size();i++){
			if (AddData.REGIONS.get(i).NAME.equalsIgnoreCase(REGION)){
				REGION_POS=i;
				selected_any_region=true;
			}
		}
	}

	private void findCityPos(){		
		for (int i=0; i<AddData.CITIES.size();i++){
			if (AddData.CITIES.get(i).NAME.equalsIgnoreCase(CITY)){
				CITY_POS=i;
				selected_any_city=true;
			}
		}		
	}

	/**
	 * Inverse of findCategoryPos; throws IndexOutOfBoundsException if CATEGORY_POS is outside the
	 * current list.
	 */
	private void findCategory(){		
		CATEGORY=AddData.CATEGORIES.get(CATEGORY_POS).NAME;
	}

	private void findConnect(){		
		CONNECT=AddData.CONNECTS.get(CONNECT_POS).NAME;
	}

	private void findRegion(){		
		REGION=AddData.REGIONS.get(REGION_POS).NAME;
	}

	private void findCity(){		
		CITY=AddData.CITIES.get(CITY_POS).NAME;
	}

	/**
	 * Order matters here. DATE and LINK are set and the positions are turned into names before the
	 * insert, and the new ID is read back before the images are stored under it. For ID_API "42"
	 * the link ends in "/projects/42".
	 */
	public void add(){
		Calendar DATE_CAL=Calendar.getInstance();
		DATE=DATE_CAL.getTimeInMillis();	
		LINK="http://avtobolt.com/projects/"+ID_API;
		findCategory();
		findConnect();
		findRegion();
		findCity();
		AddData.db.open();
		AddData.db.addOrder(ID_API, ID_USER, ID_USER_API, DATE, TITLE, TEXT, CATEGORY, PHONE, CONNECT, REGION, CITY, LINK);
		AddData.db.close();
		getLastId();
		for(int i=0;i<IMAGES.size();i++){
			IMAGES.get(i).ID_ORDER=ID;
			IMAGES.get(i).add();
		}
	}

	public void getLastId(){		
		AddData.db.open();
		Cursor cursor = AddData.db.getOrderLastId();
		if (cursor!=null) 
		{									
			cursor.moveToFirst();			
			// The ID column is read as text and parsed, so a non-numeric value throws
			// NumberFormatException.
			ID=Integer.valueOf(cursor.getString(0));				
			cursor.close();
		}
		AddData.db.close();		
	}

	public void update(){
		AddData.db.open();
		AddData.db.updateOrder(ID, ID_API, ID_USER, ID_USER_API, DATE, TITLE, TEXT, CATEGORY, PHONE, CONNECT, REGION, CITY, LINK);
		AddData.db.close();
	}

	public void delete(){
		AddData.db.open();
		AddData.db.deleteOrder(ID);		
		AddData.db.close();
		// The flag is set on the shared AddData.ORDER, which is not this object unless both are
		// the same instance.
		AddData.ORDER.DELETED=true;
	}

	public void deleteImages(){		
		for(int i=0;i<IMAGES.size();i++){				
			IMAGES.get(i).delete();
		}
		// Each image row is deleted by its own ID before the list is cleared.
		IMAGES=new ArrayList<ItemImage>();
	}

	/**
	 * Copies the phone and the contact choice from AddData.USER into the order.
	 */
	public void copyFinalFields(){
		PHONE=AddData.USER.PHONE;
		CONNECT=AddData.USER.CONNECT;
		selected_any_connect=AddData.USER.selected_any_connect;
		CONNECT_POS=AddData.USER.CONNECT_POS;
	}

	public boolean haveMinimalFields(){
		return (isCorrectTitle() && isCorrectText());
	}

	public void prepareFields(Context context){				
		// Each call prefixes the app name again, so calling it twice doubles the prefix.
		TITLE = context.getResources().getString(R.string.app_name)+": "+TITLE;
		CATEGORY = AddData.CATEGORIES.get(CATEGORY_POS).NAME;
		CONNECT = AddData.CONNECTS.get(CONNECT_POS).NAME;
	}

	public boolean isCorrectTitle(){		
		return checkLength(TITLE, 5, 50);
	}	

	public String getErrorCaptionTitle(){
		// Shows the current length over the bound still to reach: the minimum until it is met,
		// then the maximum. A 3-character title gives "3/5" and a 12-character one gives "12/50".
		return	Integer.toString(TITLE.length())+"/"+Integer.toString((TITLE.length()>=5) ? 50 : 5);
	}

	public boolean isCorrectText(){		
		return checkLength(TEXT, 10, 300);
	}

	public String getErrorCaptionText(){
		return	Integer.toString(TEXT.length())+"/"+Integer.toString((TEXT.length()>=10) ? 300 : 10);
	}	

	public boolean isCorrectPhone(){		
		return checkLength(PHONE, 10, 15);
	}

	public String getErrorCaptionPhone(){
		return	Integer.toString(PHONE.length())+"/"+Integer.toString((PHONE.length()>=10) ? 15 : 10);
	}
}
