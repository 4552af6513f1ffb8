/*
 * Builds the keyboard entirely in code: a vertical layout with a top bar above a grid of the
 * shared emoji code points. The bar holds a horizontally scrolling row of mood icons, filled only
 * when moods are requested, and a backspace key. Every tap goes to the caller's CallBack, and this
 * class never calls stickerCLicked. The grid's adapter and its click listener both index the same
 * code array, so a position always maps to the emoji that was drawn there.
 */
package zentera.application.emojikeyboard.emoji;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zentera.application.mood.MoodManager;

/**
 * The emoji keyboard: an optional row of moods with a backspace key, over a grid of emoji.
 */
public class EmojiKeyboardView extends LinearLayout {

    /**
     * Receives the keyboard's taps. Each method is called from a click listener, and so on the UI
     * thread.
     */
    public interface CallBack {
        void backspaceClicked();
        void emojiClicked(long emojiCode);
        void stickerCLicked(String path);
        void moodClicked(MoodManager.Moods mood);
    }

    private final CallBack mCallBack;
    /**
     * The array that Emoji's singleton holds, shared rather than copied. Grid positions index it
     * directly.
     */
    private final long[] mCodes;

    public EmojiKeyboardView(Context context, CallBack callBack, boolean useMood) {
        super(context);
        mCallBack = callBack;
        mCodes = Emoji.getInstance(context).getCodes();
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        // 40dp in pixels, used for each mood icon, the bar height, the backspace key and the grid
        // column width. At density 2 this is 80 px.
        int size = (int) (40 * getResources().getDisplayMetrics().density);

        LinearLayout bar = new LinearLayout(context);
        HorizontalScrollView moodScroll = new HorizontalScrollView(context);
        LinearLayout moods = new LinearLayout(context);
        // Without moods the scroll row stays empty but still takes the bar's spare width, which
        // keeps backspace at the right end.
        if (useMood) {
            for (final MoodManager.Moods mood : MoodManager.getAllMoods()) {
                ImageView moodView = new ImageView(context);
                moodView.setImageResource(mood.drawRes);
                moodView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallBack.moodClicked(mood);
                    }
                });
                moods.addView(moodView, new LayoutParams(size, size));
            }
        }
        moodScroll.addView(moods);
        // Zero width with weight 1 lets the mood row fill whatever the fixed-size backspace key
        // leaves.
        bar.addView(moodScroll, new LayoutParams(0, size, 1));
        TextView backspace = new TextView(context);
        // U+232B is the erase-to-the-left symbol.
        backspace.setText("\u232B");
        backspace.setTextSize(24);
        backspace.setGravity(Gravity.CENTER);
        backspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.backspaceClicked();
            }
        });
        bar.addView(backspace, new LayoutParams(size, size));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, size));

        GridView grid = new GridView(context);
        // AUTO_FIT with a fixed column width fits as many 40dp columns as the width allows.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size);
        grid.setAdapter(new EmojiAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCallBack.emojiClicked(mCodes[position]);
            }
        });
        // Zero height with weight 1 gives the grid all the vertical space below the bar.
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private class EmojiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCodes.length;
        }

        @Override
        public Object getItem(int position) {
            return mCodes[position];
        }

        @Override
        public long getItemId(int position) {
            // The code point doubles as the item id. The ranges in Emoji do not overlap, so each
            // id is unique.
            return mCodes[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is always one this adapter created, so the cast holds. Only new
            // views need their size and gravity set.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(parent.getContext());
                view.setTextSize(26);
                view.setGravity(Gravity.CENTER);
            }
            // replaceEmoji adds the emoji variation selector to set members below U+1F000, such as
            // U+263A, so they draw as emoji rather than text symbols.
            view.setText(Emoji.getInstance(getContext()).replaceEmoji(Emoji.toString(mCodes[position])));
            return view;
        }
    }
}
