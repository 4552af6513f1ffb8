package zentera.application.emojikeyboard.emoji;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import zentera.application.emojikeyboard.ObservableLinearLayout;

/**
 * The emoji keyboard shown in a popup at the bottom of the window, in the soft keyboard's place.
 */
public class EmojiPopup extends PopupWindow {

    private EmojiPopup(EmojiKeyboardView keyboard, int height) {
        super(keyboard, ViewGroup.LayoutParams.MATCH_PARENT, height, false);
    }

    public static EmojiPopup create(Activity activity, ObservableLinearLayout layout,
                                    EmojiKeyboardView.CallBack callBack, boolean useMood) {
        EmojiPopup popup = new EmojiPopup(new EmojiKeyboardView(activity, callBack, useMood),
                layout.getKeyboardHeight());
        popup.showAtLocation(layout.getRootView(), Gravity.BOTTOM, 0, 0);
        return popup;
    }
}
