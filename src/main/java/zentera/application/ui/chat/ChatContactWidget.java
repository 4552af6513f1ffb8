/*
 * A chat media button that opens the system contact picker once contacts access is granted. A tap
 * runs the permission check first. Only when nothing is missing does it launch a pick intent, and
 * the result comes back to the chat activity under the contact request code.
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
import zentera.application.R;

public class ChatContactWidget extends ChatMediaWidget {

    /**
     * Returns true only when every listed permission is already granted. Otherwise it asks the
     * activity to request just the missing ones and returns false, so the caller skips its action
     * for this tap.
     */
    private boolean CheckPermissions() {

        boolean aHasPermissions = true;

        final List<String> aPermissionsList = new ArrayList<>();
        final String permissions[] = {
                Manifest.permission.INTERNET,
                Manifest.permission.READ_CONTACTS,
        };


        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                aPermissionsList.add(perm);
            }
        }

        if (!aPermissionsList.isEmpty()) {
            aHasPermissions = false;
            // For example, if only READ_CONTACTS is denied, a one-element array is requested.
            // mActivity must already be set, or this call fails.
            ActivityCompat.requestPermissions(mActivity,
                    aPermissionsList.toArray(new String[aPermissionsList.size()]),
                    ActivitiesContract.CHECK_PERMISSIONS_REQUEST_CODE);
        }

        return aHasPermissions;
    }


    public ChatContactWidget(Context context) {
        super(context, R.drawable.ic_person_white_48dp, context.getString(R.string.contact));
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (CheckPermissions()) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("vnd.android.cursor.dir/contact");
            mActivity.startActivityForResult(i, ActivitiesContract.PICK_CONTACT_FROM_BOOK_REQUEST_CODE);
        }
    }

}
