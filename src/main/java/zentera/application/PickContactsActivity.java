/*
 * Lets the user check contacts in a searchable list and returns the chosen ZenteraUser objects as
 * the activity result. onCreate reads the exclude and only JID lists from the intent and calls
 * loadContacts. loadContacts works on a background thread: on its first run it marks
 * intent-preselected users as checked, loads the contact set once, filters and sorts it by alias
 * for the search text, and hands the list to the adapter on the UI thread. Row taps toggle entries
 * in checkedContacts, which confirmAction packs into the result intent.
 */
package zentera.application;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

import zentera.application.contacts.Contact;
import zentera.application.contacts.ContactsManager;
import zentera.application.contacts.ContactsSet;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;

public class PickContactsActivity extends ZenteRaActivityWithSearch {

	private static final String TAG = "PickContactsActivity";
    
    private ListView contactsListView;
    private ImageLoader mImageLoader;

    private ContactsAdapter mContactsAdapter;
    private List<Contact> sortedContactsList = new ArrayList<Contact>();
    /**
     * Keyed by contact id, so each contact is checked at most once; the value is that contact's
     * first ZenteraUser. It is only changed on the UI thread: loadSelectedContacts posts its
     * writes there, and contactClick runs there.
     */
    private Map<Long, ZenteraUser> checkedContacts = new HashMap<Long, ZenteraUser>();
    /**
     * Stays empty unless the intent carries the matching extra; both lists are turned into arrays
     * for ContactsManager.loadContacts.
     */
    private ArrayList<String> excludedJids = new ArrayList<String>();
    private ArrayList<String> onlyJids = new ArrayList<String>();
    
    /**
     * Loaded once and then reused by every later search; read and replaced only while holding
     * mContactsLock, together with mSelectedUsersApplied.
     */
    private ContactsSet mContactsSet = new ContactsSet();
    private final Object mContactsLock = new Object();
    private boolean mSelectedUsersApplied = false;
    /**
     * Raised on the UI thread by each loadContacts call. For example, typing "a" then "ab" starts
     * generations 1 and 2; if the result of 1 arrives after 2 has started, it is dropped, so the
     * list shown always matches the latest text.
     */
    private int mLoadGeneration;
    
    @Override
    protected void onCreate(Bundle savedInstance) {
    	super.onCreate(savedInstance);
    	setContentView(R.layout.select_contact_layout);
    	mImageLoader = new ImageLoader(this);
    	mActionBar.setDisplayHomeAsUpEnabled(true);
    	
    	contactsListView = (ListView) findViewById(R.id.contacts_list);
    	mContactsAdapter =  new ContactsAdapter();
        contactsListView.setAdapter(mContactsAdapter);
        
        if (getIntent().hasExtra("extra-exclude-jids"))
           	excludedJids = getIntent().getStringArrayListExtra("extra-exclude-jids"); 
        
        if (getIntent().hasExtra("extra-only-jids"))
           	onlyJids = getIntent().getStringArrayListExtra("extra-only-jids"); 
    	
        // A null name passes no search text to the first load.
        loadContacts(null);
    }
    
    /**
     * Builds one placeholder per JID, e.g. three JIDs give "ZenteraUser_JID IN (?, ?, ?)". Needs at
     * least one element, because selectedUser[0] is read unconditionally; the caller checks that
     * the list is not empty.
     */
    private void loadSelectedContacts(String [] selectedUser) {
       	String selection = "ZenteraUser_JID IN (?";
    	List<String> selectionArgs = new ArrayList<String>();
    	selectionArgs.add(selectedUser[0]);
       	for (int i = 1; i < selectedUser.length; i++) {
       		selection += ", ?"; 
       		selectionArgs.add(selectedUser[i]);
       	}
       	selection += ")";
       	// The query runs on the calling thread, which is the background thread started by
       	// loadContacts.
       	Cursor c = getContentResolver().query(ContactWithInfosActiveContract.CONTENT_URI, null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);
       	final Contact [] contacts = Contact.createContactsWithInfosArray(c);
       	// The map writes are posted to the UI thread so they never race with contactClick or
       	// getView.
       	runOnUiThread(new Runnable() {
       		@Override
       		public void run() {
       			for (Contact contact:contacts)
       				checkedContacts.put(contact.getId(), contact.getFirZenteraUser());
       		}
       	});
       	
     }
    
