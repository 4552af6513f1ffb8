/*
 * Vertical container that builds the chat media bar: one inner row holding the photo, video,
 * gallery, contact, PDF and timer widgets in that order. It passes setActivity and setChattable on
 * to every child and hides the timer when the chat target does not support TTL. It also gives
 * callers direct access to the photo widget's capture URI and camera launch, and to the video and
 * timer widgets.
 */
package zentera.application.ui.chat;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import zentera.application.ChatActivity;
import zentera.application.R;
import zentera.application.chat.messages.Chattable;

public class ChatMediaWidgetContainer extends LinearLayout {

    private ChatVideoWidget mChatVideoWidget;
    private ChatSelfDistructorWidget mChatSelfDistructorWidget;

    /**
     * Holds every widget placed in the row; the fan-out and lookup methods iterate this list in
     * insertion order.
     */
    private List<ChatMediaWidget> children = new ArrayList<>();

    public ChatMediaWidgetContainer(Context context) {
        super(context);
        init(context);
    }

    public ChatMediaWidgetContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatMediaWidgetContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        // A new LinearLayout defaults to horizontal orientation, so the six widgets sit side by
        // side, centered by the gravity set below.
        LinearLayout mLinearLayout = new LinearLayout(context);

        mChatVideoWidget= new ChatVideoWidget(context);
        mChatSelfDistructorWidget = new ChatSelfDistructorWidget(context);

        children.add(new ChatPhotoWidget(context));
        children.add(mChatVideoWidget);
        children.add(new ChatGalleryWidget(context));
        children.add(new ChatContactWidget(context));
        children.add(new ChatPdfWidget(context));
        children.add(mChatSelfDistructorWidget);
        mLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        for( ChatMediaWidget child : children ) {
            mLinearLayout.addView(child);
        }

        mLinearLayout.setBackgroundColor(getResources().getColor(R.color.toctocapp_white));
        mLinearLayout.setPadding(0,
                getResources().getDimensionPixelSize(R.dimen.chat_media_widget_containter_padding_top),
                0,
                getResources().getDimensionPixelSize(R.dimen.chat_media_widget_containter_padding_bottom)
        );

        addView(mLinearLayout);
    }

    public void setChattable(Chattable chattable) {
        for (ChatMediaWidget child : children) {
            child.setChattable(chattable);
        }
        // Runs after the loop so the timer's visibility follows the new chat target. A null
        // chattable throws here.
        mChatSelfDistructorWidget.setVisibility(chattable.isTTLSupported(getContext()) ? VISIBLE : GONE);
    }

    public void setActivity(ChatActivity a) {
        for (ChatMediaWidget child : children) {
            child.setActivity(a);
        }
    }

    /**
     * Returns the capture URI of the first photo widget in the list, or null when no photo file
     * has been created yet.
     */
    public Uri getChatPhotoWidgetUri(){
        for(ChatMediaWidget child : children ) {
            if(child instanceof ChatPhotoWidget){
                return ((ChatPhotoWidget)child).getUsedUri();
            }
        }

        return null;
    }

    /**
     * Starts camera capture directly. Unlike a tap on the photo icon, this path makes no
     * permission check.
     */
    public void makePhoto(){
        for(ChatMediaWidget child : children ) {
            if(child instanceof ChatPhotoWidget){
                ((ChatPhotoWidget)child).dispatchTakePictureIntent();
            }
        }
    }

    public ChatSelfDistructorWidget getChatSelfDistructorWidget(){
        return mChatSelfDistructorWidget;
    }

    public void setVideoVisibility(int value){
        // Any exception from setVisibility is caught and ignored.
        try{
            mChatVideoWidget.setVisibility(value);
        }
        catch (Exception e){

        }
    }
}
