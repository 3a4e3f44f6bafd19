/*
 * Models the app user's profile row and, like the order, maps contact, region and city names from
 * the AddData lists to positions on read. Before add or update it turns those positions back into
 * names. The validation helpers give a pass or fail check for each field and a "length/limit"
 * caption for the form.
 */
package kb2.soft.carexpenses.avtobolt.content;

import android.database.Cursor;

import kb2.soft.carexpenses.obj.Item;

public class ItemUser extends Item{
	public int ID=0;
	public String ID_API="";
	public String LOGIN="";
	public String MAIL="";
	public String PASSWORD="";
	public String PHONE="";
	public String CONNECT="";
	public String REGION="";
	public String CITY="";
	public String CITE="";
	public String LINK="";
	public int REGION_POS=0;
	public int CONNECT_POS=0;
	public int CITY_POS=0;
	public boolean selected_any_connect=false;

	/**
	 * The position lookups run only when a row was read; an empty cursor leaves the previous
	 * positions.
	 */
	public void read(Cursor c){
		if (c!=null){
			if (c.getCount()>0){
				ID=c.getInt(0);
				ID_API=c.getString(1);
				LOGIN=c.getString(2);
				MAIL=c.getString(3);
				PASSWORD=c.getString(4);
				PHONE=c.getString(5);
				CONNECT=c.getString(6);
				REGION=c.getString(7);
				CITY=c.getString(8);
				CITE=c.getString(9);
				LINK=c.getString(10);				
				findConnectPos();
				findRegionPos();
				findCityPos();				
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

	/**
	 * Unlike findConnectPos, no flag records whether a region matched. An unknown name leaves
	 * REGION_POS at its earlier value, which is 0 by default.
	 */
	private void findRegionPos(){		
		for (int i=0; i<AddData.REGIONS.size();i++){
			if (AddData.REGIONS.get(i).NAME.equalsIgnoreCase(REGION)){
				REGION_POS=i;
			}
		}
	}

	private void findCityPos(){		
		for (int i=0; i<AddData.CITIES.size();i++){
			if (AddData.CITIES.get(i).NAME.equalsIgnoreCase(CITY)){
				CITY_POS=i;
			}
		}		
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

	public void add(){
		findConnect();
		findRegion();
		findCity();
		AddData.db.open();
		// ID is fetched before the insert but is not passed to addUser. The link is built from
		// LOGIN, so login "driver" gives "/users/driver".
		ID=AddData.db.getUserNextId();
		LINK="http://avtobolt.com/users/"+LOGIN;
		AddData.db.addUser(ID_API, LOGIN, MAIL, PASSWORD, PHONE, CONNECT, REGION, CITY, CITE, LINK);		
		AddData.db.close();
	}

	public void update(){
		findConnect();
		findRegion();
		findCity();
		AddData.db.open();
		AddData.db.updateUser(ID, ID_API, LOGIN, MAIL, PASSWORD, PHONE, CONNECT, REGION, CITY, CITE, LINK);		
		AddData.db.close();
	}

	public void prepareFields(){				
		CITY = AddData.CITIES.get(CITY_POS).NAME;
		REGION = AddData.REGIONS.get(REGION_POS).NAME;
		CONNECT = AddData.CONNECTS.get(CONNECT_POS).NAME;
	}

	public boolean haveUserFields(){
		return (isCorrectLogin() && isCorrectPassword() && isCorrectMail());
	}

	public boolean isCorrectLogin(){		
		return checkLength(LOGIN, 2, 20);
	}

	public String getErrorCaptionLogin(){
		return	Integer.toString(LOGIN.length())+"/"+Integer.toString((LOGIN.length()>=2) ? 20 : 2);
	}

	public boolean isCorrectPassword(){		
		return checkLength(PASSWORD, 4, 30);
	}

	public String getErrorCaptionPassword(){
		return	Integer.toString(PASSWORD.length())+"/"+Integer.toString((PASSWORD.length()>=4) ? 30 : 4);
	}

	/**
	 * Both the length bounds and isMail must pass.
	 */
	public boolean isCorrectMail(){
		return checkLength(MAIL, 5, 30) && isMail(MAIL);
	}

	public String getErrorCaptionMail(){
		return	Integer.toString(MAIL.length())+"/"+Integer.toString((MAIL.length()>=5) ? 30 : 5);
	}

	/**
	 * An empty phone is accepted; a non-empty one must pass checkLength with bounds 10 and 15.
	 */
	public boolean isCorrectPhone(){
		return (PHONE.length()==0) || checkLength(PHONE, 10, 15);
	}

	public String getErrorCaptionPhone(){
		return	Integer.toString(PHONE.length())+"/"+Integer.toString((PHONE.length()>=10) ? 15 : 10);
	}
}
