/*
 * Builds the drawer row that shows the user's current mood icon and status text, read from the
 * MyProfile singleton on every getView call. The mood is shown as a looping animated GIF, falling
 * back to the mood's static drawable if the animation cannot be created. Clicking shows an
 * on-board refusal dialog while on ship, and otherwise opens EditStatusActivity for a result with
 * EDIT_STATUS_REQUEST_CODE.
 */
package zentera.application.drawer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;

import zentera.application.ActivitiesContract;
import zentera.application.EditStatusActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.mood.MyProfile;
import zentera.application.ui.gif.GifAnimationDrawable;

/**
 * Shows the user status and mood and provides a hidden link to change status
 * or mood.
 *
 */
public class StatusAndMoodRow extends LeftRow {
    public StatusAndMoodRow(ZenteRaActivity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.left_status_and_mood_row, parent, false);
        ImageView moodIcon = (ImageView) view.findViewById(R.id.mood_icon);
        TextView statusTextView = (TextView) view.findViewById(R.id.status);
        MyProfile myProfile = MyProfile.getInstance(getActivity());


        try {
            // Any exception while opening or decoding the raw GIF resource is caught, and the
            // catch block sets the static drawRes image instead, so the row still gets an icon.
            GifAnimationDrawable gif = new GifAnimationDrawable(getActivity().getResources().openRawResource(
                    myProfile.getMyMood().gifRes), -1);
            gif.setOneShot(false);
            moodIcon.setImageDrawable(gif);
            gif.setVisible(true, false);
            gif.start();
        } catch (Exception e) {
            moodIcon.setImageResource(myProfile.getMyMood().drawRes);
        }
        statusTextView.setText(StringEscapeUtils.unescapeJava(myProfile.getMyStatus()));

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ZenteraConfigurationManager.IMOnShip(getActivity())) {

                    getActivity().showDialog(getActivity().getString(R.string.attention),
                            getActivity().getString(R.string.operation_on_board_not_accepted), null,
                            getActivity().getString(android.R.string.ok));

                } else {
                    Intent intent = new Intent(getActivity(), EditStatusActivity.class);
                    getActivity().startActivityForResult(intent, ActivitiesContract.EDIT_STATUS_REQUEST_CODE);
                }
            }
        });

        return view;

    }
}
