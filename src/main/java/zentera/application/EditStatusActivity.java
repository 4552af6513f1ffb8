/*
 * Lets the user pick a mood from a single-choice list and edit a status text, then writes any
 * changes to MyProfile on confirm. The status is stored Java-escaped: it is unescaped into the
 * field on open, its length limit is measured on the escaped form, and it is escaped again when
 * saved. onClickRadioButton reads a row's position tag to update selectedMood and redraws the
 * list. Each row then checks its radio button against selectedMood.
 */
package zentera.application;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

import zentera.application.mood.MoodManager;
import zentera.application.mood.MyProfile;
import zentera.application.ui.gif.GifAnimationDrawable;
import zentera.application.utilis.Log;

public class EditStatusActivity extends EmojiActivity {

    private static final String TAG = "EditStatusActivity";

    private EditText statusEditText;
    private ListView moodListView;
    private String originalStatus;
    private MoodsAdapter mMoodsAdapter;
    /**
     * Mood currently checked in the list; it starts equal to originalMood and is read by getView
     * and confirmAction.
     */
    private MoodManager.Moods selectedMood;
    private MoodManager.Moods originalMood;
    private MoodManager.Moods[] moods;
    private TextView statusLenght;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses EmojiActivity's layout setup, with mood entries turned off in the emoji panel.
        super.onCreate(savedInstanceState, R.layout.edit_status_layout, false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        findViews();
        moods = MoodManager.getAllMoods();
        mMoodsAdapter = new MoodsAdapter();
        moodListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        MyProfile myProfile = MyProfile.getInstance(this);
        originalMood = myProfile.getMyMood();
        selectedMood = originalMood;
        originalStatus = myProfile.getMyStatus();

        statusEditText.addTextChangedListener(new StatusTextChangeListener());

        // setText runs through the watcher added just before, so the length counter is filled on
        // open; the cursor is then placed at the end.
        statusEditText.setText(StringEscapeUtils.unescapeJava(originalStatus));
        statusEditText.setSelection(statusEditText.length());
        moodListView.setAdapter(mMoodsAdapter);

        mMoodsAdapter.notifyDataSetChanged();
    }

    private void findViews() {
        statusEditText = (EditText) findViewById(R.id.emoji_result_view);
        moodListView = (ListView) findViewById(R.id.mood_list_view);
        statusLenght = (TextView) findViewById(R.id.status_lenght);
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
                finish();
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

    private void confirmAction() {
        MyProfile myProfile = MyProfile.getInstance(this);

        // Moods are compared with isSame, and the mood is written only when it differs from the
        // one loaded in onCreate.
        if (!selectedMood.isSame(originalMood)) {
            myProfile.setMyMood(selectedMood);
            Log.d(TAG, "Sto salvando mood " + getString(selectedMood.labelRes));
        }
        String newStatus = StringEscapeUtils.escapeJava(statusEditText.getText().toString());
        // An emptied field never overwrites the stored status, so clearing the text and confirming
        // keeps the old one; an unchanged text is also skipped.
        if (!StringUtils.isNullOrEmpty(newStatus) && !newStatus.equals(originalStatus)) {
            myProfile.setMyStatus(newStatus);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Expects a view whose tag is the Integer row position set in getView. Redrawing the list
     * moves the checked radio button to the new mood.
     */
    public void onClickRadioButton(View v) {
        int clickedPosition = (Integer) v.getTag();
        selectedMood = mMoodsAdapter.getItem(clickedPosition);

        mMoodsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows and limits the escaped length. For example, "ab" followed by a newline escapes to four
     * characters, so the counter reads 4 over status_max_length. Past the limit, the just-inserted
     * characters are removed as in the nickname field.
     */
    private class StatusTextChangeListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String escap = StringEscapeUtils.escapeJava(s.toString());
            int iLenEsc = escap.length();
            statusLenght.setText(iLenEsc + "/" + getResources().getInteger(R.integer.status_max_length));
            if (iLenEsc > getResources().getInteger(R.integer.status_max_length)) {
                String composedString = "";
                String ss = s.toString();
                if (start == 0) {
                    composedString = ss.substring(count);
                } else {
                    composedString = ss.substring(0, start) + ss.substring(start + count);
                }
                statusEditText.setText(composedString);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class MoodsAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return moods.length;
        }

        @Override
        public MoodManager.Moods getItem(int position) {
            return moods[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = getLayoutInflater().inflate(R.layout.mood_row, parent, false);
            ImageView moodIcon = (ImageView) result.findViewById(R.id.mood_emoticon);
            TextView moodText = (TextView) result.findViewById(R.id.mood_label);
            RadioButton moodRadioButton = (RadioButton) result.findViewById(R.id.mood_radio_button);

            MoodManager.Moods mood = getItem(position);

            GifAnimationDrawable gif;
            try {
                // Each row shows the mood's animated GIF; if it cannot be decoded from the raw
                // resource, the static drawable is shown instead.
                gif = new GifAnimationDrawable(getResources().openRawResource(mood.gifRes), -1);
                gif.setOneShot(false);
                moodIcon.setImageDrawable(gif);
                gif.setVisible(true, false);
                gif.start();
            } catch (Exception e) {
                moodIcon.setImageResource(mood.drawRes);
            }

            moodText.setText(mood.labelRes);
            moodRadioButton.setChecked(mood.isSame(selectedMood));

            // The position tag on the row and on its radio button lets onClickRadioButton map a
            // click back to a mood.
            result.setTag(position);
            moodRadioButton.setTag(position);

            return result;
        }
    }
}
