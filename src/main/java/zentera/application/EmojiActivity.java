/*
 * Base for screens that pair a text field with an emoji panel shown in a popup over the layout.
 * Subclasses call the three-argument onCreate, which needs four views by id and builds a watcher
 * for the soft keyboard. The toggle button gets its click listener only once the shared Emoji
 * instance calls loaded(). The popup opens only while the soft keyboard is visible, and emojiPopup
 * is non-null while the popup is shown. The toggle icon is swapped as the keyboard and the popup
 * appear and disappear.
 */
package zentera.application;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import zentera.application.emojikeyboard.MoodEditText;
import zentera.application.emojikeyboard.ObservableLinearLayout;
import zentera.application.emojikeyboard.emoji.Emoji;
import zentera.application.emojikeyboard.emoji.EmojiKeyboardView;
import zentera.application.emojikeyboard.emoji.EmojiPopup;
import zentera.application.emojikeyboard.emoji.SoftKeyboardStateWatcher;
import zentera.application.mood.MoodManager;
import zentera.application.utilis.Utils;

abstract public class EmojiActivity extends ZenteRaActivity implements Emoji.EmojiCallback, View.OnClickListener, SoftKeyboardStateWatcher.SoftKeyboardStateListener {

    private static final String TAG = "EmojiActivity";

    private MoodEditText emojiResultView;
    private ImageView emojiOpenClose;
    private EmojiPopup emojiPopup;
    private ObservableLinearLayout mLayout;
    private SoftKeyboardStateWatcher mSoftKeyboardStateWatcher;
    private Emoji emoji;
    private boolean useMood;

    /**
     * Plain setup without a layout; subclasses that want the emoji panel must use the
     * three-argument overload instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Throws IllegalStateException for each required view missing from resLayout; mood decides
     * whether the popup offers moods.
     */
    protected void onCreate(Bundle savedInstanceState, int resLayout, boolean mood) {
        super.onCreate(savedInstanceState);
        setContentView(resLayout);
        useMood = mood;

        emojiOpenClose = (ImageView) this.findViewById(R.id.open_keyboard_button);
        if (emojiOpenClose == null) {
            throw new IllegalStateException("View with id open_keyboard_button is required");
        }

        emojiResultView = (MoodEditText) this.findViewById(R.id.emoji_result_view);
        if (emojiResultView == null) {
            throw new IllegalStateException("EmojiconEditText with id emoji_result_view is required");
        }

        mLayout = (ObservableLinearLayout) this.findViewById(R.id.observable_layout);
        if (mLayout == null) {
            throw new IllegalStateException("ObservableLinearLayout with id observable_layout is required");
        }

        /**
         * Root view of the activity, used to watch the soft keyboard state.
         */
        View rooView = this.findViewById(R.id.activity_root_view);
        if (rooView == null) {
            throw new IllegalStateException("Root view with id activity_root_view is required");
        }

        // Registers this activity for the keyboard open and close callbacks, computed on the root
        // view.
        mSoftKeyboardStateWatcher = new SoftKeyboardStateWatcher(rooView);
        //Add a new keyboard listener
        mSoftKeyboardStateWatcher.addSoftKeyboardStateListener(this);

        //makeEmoji for the popup panel
        makeEmoji(this);
    }

