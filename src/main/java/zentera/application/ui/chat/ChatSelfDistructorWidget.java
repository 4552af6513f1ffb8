/*
 * Timer button in the media bar that asks the chat activity to apply its default self-destruct
 * setting. It inflates the shared media layout itself, with a timer icon and label, and only the
 * icon responds to taps. The container hides it when the chat target lacks TTL support.
 */
package zentera.application.ui.chat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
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

public class ChatSelfDistructorWidget extends ChatMediaWidget {

    public ChatSelfDistructorWidget(Context context) {
        super(context);

        LayoutInflater.from(getContext()).inflate(R.layout.chat_media_widget, this, true);
        mIcon = (ImageView) findViewById(R.id.chat_media_icon);
        mIcon.setImageResource(R.drawable.ic_timer_white_48dp);
        ((TextView) findViewById(R.id.chat_media_widget_label)).setText(context.getString(R.string.timer));
        mIcon.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Any exception from the check or from the activity call is caught and discarded, so a tap
        // never passes an error upward.
        try {
            if (CheckPermissions()) {
                mActivity.setDefaultSelfDestructor();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Needs INTERNET and USE_SIP. Only the missing ones are requested, and false means the default
     * timer is not applied on this tap.
     */
    private boolean CheckPermissions() {
        boolean aHasPermissions = true;

        final List<String> aPermissionsList = new ArrayList<>();
        final String permissions[] = {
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
