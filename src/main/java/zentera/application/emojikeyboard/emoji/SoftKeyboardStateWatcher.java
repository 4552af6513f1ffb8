package zentera.application.emojikeyboard.emoji;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the soft keyboard opens or closes over the watched root view, judged
 * from how much of the window the visible frame leaves out.
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);
        void onSoftKeyboardClosed();
    }

    private final View mRootView;
    private final List<SoftKeyboardStateListener> mListeners = new ArrayList<SoftKeyboardStateListener>();
    private boolean mSoftKeyboardOpened;

    public SoftKeyboardStateWatcher(View rootView) {
        mRootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        int heightDiff = mRootView.getRootView().getHeight() - visible.bottom;
        // Below 100dp the difference is a navigation bar, not a keyboard.
        boolean opened = heightDiff > 100 * mRootView.getResources().getDisplayMetrics().density;
        if (opened != mSoftKeyboardOpened) {
            mSoftKeyboardOpened = opened;
            for (SoftKeyboardStateListener listener : new ArrayList<SoftKeyboardStateListener>(mListeners)) {
                if (opened) {
                    listener.onSoftKeyboardOpened(heightDiff);
                } else {
                    listener.onSoftKeyboardClosed();
                }
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.add(listener);
    }

    public boolean isSoftKeyboardOpened() {
        return mSoftKeyboardOpened;
    }
}
