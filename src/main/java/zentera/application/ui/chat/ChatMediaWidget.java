/*
 * Abstract base for the chat media buttons. It inflates a shared icon-plus-label layout and routes
 * icon taps to the subclass's onClick. It also holds the activity and chat target that setActivity
 * and setChattable must supply before any tap.
 */
package zentera.application.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.chat.messages.Chattable;

public abstract class ChatMediaWidget extends LinearLayout implements View.OnClickListener {
    protected ImageView mIcon;
    protected ChatActivity mActivity;
    protected Chattable mChattable;

    public ChatMediaWidget(Context context, int iconResId, String label) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.chat_media_widget, this, true);
        mIcon = (ImageView) findViewById(R.id.chat_media_icon);
        mIcon.setImageResource(iconResId);
        ((TextView) findViewById(R.id.chat_media_widget_label)).setText(label);
        mIcon.setOnClickListener(this);
    }

    /**
     * This constructor inflates nothing, so subclasses that use it must inflate a layout and
     * assign mIcon themselves, or setIconColor will fail.
     */
    protected ChatMediaWidget(Context context) {
        super(context);
    }

    public void setActivity(ChatActivity a) {
        mActivity = a;
    }

    public void setChattable(Chattable chattable) {
        mChattable = chattable;
    }

    /**
     * Resolves through mActivity, so it works only after setActivity has been called.
     */
    protected String getString(int resId) {
        return mActivity.getString(resId);
    }

    /**
     * Sets the icon color.
     * @param color the color
     */
    public void setIconColor(int color) {
        mIcon.setColorFilter(color);
    }

}
