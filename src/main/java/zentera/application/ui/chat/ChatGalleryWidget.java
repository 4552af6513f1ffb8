/*
 * Gallery button for the chat media bar that opens the app's own gallery screen, set up to pick a
 * single image or video, once storage access is confirmed. If permissions are missing, they are
 * requested instead and the tap ends there. The picked item returns to the chat activity under the
 * gallery request code.
 */
package zentera.application.ui.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import zentera.application.ActivitiesContract;
import zentera.application.GalleryActivity;
import zentera.application.R;

public class ChatGalleryWidget extends ChatMediaWidget {
    /**
     * Collects each permission not yet granted and requests them together under one shared request
     * code. It reports true only if none was missing, so a user who grants access must tap again
     * to open the gallery.
     */
    private boolean CheckPermissions() {
        boolean aHasPermissions = true;

        final List<String> aPermissionsList = new ArrayList<>();
        final String permissions[] = {
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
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

    public ChatGalleryWidget(Context context) {
        super(context, R.drawable.ic_insert_photo_grey_48dp, context.getString(R.string.gallery));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (CheckPermissions()) {
            // These three extras allow both videos and images but turn off multi-selection, so
            // each tap picks one item.
            Intent photoPickerIntent = new Intent(mActivity, GalleryActivity.class);
            photoPickerIntent.putExtra("allow-videos", true);
            photoPickerIntent.putExtra("allow-images", true);
            photoPickerIntent.putExtra("allow-multi-selection", false);
            mActivity.startActivityForResult(photoPickerIntent, ActivitiesContract.PICK_GALLERY_REQUEST_CODE);
        }
    }
}
