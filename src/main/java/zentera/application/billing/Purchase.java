/*
 * Represents one in-app purchase, pairing the billing data (sku, token, order id, payload) with
 * local fields (price, status, registered). The local fields are stored through a content provider
 * at PurchaseContract.CONTENT_URI. getUnconsumedPurchased builds instances from the billing
 * service's owned-items bundle. activate reports a purchase to the server through recharge and,
 * for small results, confirm. consume asks the billing service to consume the token.
 * saveInDatabase inserts a row the first time and updates it once id is known.
 */
package zentera.application.billing;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import zentera.application.billing.contract.PurchaseContract;
import zentera.application.network.WebAPI;
import zentera.application.network.WebApiResult;

public class Purchase {
	public static final int REGISTERD = 1;
	public static final int UNREGISTERED = 0;
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_PURCHASED = 1;
	public static final int STATUS_CONSUMED = 2;
	
	private static final String TABLE_NAME = "purchase";
	private float price;
	private Integer status;
	private Integer registered;
	private Date date;
	/**
	 * Null or non-positive means no stored row yet; set from the URI returned by the insert.
	 */
	private Integer id;
	
	// Google Play purchase data
	private String packageName;
	private String sku;
	private String orderId;
	private String developerPayload;
	private Integer purchaseTime;
	private String purchaseToken;
	private Integer purchaseState;
	
	/**
	 * Stays false until a consume call gets response 0 from the billing service.
	 */
	private boolean consumed;

	
	public Purchase(float price , Integer status , Integer registered , Date date , String packageName , String sku , String orderId , String developerPayload ,
			Integer purchaseTime ,Integer purchaseState , String purchaseToken) {
		super();
		this.price = price;
		this.status = status;
		this.registered = registered;
		this.date = date;
		this.packageName = packageName;
		this.sku = sku;
		this.orderId = orderId;
		this.developerPayload = developerPayload;
		this.purchaseTime = purchaseTime;
		this.purchaseState = purchaseState;
		this.purchaseToken = purchaseToken;
	}
	
	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getRegistered() {
		return registered;
	}

	public void setRegistered(Integer registered) {
		this.registered = registered;
	}

	public Date getDate() {
		return date;
	}
	
	private void setDate(Date date) {
		this.date = date;
	}

	private void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Only price, status and registered are persisted. _ID is added only for a positive id, so
	 * inserts let the provider choose it.
	 */
	private ContentValues createContentValues () {
		ContentValues cv = new ContentValues();

		if (id != null && id > 0) 
			cv.put("_ID", id);
		cv.put("price", price);
		cv.put("status", status);
		cv.put("registered", registered);
		
		return cv;
	}
	
	public Purchase saveInDatabase(Context context)
			throws IllegalStateException, NullPointerException, Exception {
		// A positive id updates the matching row; otherwise the row is inserted and the URI's last
		// segment becomes id, for example ".../purchase/42" gives 42. A null URI throws
		// IllegalStateException, and a non-numeric segment throws NumberFormatException.
		if (id != null && id > 0) {
			updateInDatabase(context);
		} else {
			Uri resultUri = context.getContentResolver().insert(PurchaseContract.CONTENT_URI,
					createContentValues());
			if (resultUri != null) {
				id = Integer.valueOf(resultUri.getLastPathSegment());
			} else {
				throw new IllegalStateException("saveInDatabase uri returned null");
			}	
		}
		
		return this;
	}
	
	/**
	 * Returns the affected-row count, which saveInDatabase discards.
	 */
	private int updateInDatabase(Context context) {
		String whereClause = "_ID = ?";
		String[] whereArgs = new String[]{String.valueOf(id)};
		return context.getContentResolver().update(PurchaseContract.CONTENT_URI,
				createContentValues(), whereClause, whereArgs);
	}
	
	/**
	 * Leaves the id field set, so a later saveInDatabase on this object issues an update rather
	 * than an insert.
	 */
	public Purchase deleteFromDatabase(Context context){
		String whereClause = "_ID = ?";
		String[] whereArgs = new String[]{String.valueOf(id)};
		context.getContentResolver().delete(PurchaseContract.CONTENT_URI, whereClause, whereArgs);
		return this;
	}
	
	public boolean consume (IInAppBillingService mService) {
		try {
			// Uses billing API version 3, where response 0 means success. A null service or an
			// exception keeps the previous consumed value.
			if (mService != null)
				consumed = (mService.consumePurchase(3, packageName, purchaseToken) == 0); 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return consumed;
	}
	
	public boolean isConsumed () {
		return consumed;
	}
	
	public boolean activate (Context context) {
		// A null or 0 result gives false, and 8 or more gives true directly. Anything else is
		// retried through confirm and gives true only for 8 or more. For example, recharge 5 then
		// confirm 9 gives true, while recharge 5 then confirm 5 gives false.
		Integer value = recharge(context);
		
		if (value == null)
			return false;
		
		if (value != null && value == 0) {
			return false;
		}
		
		if (value < 8) {
			value = confirm (context);
			if (value == null)
				return false;
			return (value != null && value >= 8);
		}
		
		return true;
	}
	
	public Integer recharge (Context context) {
		String operation = "recharge";
		WebApiResult webApiResult = WebAPI.androidRecharge(context, operation, packageName, sku, purchaseToken, orderId, developerPayload);
		// A non-200 response gives null. A non-numeric body on 200 makes Integer.valueOf throw out
		// of the method. confirm differs only in the operation string.
		return (webApiResult.code == HttpURLConnection.HTTP_OK) ? Integer.valueOf(webApiResult.body) : null;
	}
	
	public Integer confirm (Context context) {
		String operation = "confirmed";
		WebApiResult webApiResult = WebAPI.androidRecharge(context, operation, packageName, sku, purchaseToken, orderId, developerPayload);
		return (webApiResult.code == HttpURLConnection.HTTP_OK) ? Integer.valueOf(webApiResult.body) : null;
	}
	
	public static Purchase[] getUnconsumedPurchased (IInAppBillingService service , String appPackageName , int version) {
		Purchase[] ret = null;
		try {
			// A null continuation token requests only the first page of owned "inapp" items.
			Bundle ownedItems = service.getPurchases(3, appPackageName, "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
	        // Returns null for a non-zero response, a missing list, or any exception. A single
	        // entry missing a JSON key therefore discards the whole array.
	        if (response == 0) {
	        	ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	        	if (purchaseDataList != null) {
	        		ret = new Purchase [purchaseDataList.size()];
	        		for (int i = 0; i <  purchaseDataList.size(); i++) { 
	        			JSONObject jsonObject = new JSONObject (purchaseDataList.get(i));
	        			String sku = jsonObject.getString ("productId");
	        			String purchaseToken = jsonObject.getString ("purchaseToken");
	        			String developerPayload = jsonObject.getString ("developerPayload");
	        			String packageName = jsonObject.getString ("packageName");
	        			Integer purchaseState = jsonObject.getInt ("purchaseState");
	        			String orderId = jsonObject.getString ("orderId");
	        			// Items built here have price 0, both local flags UNREGISTERED, no date
	        			// and purchaseTime 0; only the billing fields come from the JSON.
	        			ret [i] = new Purchase (0 , Purchase.UNREGISTERED , Purchase.UNREGISTERED , null , packageName , sku , orderId , developerPayload , 0 , purchaseState , purchaseToken);
	        		}
	        	}	
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		return ret;
	}
}
