/*
 * Video button that records a clip with the device camera app. It inflates its own video-specific
 * layout, and only its icon takes taps. Once five permissions are confirmed, it refuses to record
 * while the activity reports a call in progress. Otherwise it launches the capture intent under
 * the video request code. The container can hide it through setVisibility.
 */
package zentera.application.ui.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zentera.application.ActivitiesContract;
import zentera.application.R;

public class ChatVideoWidget extends ChatMediaWidget {
    public ChatVideoWidget(Context context) {
        super(context);

        // Uses chat_media_widget_video rather than the shared layout, so that layout must contain
        // the same icon and label ids for the lookups below.
        LayoutInflater.from(getContext()).inflate(R.layout.chat_media_widget_video, this, true);
        mIcon = (ImageView) findViewById(R.id.chat_media_icon);
        mIcon.setImageResource(R.drawable.ic_videocam_grey_48dp);
        ((TextView) findViewById(R.id.chat_media_widget_label)).setText(context.getString(R.string.video));
        mIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (CheckPermissions()) {
            // During a call, a dialog with only an OK button explains that recording isn't
            // possible, and no capture starts.
            if (mActivity.isCallInProgress()) {
                mActivity.showDialog(getString(R.string.attention),
                        getString(R.string.cannot_record_video_with_call),
                        null,
                        getString(android.R.string.ok));

            } else {
                // No EXTRA_OUTPUT is set, so the camera app chooses where the clip is stored.
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                mActivity.startActivityForResult(takeVideoIntent, ActivitiesContract.TAKE_VIDEO_REQUEST_CODE);
            }
        }
    }

    /**
     * Checks storage, CAMERA, INTERNET and USE_SIP. Any missing permissions are requested together
     * and the tap stops there.
     */
    private boolean CheckPermissions() {
        boolean aHasPermissions = true;

        final List<String> aPermissionsList = new ArrayList<>();
        final String permissions[] = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                 Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.USE_SIP,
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

}
