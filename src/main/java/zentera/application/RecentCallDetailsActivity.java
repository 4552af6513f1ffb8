/*
 * Shows the call history for one party (a contact, a zentera user, or a bare called value taken
 * from the launching intent) and lets the user call back, delete single calls or add the number to
 * the device address book. onCreate collects every identifier the party can appear under into
 * calledList. Each onResume runs loadCalls, which uses that list on a worker thread to mark
 * matching calls as read and fetch the newest 30, then hands them to the UI thread for the list
 * adapter and the options menu. makeCall picks a zentera, out or SIP call from the party type and
 * the loaded calls. When the address book insert returns OK, RefreshAfterBookInsert re-reads the
 * party from the database and rebinds the header, calls and menu.
 */
package zentera.application;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.service.LocalNotificator;
import zentera.application.chat.service.ServiceMessages;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.Contact;
import zentera.application.contacts.Info;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.database.DatabaseHelper;
import zentera.application.network.NetworkManager;
import zentera.application.sip.SipManager;
import zentera.application.sips.calls.Call;
import zentera.application.sips.calls.contract.CallContract;
import zentera.application.ui.CircleImageView;
import zentera.application.utilis.DateUtilities;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;
import zentera.sip.api.SipProfile;

public class RecentCallDetailsActivity extends ZenteRaActivity {

	private final static String TAG = "RecentCallDetailsActivity";

