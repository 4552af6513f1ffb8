/*
 * Builds the drawer's profile row from configuration and the MyProfile singleton, showing
 * nickname, phone number and a profile photo. The photo bitmap is cached in a field across getView
 * calls. It is reloaded only when it is absent or when MyProfile reports that the image changed,
 * and the flag is cleared after that reload. Clicking the row shows an on-board refusal dialog
 * while on ship, and otherwise opens EditProfileActivity for a result.
 */
package zentera.application.drawer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import zentera.application.ActivitiesContract;
import zentera.application.EditProfileActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.mood.MyProfile;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;

/**
 * The first tow in the left drawer.
 * It shows the user info and photo and provides a hidden button
 * to update info.
 *
 */
public class MyProfileRow extends LeftRow {
    /**
     * Cached, scaled profile photo. It stays null until a load succeeds, so a failed load is
     * retried on the next getView.
     */
    private Bitmap image;

    public MyProfileRow(ZenteRaActivity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = getLayoutInflater().inflate(R.layout.left_my_profile_row, parent, false);
        TextView nickname = (TextView) view.findViewById(R.id.personal_nikname);
        TextView phone = (TextView) view.findViewById(R.id.my_phone_number);
        ImageView profileImageView = (ImageView) view.findViewById(R.id.personal_profile_image);

        nickname.setText(ZenteraConfigurationManager.getNickname(getActivity()));
        phone.setText(ZenteraConfigurationManager.getDisplayPhoneNumber(getActivity()));
        MyProfile myProfile = MyProfile.getInstance(getActivity());
        nickname.setText(myProfile.getNickname());

        // The changed flag is cleared only here, so a change flagged elsewhere triggers a reload
        // the next time this row is rebuilt.
        if (image == null || myProfile.imageChanged()) {
            LoadProfileImage(profileImageView);
            myProfile.clearImageChanged();
        }

        // A failed load leaves image null, and in that case the ImageView keeps whatever the
        // layout gave it.
        if (image != null)
            profileImageView.setImageBitmap(image);


        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ZenteraConfigurationManager.IMOnShip(getActivity())) {

                    getActivity().showDialog(getActivity().getString(R.string.attention),
                            getActivity().getString(R.string.operation_on_board_not_accepted), null,
                            getActivity().getString(android.R.string.ok));

                } else {
                    Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                    getActivity().startActivityForResult(intent, ActivitiesContract.EDIT_PRFILE_IMAGE_REQUEST_CODE);
                }
            }
        });

        return view;

    }

    /**
     * Recycles the previous bitmap before replacing it, then decodes the stored profile file
     * scaled to the square drawer image size. Any read error is printed and leaves image null.
     */
    private void LoadProfileImage(ImageView profileImageView) {
        if (image != null) {
            image.recycle();
            image = null;
            System.gc();
        }

        Uri uri = FileSystemUtils.getMediaFileUri(getActivity(),
                "ZenteRaProfileImage", "MyProfileImage.jpg");

        try {
            image = ImageManager.readImage(getActivity(), uri,
                    getActivity().getResources().getDimensionPixelSize(R.dimen.left_profile_image_size),
                    getActivity().getResources().getDimensionPixelSize(R.dimen.left_profile_image_size));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