    private void loadContacts(final String name) {
    	// The generation is captured before the thread starts, so the UI callback can compare it
    	// with the counter's value at delivery time.
    	final int generation = ++mLoadGeneration;
    	new Thread(new Runnable() {
			@Override
			public void run() {
				// The lock makes overlapping searches run one after another, so the preselection
				// step and the contact-set load each happen only once.
				synchronized(mContactsLock) {
					// Preselected users are applied only on the first load, not on later search
					// changes. put replaces by id, so this adds no duplicates.
					if (!mSelectedUsersApplied) {
					mSelectedUsersApplied = true;
					ArrayList<String> selectedUser = getIntent().getStringArrayListExtra("extra-selected-users");
					Log.d(TAG, "selectedUser " + selectedUser);
					Log.d(TAG, "onlyJids " + onlyJids);
		        	if (selectedUser != null && selectedUser.size() > 0)
		        		loadSelectedContacts(selectedUser.toArray(new String[selectedUser.size()]));
					}
		        	
		        	// A set that loaded empty is loaded again on every search, because isEmpty
		        	// stays true.
		        	if (mContactsSet == null || mContactsSet.isEmpty()) {
		        		mContactsSet = ContactsManager.loadContacts(getApplicationContext(),
		        				true, false, excludedJids.toArray(new String[excludedJids.size()]), onlyJids.toArray(new String[onlyJids.size()]));
		        	}
		        	final List<Contact> tmpSortedContactsList = mContactsSet.getAliasSortedContacts(PickContactsActivity.this, name, null);
		        	runOnUiThread( new Runnable() {
		
						@Override
						public void run() {
							// A later loadContacts call has raised the counter, so this result
							// belongs to an outdated search.
							if (generation != mLoadGeneration)
								return;
							sortedContactsList = tmpSortedContactsList;
							mContactsAdapter.notifyDataSetChanged();					
						}
		        	});
				}
			}
    	}).start();
    	
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.only_confirm_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            // Finishing here never calls setResult, so the caller gets the default cancelled
            // result.
            case android.R.id.home: {
            	finish();
            }
            	break;
            case R.id.menu_confirm:  {
            	confirmAction();
            }
            	break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    /**
     * HashMap iteration has no fixed order, so the returned users are not in list order.
     */
    private void confirmAction() {
    	List<ZenteraUser> selectedUsers = new ArrayList<ZenteraUser>();
    	for (Long key:checkedContacts.keySet())
    		selectedUsers.add(checkedContacts.get(key));
    	Intent intent = new Intent();
    	// The users go back as a Parcelable array under the same key the caller uses to preselect
    	// them.
    	intent.putExtra("extra-selected-users", (Parcelable[]) selectedUsers.toArray(new ZenteraUser[selectedUsers.size()]));
    	// The permission value is copied back unchanged, and only when the caller supplied one.
    	if (getIntent().hasExtra("extra-permission"))
    		intent.putExtra("extra-permission", getIntent().getShortExtra("extra-permission", (short) 0));
    	setResult(RESULT_OK, intent);
    	finish();
    }
    
    /**
     * The view's tag holds the Contact that getView stored on the row. Tapping a checked contact
     * removes it, and tapping an unchecked one adds it. The refresh redraws the check boxes.
     */
    public void contactClick(View v) {
    	Contact checkedContact = (Contact) v.getTag();
    	Log.d(TAG, "contactClick checkedContact " + checkedContact.getAlias());
     	if (checkedContacts.containsKey(checkedContact.getId())) {
     		checkedContacts.remove(checkedContact.getId());
    	}
    	else  
    		checkedContacts.put(checkedContact.getId(), checkedContact.getFirZenteraUser());
     	mContactsAdapter.notifyDataSetChanged();
    }

	@Override
	public boolean onQueryTextChange(String newText) {
		loadContacts(newText);
		// Each keystroke starts a new filtered load on a fresh thread.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	

	
    /**
     * Reads sortedContactsList, which is only replaced as a whole on the UI thread, so its size
     * and items stay consistent during a layout pass.
     */
    private class ContactsAdapter extends BaseAdapter {
    	
    	
    	@Override
		public int getCount() {
			
			return sortedContactsList.size();
		}

		@Override
		public Contact getItem(int position) {
			
			return sortedContactsList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return sortedContactsList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is never reused.
            View v = getLayoutInflater().inflate(R.layout.contacts_list_row, parent, false);
	        TextView alias = ((TextView) v.findViewById(R.id.contact_alias));
	        TextView contactStatus = ((TextView) v.findViewById(R.id.contact_status));
	        ImageView contactImage = ((ImageView) v.findViewById(R.id.contact_profile_image));
	        TextView initials = ((TextView)v.findViewById(R.id.initials));
	        TextView firstLetter = ((TextView)v.findViewById(R.id.list_initial));
	        CheckBox checkBox = ((CheckBox)v.findViewById(R.id.list_check_box));
	        ImageView shipIcon = ((ImageView)v.findViewById(R.id.ship_icon));
	        checkBox.setVisibility(View.VISIBLE);
	        
	        Contact contact = getItem(position);
	        alias.setText(contact.getAlias());
	        String aliasInitials = contact.getInitilas(getApplicationContext());
	        // The first-letter header is hidden on every row of this picker.
	        firstLetter.setVisibility(View.GONE);
	        if (contact.isZentera()) {
	        	contactStatus.setVisibility(View.VISIBLE);
		        contactStatus.setText(StringEscapeUtils.unescapeJava(contact.getZenteraStatus()));
		        // The checked state is only set for ZenteRa contacts. Other rows keep the layout's
		        // default state.
		        checkBox.setChecked(checkedContacts.containsKey(contact.getId()));
	        }
	        else 
	        	contactStatus.setVisibility(View.GONE);
	        // A contact with a profile image gets it loaded at the list image size; one without
	        // shows its initials over its background drawable.
	        if (contact.hasProfileImage(PickContactsActivity.this)) {
	        	mImageLoader.DisplayImage(contact.getProfileImageUri(PickContactsActivity.this),  contactImage, getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), getResources().getDimensionPixelSize(R.dimen.list_profile_image_size), null);
	        	initials.setVisibility(View.GONE);
	        }
	        else {
	        	initials.setVisibility(View.VISIBLE);
	        	initials.setText(aliasInitials);
	        	contactImage.setImageDrawable(contact.getBackgroundDrawable(getApplicationContext()));
	        }
	        
	        shipIcon.setVisibility(contact.isOnShip() ? View.VISIBLE : View.GONE);
	        
	        ((CheckBox)v.findViewById(R.id.list_check_box)).setTag(contact);
	    
	        // contactClick reads this tag to find out which contact the row shows.
	        v.setTag(contact);
	        return v;
		}
    	
    }
    
 
}
