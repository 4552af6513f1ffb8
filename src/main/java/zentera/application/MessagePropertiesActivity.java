/*
 * Shows one chat message with, below it, one row per other user listing the properties that user
 * holds on that message. onCreate reads the message from the intent, deletes its pending property
 * notifications, then builds the list. findViews must run before bindViews, which adds the message
 * row first so it sits at the top, and loadProperties then appends the user rows. A single
 * ImageLoader is created once and shared by every row.
 */
package zentera.application;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.contract.PropertiesWithUserContract;
import zentera.application.chat.messages.contract.PropertyNotificationContract;
import zentera.application.chat.messages.properties.Property;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.ui.chat.properties.ListAdapter;
import zentera.application.ui.chat.properties.MessageRow;
import zentera.application.ui.chat.properties.UserRow;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;

public class MessagePropertiesActivity extends ZenteRaActivity{
	private static final String TAG = "MessagePropertiesActivity";
	
	private ListView mListView;
	private ListAdapter mAdapter = new ListAdapter();
	private ChatMessage mChatMessage;
	public ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		setContentView(R.layout.message_properties_layout);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// Without the "extra-chat-message" parcel nothing can be queried, so the activity logs and
		// closes before touching views or the content resolver.
		mChatMessage = getIntent().getParcelableExtra("extra-chat-message");
		if(mChatMessage == null){
			Log.e(TAG, "onCreate chatMessage is null!");
			finish();
			return;
		}
		
		// clear the property notifications of this message
		String subQuery = "SELECT _ID" +
				" FROM Properties" +
				" WHERE uidMessage = ?" +
				" AND uid_domain = ? "
				;
		// Notification rows are matched by propertyID against the _ID of every property whose
		// message uid and domain equal this message's; the two selectionArgs fill the two
		// placeholders in that order.
		String whereClause = "propertyID" + 
									" IN(" + subQuery + ")";
		
		String[] selectionArgs = new String[]{String.valueOf(mChatMessage.getUid()),
											  mChatMessage.getUidDomain()};
		
		getContentResolver().delete(PropertyNotificationContract.CONTENT_URI, whereClause,selectionArgs);
		 
		// Created before bindViews and loadProperties because both the message row and the user
		// rows take this loader.
		imageLoader = new ImageLoader(this);
		
		findViews();
		bindViews();
		
		loadProperties();
	}
	
	private void findViews(){
		mListView = (ListView)findViewById(R.id.listView);
	}
	
	private void bindViews(){
		mListView.setAdapter(mAdapter);
		
		mAdapter.addRow(new MessageRow(this,mChatMessage,imageLoader));
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void loadProperties(){
		long tic = System.currentTimeMillis();
		List<String> selectionArgs = new ArrayList<String>();
		String selection;
		// Skips properties whose key is "none" and those set by the current user. If the message
		// has a context JID, that user's properties are dropped too, with a fifth argument
		// appended in step with the extra clause.
		selection = "Properties_UID_MESSAGE = ? AND " +
					"Properties_UID_DOMAIN = ?  AND " +
					"Properties_PROPERTY_KEY != ? AND " +
					"Properties_JABBERID != ? " 
					;
		selectionArgs.add(String.valueOf(mChatMessage.getUid()));
		selectionArgs.add(mChatMessage.getUidDomain());
		selectionArgs.add("none");  
		selectionArgs.add(ZenteraConfigurationManager.getJabberId(this));
		
		if(mChatMessage.getContextJid() != null){
			selection +=  " AND Properties_JABBERID != ? ";
			selectionArgs.add(mChatMessage.getContextJid().getJidName());
		}
		
		Cursor c = getContentResolver().query(PropertiesWithUserContract.CONTENT_URI,
									null, 
									selection, 
									selectionArgs.toArray(new String[selectionArgs.size()]), 
									null);
		
		Property[] properties = Property.createPropteriesWithUser(c);
		
		// one row per user, collecting that user's properties
		Map<String, UserRow> userRows = new HashMap<String, UserRow>();
		UserRow mUserRow;
		
		for(Property property : properties ){
			mUserRow = userRows.get(property.getJabberId());
			if(mUserRow == null){
				mUserRow = new UserRow(this,property.getUser(),imageLoader);
				userRows.put(property.getJabberId(), mUserRow);
			}
			mUserRow.addProperty(property);
		}
		
		for(String key : userRows.keySet())
			mAdapter.addRow(userRows.get(key));
		
		
		mAdapter.notifyDataSetChanged();
		long toc = System.currentTimeMillis();	
		Log.d(TAG, "loadProperties time " + (toc-tic));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home: 
	        // app icon in action bar clicked; go home
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
