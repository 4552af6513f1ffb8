/*
 * Lets the user change their nickname and profile picture, and writes both into MyProfile when the
 * confirm menu item is tapped. A picture comes from the camera or the gallery once the matching
 * runtime permissions are granted. Either way it is sent to PicSelectActivity for a fixed circular
 * crop. That result comes back in onActivityResult under PICK_SELECTED_REQUEST_CODE, where it is
 * stored in resultUri and previewed. Only confirmAction copies the chosen file over the profile
 * image path and sets the image flags, so leaving without confirming keeps the stored picture. The
 * nickname field enforces a length limit measured on its Java-escaped form.
 */
package zentera.application;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.MenuInflater;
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

import zentera.application.gallery.PicSelectActivity;
import zentera.application.gallery.utils.GalleryItemInfo;
import zentera.application.mood.MyProfile;
import zentera.application.ui.fab.FloatingActionButton;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * ZenteRaActivity for editing myProfile.
 */
public class EditProfileActivity extends ZenteRaActivity {
    private static final String TAG = "EditProfileActivity";

    private TextView aliasLength;
    private EditText nickname;
    /**
     * Trimmed nickname read from MyProfile when the views are bound; confirmAction compares the
     * edited text against it to decide whether to save.
     */
    private String orginalNickname;
    private ImageView profileImageView;
    private FloatingActionButton photoButton;
    private Bitmap profileImage;
    /**
     * URI of the picture returned by PicSelectActivity; it stays null until one is chosen, and
     * confirmAction copies a file only when it is set.
     */
    private Uri resultUri;
    /**
     * Static, so it is shared by every instance of this activity in the process. createImageFile
     * sets it before the camera starts, and it is read back when the capture result carries no
     * URI.
     */
    private static Uri mCurrentPhotoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_layout);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        findViews();
        bindViews();

    }

    /**
     * Drives the picture chain: a camera capture falls through into the gallery case, which opens
     * the editor, and the editor's result is handled by the third case. Other request codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri imageUri = null;

        // A null result intent throws here; the empty catch leaves imageUri null so the camera
        // case can fall back to the stored file URI.
        try {
            imageUri = data.getData();
        } catch (Exception e) {
        }

        switch (requestCode) {
            case ActivitiesContract.TAKE_PHOTO_REQUEST_CODE:
                if (imageUri == null)
                    imageUri = mCurrentPhotoUri;
                if (imageUri == null)
                    break;
                // Cleared as soon as it is consumed, so a later result cannot pick up the same
                // capture path again.
                mCurrentPhotoUri = null;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // On a cancelled or failed capture, the file reserved by createImageFile is
                // deleted and the method returns without opening the editor.
                if (resultCode != RESULT_OK) {
                    try {
                        File f = new File(imageUri.getPath());
                        if (f.exists())
                            f.delete();
                        return;
                    } catch (Exception e) {
                    }
                }
                // A content URI is resolved to a file path where possible; otherwise the URI's own
                // path is used.
                String realPath = Utils.getRealPathFromURI(this, imageUri);
                if (realPath == null)
                    realPath = imageUri.getPath();

                // Registers the file with the media gallery so it is listed among the device
                // pictures; the next case still checks resultCode before opening the editor.
                Utils.addMediaToGallery(this, realPath);
                // falls through to open the captured photo in the editor
            case ActivitiesContract.PICK_GALLERY_REQUEST_CODE:
                if ((resultCode == RESULT_OK)) {
                    requestEditImage(imageUri);
                }
                break;
            case ActivitiesContract.PICK_SELECTED_REQUEST_CODE:
                if ((resultCode == RESULT_OK)) {

                    // Only the first returned item is used, since the editor was started with a
                    // single item; an empty array leaves resultUri and the preview unchanged.
                    Parcelable[] parcelables =
                            data.getParcelableArrayExtra("selected-images-gallery-infos");
                    GalleryItemInfo[] mGalleryItemInfos = new GalleryItemInfo[parcelables.length];
                    if (parcelables.length > 0) {
                        mGalleryItemInfos[0] = (GalleryItemInfo) parcelables[0];
                        resultUri = mGalleryItemInfos[0].getUriForUsage();
                        loadProfileImage(resultUri);
                    }

                }

                break;
        }

    }

    /**
     * Wraps the picture in a single item that is pre-selected, fixed and circular, with no caption
     * and no way to add more, then starts PicSelectActivity; its result returns as
     * PICK_SELECTED_REQUEST_CODE.
     */
    private void requestEditImage(Uri uri) {
        Intent mIntent = new Intent(this, PicSelectActivity.class);
        GalleryItemInfo mGalleryItemInfo = new GalleryItemInfo(uri);
        mGalleryItemInfo.isSeleted = true;
        mGalleryItemInfo.fixed = true;
        mGalleryItemInfo.circular = true;
        mGalleryItemInfo.showCaption = false;
        mGalleryItemInfo.canAdd = false;
        mIntent.putExtra("selected-images-gallery-infos", new GalleryItemInfo[]{mGalleryItemInfo});
        startActivityForResult(mIntent, ActivitiesContract.PICK_SELECTED_REQUEST_CODE);
    }

    private void findViews() {
        photoButton = (FloatingActionButton) findViewById(R.id.photo_button);
        profileImageView = (ImageView) findViewById(R.id.my_profile_img);
        nickname = (EditText) findViewById(R.id.my_alias);
        aliasLength = (TextView) findViewById(R.id.real_alias_lenght);
    }

    private void bindViews() {
        PhotoButtonClickListener photoClickListener = new PhotoButtonClickListener();
        photoButton.setOnClickListener(photoClickListener);
        profileImageView.setOnClickListener(photoClickListener);

        // Shows the currently stored profile picture; if it cannot be read, loadProfileImage
        // leaves the view as the layout defines it.
        loadProfileImage(FileSystemUtils.getMediaFileUri(this, "ZenteRaProfileImage", "MyProfileImage.jpg"));

        MyProfile myProfile = MyProfile.getInstance(this);
        orginalNickname = myProfile.getNickname().trim();

        // The watcher is attached before setText, so the stored nickname also goes through the
        // length check.
        nickname.addTextChangedListener(new AliasTextChangeListener());
        nickname.setText(orginalNickname);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.only_confirm_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_confirm:
                confirmAction();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Recycles the previous bitmap only once the next one is shown. Any exception is logged and the
     * view keeps its current image.
     */
    private void loadProfileImage(Uri uri) {
        Bitmap previous = profileImage;
        try {
            if (uri != null) {

                float rotation = 0;
                Log.d(TAG, "Imamgine del profilo rotation " + rotation);
                // Decodes the image bounded by the profile_image_size dimension on both sides.
                profileImage = ImageManager.readImage(this, uri, getResources()
                                .getDimensionPixelSize(R.dimen.profile_image_size),
                        getResources().getDimensionPixelSize(R.dimen.profile_image_size));

                if ((rotation != 0) && (profileImage != null)) {
                    Bitmap tmp = ImageManager.RotateImage(profileImage, rotation);
                    profileImage.recycle();
                    profileImage = tmp;
                    System.gc();
                }

                // A failed decode gives null here; in that case the old bitmap stays current and
                // is not recycled.
                if (profileImage != null) {
                    profileImageView.setImageBitmap(profileImage);
                    if (previous != null)
                        previous.recycle();
                } else
                    profileImage = previous;
            }
        } catch (Exception e) {
            Log.e(TAG, "loadPersonalImage Exception " + e.getLocalizedMessage());
        }
    }

    /**
     * Saves only what changed, then finishes with RESULT_OK. An IOException while copying the
     * picture is printed, the image flags are left untouched, and the activity still finishes.
     */
    private void confirmAction() {
        MyProfile myProfile = MyProfile.getInstance(this);
        // Writes the trimmed text when it differs from the original, and always when the original
        // was null or empty. For example, original "Ann" and field " Ann " trim to the same value,
        // so nothing is written.
        if ((StringUtils.isNullOrEmpty(orginalNickname)) || (!orginalNickname.equals(nickname.getText().toString().trim())))
            myProfile.setNickname(nickname.getText().toString().trim());
        if (resultUri != null) {

            String realPath = Utils.getRealPathFromURI(this, resultUri);
            if (realPath == null)
                realPath = resultUri.getPath();

            File from = new File(realPath);
            // The destination is the same fixed media path that bindViews loads the preview from,
            // so the copy replaces the stored picture.
            File to = new File(FileSystemUtils.getMediaFileUri(this, "ZenteRaProfileImage", "MyProfileImage.jpg").getPath());
            try {
                Utils.CopyFile(from, to);
                // These three flags are set only after the copy has succeeded.
                myProfile.setImageUpdatedValues(false);
                myProfile.setImageChanged();
                myProfile.setImageCheckedValue(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setResult(RESULT_OK);
        finish();

    }

    private class AliasTextChangeListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String escap = StringEscapeUtils.escapeJava(s.toString());
            int iLenEsc = escap.length();
            // When an edit pushes the escaped length over the limit, the count characters just
            // inserted at start are cut out again. For example, with a limit of 10, typing "xy" at
            // start 4 into a 9-character name gives 11 > 10, and ss.substring(0, 4) +
            // ss.substring(6) restores the 9 characters.
            if (iLenEsc > getResources().getInteger(R.integer.alias_max_len)) {
                String composedString = "";
                String ss = s.toString();
                if (start == 0) {
                    composedString = ss.substring(count);
                } else {
                    composedString = ss.substring(0, start) + ss.substring(start + count);
                }
                // setText calls this watcher again with start 0 and count equal to the whole text.
                // That pass changes nothing when the trimmed text fits. If the text was already
                // over the limit before the edit, it keeps substring(count), which is the empty
                // string.
                nickname.setText(composedString);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }


    /**
     * Both the photo button and the profile image open a two-entry chooser; position 0 starts the
     * camera and position 1 the gallery.
     */
    private class PhotoButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String[] menuOption = new String[]{getString(R.string.camera), getString(R.string.gallery)};
            ActionSelectedCallbackHandler handler = new ActionSelectedCallbackHandler() {
                @Override
                public void onItemSelected(int position) {
                    switch (position) {
                        case 0:
                            photoClick();
                            break;
                        case 1:
                            GalleryClick();
                            break;
                    }
                }
            };
            prepareSelectList(menuOption, getString(R.string.select), handler).create().show();
        }
    }

    /**
     * Returns true only when both storage permissions are already granted. Otherwise it requests
     * the missing ones and returns false, so the gallery is not opened on this tap.
     */
    private boolean CheckGalleryPermissions() {
        boolean result = true;

        final List<String> permissionsList = new ArrayList<String>();
        String[] arrayPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        for (String cPermission : arrayPermission) {
            if (ContextCompat.checkSelfPermission(this, cPermission) != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(cPermission);
        }

        if (!permissionsList.isEmpty()) {
            result = false;
            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);
        }

        return result;
    }

    /**
     * Opens the app's own gallery for a single still image; its result comes back as
     * PICK_GALLERY_REQUEST_CODE.
     */
    private void GalleryClick() {
        if(CheckGalleryPermissions()) {
            Intent photoPickerIntent = new Intent(this, GalleryActivity.class);
            photoPickerIntent.putExtra("allow-videos", false);
            photoPickerIntent.putExtra("allow-images", true);
            photoPickerIntent.putExtra("allow-multi-selection", false);
            startActivityForResult(photoPickerIntent, ActivitiesContract.PICK_GALLERY_REQUEST_CODE);
        }
    }

    /**
     * Same pattern as CheckGalleryPermissions, with CAMERA added to the two storage permissions.
     */
    private boolean CheckCameraPermissions()
    {
        boolean result = true;

        final List<String> permissionsList = new ArrayList<String>();
        String[] arrayPermission = {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
        for (String cPermission : arrayPermission) {
            if ((ContextCompat.checkSelfPermission(this, cPermission) != PackageManager.PERMISSION_GRANTED)) {
                permissionsList.add(cPermission);
            }
        }

        if (!permissionsList.isEmpty()) {
            result = false;
            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);
        }

        return result;
    }



    /**
     * Reserves a uniquely named .jpg in the public Pictures directory for the camera to write
     * into. As a side effect, it records the file URI in mCurrentPhotoUri.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        // createTempFile inserts a generated number between prefix and suffix, so two captures in
        // the same second still get distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentPhotoUri = Uri.parse("file:" + image.getAbsolutePath());
        return image;
    }

    /**
     * Starts the camera only when permissions are granted, an activity can handle
     * ACTION_IMAGE_CAPTURE and the target file was created. If any of these fails, the tap does no
     * more than request permissions or write a log entry.
     */
    private void photoClick()
    {
        if(CheckCameraPermissions()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();

                } catch (IOException ex) {
                    Log.e(TAG, "dispatchTakePictureIntent IOException " + ex.getLocalizedMessage());
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // EXTRA_OUTPUT makes the camera write the full picture into this file, which
                    // is why onActivityResult can fall back to mCurrentPhotoUri.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, ActivitiesContract.TAKE_PHOTO_REQUEST_CODE);
                }
            }
        }
    }

}
