/*
 * Inflates a two-button confirmation bar into itself and forwards taps on its confirm and delete
 * wrappers to a single ButtonBarListener, as positiveAction and negativeAction. The listener is
 * set after construction, and taps that arrive while none is set are dropped.
 */
package zentera.application.gallery.images.cropper.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import zentera.application.R;

public class ConfirmButtonBar extends RelativeLayout {
    private ButtonBarListener mButtonBarListener;
    
    public ConfirmButtonBar(Context context) {
        super(context);
        init();
    }
    
    public ConfirmButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ConfirmButtonBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Every constructor ends here, so the bar is wired the same way whether it is built in code or
     * from XML. Inflating with attachToRoot true puts the layout's views inside this
     * RelativeLayout, which is why findViewById on this view finds the two wrappers.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.confirm_button_bar, this, true);
        
        LinearLayout positiveButton = (LinearLayout) findViewById(R.id.confirm_button_wrapper);
        LinearLayout negativeButton = (LinearLayout) findViewById(R.id.delete_button_wrapper);
        
        positiveButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mButtonBarListener != null) {
                    mButtonBarListener.positiveAction();
                }
            }
        });
        
        negativeButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mButtonBarListener != null) {
                    mButtonBarListener.negativeAction();
                }
            }
        });
    }
    
    /**
     * Holds one listener only: a later call replaces the earlier one, and passing null makes both
     * buttons do nothing.
     */
    public void setButtonBarListener(ButtonBarListener buttonBarListener) {
        mButtonBarListener = buttonBarListener;
    }
}
