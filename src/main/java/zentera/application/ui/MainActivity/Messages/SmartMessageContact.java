/*
 * Shared-contact message: it always uses the compact form, with a person icon and the contact
 * label shown instead of the message text.
 */
package zentera.application.ui.MainActivity.Messages;

import android.content.Context;

import zentera.application.R;

public class SmartMessageContact extends SmartChatMessage {
    @Override
    public boolean requireCompactRapresentation(){
        return true;
    }

    @Override
    public  int getCompactIconRapresentation(){
        return R.drawable.ic_person_white_48dp;
    }

    @Override
    public String getCompactLabelRes(Context context){
        return context.getString(R.string.contact);
    }
}
