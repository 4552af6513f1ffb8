/*
 * Lets the current user rename a group chat and replace its picture, then hands the edits back to
 * the calling screen as result extras. onCreate reads the group from the intent and looks up the
 * user's membership rights, and bindViews then fills the name and image and enables only what
 * those rights allow. A new picture comes from the camera or the gallery and is always passed
 * through PicSelectActivity; that activity's result sets resultImageUri and shows the bitmap.
 * confirmAction puts only the changed name and a chosen image URI into the result, and finishes
 * unless something changed while the device is offline.
 */
package zentera.application;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.contacts.groups.GroupChat;
import zentera.application.contacts.groups.GroupChatMember;
import zentera.application.contacts.groups.contract.MembersWithUsersContract;
import zentera.application.gallery.PicSelectActivity;
import zentera.application.gallery.utils.GalleryItemInfo;
import zentera.application.network.NetworkManager;
import zentera.application.ui.fab.FloatingActionButton;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

public class EditGroupActivity extends EmojiActivity {

    private static final String TAG = "EditGroupActivity";
    /**
     * Static, so the file URI recorded by createImageFile can still be read in onActivityResult
     * even if this activity instance was recreated in the same process while the camera app ran;
     * it is cleared once the photo result is handled.
     */
    private static Uri mCurrentPhotoUri;

