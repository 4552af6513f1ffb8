/*
 * Group chat details screen: it reads the GroupChat passed in the launching intent, then fills the
 * header, the member list and the action buttons from content-provider queries keyed by the
 * group's jid. The header, member rows, menu and action buttons are rebuilt by updateDisplayInfo,
 * loadMembers, updateOptionsMenu and updateActionsView. These run at start, after a matching
 * "event-group-notification" broadcast and, in part, after a successful quit. Network actions
 * (rename or new image, invites, quit, chat lock, ban) run as ActionTask subclasses that show a
 * progress dialog and report a generic error when they return false. Per-group settings such as
 * mute and hidden notification text are stored as key/value context properties tied to the group
 * jid.
 */
package zentera.application;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.chat.messages.ChatMessage;
import zentera.application.chat.messages.ChatMessageSignalation;
import zentera.application.chat.messages.Chattable;
import zentera.application.chat.messages.Conversation;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.chat.messages.contract.MessagesWithMediaInfoContract;
import zentera.application.chat.service.GroupChatService;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.ContextProperty;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContextPropriertiesContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.contract.ZenteraUserWithAssociatedInfosAndContactsContract;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.GroupChatMember;
import zentera.application.contacts.groups.contract.GroupWithCreatorContract;
import zentera.application.contacts.groups.contract.MembersWithUsersContract;
import zentera.application.contacts.groups.contract.MembershipContract;
import zentera.application.mood.MoodManager;
import zentera.application.mood.MyProfile;
import zentera.application.network.NetworkManager;
import zentera.application.network.WebAPI;
import zentera.application.ui.CircleImageView;
import zentera.application.ui.fab.FloatingActionButton;
import zentera.application.utilis.CompressionManager;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class GroupChatDetailsActivity extends ZenteRaActivity  {
    private ListView mGroupsMembersListView;
    private TextView groupNameTextView;
    private TextView groupInitlais;
    private ImageView groupImageView;
    private FloatingActionButton inviteButton;
    private FloatingActionButton editButton;
    private TextView actionPermissions;
    private TextView actionMedia;
    private TextView creationDate;
    private TextView creatorUser;
    private MenuItem quitItem;
    private MenuItem subMenuItem;
    private ImageLoader mImageLoader;
    private GroupChat mGroupChat;
    private Bitmap groupImage;
    /**
     * The adapter reads adapterRows on every call, so replacing that list and calling
     * notifyDataSetChanged is how the member list refreshes.
     */
    private MembersGroupAdapter mMembersGroupAdapter = new MembersGroupAdapter();
    /**
     * A Runnable whose only work is calling notifyDataSetChanged on the member adapter.
     */
    private DatasetChangeNotifier mDatasetChangeNotifier = new DatasetChangeNotifier();
    private static final String TAG = "GroupChatDetailsActivity";

    //Settings
    private ImageView chatSettingsArrow;
    private LinearLayout chatSubLayout;
    private Switch blockChatSwitch;
    private Switch muteChatSwitch;
    private Switch textInNotificationSwitch;
    /**
     * The settings row view is inflated once and kept here; SettingsRow hands back this same
     * instance on every getView.
     */
    private View converViewForSettingsRow;

    /**
     * Rows in display order: an optional settings row, the member count, one row per member, then
     * a blank trailing row. loadMembers replaces the whole list on the UI thread instead of
     * editing it in place.
     */
    private List<AdapterRow> adapterRows = new ArrayList<>();
    /**
     * Jids of the current members. loadMembers rebuilds it, and inviteAction passes it to the
     * contact picker as "extra-exclude-jids".
     */
    private ArrayList<String> foundUsers = new ArrayList<>();
    /**
     * Becomes true when the local user's own member row has admin rights. loadMembers sets it
     * before the rows are built, and MemberAdapterRow reads it to decide whether to attach the ban
     * long-click.
     */
    private  boolean imAdmin = false;
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_details_layout);
        mImageLoader = new ImageLoader(this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mActionBar.setElevation(0);
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.toctocapp_dark_grey)));
        // mGroupChat must be read before findViews, bindView and loadImage, because all of them
        // dereference it.
        mGroupChat = getIntent().getParcelableExtra("extra-group-chat");
        findViews();
        // bindView relies on the view references that findViews has just filled in.
        bindView();
        loadImage();
        /*
        * Listen for updated groups
        * */
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceivedBroadcastReceiver,
                new IntentFilter("event-group-notification"));

        // Both receivers are registered here and unregistered in onDestroy. Each one acts only on
        // broadcasts whose "jid-name" extra equals this group's jid.
        LocalBroadcastManager.getInstance(this).registerReceiver(mImageNotificationChange ,
                new IntentFilter("event-group-image-change"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        // Unregistering both receivers pairs with their registration in onCreate, so no broadcast
        // reaches the activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceivedBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mImageNotificationChange);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode)
        {
            case ActivitiesContract.EDIT_GROUP_REQUEST_CODE:
                if(resultCode == RESULT_OK){
                    // EditGroupActivity returns the new name and, optionally, an image uri as a
                    // string. A missing uri becomes null, which editGroupConfirm treats as "image
                    // unchanged".
                    String groupName = data.getStringExtra("extra-group-name");
                    String uriStr = data.getStringExtra("extra-group-image-uri");
                    Uri uri = uriStr != null ? Uri.parse(uriStr) : null;
                    editGroupConfirm(groupName,uri);
                }
                break;
            case ActivitiesContract.PICK_CONTACTS_REQUEST_CODE:{
                if(resultCode == RESULT_OK){
                    Parcelable[] parcArray = data.getParcelableArrayExtra("extra-selected-users");
                    // getParcelableArrayExtra returns a Parcelable[], which can't be cast to
                    // ZenteraUser[] as a whole, so each element is cast one by one.
                    ZenteraUser[] users = new ZenteraUser[parcArray.length];
                    for(int i=0; i<parcArray.length; ++i)
                        users[i] = (ZenteraUser)parcArray[i];
                    // An empty selection is dropped by sendInvite without starting a task.
                    sendInvite(users);
                }

            }
            break;
            default:break;


        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only for groups of this domain. Otherwise quitItem and subMenuItem
        // stay null, which is why updateOptionsMenu null-checks them.
        if(mGroupChat.isOfThisDomain(this)) {
            getMenuInflater().inflate(R.menu.group_details_menu, menu);
            subMenuItem = menu.findItem(R.id.menu_submenu);
            quitItem = menu.findItem(R.id.menu_exit_group);
            updateOptionsMenu();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the items handled here; any other id is passed to the superclass and
        // its answer is returned.
        boolean retVal = true;
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_exit_group:
                leaveGroup();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    private void leaveGroup() {
        // Only the positive button starts the quit task; the negative action does nothing.
        DialogCallbackHandler callback = new DialogCallbackHandler() {
            @Override
            public void positiveAction() {
                // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task in parallel instead of
                // queuing it behind other AsyncTasks on the serial executor.
                new ChatGroupQuitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void negativeAction() {

            }
        };

        showDialog(getString(R.string.attention),getString(R.string.do_you_want_leave_group),callback,getString(android.R.string.ok),true);

    }

    private  void loadImage() {
        try {
            // Without a stored image, the initials view is shown. If the read returns a null
            // bitmap, the previous image and click listener stay as they were.
            if (!mGroupChat.hasProfileImage(this)) {
                groupInitlais.setVisibility(View.VISIBLE);
            } else {
                // loadImage runs again on every image-change broadcast, so the bitmap shown before
                // is recycled once the new one has replaced it on the view.
                Bitmap previousImage = groupImage;
                groupImage = ImageManager.readImage(this, mGroupChat.getProfileImageUri(this),
                        getResources().getDimensionPixelSize(R.dimen.single_contact_image_size),
                        getResources().getDimensionPixelSize(R.dimen.single_contact_image_size));
                if (groupImage != null) {
                    groupInitlais.setVisibility(View.GONE);
                    groupImageView.setImageBitmap(groupImage);
                    if (previousImage != null)
                        previousImage.recycle();
                    // The click listener is attached only after a bitmap was decoded; it opens
                    // ProfileImageActivity with the group as "extra-chattable".
                    groupImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Intent intent = new Intent(GroupChatDetailsActivity.this,ProfileImageActivity.class);
                            intent.putExtra("extra-chattable",mGroupChat);
                            startActivity(intent);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Any exception is only logged, and the views keep their earlier state.
            Log.e(TAG, "loadPersonalImage Exception " + ex.getLocalizedMessage());
        }
    }

    private void updateOptionsMenu(){
        // Quit and submenu are visible only while the local user is a member. This is recomputed
        // after a group notification, a successful quit and a successful chat lock request.
        boolean imAMember = mGroupChat.ImAMember(this);
        if(quitItem != null) quitItem.setVisible(imAMember);
        if(subMenuItem != null) subMenuItem.setVisible(imAMember);
    }

    private void findViews() {
        groupInitlais = (TextView) findViewById(R.id.group_alias_preview);
        groupImageView = (ImageView) findViewById(R.id.group_image);
        groupNameTextView = (TextView)findViewById(R.id.group_name);
        creationDate = (TextView)findViewById(R.id.creation_date);
        creatorUser = (TextView)findViewById(R.id.creation_from);
        mGroupsMembersListView = (ListView) findViewById(R.id.group_members_list);
        inviteButton = (FloatingActionButton) findViewById(R.id.invite_button);
        actionPermissions = (TextView) findViewById(R.id.action_permissions);
        actionMedia = (TextView) findViewById(R.id.action_media);
        editButton = (FloatingActionButton)findViewById(R.id.edit_group);
    }

    /**
     * Order matters: the header and adapter are set first, then the member rows, then the
     * permission-driven buttons.
     */
    private void bindView() {
        updateDisplayInfo();
        loadMembers();
        updateActionsView();
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteAction();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editAction();
            }
        });

        actionPermissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatDetailsActivity.this ,PermissionsGroupActivity.class);
                intent.putExtra("extra-group-chat",mGroupChat);
                startActivity(intent);
            }
        });
    }

    private void inviteAction() {
        Intent intent = new Intent(getApplicationContext(),PickContactsActivity.class);
        // foundUsers was filled by loadMembers during bindView and refreshed on later reloads, so
        // it holds the member list as of the last reload.
        intent.putStringArrayListExtra("extra-exclude-jids",foundUsers);
        startActivityForResult(intent, ActivitiesContract.PICK_CONTACTS_REQUEST_CODE);
    }

    private void editAction(){
        Intent intent = new Intent(getApplicationContext(),EditGroupActivity.class);
        intent.putExtra("extra-group-chat",mGroupChat);
        startActivityForResult(intent, ActivitiesContract.EDIT_GROUP_REQUEST_CODE);
    }

    private void sendInvite(ZenteraUser[] users) {
        // An empty array returns at once and no task is started.
        if(users.length == 0) return;
        new MembersAdderTask(users).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void editGroupConfirm(String newName, Uri newImage) {
        /*Confirm data*/
        if(!NetworkManager.isOnLine(this))
        {
           // When offline, only a notice is shown and the edit result is discarded.
           showDialog(getString(R.string.attention),getString(R.string.networking_needed),null,getString(android.R.string.ok));
        }else{
            // A task starts only if a name or an image came back. For example, an empty name with
            // a null uri does nothing.
            if(!StringUtils.isNullOrEmpty(newName) || newImage != null) {
                new NameUploaderTask(newName, newImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void updateActionsView(){
        boolean invite = false;
        boolean edit = false;
        boolean permissions = false;
        // Selects the local user's membership row for this group; only the first returned row
        // decides. If there is no row, all three flags stay false and the matching buttons are
        // hidden.
        String selection  = "user_jid = ? AND group_jid = ? ";
        String[] sltArgs = new String[2];
        sltArgs[0] = ZenteraConfigurationManager.getJabberId(this);
        sltArgs[1] = mGroupChat.getJidName();
        Cursor result = getContentResolver().query(MembershipContract.CONTENT_URI,
                null, selection, sltArgs, null);
        // For example, a member with the name permission but not the image permission still gets
        // edit = true, because either permission is enough.
        GroupChatMember[] members = GroupChatMember.createGroupChatMember(result);
        if(members.length>0 && members[0].canChangeInvite()) invite = true;
        if(members.length>0 && (members[0].canChangeName() || members[0].canChangeImage())) edit = true;
        if(members.length>0 && members[0].isAdmin()) permissions = true;
        /*
        * Check media
        * */
        int mediaCount = 0;
        // Counts image or video messages for this group jid with mediaServer = 1 whose status has
        // bit 1 set, or whose ttl is at most 0 while that bit is clear. Only the row count is
        // used.
        selection  = "type IN (?,?) AND ";
        selection  += "( status & 1 <> 0 OR ";
        selection  += "ttl <= 0 AND status & 1 = 0 ) AND ";
        selection  += "mediaServer = 1 AND ";
        selection  += "context_jid = ? ";

        sltArgs = new String[3];
        sltArgs[0] = String.valueOf(ChatMessageContract.TYPE_IMAGE);
        sltArgs[1] = String.valueOf(ChatMessageContract.TYPE_VIDEO);
        sltArgs[2] = mGroupChat.getJidName();

        result = getContentResolver().query(MessagesWithMediaInfoContract.CONTENT_URI,
                null, selection, sltArgs, null);
        // A null cursor leaves mediaCount at 0, which hides the media action.
        if(result != null) {
            mediaCount = result.getCount();
            result.close();
        }

        // The click listener is attached only when media exist. Otherwise the action is hidden
        // below.
        if(mediaCount>0) {
            actionMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GroupChatDetailsActivity.this, MediaActivity.class);
                    ArrayList<Chattable> users = new ArrayList<>();
                    users.add(mGroupChat);
                    intent.putParcelableArrayListExtra("extra-chattable-array-list", users);
                    startActivity(intent);
                }
            });
        }
        final boolean finalInvite = invite;
        final boolean finalEdit = edit;
        final boolean finalPermissions = permissions;
        final int finalMediaCount = mediaCount;
        // runOnUiThread runs the runnable immediately when already on the UI thread, as in
        // onCreate and the receivers; otherwise it is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inviteButton.setVisibility(finalInvite ? View.VISIBLE : View.GONE);
                editButton.setVisibility(finalEdit ? View.VISIBLE : View.GONE);
                actionPermissions.setVisibility(finalPermissions ? View.VISIBLE : View.GONE);
                actionMedia.setVisibility(finalMediaCount > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private  void updateDisplayInfo(){
        groupInitlais.setText(mGroupChat.getInitilas(this));
        groupNameTextView.setText(StringEscapeUtils.unescapeJava(mGroupChat.getName()));
        mGroupsMembersListView.setAdapter(mMembersGroupAdapter);

        String creationMessage;
        // If the creator is the local user, a fixed text is used. Otherwise the creator jid is
        // looked up in the user-with-info view, the first alias is used, and the "unknown" string
        // is used when no row matches.
        if(Utils.isMySelf(mGroupChat.getUserCreatorString())){
            creationMessage = getString(R.string.created_from_you);
        }else {
            String selection = "zenteraUser_with_info_JID = ?";
            String[] sltArgs = new String[1];
            sltArgs[0] = mGroupChat.getUserCreatorString();
            Cursor result = getContentResolver().query(ZenteraUserWithAssociatedInfosAndContactsContract.CONTENT_URI,
                    null, selection, sltArgs, null);
            ZenteraUser[] users = ZenteraUser.
                    createZenteraUserWithAssociatedInfosAndContacts(result);
            creationMessage = getString(R.string.created_from, users.length>0 ?
                    StringEscapeUtils.unescapeJava(users[0].getAlias(this)) : getString(R.string.unknown));
        }

        /*
        * Get formatted date
        * */
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

        // The formatter follows the device's date settings; it formats the group's creation
        // timestamp, read as milliseconds, inside the runnable.
        final String creationText = creationMessage;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                creatorUser.setText(creationText);
                creationDate.setText(getString(R.string.created_at, dateFormat.format(new Date(mGroupChat.getCreationTimestamp()))));
            }
        });

    }

    private void loadMembers() {
        Log.d(TAG, "loadMembers ");
        // imAdmin and foundUsers are reset first, because reloads after notifications may bring a
        // changed member set or revoked admin rights.
        imAdmin = false;
        foundUsers.clear();
        String selection = "Membership_GROUP_JID = ? ";
        String[] sltArgs = new String[1];
        sltArgs[0] = mGroupChat.getJidName();
        Cursor result = getContentResolver().query(MembersWithUsersContract.CONTENT_URI,
                null, selection, sltArgs, null);
        GroupChatMember[] members = GroupChatMember.createGroupChatMemberWithUserCursor(result);
        final List<AdapterRow> tmpAdapterRows = new ArrayList<>();
        // The settings row is added only for members. The count row counts every returned member
        // row, including the local user.
        if(mGroupChat.ImAMember(this))  tmpAdapterRows.add(new SettingsRow());
        tmpAdapterRows.add(new CountMemberAdapterRow(members.length));
        for(GroupChatMember member : members) {
            // Only the local user's own row can set imAdmin; other admins only get their admin
            // label.
            if(member.isMySelf() && member.isAdmin())
                imAdmin = true;
            tmpAdapterRows.add(new MemberAdapterRow(member.getUser(),member.isAdmin()));
            foundUsers.add(member.getUser().getJidName());
        }
        tmpAdapterRows.add(new EmptyAdapterRow());

        // The finished list is swapped in with one assignment on the UI thread and then notified,
        // so the adapter never reads a half-built list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapterRows = tmpAdapterRows;
                mMembersGroupAdapter.notifyDataSetChanged();
            }
        });
    }

    private ContextProperty[] getPropiertyByKey(String[] keys) {
        // Builds "key IN( ?,?,...,"0") AND jid = ?". The loop leaves a trailing comma after each
        // placeholder, and the constant "0" closes the list. For keys {"mute"}, the selection is
        // key IN( ?,"0") AND jid = ? with args ["mute", group jid].
        String selection = "key IN( ";
        List<String> selectionArgs = new ArrayList<>();
        for(String key : keys){
            selection += "?,";
            selectionArgs.add(key);
        }
        selection += "\"0\") AND ";
        selection += "jid = ? ";
        selectionArgs.add(mGroupChat.getJidName());
        Cursor result = getContentResolver().query(ContextPropriertiesContract.CONTENT_URI,
                null,selection,selectionArgs.toArray(new String[selectionArgs.size()]),null);
        // Returns the matching properties for this group; the callers here only test the array
        // length.
        return ContextProperty.createFromCursor(result);
    }

    /**
     * Uses the same selection as getPropiertyByKey but deletes. For example,
     * {"mute","key_hide_notification"} removes both properties for this group jid.
     */
    private void DeletePropiertyByKey(String[] keys) {
        String selection = "key IN( ";
        List<String> selectionArgs = new ArrayList<>();
        for(String key : keys){
            selection += "?,";
            selectionArgs.add(key);
        }
        selection += "\"0\") AND ";
        selection += "jid = ? ";
        selectionArgs.add(mGroupChat.getJidName());

        getContentResolver().delete(ContextPropriertiesContract.CONTENT_URI,selection,
                selectionArgs.toArray(new String[selectionArgs.size()]));
    }

    private void SavePropierty(String key, String value, long timestamp) {
        // The property is keyed by group jid, with the given key, value and timestamp. A failure
        // is only printed, so the switch keeps its new position either way.
        ContextProperty property = new ContextProperty(mGroupChat.getJidName(),key,value,timestamp);
        try {
            property.saveInDatabase(this);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /*
    *   Group notification Receiver
    *  */
    private BroadcastReceiver mNotificationReceivedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String jidGroup = intent.getStringExtra("jid-name");

                // Broadcasts without a jid, or for another group, are ignored.
                if (StringUtils.isNullOrEmpty(jidGroup)) return;
                if (jidGroup.equals(mGroupChat.getJidName())) {
                    //Update info about The group
                    String selection = "Group_JABBERID = ? ";
                    String[] sltArgs = new String[1];
                    sltArgs[0] = mGroupChat.getJidName();
                    Cursor result = getContentResolver().query(GroupWithCreatorContract.CONTENT_URI,
                            null, selection, sltArgs, null);
                    // Reloads the group with its creator info. If no row comes back, the screen
                    // keeps its previous data.
                    GroupChat[] groups = GroupChat.createGroupChatsWithCreator(result);
                    if (groups.length > 0) {
                        mGroupChat = groups[0];
                        // Order: header first, then members (which also resets imAdmin and
                        // foundUsers), then the menu, then the actions that depend on the
                        // refreshed membership.
                        updateDisplayInfo();
                        loadMembers();
                        updateOptionsMenu();
                        updateActionsView();
                    }
                }

            }catch(Exception ex){
                Log.e(TAG, "mNotificationReceivedBroadcastReceiver onReceive " +
                        "Exception " + ex.getLocalizedMessage());
            }
        }
    };


    /*
    *  Group image change
    * */
    private BroadcastReceiver mImageNotificationChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String jid = intent.getStringExtra("jid-name");
                // Only the image is reloaded; no other field changes. Any exception, including one
                // from a missing "jid-name" extra, is logged.
                if(jid.equals(mGroupChat.getJidName()))
                    loadImage();
            }catch(Exception ex){
                Log.e(TAG, "mNotificationReceivedBroadcastReceiver onReceive " +
                        "Exception " + ex.getLocalizedMessage());
            }
        }
    };
    //AsyncTask
    private  abstract class ActionTask extends AsyncTask<Void,Boolean,Boolean>{
        /**
         * Shared base for network actions. It shows the progress dialog on the UI thread before
         * doInBackground and dismisses it afterwards. Subclasses implement doInBackground, and
         * those that override onPostExecute call super first so the dialog and error handling
         * still run.
         */
        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(GroupChatDetailsActivity.this, getString(R.string.wait_label),
                    getString(R.string.operation_in_progress));
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (progress != null && progress.isShowing())
                progress.dismiss();
            // Only a false result brings up the generic error dialog; success is silent.
            if (!result) {
                showDialog(getString(R.string.error_label), getString(R.string.generic_error), null, getString(android.R.string.ok));
            }
        }
    }

    private class NameUploaderTask extends ActionTask{
        String newName;
        Uri newImageFile;

        public NameUploaderTask(String newName,Uri newImageFile) {
            this.newName = newName;
            this.newImageFile = newImageFile;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
           try {
               // One-second pause before the service calls; an exception here is only printed and
               // the task goes on.
               Thread.sleep(1000);
           }catch (Exception ex ){
               ex.printStackTrace();
           }
            boolean status = true;
            GroupChatService mGroupChatService = new GroupChatService(messageService,
                    mGroupChat);
            // The name update runs first. If it fails, the image step is skipped and the result is
            // false. If the name is empty or the update succeeds, the image is processed when one
            // was given.
            if(!StringUtils.isNullOrEmpty(newName) && !mGroupChatService.updateName(newName)){
                status = false;
            }else if(newImageFile != null ){
                try {
                    // The image is compressed by ImageManager with the limit 307200, then passed
                    // through CompressionManager.compress. A null or empty result ends the task
                    // with false before any upload.
                    byte[] buffer = ImageManager.Compression(GroupChatDetailsActivity.this, newImageFile, 307200);
                    buffer = CompressionManager.compress(buffer);
                    if (buffer == null || buffer.length == 0) {
                        Log.e(TAG, "Image generation failed ");
                        return false;
                    }
                    // The MD5 of the final bytes is used as the upload tag, in the group image
                    // update and as the locally stored md5Image.
                    String md5 = Utils.generateMD5(buffer);
                    Log.d(TAG, "Pushing media md5 " + md5 + " lenght " + buffer.length);
                    // Only a return of exactly 200 counts as success; any other value returns
                    // false without updating the group.
                    if (!(WebAPI.pushMedia(GroupChatDetailsActivity.this, buffer, md5, mGroupChat.getJidName(),
                            "chat.messenger.example", "image") == 200)) {
                        Log.e(TAG, "pushMedia failed");
                        return false;
                    } else if (md5 != null &&
                            GroupChatService.updateImage(messageService,
                                    mGroupChat.getJidName(),mGroupChat.getChatDomain(), md5))
                    {
                            /*
                            *  Save new Image
                            * */
                            mGroupChat.setMd5Image(md5);
                            // The local group row is saved only after updateImage accepted the new
                            // md5. If updateImage fails, the old md5 stays locally and the result
                            // is false.
                            mGroupChat.saveInDatabase(GroupChatDetailsActivity.this);
                    }else{
                        status = false;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    status = false;
                }

            }
            return status;

        }
    }

    private class MembersAdderTask extends ActionTask{
        private ZenteraUser[] users;

        public MembersAdderTask(ZenteraUser[] users) {
            this.users = users;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
            GroupChatService mGroupChatService = new GroupChatService(messageService,
                    mGroupChat);
            // Returns addMembers' result directly, and false leads to the generic error dialog.
            // This task does not reload the member list itself.
            return mGroupChatService.addMembers(users);
        }
    }

    private class ChatGroupQuitTask extends  ActionTask{
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
                // The quit result comes from the group service; local cleanup below runs only on
                // success.
                boolean result = new GroupChatService(messageService, mGroupChat).quitFromGroup();
                if( result ) {
                    String selection = "jid = ? ";
                    String[] sltArgs = new String[1];
                    sltArgs[0] = ZenteraConfigurationManager.getJabberId(GroupChatDetailsActivity.this);
                    // The local user's row is looked up by jabber id so it can be removed from the
                    // local membership. If no row is found, no cleanup happens but the task still
                    // returns true.
                    Cursor result2 = getContentResolver().query(ZenteraUserContract.CONTENT_URI, null, selection, sltArgs, null);
                    ZenteraUser[] users = ZenteraUser.createToctcoUsers(result2);
                    if (users.length > 0) {
                        GroupChatMember.RemoveMembers(GroupChatDetailsActivity.this, mGroupChat, users);
                        long creationTimeStamp = System.currentTimeMillis();
                        // Creates a signalation message with the you_exit_the_group text, using
                        // the same current time for both timestamps. It is saved, then handed to
                        // messageService as a new conversation carrying the group's unread
                        // notification count.
                        ChatMessageSignalation chatMessageSignalation = new ChatMessageSignalation(0L, null,
                                mGroupChat, null, getString(R.string.you_exit_the_group), creationTimeStamp, creationTimeStamp, 2, ZenteraConfigurationManager.getOpenfireDomain(GroupChatDetailsActivity.this));
                        chatMessageSignalation.saveInDatabase(GroupChatDetailsActivity.this);
                        messageService.addNewConversations(new Conversation[]{new Conversation(chatMessageSignalation, 0, ChatMessage.getUnreadNotificationsCount(GroupChatDetailsActivity.this,chatMessageSignalation.getMainChattable()))});
                    }
                    return result;
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }
            // A failed quit and any exception both end here with false.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success, the menu (now hidden), the member list (the settings row is dropped for
            // non-members) and the actions are refreshed.
            if(result) {
                updateOptionsMenu();
                loadMembers();
                updateActionsView();
            }
        }
    }

    /**
     * Each row type builds its own view; MembersGroupAdapter only delegates to the row at the
     * requested position.
     */
    private abstract class AdapterRow {
        public abstract View getView(int position, View convertView, ViewGroup parent);
    }

    private class MemberAdapterRow extends AdapterRow {
        ZenteraUser zenteraUser;
        boolean isAdmin;

        public MemberAdapterRow(ZenteraUser zenteraUser, boolean isAdmin) {
            this.zenteraUser = zenteraUser;
            this.isAdmin = isAdmin;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Always inflates a fresh view and ignores convertView.
            View v = getLayoutInflater().inflate(R.layout.chat_group_member_row, parent, false);
            CircleImageView profileImageView = (CircleImageView) v.findViewById(R.id.profile_img);
            TextView aliasTextView = (TextView) v.findViewById(R.id.contact_name);
            TextView aliasPreviewTextView = (TextView) v.findViewById(R.id.alias_preview);
            TextView statusTextView = (TextView) v.findViewById(R.id.contact_status);
            TextView adminLabel = (TextView) v.findViewById(R.id.admin);
            aliasTextView.setText(zenteraUser.getAlias(GroupChatDetailsActivity.this));

            /*
            * Preparing status and mood
            * */
            String status;
            MoodManager.Moods mood;
            // For the local user, status, mood and image come from MyProfile; for everyone else
            // they come from the ZenteraUser itself.
            if (Utils.isMySelf(zenteraUser.getJidName())) {
                MyProfile profile = MyProfile.getInstance(GroupChatDetailsActivity.this);
                status = profile.getMyStatus();
                mood = profile.getMyMood();
                /*
                * Get my personal image
                * */
                if (profile.hasProfileImage(GroupChatDetailsActivity.this)) {
                    aliasPreviewTextView.setVisibility(View.GONE);
                    // The image is displayed in the circular view at
                    // member_list_profile_image_size for both width and height, and the initials
                    // view is hidden.
                    mImageLoader.DisplayImage(profile.getProfileImageUri(GroupChatDetailsActivity.this),
                            profileImageView,
                            getResources().getDimensionPixelSize(R.dimen.member_list_profile_image_size),
                            getResources().getDimensionPixelSize(R.dimen.member_list_profile_image_size),
                            null);
                } else {
                    aliasPreviewTextView.setVisibility(View.VISIBLE);
                    // With no image, the initials view is shown over the user's background
                    // drawable.
                    profileImageView.setImageDrawable(zenteraUser.getBackgroundDrawable(getApplicationContext()));
                }
            } else {
                if (zenteraUser.hasProfileImage(GroupChatDetailsActivity.this)) {
                    aliasPreviewTextView.setVisibility(View.GONE);
                    mImageLoader.DisplayImage(zenteraUser.getProfileImageUri(GroupChatDetailsActivity.this),
                            profileImageView,
                            getResources().getDimensionPixelSize(R.dimen.member_list_profile_image_size),
                            getResources().getDimensionPixelSize(R.dimen.member_list_profile_image_size),
                            null);
                } else {
                    aliasPreviewTextView.setVisibility(View.VISIBLE);
                    profileImageView.setImageDrawable(zenteraUser.getBackgroundDrawable(getApplicationContext()));
                }
                status = zenteraUser.getStatus();
                mood = zenteraUser.getMood();
            }

           Log.d(TAG,"getView jid "+zenteraUser.getJidName()+" ALIAS "+
                    zenteraUser.getAlias(GroupChatDetailsActivity.this));

            /*
            * Set info
            * */
            statusTextView.setText(StringEscapeUtils.unescapeJava(status != null ? status : ""));
            // The mood's color tints both the status text and the avatar border.
            statusTextView.setTextColor(getResources().getColor(mood.colorRes));
            profileImageView.setBorderColor(getResources().getColor(mood.colorRes));
            aliasPreviewTextView.setText(zenteraUser.getInitilas(GroupChatDetailsActivity.this));
            adminLabel.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
            // The ban long-click is attached only when the local user is admin and the row is not
            // the local user. loadMembers sets imAdmin before the rows are rendered.
            if(imAdmin && !Utils.isMySelf(zenteraUser.getJidName())){
                v.setOnLongClickListener(new MemberOnLongClickListener(zenteraUser));
            }
            return v;
        }
    }

    private class CountMemberAdapterRow extends AdapterRow {
        int count = 0;
        public CountMemberAdapterRow(int count) {
            this.count = count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = getLayoutInflater().inflate(R.layout.member_count_row, parent, false);
            TextView partecipantsCountTextView = (TextView)v.findViewById(R.id.partecipants_count);
            // The member count is passed as a string into the partecipants_count format; for
            // example, 5 members formats with "5".
            partecipantsCountTextView.setText(getString(R.string.partecipants_count,String.valueOf(count)));
            v.setOnClickListener(null);
            return v;
        }
    }

    private class SettingsRow extends AdapterRow{
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The settings view is inflated once and reused at any position, so its switch and
            // arrow state survive list refreshes.
            if(converViewForSettingsRow == null)
                converViewForSettingsRow = getLayoutInflater().inflate(R.layout.single_settings_layout,parent,false);
            View v = converViewForSettingsRow;
            findViews(v);
            v.setOnClickListener(null);
            v.setVisibility(mGroupChat.ImAMember(GroupChatDetailsActivity.this) ? View.VISIBLE : View.GONE);
            return v;
        }

        private void findViews(View v){
            // The null check on chatSettingsArrow makes the lookup and bindViews run only once per
            // activity; later calls reuse the bound fields.
            if(chatSettingsArrow == null) {
                chatSettingsArrow = (ImageView) v.findViewById(R.id.setting_chat_arrow);
                chatSubLayout = (LinearLayout)v.findViewById(R.id.settings_chat_sub);
                blockChatSwitch = (Switch)v.findViewById(R.id.block_chat_switch);
                muteChatSwitch = (Switch)v.findViewById(R.id.mute_chat_switch);
                textInNotificationSwitch = (Switch)v.findViewById(R.id.show_notification_switch);
                //Hide other settings
                v.findViewById(R.id.archive_conversation_layout).setVisibility(View.GONE);
                v.findViewById(R.id.settings_call_wrapper).setVisibility(View.GONE);
                v.findViewById(R.id.send_display_layout).setVisibility(View.GONE);
                bindViews();
            }
        }

        private void bindViews(){
            chatSettingsArrow.setImageResource(chatSubLayout.getVisibility() == View.VISIBLE ?
                    R.drawable.ic_keyboard_arrow_up_white_48dp : R.drawable.ic_keyboard_arrow_down_white_48dp);
            // Each switch gets its checked state before its listener is attached, so this initial
            // setup does not trigger a task or a property write. The block switch shows the
            // inverse of the chat ACL flag.
            blockChatSwitch.setChecked(!mGroupChat.isChatAclEnabled(GroupChatDetailsActivity.this));
            chatSettingsArrow.setOnClickListener(new ArrowClickListener(
                    chatSubLayout,chatSettingsArrow
            ));
            blockChatSwitch.setOnCheckedChangeListener(new ChatSwitchChangedListener());
            ContextProperty[] result =  getPropiertyByKey(new String[]{"mute"});
            // The switch is on whenever any "mute" property exists for this group, whatever its
            // value.
            muteChatSwitch.setChecked(result.length > 0);
            result = getPropiertyByKey(new String[]{"hide_notification_text"});
            textInNotificationSwitch.setChecked(result.length > 0);

            muteChatSwitch.setOnCheckedChangeListener(new MuteSwitchChangeListener());
            textInNotificationSwitch.setOnCheckedChangeListener(new HideTextInNotificationChangeListener());

        }
    }

    private class EmptyAdapterRow extends AdapterRow{
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A blank trailing row built from the member row layout with no fields filled in.
            return getLayoutInflater().inflate(R.layout.chat_group_member_row, parent, false);
        }
    }


    private class MembersGroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return adapterRows.size();
        }

        @Override
        public Object getItem(int position) {
            return adapterRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across reloads.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // An exception from a row is printed, and the adapter returns the convertView it was
            // given.
            try{
                convertView =  adapterRows.get(position).getView(position, convertView, parent);
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return convertView;
        }
    }
    private class DatasetChangeNotifier implements Runnable{
        @Override
        public void run() {
            mMembersGroupAdapter.notifyDataSetChanged();
        }
    }


    private  class ArrowClickListener implements  View.OnClickListener{
        private LinearLayout subLayout;
        private ImageView arrowImageView;

        public ArrowClickListener(LinearLayout subLayout, ImageView arrowImageView) {
            this.subLayout = subLayout;
            this.arrowImageView = arrowImageView;
        }

        @Override
        public void onClick(View v) {
            // Toggles the sub layout and the arrow icon together; bindViews sets the first icon
            // from the same visibility.
            if(subLayout.getVisibility() == View.VISIBLE) {
                subLayout.setVisibility(View.GONE);
                arrowImageView.setImageResource(R.drawable.ic_keyboard_arrow_down_white_48dp);
            }else {
                subLayout.setVisibility(View.VISIBLE);
                arrowImageView.setImageResource(R.drawable.ic_keyboard_arrow_up_white_48dp);
            }
        }
    }

    private class ChatSwitchChangedListener implements CompoundButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isChecked is ignored; every change starts ChatLockerTask, which sends
            // chatLockRequest for this group.
            new ChatLockerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class MuteSwitchChangeListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking removes both "mute" and "key_hide_notification". Checking stores mute =
            // "1" and then asks whether notifications should still be shown.
            if(!isChecked){
                DeletePropiertyByKey(new String[]{"mute",
                "key_hide_notification"});
            }else {
                SavePropierty("mute","1",System.currentTimeMillis());
                DialogCallbackHandler callbackHandler = new DialogCallbackHandler() {
                    @Override
                    public void positiveAction() {
                        // Answering yes removes "key_hide_notification"; answering no stores it
                        // with value "1".
                        DeletePropiertyByKey(new String[]{"key_hide_notification"});
                    }

                    @Override
                    public void negativeAction() {
                        SavePropierty("key_hide_notification","1",System.currentTimeMillis());
                    }
                };
                showDialog(getString(R.string.attention),getString(R.string.show_notifications_ask),callbackHandler,
                        getString(R.string.yes),true,getString(R.string.no));
            }
        }
    }
    private class HideTextInNotificationChangeListener implements  CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The setting counts as on while a "hide_notification_text" property exists:
            // unchecking deletes it, checking stores it with "1".
            if(!isChecked){
                DeletePropiertyByKey(new String[]{"hide_notification_text"});
            }else{
                SavePropierty("hide_notification_text","1",System.currentTimeMillis());
            }
        }
    }

    private class ChatLockerTask extends  ActionTask{
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;
            try {
                Thread.sleep(1000);
                // Returns chatLockRequest's result; any exception becomes false.
                result = mGroupChat.chatLockRequest(GroupChatDetailsActivity.this, messageService);

            }catch (Exception ex){
                ex.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success, the menu visibility is recomputed from the current membership.
            if(result)
                updateOptionsMenu();
        }
    }

    public class MemberBannerTask extends ActionTask{
        ZenteraUser user;

        public MemberBannerTask(ZenteraUser user) {
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs the ban directly, without the one-second pause used by the other tasks. The
            // member list is not reloaded here.
            GroupChatService groupChatService = new GroupChatService(messageService,mGroupChat);
            return groupChatService.banMembers(new ZenteraUser[]{this.user});
        }
    }

    private class MemberOnLongClickListener implements View.OnLongClickListener{
        ZenteraUser user;
        public MemberOnLongClickListener(ZenteraUser user) {
            this.user = user;
        }

        @Override
        public boolean onLongClick(View v) {
            // When offline, an error dialog is shown instead of the action list.
            if(!NetworkManager.isOnLine(GroupChatDetailsActivity.this)){
                showDialog(getString(R.string.error_label),getString(R.string.networking_needed),null,
                        getString(android.R.string.ok));
            }else {
                ActionSelectedCallbackHandler callbackHandler = new ActionSelectedCallbackHandler() {
                    @Override
                    public void onItemSelected(int which) {
                        // Index 0 is the only entry in the list (ban_partecipant), so any other
                        // index does nothing.
                        switch (which) {
                            case 0: {
                                new MemberBannerTask(user).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                };
                prepareSelectList(new String[]{getString(R.string.ban_partecipant)},
                        getString(R.string.select), callbackHandler).show();
            }
            // Always returns true, so the long-click is consumed whether or not the device is
            // online.
            return true;
        }
    }


}
