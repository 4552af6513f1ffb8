/*
 * Camera button that captures a photo into a new file in the public Pictures directory. A tap
 * checks four permissions, then dispatchTakePictureIntent confirms a camera app exists, creates
 * the target file, remembers its URI and hands that file to the camera. The remembered URI is
 * static, so it is shared by every instance, and getUsedUri and the saved instance state report
 * it.
 */
package zentera.application.ui.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zentera.application.ActivitiesContract;
import zentera.application.R;
import zentera.application.utilis.Log;

public class ChatPhotoWidget extends ChatMediaWidget {

    private static final String TAG = "ChatPhotoWidget";
    /**
     * Set only by createImageFile. It is null until the first file is made, and each new capture
     * replaces it.
     */
    private static Uri mCurrentPhotoUri;

    private final static String URI_SAVED_KEY = "uri-photo";

    public ChatPhotoWidget(Context context) {
        // This constructor does not call setOnClickListener on the widget itself, so only the
        // icon, wired by the base constructor, starts a capture.
        super(context, R.drawable.ic_photo_camera_grey_48dp, context.getString(R.string.photo));
    }

    @Override
    public void onClick(View view) {
        if (CheckPermissions()) {
            dispatchTakePictureIntent();
        }
    }

    /**
     * Checks CAMERA along with storage and internet. If any one is missing, it requests the
     * missing permissions and skips the capture for this tap.
     */
    private boolean CheckPermissions() {
        boolean aHasPermissions = true;

        final List<String> aPermissionsList = new ArrayList<>();
        final String permissions[] = {
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
        };


        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                aPermissionsList.add(perm);
            }
        }

        if (!aPermissionsList.isEmpty()) {
            aHasPermissions = false;
            ActivityCompat.requestPermissions(mActivity,
                    aPermissionsList.toArray(new String[aPermissionsList.size()]),
                    ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);
        }

        return aHasPermissions;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // When no photo URI exists, the returned Bundle is empty and carries none of the parent's
        // saved state. Otherwise it holds both the parent state and the URI string under
        // URI_SAVED_KEY.
        Bundle bundle = new Bundle();
        if (null != mCurrentPhotoUri) {
            bundle.putParcelable("instanceState", super.onSaveInstanceState());
            bundle.putString(URI_SAVED_KEY, mCurrentPhotoUri.toString());
        }
        return bundle;
    }

    public Uri getUsedUri() {
        return mCurrentPhotoUri;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // createTempFile adds a generated part between the prefix and the ".jpg" suffix, giving
        // names like JPEG_<yyyyMMdd_HHmmss>_<generated>.jpg, so two captures in the same second
        // still differ. It throws IOException if the directory can't be written.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoUri = Uri.parse("file:" + image.getAbsolutePath());

        return image;
    }

    public void dispatchTakePictureIntent() {
        // When no app resolves this intent, the method returns without any feedback.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // A failure leaves photoFile null, so the camera is not started.
                Log.e(TAG, "dispatchTakePictureIntent IOException " + ex.getLocalizedMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT tells the camera app to save the full image to the prepared file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                mActivity.startActivityForResult(takePictureIntent, ActivitiesContract.TAKE_PHOTO_REQUEST_CODE);
            }
        }
    }

}
