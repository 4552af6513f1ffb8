/*
 * Unwraps URL messages whose text is a JSON object: setText stores the JSON_BODY field when
 * present, and otherwise, or when parsing throws, stores the raw text.
 */
package zentera.application.ui.MainActivity.Messages;

import org.json.JSONObject;

import zentera.application.chat.messages.ChatMessageURL;

public class SmartChatMessageUrl extends SmartChatMessage {

    @Override
    public void setText(String text){
        try {
            JSONObject jsonObject = new JSONObject(text);
            if (jsonObject.has(ChatMessageURL.JSON_BODY))
                super.setText(jsonObject.getString(ChatMessageURL.JSON_BODY));
            else
                super.setText(text);
        } catch (Exception e) {
            super.setText(text);
        }
    }
}
