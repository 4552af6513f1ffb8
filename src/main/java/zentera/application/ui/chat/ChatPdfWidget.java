/*
 * Chat media button for sending a PDF once storage access is confirmed. If the chat is timed, it
 * shows a warning that documents can't be used. Otherwise it opens the app's document picker,
 * limited to the pdf extension. The picker result goes back to the chat activity under the
 * document request code.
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
import zentera.application.DocumentSelectActivity;
import zentera.application.R;

public class ChatPdfWidget extends ChatMediaWidget {
    public ChatPdfWidget(Context context) {
        super(context, R.drawable.ic_insert_drive_file_white_48dp, context.getString(R.string.pdf));
        setOnClickListener(this);
    }


    /**
     * Returns false and requests the missing permissions when any of the three is not granted, and
     * the tap then does nothing more. Returns true when all are held.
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

    @Override
    public void onClick(View v) {
        if (CheckPermissions()) {
            // A TTL above zero means the chat has a timer, so a warning dialog with only an OK
            // button is shown instead of the picker. Zero or less proceeds to the picker.
            // mChattable must be set before this runs.
            if (mChattable.getTTL(getContext()) > 0) {
                mActivity.showDialog(getString(R.string.attention),
                        getString(R.string.document_ttl_message),
                        null,
                        getString(android.R.string.ok));

            } else {
                Intent photoPickerIntent = new Intent(getContext(), DocumentSelectActivity.class);
                ArrayList<String> extensions = new ArrayList<>();
                // The extension list holds just "pdf", without a leading dot.
                extensions.add("pdf");
                photoPickerIntent.putStringArrayListExtra("extra-file-extensions", extensions);
                mActivity.startActivityForResult(photoPickerIntent, ActivitiesContract.PICK_DOCUMENT_REQUEST_CODE);
            }
        }
    }
}