    private FloatingActionButton photoButton;
    private ImageView groupImageView;
    private EditText groupName;
    private TextView groupNameLenght;
    /**
     * Bitmap currently shown in groupImageView; loadImage recycles it only after a replacement has
     * been decoded.
     */
    private Bitmap groupImage;
    private GroupChat groupChat;
    private String originalName;
    /**
     * Non-null only after a picture was chosen here or passed in as an extra; confirmAction treats
     * non-null as an image change.
     */
    private Uri resultImageUri;
    private ImageView openKeyboard;
    /**
     * Both flags start true and stay true when no group extra is given, because checkPermissions
     * runs only for an existing group.
     */
    private boolean canChangeName = true;
    private boolean canChangeImage = true;
    /**
     * Null until onCreateOptionsMenu runs, so the text listener must check it before use.
     */
    private MenuItem confirmMenuItem;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.edit_group_layout, false);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // May be null; then no rights lookup is done, originalName stays null and the fields start
        // empty.
        groupChat = getIntent().getParcelableExtra("extra-group-chat");
        if(groupChat != null)
            checkPermissions();
        findViews();
        bindViews();
    }

    private void checkPermissions() {
        // Selects the membership row joining this group's JID with the signed-in user's Jabber ID.
        String selection = "Membership_GROUP_JID = ? AND Membership_USER_JID = ?";
        String[] selectionArgs = new String[]{groupChat.getJidName(), ZenteraConfigurationManager.getJabberId(this)};
        Cursor c = getContentResolver().query(MembersWithUsersContract.CONTENT_URI, null, selection, selectionArgs, null);
        GroupChatMember[] members = GroupChatMember.createGroupChatMemberWithUserCursor(c);
        // Rights are denied first, so a user with no matching row gets a read-only screen; when
        // rows exist only the first one is used.
        canChangeName = false;
        canChangeImage = false;
        if(members.length>0){
            canChangeName = members[0].canChangeName();
            canChangeImage = members[0].canChangeImage();
        }
    }

    private void findViews() {
        photoButton = (FloatingActionButton) findViewById(R.id.photo_button);
        groupImageView = (ImageView) findViewById(R.id.group_image);
        groupName = (EditText) findViewById(R.id.emoji_result_view);
        groupNameLenght = (TextView) findViewById(R.id.group_name_lenght);
        openKeyboard = (ImageView) findViewById(R.id.open_keyboard_button);
    }

    private void bindViews() {
        // Null when there is no group, which makes confirmAction always report the name as
        // changed.
        originalName = groupChat != null ? groupChat.getName() : null;
        View.OnClickListener photoClickListener = new PhotoButtonClickListener();
        // Registered before setText below, so loading the initial name already updates the length
        // counter and confirm button.
        groupName.addTextChangedListener(new GroupNameTextChangeListener());
        if(groupChat!=null){
            groupName.setText(StringEscapeUtils.unescapeJava(originalName));
            groupName.setSelection(groupName.length());
            loadImage(groupChat.getProfileImageUri(this));
        }
        groupName.setEnabled(canChangeName);
        openKeyboard.setVisibility(canChangeName ? View.VISIBLE : View.GONE);
        photoButton.setVisibility(!canChangeImage ? View.GONE : View.VISIBLE);
        if(canChangeImage){
            photoButton.setOnClickListener(photoClickListener);
            groupImageView.setOnClickListener(photoClickListener);
        }

        // Extras are applied after the group's own values, so a passed-in name or image overrides
        // them; any exception while parsing or loading the image URI is swallowed.
        if(getIntent().hasExtra("extra-group-name")){
            groupName.setText(StringEscapeUtils.unescapeJava(getIntent().getStringExtra("extra-group-name")));
        }
        if(getIntent().hasExtra("extra-group-image-uri")){
            try {
                resultImageUri = Uri.parse(getIntent().getStringExtra("extra-group-image-uri"));
                loadImage(resultImageUri);
            }catch (Exception e){}
        }

    }

    private void loadImage(Uri imageUri) {
        try{
            // The previous bitmap is recycled only once a new one has been read.
            if(imageUri != null){
                // Decodes the image scaled to the profile image size in both dimensions; if
                // decoding returns null the previous bitmap stays on screen.
                Bitmap newImage = ImageManager.readImage(this, imageUri, getResources().getDimensionPixelSize(R.dimen.profile_image_size),
                        getResources().getDimensionPixelSize(R.dimen.profile_image_size));
                if(newImage != null){
                    if(groupImage!=null) groupImage.recycle();
                    groupImage = newImage;
                }
                float rotate = 0;
                if (rotate != 0){
                    if(groupImage != null){
                        Bitmap tmp = ImageManager.RotateImage(groupImage, rotate);
                        groupImage.recycle();
                        groupImage = tmp;
                        System.gc();
                    }
                }
                if(groupImage != null){
                    groupImageView.setImageBitmap(groupImage);
                }
            }
        }catch (Exception ex)
        {
            // Any failure is only logged, leaving the current image unchanged.
            Log.e(TAG,"loadPersonalImage Exception " + ex.getLocalizedMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_confirm_menu, menu);
        confirmMenuItem = menu.findItem(R.id.menu_confirm);
        // Confirm is shown only for a non-empty name; GroupNameTextChangeListener keeps this in
        // sync afterwards.
        confirmMenuItem.setVisible(groupName.getText().toString().length() > 0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_confirm:
                confirmAction();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data can be null, for example when the camera writes to EXTRA_OUTPUT; the exception is
        // swallowed and uri stays null.
        Uri uri = null;
        try{
            uri = data.getData();
        }catch (Exception e){}

        switch (requestCode){
            case ActivitiesContract.TAKE_PHOTO_REQUEST_CODE:
                if(uri == null){
                    // Falls back to the file URI created before the capture was launched.
                    uri = mCurrentPhotoUri;
                }
                mCurrentPhotoUri = null;
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // On cancel or failure the temporary file created for the photo is deleted so no
                // empty image is left behind.
                if(resultCode != RESULT_OK){
                    try{
                        File file = new File(uri.getPath());
                        if(file.exists()){
                            file.delete();
                        }
                    }catch (Exception e){

                    }
                    break;
                }
                // Resolves the URI to a file path, falling back to the URI's own path, so the
                // photo can be registered with the media gallery.
                String realPath = Utils.getRealPathFromURI(this, uri);
                if(realPath == null){
                    realPath = uri.getPath();
                }
                Utils.addMediaToGallery(this, realPath);
            // The camera case has no break, so a successful photo falls through and is sent to
            // requestEditImage exactly like a gallery pick.
            case ActivitiesContract.PICK_GALLERY_REQUEST_CODE:
                if(resultCode == RESULT_OK)
                    requestEditImage(uri);
                break;
            case ActivitiesContract.PICK_SELECTED_REQUEST_CODE:
                if(resultCode == RESULT_OK){
                    // Only the first returned item is used; an empty array leaves the current
                    // image unchanged.
                    Parcelable[] parcelables = data.getParcelableArrayExtra("selected-images-gallery-infos");
                    GalleryItemInfo[] mGalleryItemInfos = new GalleryItemInfo[parcelables.length];
                    if(parcelables.length>0){
                        mGalleryItemInfos[0] = (GalleryItemInfo) parcelables[0];
                        resultImageUri = mGalleryItemInfos[0].getUriForUsage();
                        loadImage(resultImageUri);
                    }
                }
                break;

        }
    }

    private void requestEditImage(Uri uri) {

        // Wraps the single URI as a preselected, fixed, circular item without caption or add
        // option; the edited result returns under PICK_SELECTED_REQUEST_CODE.
        Intent intent = new Intent(this, PicSelectActivity.class);
        GalleryItemInfo info = new GalleryItemInfo(uri);
        info.isSeleted = true;
        info.fixed = true;
        info.circular = true;
        info.showCaption = false;
        info.canAdd = false;
        GalleryItemInfo[] gItems = new GalleryItemInfo[]{info};
        intent.putExtra("selected-images-gallery-infos", gItems);
        startActivityForResult(intent, ActivitiesContract.PICK_SELECTED_REQUEST_CODE);
    }

    private void confirmAction() {
        boolean changedSomething = false;

        Intent intent = new Intent();
        // The name is reported when there is no original or the trimmed original differs from the
        // escaped, trimmed text; for example original "Team" and text " Team " compare equal, so
        // no name extra is added.
        if(StringUtils.isNullOrEmpty(originalName) || !originalName.trim().equals(StringEscapeUtils.escapeJava(groupName.getText().toString().trim()))){
            intent.putExtra("extra-group-name", StringEscapeUtils.escapeJava(groupName.getText().toString().trim()));
            changedSomething=true;
        }
        if(resultImageUri != null){
            intent.putExtra("extra-group-image-uri", resultImageUri.toString());
            changedSomething=true;
        }
        // Connectivity matters only if something changed; offline, a dialog is shown and the
        // screen stays open so the user can retry.
        boolean needToCheckNetwork = changedSomething;
        if(needToCheckNetwork && !NetworkManager.isOnLine(this)){
            showDialog(getString(R.string.attention), getString(R.string.networking_needed), null, getString(android.R.string.ok));
        }else{
            // When nothing changed the intent has no extras but the result is still RESULT_OK.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private class GroupNameTextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Shows "length/max"; for example 5 characters with a maximum of 25 gives "5/25". This
            // only displays the count and does not limit input.
            groupNameLenght.setText(groupName.getText().toString().length() + "/" + getResources().getInteger(R.integer.group_name_max_lenght));
            if(confirmMenuItem != null)
                confirmMenuItem.setVisible(groupName.getText().toString().length() > 0);
        }
    }

    private class PhotoButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Index 0 is camera and 1 is gallery, matching the cases in onItemSelected below.
            String[] menuOption = new String[]{getString(R.string.camera),  getString(R.string.gallery)};
            ActionSelectedCallbackHandler handler = new ActionSelectedCallbackHandler() {
                @Override
                public void onItemSelected(int item) {
                    switch (item) {
                        case 0:
                            photoClick();
                            break;
                        case 1:
                            GalleryClick();
                            break;
                        default:
                            break;
                    }
                }
            };
            prepareSelectList(menuOption, getString(R.string.select), handler).create().show();
        }
    }

    /**
     * Collects only the storage permissions not yet granted; if any are missing it requests them
     * and returns false, so the caller stops and the user has to start the action again.
     */
    private boolean CheckGalleryPermissions() {
        List<String> permissionsList = new ArrayList<>();
        String[] permissionsArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        for (String permission : permissionsArray) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        boolean granted = permissionsList.isEmpty();
        if (!granted) {
            String[] listFormated = permissionsList.toArray(new String[permissionsList.size()]);
            ActivityCompat.requestPermissions(this, listFormated, ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);
        }
        return granted;
    }

    private void GalleryClick() {
        if (!CheckGalleryPermissions())
            return;
        // Opens the in-app gallery restricted to a single image; the pick comes back under
        // PICK_GALLERY_REQUEST_CODE.
        Intent photoPickerIntent = new Intent(this,
                GalleryActivity.class);
        photoPickerIntent.putExtra("allow-videos",
                false);
        photoPickerIntent.putExtra("allow-images",
                true);
        photoPickerIntent.putExtra("allow-multi-selection",
                false);
        startActivityForResult(photoPickerIntent, ActivitiesContract.PICK_GALLERY_REQUEST_CODE);
    }

    /**
     * Creates a timestamped .jpg in the public Pictures directory; createTempFile adds digits
     * after the prefix so names do not collide. The file URI is stored in mCurrentPhotoUri before
     * the camera is launched.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );
        mCurrentPhotoUri = Uri.parse("file:" + image.getAbsolutePath());
        return image;
    }

    private void photoClick() {
        if (!CheckCameraPermissions())
            return;
        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no app can handle the capture intent, or when the file could not be
        // created.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e(TAG,
                        "dispatchTakePictureIntent IOException "
                                + ex.getLocalizedMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes the full image into this file, which is why onActivityResult
                // falls back to mCurrentPhotoUri.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, ActivitiesContract.TAKE_PHOTO_REQUEST_CODE);
            }
        }
    }

    /**
     * Same check as CheckGalleryPermissions with CAMERA added, since the photo is also written to
     * external storage.
     */
    private boolean CheckCameraPermissions() {
        List<String> permissionsList = new ArrayList<>();
        String[] permissionsArray = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        for (String permission : permissionsArray) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        boolean granted = permissionsList.isEmpty();
        if (!granted) {
            String[] listFormated = permissionsList.toArray(new String[permissionsList.size()]);
            ActivityCompat.requestPermissions(this, listFormated, ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);
        }
        return granted;
    }

}
