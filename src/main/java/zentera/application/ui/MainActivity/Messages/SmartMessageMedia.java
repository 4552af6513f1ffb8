/*
 * Base for media messages: they always use the compact form, whose icon comes from the subclass
 * media icon.
 */
package zentera.application.ui.MainActivity.Messages;

import android.content.Context;

import org.apache.commons.lang.StringEscapeUtils;
import org.jivesoftware.smack.util.StringUtils;

public abstract class SmartMessageMedia extends SmartChatMessage {
    @Override
    public boolean isMediaMessage(){
        return true;
    }

    @Override
    public boolean requireCompactRapresentation(){
        return true;
    }

    public abstract int getMediaIconRes();

    public abstract int getMediaLabelRes();


    @Override
    public int getCompactIconRapresentation(){
        return getMediaIconRes();
    }

    @Override
    public String getCompactLabelRes(Context context){
        // Shows the text with Java escape sequences undone, or the media type label when the text
        // is empty or whitespace only.
        return (StringUtils.isNullOrEmpty(getText()) || StringUtils.isNullOrEmpty(getText().trim()))?context.getString(getMediaLabelRes()):StringEscapeUtils.unescapeJava(getText());
    }


}
