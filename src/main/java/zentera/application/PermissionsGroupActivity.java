/*
 * Edits three group-chat permissions (changing the image, changing the name and sending invites),
 * each with a collapsible section, an "everyone" switch and a participant picker. The chosen
 * members' JIDs live in three lists, which the initial membership query, the picker results and
 * the switches all write to. onCreate's findViews wires the listeners and calls initLists, which
 * loads the group's member JIDs and, for each permission, the members already holding it, then
 * sets each label count and switch. Confirming runs ConfirmActionTask, which turns the lists into
 * allowed and denied sets for every member but the current user and sends them through
 * GroupChatService.
 */
package zentera.application;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zentera.application.chat.service.GroupChatService;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.GroupChatMember;
import zentera.application.contacts.groups.GroupChatPermission;
import zentera.application.contacts.groups.contract.MembersWithUsersContract;
import zentera.application.contacts.groups.contract.MembershipContract;
import zentera.application.utilis.Log;

public class PermissionsGroupActivity extends ZenteRaActivity {
	private static final String TAG = "PermissionsGroupActivity";

	private TextView editImageTitle, editNameTitle, editInviteTitle;

	private Switch mEditImageSwitch, mEditNameSwitch, mEditInviteSwitch ;

	private LinearLayout editImageSubsectionWrapper, editNameSubsectionWrapper, editInviteSubsectionWrapper;

	private LinearLayout choosePartecipantForImage, choosePartecipantForName, choosePartecipantForInvite;
	private TextView choosePartecipantForImageLabel, choosePartecipantForNameLabel, choosePartecipantForInviteLabel;

	/**
	 * Hold the JIDs currently chosen for each permission. They are read when confirming, so every
	 * picker result, switch toggle and initial load must keep them current.
	 */
	private ArrayList<String> membersWithImagePermission = new ArrayList<String>(),
			membersWithNamePermission = new ArrayList<String>(),
			membersWithInvitePermission = new ArrayList<String>();
	
	/**
	 * Every user_jid in the group's membership rows, filled once by findMembers and handed to the
	 * picker as the set of JIDs it may offer.
	 */
	private ArrayList<String> members = new ArrayList<String>();
	