    /**
     * A tap with the popup open closes it. With the popup closed and the keyboard hidden, the tap
     * only shows the keyboard and puts the caret at the end. A second tap is then needed to open
     * the panel, which is anchored to mLayout.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        boolean isKeyBoardVisible;
        if (id == emojiOpenClose.getId()) {
            if (emojiPopup != null) {
                dissmissEmojiPopup();
            }else{
                isKeyBoardVisible = mSoftKeyboardStateWatcher.isSoftKeyboardOpened();
                if (!isKeyBoardVisible) {
                    Utils.showKeyboard(emojiResultView);
                    emojiResultView.requestFocus();
                    emojiResultView.setSelection(emojiResultView.getText().length());
                } else {
                    // Moves focus and caret to the end so emojis are inserted into the result
                    // field.
                    if (!emojiResultView.hasFocus()) {
                        emojiResultView.requestFocus();
                        emojiResultView.setSelection(emojiResultView.getText().length());
                    }
                    emojiOpenClose.setImageResource(R.drawable.ic_keyboard_black_48dp);
                    emojiPopup = EmojiPopup.create(this, mLayout, new EmojiKeyboardView.CallBack() {
                        @Override
                        public void backspaceClicked() {
                            // Sends a key-down DEL so the field deletes just as it would for the
                            // keyboard's own backspace.
                            emojiResultView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        }

                        @Override
                        public void emojiClicked(long emojiCode) {
                            // Replaces the selection with the emoji text. Taking min and max
                            // handles a backward selection. The max with 0 handles a missing
                            // selection reported as -1, which puts the emoji at position 0.
                            String strEmoji = String.valueOf(emoji.replaceEmoji(Emoji.toString(emojiCode)));
                            int start = Math.max(emojiResultView.getSelectionStart(), 0);
                            int end = Math.max(emojiResultView.getSelectionEnd(), 0);
                            emojiResultView.getText().replace(Math.min(start, end), Math.max(start, end),
                                    strEmoji, 0, strEmoji.length());
                        }

                        @Override
                        public void stickerCLicked(String path) {
                        }

                        @Override
                        public void moodClicked(MoodManager.Moods mood) {
                            emojiResultView.setMood(EmojiActivity.this, MoodManager.Moods.NONE);
                            emojiResultView.setMood(EmojiActivity.this, mood);
                        }
                    }, useMood);
                    emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Clearing the field here also covers dismissals not made through
                            // dissmissEmojiPopup. The icon is set to match whether the keyboard is
                            // still open.
                            emojiPopup = null;
                            boolean soft_keyboard_opened = mSoftKeyboardStateWatcher.isSoftKeyboardOpened();
                            if (soft_keyboard_opened) {
                                emojiOpenClose.setImageResource(R.drawable.ic_sentiment_satisfied_white_48dp);
                            } else {
                                emojiOpenClose.setImageResource(R.drawable.ic_keyboard_black_48dp);
                            }
                        }
                    });

                    assert emojiPopup != null;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The popup is closed whenever the activity pauses.
        dissmissEmojiPopup();
    }

    @Override
    public void loaded() {
        emojiOpenClose.setOnClickListener(this);
    }

    /**
     * Returns true only when a popup was showing and has now been dismissed.
     */
    public boolean dissmissEmojiPopup() {
        boolean result = false;

        if (emojiPopup != null) {
            emojiPopup.dismiss();
            emojiPopup = null;
            result = true;
        }

        return  result;
    }

    private void makeEmoji(Emoji.EmojiCallback callback) {

        //The Emoji class is a singleton shared by the entire app
        emoji = Emoji.getInstance(this);
        //this method initialises the emoji for this callback
        emoji.makeEmoji(callback);

    }

    @Override
    public void onBackPressed() {
        //if the emoji popup is showing, simply dismiss it
        if (isEmojiAttached()) {
            dissmissEmojiPopup();
        } else {
            //otherwise fall back to the default behaviour
            super.onBackPressed();
        }
    }

    public boolean isEmojiAttached() {
        return emojiPopup != null;
    }


    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        // While the popup is attached, the icon is left unchanged; otherwise the opened keyboard
        // shows the emoji icon.
        if (!isEmojiAttached()) {
            emojiOpenClose.setImageResource(R.drawable.ic_sentiment_satisfied_white_48dp);
        }
    }


    @Override
    public void onSoftKeyboardClosed() {
        // Sets the keyboard icon whether or not the popup is attached.
        emojiOpenClose.setImageResource(R.drawable.ic_keyboard_black_48dp);
    }


}