	private CircleImageView profileImage;
	private TextView aliasPreview;
	private TextView status;
	private TextView contactName;
	private Bitmap profileImageBitmap;
	/**
	 * onCreate sets at most one of contact, zenteraUser and simpleCalled; RefreshAfterBookInsert
	 * may later replace simpleCalled with a contact, and bindViews, makeCall and canAddInBook
	 * branch on which one is set.
	 */
	private Contact contact;
	private ZenteraUser zenteraUser;
	private String simpleCalled;
	private ListView callsListView;
    private CallListAdapter mCallListAdapter = new CallListAdapter();
    /**
     * Identifiers matched against the called column of the Call table; filled once in onCreate and
     * read by every loadCalls.
     */
    private List<String> calledList = new ArrayList<String>();
    /**
     * Replaced as a whole on the UI thread by loadCalls and read directly by CallListAdapter, so
     * the adapter always shows the list last installed.
     */
    private List<Call> calls = new ArrayList<Call>();
    private MenuItem addContactItem;
    /**
     * Set once the zentera user is found in the address book, so canAddInBook hides the add item
     * even though the user's number is still valid.
     */
    private boolean addedInBook;

    
    
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.recent_calls_detail);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowCustomEnabled(true);
		// The extras are checked in this order, so only the first one present is used; with none
		// of them, calledList stays empty and bindViews leaves the header texts unset.
		if (getIntent().hasExtra("extra-contact")) {
			contact =(Contact) getIntent().getParcelableExtra("extra-contact");
			// A contact's calls can be stored under any info value or under the jabber id linked
			// to an info, so both are added to calledList.
			for(Info info: contact.getInfos()){
				calledList.add(info.getValue());
				if (info.getJabberId()!=null) calledList.add(info.getJabberId().getJidName());
			}
		} else if (getIntent().hasExtra("extra-chattable")) {
			zenteraUser =(ZenteraUser) getIntent().getParcelableExtra("extra-chattable");
			 calledList.add(zenteraUser.getJidName());
		} else if (getIntent().hasExtra("extra-called")) {
			simpleCalled =getIntent().getStringExtra("extra-called");
			calledList.add(simpleCalled);
		}
		// findViews must run first because bindViews writes into the views it looks up.
		findViews();
		bindViews();
	}
	
	private void findViews() {
		 // The header lives in a custom action bar view, so its views are looked up in that
		 // inflated layout, while the call list comes from the activity layout.
		 ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
	                R.layout.action_bar_custom_view, null);
		 mActionBar.setCustomView(actionBarLayout);
		 contactName = (TextView) actionBarLayout.findViewById(R.id.action_bar_title);
		 profileImage = (CircleImageView) actionBarLayout.findViewById(R.id.action_bar_image);
	     aliasPreview = (TextView) actionBarLayout.findViewById(R.id.action_bar_initials);
	     status = (TextView) actionBarLayout.findViewById(R.id.action_bar_subtitle);
	     callsListView=(ListView) findViewById(R.id.recente_call_list);
		}

	
	  @SuppressWarnings("deprecation")
	private void bindViews(){
		// bindViews is also called from RefreshAfterBookInsert after the party changes, so it
		// refills the header from whichever party is currently set.
		callsListView.setAdapter(mCallListAdapter);
		status.setVisibility(View.GONE);
		if(contact!=null)
		{
				contactName.setText(StringEscapeUtils.unescapeJava(contact.getAlias()));
				// Load the profile image, if any, and show it or the initials.
				profileImageBitmap = null;
				// Any exception while reading the image is swallowed and the bitmap stays null,
				// which falls through to the initials branch below.
				if (contact.hasProfileImage(this)) {
					try {
						profileImageBitmap = ImageManager.ReadSquareImage(
								this, contact.getProfileImageUri(this), getResources()
										.getDimensionPixelSize(
												R.dimen.action_bar_image_size));
					} catch (Exception e) {
					}
				}
				if (profileImageBitmap != null) {
					profileImage.setImageBitmap(profileImageBitmap);
					aliasPreview.setVisibility(View.GONE);
				} else {
					profileImage.setImageDrawable(contact.getBackgroundDrawable(this));
					aliasPreview.setText(contact.getInitilas(this));
					aliasPreview.setVisibility(View.VISIBLE);
				}
				
				// Tapping the name opens the contact's own screen; only the contact branch sets
				// this listener.
				contactName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RecentCallDetailsActivity.this, SingleContactActivity.class);
						intent.putExtra("extra-contact", contact);
						RecentCallDetailsActivity.this.startActivity(intent);
						
					}
				});
				
		} else if (zenteraUser!=null){
			contactName.setText(StringEscapeUtils.unescapeJava(zenteraUser.getAlias(this)));
			// Load the profile image, if any, and show it or the initials.
			profileImageBitmap = null;
			if (zenteraUser.hasProfileImage(this)) {
				try {
					profileImageBitmap = ImageManager.ReadSquareImage(
							this, zenteraUser.getProfileImageUri(this), getResources()
									.getDimensionPixelSize(
											R.dimen.action_bar_image_size));
				} catch (Exception e) {
				}
			}
			if (profileImageBitmap != null) {
				profileImage.setImageBitmap(profileImageBitmap);
				aliasPreview.setVisibility(View.GONE);
			} else {
				profileImage.setImageDrawable(zenteraUser.getBackgroundDrawable(this));
				aliasPreview.setText(zenteraUser.getInitilas(this));
				aliasPreview.setVisibility(View.VISIBLE);
			}
		 }  else if(simpleCalled!=null){
			 // A bare called value has no alias or picture, so the header shows "#" on the
			 // background color Utils.getBackgroundColor returns for index 0, with the formatted
			 // number as the name.
			 aliasPreview.setText("#");
			 profileImage.setImageDrawable(new ColorDrawable(getResources().getColor(Utils.getBackgroundColor(0))));
			 contactName.setText(getDisplayNameFromCalled());
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Calls are reloaded on each resume, so returning from a call or another screen shows
		// fresh history and marks newly listed calls as read.
		loadCalls();
	}
	
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode,
	            Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        switch (requestCode) {
	        // Only an OK result refreshes the screen; a cancelled insert leaves it unchanged.
	        case ActivitiesContract.ADD_CONTACT_IN_BOOK_REQUEST_CODE:
	            if (resultCode == Activity.RESULT_OK) {
	                Log.d(TAG, "onActivityResult add contact result ok");
	                RefreshAfterBookInsert();
	            }
	            break;

	        default:
	            break;
	        }
	    }
	 
	 /**
	     * called after inserting a contact in book in order to refresh informations
	     */
	    private void RefreshAfterBookInsert() {
	        try {
	            LocalNotificator mLocalNotificator = new LocalNotificator(this);
	            // Other call lists are told to reload everything first, then this screen re-reads
	            // its own party.
	            mLocalNotificator.sendNotificationForReloadAllCalls();
	            if (zenteraUser != null) {
	                // Re-queries the joined user, info and contact view by JID; when a row comes
	                // back it replaces zenteraUser and addedInBook keeps the add item hidden from
	                // then on.
	                String selection = "zenteraUser_with_info_JID = ? ";
	                String[] selectionArgs = {zenteraUser.getJidName()};
	                Cursor c = getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI, null, selection, selectionArgs, null);
	                ZenteraUser[] users = ZenteraUser.createZenteraUserWithAssociatedInfosAndContacts(c);
	                if (users.length>0) {
		                zenteraUser=users[0];
		                addedInBook=true;
		                bindViews();
		                loadCalls();
		                if (addContactItem!=null) {
		                	addContactItem.setVisible(false);
		                }
	                }
	            } else if(simpleCalled != null){
				    // The subquery takes the contact id of the first info whose value equals
				    // simpleCalled; with no matching info it yields no row, so Contact_ID matches
				    // nothing and the branch does nothing.
				    String subQuery = " SELECT ifnull(Info_CONTACTID,-1) FROM Infos_with_JabberId WHERE Info_VALUE = ? LIMIT 1";
				    String query = " SELECT * FROM Contact_with_infos_active WHERE Contact_ID = ("+subQuery+") ";
	            	Log.d(TAG,"RefreshAfterBookInsert query "+query);
				    Cursor c = DatabaseHelper.getInstance(this).getDatabase().rawQuery(query, new String[]{simpleCalled});
	                Contact[] contacts = Contact.createContactsWithInfosArray(c);
	                if (contacts.length>0) {
	                	contact= contacts[0];
	                	// Clearing simpleCalled makes bindViews take the contact branch and makes
	                	// canAddInBook false, so updateOptionsMenu hides the add item.
	                	simpleCalled= null;
		                bindViews();
		                loadCalls();
		                updateOptionsMenu();
	                }
	            }
	        } catch (Exception ex) {
	            Log.e(TAG, "RefreshAfterBookInsert Exception "+ex.getLocalizedMessage());
	        }
	    }
	
	private String getDisplayNameFromCalled() {
		String tmpCalled =simpleCalled;
		// The check runs on "+" followed by the value; only if it passes is the value shown
		// formatted by Utils.E164ToPhone, otherwise it is shown unchanged.
		if (Utils.verifiyPhoneNumber(this, "+"+simpleCalled)) {
			tmpCalled =Utils.E164ToPhone(this, simpleCalled) ;
		} 
		return tmpCalled; 
	}
	
	private void updateReadedCalls(String calledSelection, String[] calleArgs) {
		// The bitwise OR sets bits 1 and 64 and keeps every other bit, so running it again on
		// already marked rows changes nothing; calledSelection carries its own placeholders bound
		// to calleArgs.
		String updateQuery = "UPDATE Call SET ";
		updateQuery += "status = status | 1 | 64 WHERE " + calledSelection;
		DatabaseHelper.getInstance(this).getDatabase().execSQL(updateQuery, calleArgs);
		// execSQL on the raw database does not notify content observers, so observers of the call
		// URI are told explicitly.
		getContentResolver().notifyChange(CallContract.CONTENT_URI, null);
	}
	
	private void loadCalls() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds "called IN (?,?,...,0)" with one placeholder per identifier; the trailing
                // 0 closes the list after the last comma and keeps it valid when calledList is
                // empty. Two identifiers give "called IN (?,?,0)" with two arguments.
                String selection = "called IN (";
                List<String> selectionArgs = new ArrayList<String>();
                for (String called: calledList) {
                    selection += "?,";
                    selectionArgs.add(called);
                }
                selection +="0)";
                // Rows are marked read before they are queried, on the same worker thread with the
                // same selection and arguments.
                updateReadedCalls(selection,selectionArgs.toArray(new String[selectionArgs.size()]));
                // Newest first and at most 30 rows, so getItem(0) is the latest call and
                // getFirstZenteraCall finds the latest jabber-id call.
                Cursor c = DatabaseHelper.getInstance(RecentCallDetailsActivity.this).getDatabase().
                        query("Call", null, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null, null, "timestamp DESC ", String.valueOf(30));
                final Call[] tmpCalls =   Call.createByCursor(c);
                // calls and the adapter are only touched on the UI thread; the whole list is
                // swapped in at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        calls = Arrays.asList(tmpCalls);
                        mCallListAdapter.notifyDataSetChanged();
                        updateOptionsMenu();
                    }
                });
            }
        }).start();
    }
	
	  @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.recent_call_detail_menu, menu);
			// Kept so updateOptionsMenu can toggle it after each load; it is null until the menu
			// is created, hence the null checks elsewhere.
			addContactItem=menu.findItem(R.id.menu_add_contact);
			updateOptionsMenu();
			// canCall always returns true, so the call item is always visible.
			menu.findItem(R.id.menu_call).setVisible(canCall());
			return super.onCreateOptionsMenu(menu);
		}
		
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result=true;
			switch (item.getItemId()) {
			case android.R.id.home:
	          finish();
				break;
			case R.id.menu_add_contact:
				addContactInBook();
				break;
			case R.id.menu_call:
				makeCall();
				break;
			default:
				result=super.onOptionsItemSelected(item);
				break;
			}
			return result;
		}
		
		private void updateOptionsMenu() {
			if (addContactItem!=null) {
				addContactItem.setVisible(canAddInBook());
			}
		}
		
		private void makeCall() {
	        // Permissions are checked before the network and call-in-progress checks; without
	        // calls loaded, a non-zentera contact and a bare called value lead to no call at all.
	        if (checkPermissions(getCallPermissionsArray()))
	        {
	            if (!NetworkManager.isOnLine(this)){
	                showDialog(getString(R.string.attention),getString(R.string.networking_needed),null,getString(android.R.string.ok));
	            }
	            else if (isCallInProgress()) {
	        		showDialog(getString(R.string.attention),getString(R.string.you_already_have_call),null,getString(android.R.string.ok));
	        	}
	            else if(contact!=null){
	        		if (contact.isZentera()) { 
	                                // Calls are ordered newest first, so this is the jabber id of
	                                // the latest zentera call; if there is none, the contact's
	                                // first zentera user is called.
	                                Call call = mCallListAdapter.getFirstZenteraCall();
	                                if (call !=null)
	                                    makeZenteraCall(call.getCalled());
	                                else
	                                    makeZenteraCall(contact.getFirZenteraUser());
	        		} else if (mCallListAdapter.getCount() > 0) {
	                            // A non-zentera contact is called back on whatever the latest call
	                            // dialled, routed by makeOtherCall.
	                            makeOtherCall(mCallListAdapter.getItem(0).getCalled());
	                        }
	        	} else if(zenteraUser != null){
				makeZenteraCall(zenteraUser);
	        	} else if (mCallListAdapter.getCount() > 0) {
	                    makeOtherCall(mCallListAdapter.getItem(0).getCalled());
	                }
	        }
        }


    private void makeZenteraCall(String called) {
        String selection = "jid = ? ";
        String[] selectionArgs = {called};
        // Resolves the jabber id to a user through the provider and uses the first row; with no
        // row only a warning is logged and no call starts.
        Cursor c = getContentResolver().query(ZenteraUserContract.CONTENT_URI, null, selection, selectionArgs, null);
        ZenteraUser[] users = ZenteraUser.createToctcoUsers(c);
        if (users.length > 0)
            makeZenteraCall(users[0]);
        else
            Log.w(TAG, "makeZenteraCall failed find user for called " + called);
    }

    /**
     * Repeats the network and call-in-progress checks so this overload holds on its own when
     * reached from the String overload.
     */
    private void makeZenteraCall(final ZenteraUser user)

    {   if (!NetworkManager.isOnLine(this)){
		showDialog(getString(R.string.attention),getString(R.string.networking_needed),null,getString(android.R.string.ok));
	     } else if (isCallInProgress()) {
	   		showDialog(getString(R.string.attention),getString(R.string.you_already_have_call),null,getString(android.R.string.ok));
	   	} else {
			// The call is started on a worker thread; any exception it throws is logged.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						user.makeCallWithJid(RecentCallDetailsActivity.this, mSipService);
					} catch (Exception e) {
						Log.e(TAG, "makeZenteraCall Exception " + e.getLocalizedMessage());
					}
				}
			}).start();
	    }
    }
	 
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		Log.d(TAG,"onServiceConnected ");
		messageService = (ServiceMessages.IMessageService) service;
		// After coming back from background, an address book update is started from the time
		// stored under contact_last_update, or 0 when nothing is stored, before the superclass
		// handles the connection.
		if (becameFromBG) {
		    messageService.startRubricaUpdate(ZenteraConfigurationManager.getPreferenceLongValue(this, "contact_last_update", 0L));
		}
	   super.onServiceConnected(className, service);
	}
	
	private void makeOtherCall(final String called) {
		// A value that passes the "+"-prefixed phone check goes out as a phone call on the out
		// account; anything else is dialled as is on the hosting account.
		if(Utils.verifiyPhoneNumber(this, "+"+called)){
			makeOutCall(called);
		} else {
			makeSipCall(called);
		}
	}
	
	private void makeOutCall(final String called) {
		if (!NetworkManager.isOnLine(this)) {
			showDialog(getString(R.string.attention),
					getString(R.string.networking_needed), null,
					getString(android.R.string.ok));
		} else if (isCallInProgress()) {
			showDialog(getString(R.string.attention),
					getString(R.string.you_already_have_call), null,
					getString(android.R.string.ok));

		} else {
			
			// An out call needs confirmation: index 0 (make out call) starts it, index 1 ("no")
			// does nothing.
			ActionSelectedCallbackHandler handler = new ActionSelectedCallbackHandler() {
				@Override
				public void onItemSelected(int which) {
					switch (which) {
					case 0:

						new Thread(new Runnable() {
							@Override
							public void run() {
								try {

									// The account id comes from the "sip-out-account" preference,
									// default -1; any failure, including in prepareNumberForCall,
									// is only logged on this worker thread.
									SipProfile profile = SipManager
											.getInstance().getAccount(
													RecentCallDetailsActivity.this,
													ZenteraConfigurationManager
															.getPreferenceLongValue(
																	RecentCallDetailsActivity.this,
																	"sip-out-account",
																	-1L));
									Long existingProfileId = profile.id;
									mSipService.makeCallWithOptions(
											prepareNumberForCall(called),
											existingProfileId.intValue(), null);
								} catch (Exception e) {
									Log.e(TAG, "makeOutCall Exception " + e.getLocalizedMessage());
								}
							}
						}).start();
						break;

					default:
						break;
					}
				}
			};
			
			prepareSelectList(new String[]{getString(R.string.make_out_call), getString(android.R.string.no)},getString(R.string.select),handler).create().show();
		}
	}

	private void makeSipCall(final String called){
		if (!NetworkManager.isOnLine(this)) {
			showDialog(getString(R.string.attention),
					getString(R.string.networking_needed), null,
					getString(android.R.string.ok));
		} else if (isCallInProgress()) {
			showDialog(getString(R.string.attention),
					getString(R.string.you_already_have_call), null,
					getString(android.R.string.ok));

		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Same as the out call but with the "sip-hosting-account" preference and
						// the called value unchanged; no confirmation is asked.
						SipProfile profile = SipManager.getInstance().getAccount(
								RecentCallDetailsActivity.this,
								ZenteraConfigurationManager.getPreferenceLongValue(
										RecentCallDetailsActivity.this,
										"sip-hosting-account",
										-1L));
						Long profileId = profile.id;
						mSipService.makeCallWithOptions(called, profileId.intValue(), null);
					} catch (Exception e) {
						Log.e(TAG, "makeSipCall Exception " + e.getLocalizedMessage());
						
					}
				}
			}).start();
		}
	}
	
	/**
	 * Strips one leading "+" and prefixes "#": "+4412" becomes "#4412", "0212" becomes "#0212". A
	 * null or empty value throws, which the caller's catch logs.
	 */
	private String prepareNumberForCall(String called) {
		String number = called;
		if (StringUtils.isNullOrEmpty(number)) {
			throw new IllegalStateException("Invalid phone number " + number);
		}
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		return "#" + number;
	}
	
	private void addContactInBook() {
		String phone = null;
		// The number is taken from simpleCalled and then, if the zentera user's value also passes
		// the check, from that value instead, always formatted by Utils.E164ToPhone.
		if (!StringUtils.isNullOrEmpty(simpleCalled) && Utils.verifiyPhoneNumber(this, "+" + simpleCalled)) {	
			phone = Utils.E164ToPhone(this, simpleCalled);
		}
		// When both are set, the zentera user's number replaces the one from simpleCalled.
		if (zenteraUser!=null && Utils.verifiyPhoneNumber(this, "+" + zenteraUser.getValue())) {
			phone = Utils.E164ToPhone(this, zenteraUser.getValue());
		}
		if (StringUtils.isNullOrEmpty(phone)) {
			Log.e(TAG, "addContactInBook invalid number ");
		} else {
			// Opens the system insert-or-edit screen with the phone prefilled; the result comes
			// back to onActivityResult under the same request code.
			Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			i.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
			startActivityForResult(i, ActivitiesContract.ADD_CONTACT_IN_BOOK_REQUEST_CODE);
		}
	}

	private boolean canCall() {
			return true;
	}
	
	/**
	 * Holds only when addContactInBook can find a valid phone number and the zentera user has not
	 * just been added, so the menu item never leads to the "invalid number" path.
	 */
	private boolean canAddInBook() {
		return (!StringUtils.isNullOrEmpty(simpleCalled) && Utils.verifiyPhoneNumber(this, "+" + simpleCalled)) || (!addedInBook && zenteraUser!=null && Utils.verifiyPhoneNumber(this, "+" + zenteraUser.getValue())) ;
	}

	/**
	 * Reads the activity's calls field directly, so notifyDataSetChanged after loadCalls swaps the
	 * list is enough to refresh it; item ids are just positions.
	 */
	private class CallListAdapter extends BaseAdapter {

		
		@Override
		public int getCount() {
			return calls.size();
		}

		@Override
		public Call getItem(int position) {
			return calls.get(position);
		}

                /**
                 * Returns the first call in list order whose called value is a jabber id, which
                 * with newest-first order is the latest one; null when none is found.
                 */
                public Call getFirstZenteraCall() {
                    for (Call call: calls) {
                        if (Utils.isJabberId(call.getCalled()))
                            return call;
                    }
                    return  null;
                }

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View vv = convertView;
			// Rows are recycled, so every field and both listeners are set again below to avoid
			// showing an earlier row's data.
			if (vv == null) {
				vv = getLayoutInflater().inflate(R.layout.recent_call_detail_row, parent,
						false);
			} 
			
			ImageView imageIcon = (ImageView) vv.findViewById(R.id.recent_call_icon);
			TextView colled = (TextView) vv.findViewById(R.id.recent_call_called);
			TextView callTime = (TextView) vv.findViewById(R.id.recent_call_time);
			TextView duration = (TextView) vv.findViewById(R.id.recent_call_duration);
			TextView callType = (TextView) vv.findViewById(R.id.recent_call_type);
			final Call call = getItem(position);
			
			callType.setText(call.getCallType(RecentCallDetailsActivity.this));
			imageIcon.setImageResource(call.getCallTypeIcon());
			imageIcon.setColorFilter(call.getCallIconColor(RecentCallDetailsActivity.this));
			
			colled.setText(call.getCallTypeLabel(RecentCallDetailsActivity.this));
			callTime.setText(DateUtilities.getDateForCall(RecentCallDetailsActivity.this, call.getTimestamp()));
			
			// The duration is divided by 1000 before splitting: 3725000 gives 3725, then 1 hour, 2
			// minutes and 5 seconds.
			long h = getHourFromTime(call.getDuration() / 1000);
			long m = getMinutesFromTime(call.getDuration() / 1000);
			long s = getSecondsFromTime(call.getDuration() / 1000);
			String timeString = "";
			
			// Hours appear only when nonzero, minutes when nonzero or when hours appear (so 3605
			// reads 1 hour, 0 minutes, 5 seconds), seconds always, so a zero duration reads "0
			// seconds".
			if (h > 0) {
				 timeString += h + " " + getString(R.string.hours) + "  ";
			}
			if (m > 0 || h > 0) {
				 timeString += m + " " + getString(R.string.minutes) + "  ";
			 }
			
			timeString += s + " " + getString(R.string.seconds);
			duration.setText(timeString);
		
			
			vv.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// On OK the call is deleted, the list reloads (re-running the read-marking
					// update) and other call lists are told to reload; cancel does nothing.
					DialogCallbackHandler hanlder = new DialogCallbackHandler() {
						
						@Override
						public void positiveAction() {
							call.DeleteFromDatabase(RecentCallDetailsActivity.this);
							loadCalls();
							LocalNotificator localNotificator= new LocalNotificator(RecentCallDetailsActivity.this);
							localNotificator.sendNotificationForReloadAllCalls();
						}

						@Override
						public void negativeAction() {
						}
					};
					RecentCallDetailsActivity.this.showDialog(getString(R.string.attention),getString(R.string.do_you_want_delete_a_call),
							hanlder,getString(android.R.string.ok),true);
					return true;
				}
			});
			
			// Rows do not react to taps, and a recycled view loses any click listener it had.
			vv.setOnClickListener(null);
			
			return vv;
		}
		
		private long getHourFromTime(long time)
		{
			return time / 3600;
		}
		
		private long getMinutesFromTime(long time)
		{
			// Minutes within the hour: 3725 / 60 is 62, and 62 % 60 leaves 2.
			return (time / 60) % 60;
		}
		
		private long getSecondsFromTime(long time)
		{
			return time % 60;
		}

	}

}
