/*
 * Turns the emoji edit text into a one-mood field. setMood clears the text, inserts the mood's
 * icon as an image span followed by " ~ label ", then swaps in a filter that drops typed
 * insertions. isMood is raised during that rewrite so onTextChanged does not take it for a user
 * edit. Any later change, such as a deletion the filter still lets through, resets the mood to
 * NONE, clears the text and restores normal input.
 */
package zentera.application.emojikeyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import zentera.application.R;
import zentera.application.mood.MoodManager;

public class MoodEditText extends EmojiconEditText {

    @SuppressWarnings("unused")
	private static final String TAG = "MoodEditText";

    private boolean isMood = false;
    private MoodManager.Moods mActualMood = MoodManager.Moods.NONE;

    /**
     * Returning an empty string replaces every inserted character with nothing, so typing is
     * blocked while a deletion, which inserts no text, still goes through.
     */
    private InputFilter[] disabledInputFilter = new InputFilter[]{new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return "";
        }
    }};

    /**
     * Returning null accepts each change as it is.
     */
    private InputFilter[] enabledInputFilter = new InputFilter[]{new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return null;
        }
    }};

    public MoodEditText(Context context) {
        super(context);
    }

    public MoodEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoodEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMood(final Context context, final MoodManager.Moods mood) {
    	
    	// Runs for a different mood, and for NONE even when NONE is already current, so a repeated
    	// NONE still clears the field.
    	if (mActualMood != null && (!mActualMood.isSame(mood) || mood.isSame(MoodManager.Moods.NONE))) {
    		
    		mActualMood = mood;
    		isMood = true;
    		
	    	if (mood.isSame(MoodManager.Moods.NONE)) {
	    		setText("");
	    		MoodEditText.this.enable(true);
	    	} else {
	    	
	    		// The filters must be open before replace and append, since both pass through the
	    		// field's filters; they are closed only after the text is built.
	    		setText("");
	    		MoodEditText.this.enable(true);
	    		Html.ImageGetter imageGetter = new Html.ImageGetter() {
	    			
	            @Override
	            public Drawable getDrawable(String source) {
	            	Drawable d = MoodEditText.this.getResources().getDrawable(mood.drawRes);
	            	int top = context.getResources().getDimensionPixelSize(R.dimen.dp20);
	            	int bottom = context.getResources().getDimensionPixelSize(R.dimen.dp20);
	            	d.setBounds(0, 0, top, bottom);
	                return d;
	            }
				};
				final Spanned cs = Html.fromHtml("<img src='" + context.getString(mood.labelRes) + "'/> ", imageGetter, null);
				final int start = getSelectionStart();
				final int end = getSelectionEnd();
				// Only the first character of the parsed HTML, the image span, replaces the
				// selection; the trailing space is not copied.
				getText().replace(Math.min(start, end), Math.max(start, end), cs, 0, 1);
	        append(" ~ " + context.getString(mood.labelRes) + " ");
	        MoodEditText.this.enable(false);
	    	}
        
        isMood = false;
    	}
    }
    
    private void enable(boolean value) {
    	if(value) {
    		setFilters(enabledInputFilter);
    	} else {
    		setFilters(disabledInputFilter);
    	}
    }
    
    public MoodManager.Moods getMood() {
    	return mActualMood;
    }
    
    @Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		
		// any user edit clears the current mood
		if (mActualMood != null && !isMood && !mActualMood.isSame(MoodManager.Moods.NONE)) {
    		// The setText below fires onTextChanged again, but by then the mood is NONE, so it
    		// does not repeat.
    		mActualMood = MoodManager.Moods.NONE;
    		setText("");
    		MoodEditText.this.enable(true);
    	}
	}
}