	private GroupChat mGroupChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.permissions_group_layout);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mGroupChat = getIntent().getParcelableExtra("extra-group-chat");

		findViews();
		bindViews();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent); 
        switch(requestCode) { 
        case ActivitiesContract.PICK_CONTACTS_REQUEST_CODE :
            if(resultCode == RESULT_OK){         
            	// The picker returns the permission it was started with, so this value tells which
            	// list the result belongs to; the default 0 matches no branch and the result is
            	// ignored.
            	short permission = returnedIntent.getShortExtra("extra-permission", (short)0);
            	if(permission == MembershipContract.PERMISSION_IMAGE){
            		// Cleared first because fillListFromResult only appends, so the picked set
            		// replaces the old one instead of merging with it.
            		membersWithImagePermission.clear();
                	fillListFromResult(membersWithImagePermission,returnedIntent.getParcelableArrayExtra("extra-selected-users"));
                	choosePartecipantForImageLabel.setText(getString(R.string.choose_partecipants) + " (" + membersWithImagePermission.size() + ")");
                	// Recomputes the switch against the new selection: picking every other member
                	// turns it on, and leaving anyone out turns it off.
                	checkIfAreAll(membersWithImagePermission,
                				  mEditImageSwitch,
                				  permission,
                				  choosePartecipantForImageLabel);
            	}
            	else if(permission == MembershipContract.PERMISSION_NAME){
            		membersWithNamePermission.clear();
                	fillListFromResult(membersWithNamePermission,returnedIntent.getParcelableArrayExtra("extra-selected-users"));
                	choosePartecipantForNameLabel.setText(getString(R.string.choose_partecipants) + " (" + membersWithNamePermission.size() + ")");
                	checkIfAreAll(membersWithNamePermission,
          				  mEditNameSwitch,
          				  permission,
          				  choosePartecipantForNameLabel);
            	}
            	else if(permission == MembershipContract.PERMISSION_INVITE){
            		membersWithInvitePermission.clear();
                	fillListFromResult(membersWithInvitePermission,returnedIntent.getParcelableArrayExtra("extra-selected-users"));
                	choosePartecipantForInviteLabel.setText(getString(R.string.choose_partecipants) + " (" + membersWithInvitePermission.size() + ")");
                	checkIfAreAll(membersWithInvitePermission,
          				  mEditInviteSwitch,
          				  permission,
          				  choosePartecipantForInviteLabel);
            	}
            }
            break;
        }
    }
	/**
	 * Appends only. Callers clear the list first so the picker's result replaces the old
	 * selection. Each entry is cast to ZenteraUser.
	 */
	private void fillListFromResult(ArrayList<String> list,Parcelable[]results){
		for(int i = 0; i < results.length ; i++ ){
			ZenteraUser user = ((ZenteraUser)results[i]);
			list.add(user.getJidName());
    	}
	}

	private void findViews() {
		editImageTitle = (TextView) findViewById(R.id.edit_image_title);
		editNameTitle = (TextView) findViewById(R.id.edit_name_title);
		editInviteTitle = (TextView) findViewById(R.id.edit_invite_title);

        mEditImageSwitch = (Switch) findViewById(R.id.edit_image_switch);
        mEditNameSwitch = (Switch) findViewById(R.id.edit_name_switch);
        mEditInviteSwitch = (Switch) findViewById(R.id.edit_invite_switch);
        
        
        choosePartecipantForImage = (LinearLayout)findViewById(R.id.edit_image_choose_partecipant);
        choosePartecipantForName = (LinearLayout)findViewById(R.id.edit_name_choose_partecipant);
        choosePartecipantForInvite = (LinearLayout)findViewById(R.id.edit_invite_choose_partecipant);
        
        choosePartecipantForImageLabel = (TextView)findViewById(R.id.edit_image_choose_partecipant_label);
        choosePartecipantForNameLabel = (TextView)findViewById(R.id.edit_name_choose_partecipant_label);
        choosePartecipantForInviteLabel = (TextView)findViewById(R.id.edit_invite_choose_partecipant_label);
		
        
        
        editImageSubsectionWrapper = (LinearLayout) findViewById(R.id.edit_image_subsection_wrapper);
        editNameSubsectionWrapper = (LinearLayout) findViewById(R.id.edit_name_subsection_wrapper);
        editInviteSubsectionWrapper = (LinearLayout) findViewById(R.id.edit_invite_subsection_wrapper);

		// Listeners are wired and initLists runs only after every view lookup, because initLists
		// writes to the labels and switches found above.
		bindViews();
		initLists();
	}

	private void bindViews() {
		// Tapping a section title shows or hides that section's subsection.
		editImageTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				changeVisibility(editImageSubsectionWrapper);

			}
		});

		editNameTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeVisibility(editNameSubsectionWrapper);
			}
		});

		editInviteTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeVisibility(editInviteSubsectionWrapper);
			}
		});
		
		choosePartecipantForImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				choosePartecipants(membersWithImagePermission,MembershipContract.PERMISSION_IMAGE);
			}
		});
		
		choosePartecipantForName.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				choosePartecipants(membersWithNamePermission,MembershipContract.PERMISSION_NAME);
			}
		});
		
		choosePartecipantForInvite.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				choosePartecipants(membersWithInvitePermission,MembershipContract.PERMISSION_INVITE);
			}
		});
	}
	
	/**
	 * Passes the current selection, the permission (so onActivityResult can route the result) and
	 * the full member list to the picker; members here is the argument, while this.members is the
	 * field.
	 */
	private void choosePartecipants(ArrayList<String> members, short permission){
		Intent intent = new Intent(this,PickContactsActivity.class);
		Log.d(TAG, "choosePartecipants members "+ members +" permission " + permission);
		intent.putStringArrayListExtra("extra-selected-users",members);
		intent.putExtra("extra-permission", permission);
		intent.putExtra("extra-only-jids", this.members);
		startActivityForResult(intent,ActivitiesContract.PICK_CONTACTS_REQUEST_CODE);
	}

	/**
	 * Toggles between VISIBLE and GONE; a view that is INVISIBLE also becomes VISIBLE.
	 */
	private void changeVisibility(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.only_confirm_menu , menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
        	return true;
        case R.id.menu_confirm:
        	// Uses the thread pool executor so the task is not queued behind other AsyncTasks on
        	// the default serial executor.
        	new ConfirmActionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	private GroupChatMember[] getMembersForPermission(short permission){
		String selection = "Membership_GROUP_JID =? AND ";
		// The permission is a bit flag tested against the stored permission column: a stored value
		// of 6 matches flag 2 (6 & 2 = 2) but not flag 1 (6 & 1 = 0). The current user is excluded
		// so that only other members appear in the selection.
		selection += "(MEmbership_PERMISSION &  ? ) <> 0 AND ";
		selection += "Membership_USER_JID != ?" ;
		
		List<String> selectionsArgs = new ArrayList<String>();
		selectionsArgs.add(mGroupChat.getJidName());
		selectionsArgs.add(String.valueOf(permission));
		selectionsArgs.add(ZenteraConfigurationManager.getJabberId(this));
		
		Cursor c = getContentResolver().query(MembersWithUsersContract.CONTENT_URI,
									null, 
									selection,
									selectionsArgs.toArray(new String[selectionsArgs.size()]),
									null);
		
		return GroupChatMember.createGroupChatMemberWithUserCursor(c);
	}

	private void findMembers(){
		String selection = "group_jid = ? ";
		String [] selectionArgs = new String[]{mGroupChat.getJidName()};
		
		Cursor c = getContentResolver().query(MembershipContract.CONTENT_URI, 
				null, 
				selection, 
				selectionArgs, 
				null);
		
		// A null cursor leaves members empty, so the picker then receives an empty list of allowed
		// JIDs.
		if (c != null) {
			while (c.moveToNext()) {
				members.add(c.getString(c.getColumnIndex("user_jid")));
			}
			c.close();
		}
		
	}
	
	private void initLists(){
		
		findMembers();
		
		// The local array shadows the members field. Each of the three passes loads who already
		// holds that permission, shows the count and sets the switch to match.
		GroupChatMember[] members = getMembersForPermission(MembershipContract.PERMISSION_IMAGE);
		for(GroupChatMember member : members){
			membersWithImagePermission.add(member.getUser().getJidName());
		}
		choosePartecipantForImageLabel.setText(getString(R.string.choose_partecipants) + " (" + membersWithImagePermission.size() + ")");

		checkIfAreAll(membersWithImagePermission,
				  mEditImageSwitch,
				  MembershipContract.PERMISSION_IMAGE,
				  choosePartecipantForImageLabel);
		
		members = getMembersForPermission(MembershipContract.PERMISSION_NAME);
		for(GroupChatMember member : members){
			membersWithNamePermission.add(member.getUser().getJidName());
		}
		choosePartecipantForNameLabel.setText(getString(R.string.choose_partecipants) + " (" + membersWithNamePermission.size() + ")");

		checkIfAreAll(membersWithNamePermission,
				  mEditNameSwitch,
				  MembershipContract.PERMISSION_NAME,
				  choosePartecipantForNameLabel);		

		members = getMembersForPermission(MembershipContract.PERMISSION_INVITE);
		for(GroupChatMember member : members){
			membersWithInvitePermission.add(member.getUser().getJidName());
		}
		choosePartecipantForInviteLabel.setText(getString(R.string.choose_partecipants) + " (" + membersWithInvitePermission.size() + ")");

		checkIfAreAll(membersWithInvitePermission,
				  mEditInviteSwitch,
				  MembershipContract.PERMISSION_INVITE,
				  choosePartecipantForInviteLabel);
	}
	
	private void checkIfAreAll(final ArrayList<String> members, Switch mSwitch, final short permission, final TextView partecipantsLabel){

		// Removing the listener first stops setChecked below from firing the old listener, which
		// would fill or clear the list just loaded.
		mSwitch.setOnCheckedChangeListener(null);
		
		GroupChatMember[] allMermbers = GroupChatMember.getMembersForGroup(this,mGroupChat);
		
		// Stays true when every member other than the current user is in the list, and also when
		// the group has no other members, so the switch comes on in that case. count is the number
		// of other members, and the label shows it when the switch is turned on.
		boolean foundAll = true;
		int count = 0;
		for(GroupChatMember member : allMermbers){
			if(member.isMySelf())
				continue;
			count++;
			if(!members.contains(member.getUser().getJidName())){
				foundAll = false;
			}
		}
		
		mSwitch.setChecked(foundAll);
		
		final int finalCount = count;
		
		
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on fills the list with the whole group; turning it off
				// empties it, so a later confirm denies the permission to everyone.
				if(isChecked){
					initListWithAll(members, permission);
					partecipantsLabel.setText(getString(R.string.choose_partecipants) + " (" + finalCount + ")");
				}
				else{
					partecipantsLabel.setText(getString(R.string.choose_partecipants) + " (" + 0 + ")");
					members.clear();
				}
			}
		});

	}

	/**
	 * Appends, without clearing first, the JID of each member getMembersForGroup returns, without
	 * skipping isMySelf members.
	 */
	private void initListWithAll(ArrayList<String> membersList,short permission){
		GroupChatMember[] members = GroupChatMember.getMembersForGroup(this,mGroupChat);
		for(GroupChatMember member : members){
			membersList.add(member.getUser().getJidName());
		}
	}
	
	private class ConfirmActionTask extends AsyncTask<Void, Boolean, Boolean>{
		
		@Override
		protected void onPreExecute(){
			// The dialog stays up while the permissions are sent; onPostExecute dismisses it if it
			// is still showing.
			progress = ProgressDialog.show(PermissionsGroupActivity.this, 
					getString(R.string.wait_label), 
					getString(R.string.operation_in_progress));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(progress != null && progress.isShowing()){
				progress.dismiss();
			}
			
			// On failure the user sees an error dialog and stays on the screen with the selections
			// kept; on success the activity closes.
			if(!result){
				showDialog(getString(R.string.error_label), 
						getString(R.string.generic_error), 
						null, 
						getString(android.R.string.ok));
			}
			else{
				finish();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean b;
			
			try{
				GroupChatMember[] allMermbers = GroupChatMember.getMembersForGroup(PermissionsGroupActivity.this,mGroupChat);
				List<GroupChatPermission> permissions = new ArrayList<GroupChatPermission>();
				
				GroupChatPermission imagePermission = new GroupChatPermission("perm-image");
				GroupChatPermission namePermission = new GroupChatPermission("perm-name");
				GroupChatPermission invitePermission = new GroupChatPermission("perm-invite");
	
				// Each member except the current user lands in exactly one of the allowed or
				// denied sets for each of the three permissions, decided by whether their JID is
				// in the matching list. A member in none of the lists is denied all three.
				for(GroupChatMember member : allMermbers){
					if(member.isMySelf())
						continue;
					
					if(membersWithImagePermission.contains(member.getUser().getJidName())){
						imagePermission.addAllowedUser(member.getUser());
					}
					else{
						imagePermission.addDeniedUser(member.getUser());
					}
					
					if(membersWithNamePermission.contains(member.getUser().getJidName())){
						namePermission.addAllowedUser(member.getUser());
					}
					else{
						namePermission.addDeniedUser(member.getUser());
					}
					
					if(membersWithInvitePermission.contains(member.getUser().getJidName())){
						invitePermission.addAllowedUser(member.getUser());
					}
					else{
						invitePermission.addDeniedUser(member.getUser());
					}
				}
				
				permissions.add(imagePermission);
				permissions.add(namePermission);
				permissions.add(invitePermission);	
				
				// Any exception while building or sending the permissions is caught below and
				// returned as false, which onPostExecute shows as an error.
				GroupChatService mGroupChatService = new GroupChatService(messageService, mGroupChat);
				b = mGroupChatService.setPermissions(permissions.toArray(new GroupChatPermission[permissions.size()]));
			}catch(Exception ex){
				Log.e(TAG, "ConfirmActionTask doInBackground Exception " + ex.getLocalizedMessage());
				b = false;
			}
			
			return b;
		}
		
	}

}
