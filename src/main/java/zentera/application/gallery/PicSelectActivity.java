/*
 * Shows a set of picked images for review before they are returned to the caller: a strip of
 * square thumbnails in mGalleryLayout mirrors a ViewPager of large previews, and both are built
 * from mGalleryItemInfos, so index i is thumbnail i and page i. The user can caption each image,
 * with an emoji popup toggled against the soft keyboard, crop or edit a lone image, delete the
 * current one, or go back to GalleryActivity to add more. Each of those actions hands the list or
 * one item to another activity, and onActivityResult rebuilds the views from the reply. Confirm
 * packs the items into the result and empties the list; any other final exit lets onDestroy delete
 * the edited copies still listed.
 */
package zentera.application.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringEscapeUtils;

import zentera.application.ActivitiesContract;
import zentera.application.GalleryActivity;
import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.emojikeyboard.MoodEditText;
import zentera.application.emojikeyboard.ObservableLinearLayout;
import zentera.application.emojikeyboard.emoji.Emoji;
import zentera.application.emojikeyboard.emoji.EmojiKeyboardView;
import zentera.application.emojikeyboard.emoji.EmojiPopup;
import zentera.application.emojikeyboard.emoji.SoftKeyboardStateWatcher;
import zentera.application.gallery.utils.GalleryItemInfo;
import zentera.application.mood.MoodManager;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Images.ImageManager;
import zentera.application.utilis.Log;
import zentera.application.utilis.Utils;

/**
 * Also listens for emoji data loading, clicks on the emoji toggle button, and soft keyboard
 * open/close events, which together decide the toggle's icon and whether the emoji popup is shown.
 */
public class PicSelectActivity extends ZenteRaActivity implements Emoji.EmojiCallback, View.OnClickListener, SoftKeyboardStateWatcher.SoftKeyboardStateListener{

    private static final String TAG = "PicSelectActivity";

    /**
     * Holds one thumbnail per listed item, in list order, optionally followed by the add tile as
     * its last child; code that maps a tapped child to a page relies on this order.
     */
    private LinearLayout mGalleryLayout;
    /**
     * Shared by the strip, the pager adapter and every action; it is replaced wholesale on restore
     * and on a gallery result, so code must re-read the field rather than keep a reference.
     */
    private ArrayList<GalleryItemInfo> mGalleryItemInfos = new ArrayList<GalleryItemInfo>();
    private ViewPager mViewPager;

    /**
     * Filled by instantiateItem and emptied by destroyItem, keyed by pager position, so initList
     * can reuse a page the pager already shows instead of inflating a new one.
     */
    private Map<Integer, View> imageViewMap = new ConcurrentHashMap<Integer, View>();
    private ImagePagerAdapter mPageAdapter = new ImagePagerAdapter();
    private MyPageChangeListener mPageChangeListener = new MyPageChangeListener();


    /**
     * Target size for the large preview bitmaps, computed once in onCreate as a fifth of the
     * screen minus a margin.
     */
    private int requiredHeight;
    private int requiredWidth;


    private MenuItem deleteMenuItem;
	private MenuItem filterMenuItem;
    private MenuItem cutMenuItem;

    /**
     * Both point at the controls of the page currently shown and are re-bound on every page change
     * and when updateView refreshes the current page.
     */
    private ImageView emojiOpenClose;
    private MoodEditText emojiResultView;
    /**
     * Used only for the first count shown by updateView; the caption listener reads the same
     * resource again on each edit.
     */
    private int captionMaxLenght;


    /**
     * Non-null exactly while the popup is on screen; the dismiss listener and dissmissEmojiPopup
     * both reset it, and several checks treat it as the "popup open" flag.
     */
    private EmojiPopup emojiPopup;
    private SoftKeyboardStateWatcher mSoftKeyboardStateWatcher;
    private Emoji emoji;
    private ObservableLinearLayout mLayout;

    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);


        setContentView(R.layout.selected_images_layout);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(null);

        // An alpha of 128 out of 255 makes the action bar background half transparent over the
        // preview.
        Drawable defaultDrawable = new ColorDrawable(getResources().getColor(R.color.toctocapp_black));
        defaultDrawable.setAlpha(128);

        mActionBar.setBackgroundDrawable(defaultDrawable);

        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        captionMaxLenght = getResources().getInteger(R.integer.chat_caption_max_lenght);
        // For example, on a 1080 x 1920 screen with a 30 px margin dimension, the height is (1920
        // - 30) / 5 = 378 and the width is (1080 - 30) / 5 = 210 pixels.
        requiredHeight = (int)((float)(screenSize.y- getResources().getDimensionPixelSize(R.dimen.dp10)) / 5.0);
        requiredWidth = (int)((float)(screenSize.x - getResources().getDimensionPixelSize(R.dimen.dp10)) / 5.0);

        mViewPager = (ViewPager)findViewById(R.id.my_images_view_pager);
        mGalleryLayout = (LinearLayout)findViewById(R.id.gallery_layout);
        mLayout = (ObservableLinearLayout) findViewById(R.id.observable_layout);
        // Failing fast here gives a clear message instead of a null pointer later in the emoji
        // popup or the keyboard watcher, which need these views.
        if(mLayout == null){

            throw new IllegalStateException("ObservableLinearLayout with id observable_layout is required");
        }
        View rooView = findViewById(R.id.activity_root_view);

        if(rooView == null){

            throw new IllegalStateException("Root view with id activity_root_view is required");
        }

        // The watcher reports keyboard changes through onSoftKeyboardOpened and
        // onSoftKeyboardClosed, which set the toggle icon.
        mSoftKeyboardStateWatcher = new SoftKeyboardStateWatcher(rooView );
        mSoftKeyboardStateWatcher.addSoftKeyboardStateListener(this);


        mViewPager.setAdapter(mPageAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);

        
        // Only a fresh launch reads the selection from the intent; a recreated screen takes back
        // the list it saved.
        if(savedInstance == null){

            Parcelable[] parcelables = getIntent().getParcelableArrayExtra("selected-images-gallery-infos");
            for(int i = 0; i < parcelables.length; i++){
                mGalleryItemInfos.add((GalleryItemInfo) parcelables[i]);
            }

            initList(mViewPager.getCurrentItem());
            // A single item flagged circular goes straight to the crop screen; its result comes
            // back through cutResult.
            if(mGalleryItemInfos.size() == 1 && mGalleryItemInfos.get(0).circular){

                cutAction();

            }
        } else {

            mGalleryItemInfos = savedInstance.getParcelableArrayList("selected-images-gallery-infos");
            initList(mViewPager.getCurrentItem());
        }

        makeEmoji(this);

    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // Menu items are null until onCreateOptionsMenu has run, and updateOptionsMenu checks for
        // that.
        updateOptionsMenu();
    }



    @SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case ActivitiesContract.CUSTOM_GALLERY_REQUEST_CODE:
                if(resultCode == RESULT_OK) {

                
                    // The gallery returns the full new selection, already including the items
                    // passed to it by addAction, so the old list is replaced rather than merged.
                    mGalleryItemInfos =
                            data.<GalleryItemInfo>getParcelableArrayListExtra("selected-images-gallery-infos");
                    initList(mViewPager.getCurrentItem());

                }
                break;


            case ActivitiesContract.CUT_IMAGE_REQUEST_CODE:
                if(resultCode == RESULT_OK) {

                    // The crop screen sends back the edited item and the index sent by cutAction;
                    // cutResult copies only its modifiedPath onto the listed item.
                    GalleryItemInfo item = (GalleryItemInfo) data.getParcelableExtra("selected-images-gallery-infos");
                    int position = data.getIntExtra("in-list-position", 0);

                    cutResult(item, position);
                }
                break;

            case ActivitiesContract.EDIT_IMAGE_REQUEST_CODE:
                if(resultCode == RESULT_OK) {

                    GalleryItemInfo item = (GalleryItemInfo) data.getParcelableExtra("selected-images-gallery-infos");
                    int position = data.getIntExtra("in-list-position", 0);

                    cutResult(item, position);

                } else {

                    // On a cancelled edit, this keeps every listed item and only resets
                    // modifiedPath where the edited file has gone.
                    EditNegativeResult(data);
                }
                break;



        }
    }

    /**
     * Returns the items whose fixed flag is set, in list order, in a new list; an empty list
     * yields an empty result.
     */
    private List<GalleryItemInfo> SaveFixedElements() {
        List<GalleryItemInfo> fixedItems = new ArrayList<GalleryItemInfo>();
        for(GalleryItemInfo item: mGalleryItemInfos){
            if(item.fixed){
                fixedItems.add(item);
            }
        }

        return fixedItems;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selected_images_menu, menu);

        // The edit and cut items appear only with at most one image, and delete only with more
        // than one, so exactly one of the two groups is visible.
        filterMenuItem = menu.findItem(R.id.images_list_menu_edit);
        filterMenuItem.setVisible(canShowFilters());

        cutMenuItem = menu.findItem(R.id.images_list_menu_cut);
        cutMenuItem.setVisible(canShowFilters());

		deleteMenuItem = menu.findItem(R.id.images_list_menu_delete_item);
		deleteMenuItem.setVisible(canShowDelete());

		filterMenuItem.setVisible(canShowFilters());

        // Repeats the visibility rule through the shared helper so the menu and later refreshes
        // follow the same logic.
        updateOptionsMenu();
        return super.onCreateOptionsMenu(menu);
    }

	@SuppressLint("NewApi")
	private void updateOptionsMenu() {
		// Both items are null before the menu is inflated, for example when onResume runs first.
		if(deleteMenuItem != null)
			deleteMenuItem.setVisible(canShowDelete());

		if(filterMenuItem != null)
			filterMenuItem.setVisible(canShowFilters());

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if(item.getItemId() == android.R.id.home) {
            finish();
            result = true;

        } else {

            if(item.getItemId() == R.id.images_list_menu_cut) {

                cutAction();


            } else if(item.getItemId() == R.id.images_list_menu_edit) {

                editImageAction();

            } else if(item.getItemId() == R.id.images_list_menu_confirm) {

                confirmAction();

            } else if(item.getItemId() == R.id.images_list_menu_delete_item) {

                deleteAction();
            }

            // Every action other than home still returns the superclass's answer, including
            // confirm, which has already called finish.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Closes the emoji popup so it does not stay attached to a window that is leaving the
        // screen.
        dissmissEmojiPopup();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key used by the intent extras, and read back in onCreate when the
        // screen is recreated.
        outState.putParcelableArrayList("selected-images-gallery-infos", mGalleryItemInfos);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Every item still listed here has its edited copy on disk removed, unless the screen is
        // only recreated for a configuration change and takes the list back. Items given back by
        // confirmAction escape this, because that method empties the list.
        if(isChangingConfigurations())
            return;
        for(GalleryItemInfo item: mGalleryItemInfos){

            if(item.modifiedPath != null){

                File file = new File(item.modifiedPath.getPath());
                if(file.exists()){

                    file.delete();
                }
            }
        }
    }

    private void confirmAction() {

        ArrayList<GalleryItemInfo> outList = new ArrayList<GalleryItemInfo>();
        for(GalleryItemInfo item: mGalleryItemInfos){

            // The large bitmaps are only screen-side caches; recycling them before the items are
            // parceled keeps them out of the result.
            if(item.largeImage != null) {
                item.largeImage.recycle();
                item.largeImage = null;
            }
            outList.add(item);
        }

        Intent outIntent = new Intent();
        // Sent as an array, the same form onCreate reads from its own launch intent.
        outIntent.putExtra("selected-images-gallery-infos", outList.toArray(new GalleryItemInfo[outList.size()]));

        setResult(RESULT_OK, outIntent);

        // Emptying the list stops onDestroy from deleting the edited files that the caller now
        // receives.
        mGalleryItemInfos.clear();
        mPageAdapter.notifyDataSetChanged();

        finish();
	}

    private void cutResult(GalleryItemInfo item, int position) {

        // A negative index is logged and ignored; an index past the end throws inside the try
        // below and is only printed.
        if(position < 0) {

            Log.e(TAG, "cutResult invalid position " + position);
            return;
        }

        try {
            // The old thumbnail is removed first so the rebuilt one can be inserted at the same
            // child index.
            mGalleryLayout.removeViewAt(position);

            GalleryItemInfo oldItem = mGalleryItemInfos.get(position);
            // Only the new path is taken from the result, so the caption and flags of the listed
            // item are kept.
            oldItem.modifiedPath = item.modifiedPath;
            // Dropping the cached bitmap makes updateView reload the preview from the new
            // modifiedPath.
            if(oldItem != null && oldItem.largeImage != null){

                oldItem.largeImage.recycle();
                oldItem.largeImage = null;
                System.gc();
            }

            // Reads the edited image through modifiedPath and puts its thumbnail back at position.
            addItemToScrollView(oldItem, position);

            mPageAdapter.notifyDataSetChanged();

            try{

                // Highlights the rebuilt thumbnail as selected; a missing child or wrapper is
                // ignored.
                View curentThumb = mGalleryLayout.getChildAt(position);
                View wr = curentThumb.findViewById(R.id.image_wrapper);
                wr.setBackgroundColor(getResources().getColor(R.color.toctocapp_orange));


            } catch (Exception ex) {

            }
            Log.d(TAG, "cutResult after notifyDataSetChanged");

        } catch (Exception e){

            e.printStackTrace();
        }
	}

    private void EditNegativeResult(Intent intent) {

        // Clearing modifiedPath when its file is gone makes the thumbnail and preview fall back to
        // the original path.
        for(GalleryItemInfo item: mGalleryItemInfos){

            if(item.modifiedPath != null) {

                File file = new File(item.modifiedPath.getPath());
                if (!file.exists()) {

                    item.modifiedPath = null;
                }
            }
        }
    }



    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) { }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) { }

        @Override
        public void onPageSelected(int position) {

            RelativeLayout relativeLayout;
            // The loop stops before the last child, the slot taken by the add tile when it is
            // present, and colours only the selected thumbnail orange.
            for(int i = 0; i < mGalleryLayout.getChildCount() - 1; i++){

                relativeLayout = (RelativeLayout) mGalleryLayout.getChildAt(i).findViewById(R.id.image_wrapper);
                relativeLayout.setBackgroundColor(getResources().getColor((i == position) ? R.color.toctocapp_orange : R.color.toctocapp_black));
            }

            // Refreshes the newly selected page, whose caption and controls may not be bound yet.
            mPageAdapter.notifyDataSetChanged();


            // With the keyboard up, this closes the popup and hides the keyboard from each page's
            // caption so it does not carry over to the new page.
            if(mSoftKeyboardStateWatcher.isSoftKeyboardOpened()){

                for(GalleryItemInfo item: mGalleryItemInfos){

                    EditText text  = null;
                    if(item.view != null){

                        text = (EditText) item.view.findViewById(R.id.emoji_result_view);
                    }

                    dissmissEmojiPopup();
                    Utils.hideKeyboard(text);
                }

            }
            try{

                // Re-binds the emoji toggle and the caption it writes to to the selected page; a
                // page without a view is ignored.
                setEmojiResultView((MoodEditText) mGalleryItemInfos.get(position).view.findViewById(R.id.emoji_result_view));
                setEmojiOpenClose((ImageView) mGalleryItemInfos.get(position).view.findViewById(R.id.open_keyboard_button));
            } catch (Exception ex){

            }

        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            return mGalleryItemInfos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity is the
            // test.
            return view == (View) object;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            GalleryItemInfo item = mGalleryItemInfos.get(position);
            View view = null;
            // initList gives every item a view beforehand, so this inflation is a fallback for an
            // item that has none.
            if(item.view != null){

                view = item.view;

            } else {

                view = getLayoutInflater().inflate(R.layout.selected_images_pager_item, null);
            }

            try {

                updateView(view, position);
                container.addView(view);
                // Recording the view lets a later initList hand the same view back to the item at
                // this index.
                imageViewMap.put(position, view);

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } catch (Exception e){

                e.printStackTrace();
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // After a delete the pager may destroy a position that no longer exists, so the bitmap
            // is recycled only for an index still in range.
            if(position < mGalleryItemInfos.size()){

                if(mGalleryItemInfos.get(position).largeImage != null){

                    mGalleryItemInfos.get(position).largeImage.recycle();
                    mGalleryItemInfos.get(position).largeImage = null;
                    System.gc();
                }
            }
            imageViewMap.remove(position);
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {

            // PagerAdapter's default getItemPosition keeps existing pages as they are, so the base
            // call alone would not redraw them; this refreshes the current page by hand first, and
            // only if the current index is still in the list.
            if(mViewPager.getCurrentItem() < mGalleryItemInfos.size()){

                View view = mGalleryItemInfos.get(mViewPager.getCurrentItem()).view;
                try {
                    updateView(view, mViewPager.getCurrentItem());
                }catch (FileNotFoundException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();

                }catch (Exception e){

                    e.printStackTrace();
                }
            }

            super.notifyDataSetChanged();
        }
    }

    @Override
    public void loaded() {

        // Runs as the emoji callback once the emoji data is ready, and makes the toggle usable if
        // a page has already bound it.
        if(emojiOpenClose != null){

            emojiOpenClose.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == emojiOpenClose.getId()){

            // The toggle cycles: with the popup open it closes it; with the keyboard closed it
            // opens the keyboard; with the keyboard open it shows the popup.
            if(emojiPopup != null){

                dissmissEmojiPopup();

            }else {

                // The first tap only brings up the keyboard, with the cursor at the end of the
                // caption; a tap while it is open shows the popup.
                if (!mSoftKeyboardStateWatcher.isSoftKeyboardOpened()){

                    Utils.showKeyboard(emojiResultView);
                    emojiResultView.requestFocus();
                    emojiResultView.setSelection(emojiResultView.getText().length());

                } else {

                    if(!emojiResultView.hasFocus()){

                        emojiResultView.requestFocus();
                        emojiResultView.setSelection(emojiResultView.getText().length());
                    }

                    emojiOpenClose.setImageResource(R.drawable.ic_keyboard_white_48dp);

                    // The popup is anchored to the observable layout, and its callbacks edit
                    // whichever caption emojiResultView points at when they fire.
                    emojiPopup = EmojiPopup.create(this, mLayout, new EmojiKeyboardView.CallBack() {

                        @Override
                        public void backspaceClicked() {

                            // Sends a real delete key so the text field handles backspace as it
                            // would a keyboard press, including over a selection.
                            emojiResultView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        }

                        @Override
                        public void emojiClicked(long code) {

                            String strEmoji = String.valueOf(emoji.replaceEmoji(Emoji.toString(code)));
                            // getSelectionStart and getSelectionEnd return -1 without a cursor,
                            // hence the clamp to 0, and min/max handle a selection made backwards;
                            // for example, a selection from 5 back to 2 replaces characters 2 to 5
                            // with the emoji.
                            int start = Math.max(emojiResultView.getSelectionStart(),0);
                            int end = Math.max(emojiResultView.getSelectionEnd(),0);
                            emojiResultView.getText().replace(Math.min(start, end), Math.max(start, end),strEmoji,0,strEmoji.length());

                        }

                        @Override
                        public void moodClicked(MoodManager.Moods mood) {

                        }

                        @Override
                        public void stickerCLicked(String stickerIndex) {

                        }
                    }, false);

                    // Clears the field on every dismiss, including ones the popup triggers itself,
                    // and shows the smiley if the keyboard is still up or the keyboard icon if it
                    // is not.
                    emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {

                            emojiPopup = null;
                            if(mSoftKeyboardStateWatcher.isSoftKeyboardOpened()){

                                emojiOpenClose.setImageResource(R.drawable.ic_sentiment_satisfied_white_48dp);
                            }
                            else{

                                emojiOpenClose.setImageResource(R.drawable.ic_keyboard_white_48dp);
                            }
                        }
                    });

                    assert(emojiPopup != null);
                }
            }
        }
    }

    public boolean dissmissEmojiPopup(){

        // Returns whether a popup was actually closed, so callers can tell whether the call did
        // anything.
        if(emojiPopup == null){

            return false;
        }

        emojiPopup.dismiss();
        emojiPopup = null;

        return true;
    }

    private void makeEmoji(Emoji.EmojiCallback callback){

        emoji = Emoji.getInstance(this);
        emoji.makeEmoji(callback);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the emoji popup; the next one leaves the screen.
        if(isEmojiAttached()){

            dissmissEmojiPopup();

        } else {

            super.onBackPressed();
        }
    }


    public boolean isEmojiAttached(){

        return emojiPopup != null;
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {

        // The smiley icon means a tap will open the popup, so it is shown only while the popup is
        // not already on screen.
        if(!isEmojiAttached()){

            if(emojiOpenClose != null){

                emojiOpenClose.setImageResource(R.drawable.ic_sentiment_satisfied_white_48dp);
            }
        }
    }

    @Override
    public void onSoftKeyboardClosed() {

        if(emojiOpenClose != null){

            emojiOpenClose.setImageResource(R.drawable.ic_keyboard_white_48dp);
        }
    }

    /**
     * Starts from the keyboard icon and switches to the smiley only when the keyboard is up with
     * no popup, matching the rule used by the keyboard callbacks.
     */
    protected synchronized void setEmojiOpenClose(ImageView view){

        emojiOpenClose = view;
        if(emojiOpenClose != null) {

            emojiOpenClose.setImageResource(R.drawable.ic_keyboard_white_48dp);

            if (mSoftKeyboardStateWatcher.isSoftKeyboardOpened() && !isEmojiAttached()) {

                emojiOpenClose.setImageResource(R.drawable.ic_sentiment_satisfied_white_48dp);
            }
            emojiOpenClose.setOnClickListener(this);
        }
    }

    protected synchronized void setEmojiResultView(MoodEditText view) {

        emojiResultView = view;
    }


    private void initList(int positionWhichStayed) {

        boolean canAddOthers = true;

        // Rebuilds the strip from scratch; thumbnails are appended in list order so child index
        // equals list index.
        mGalleryLayout.removeAllViews();
        mPageAdapter.notifyDataSetChanged();
        int position = 0;
		for(GalleryItemInfo item: mGalleryItemInfos){

            addItemToScrollView(item, position);

            // Reuses the view the pager already shows at this index so the displayed page and
            // item.view stay the same object.
            item.view = imageViewMap.containsKey(position) ? imageViewMap.get(position) :
                    getLayoutInflater().inflate(R.layout.selected_images_pager_item, null);
            ++position;

            // A single item with canAdd false hides the add tile for the whole set.
            canAddOthers &= item.canAdd;
		}

        // Clamps the index to the last thumbnail; for example, after deleting the third of three
        // items, index 2 becomes 1.
        while (positionWhichStayed >= mGalleryLayout.getChildCount())
            --positionWhichStayed;
        mGalleryLayout.getChildAt(positionWhichStayed).findViewById(R.id.image_wrapper).
                setBackgroundColor(getResources().getColor(R.color.toctocapp_orange));

		mPageAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(positionWhichStayed);

        mPageAdapter.notifyDataSetChanged();


        // The add tile goes last so the loops that stop before the last child skip it.
        if(canAddOthers){

            insertAddItemToScroolView();

        }
	}

	private boolean canShowFilters() {
	    // A null list counts as "at most one image" here, the exact opposite of canShowDelete.
	    return mGalleryItemInfos == null ||
                mGalleryItemInfos.size() <= 1;
	}

	private boolean canShowDelete(){

        // More than one image is required, so a delete can never leave the list empty.
        return mGalleryItemInfos != null &&
		mGalleryItemInfos.size() > 1;
	}

	private void insertAddItemToScroolView() {
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.selected_images_add_layout, null);

        view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                addAction();
			}
		});

		// INVISIBLE rather than GONE keeps the tile's space in the strip while it cannot be
		// tapped.
		if(!canAdd) {
            view.setVisibility(View.INVISIBLE);
		}
        mGalleryLayout.addView(view);
	}



	private boolean canAdd = true;

	private void addAction() {
		// The current items, including captions and edited paths, are sent to the gallery so it
		// can show them as already selected.
		ArrayList<GalleryItemInfo> existingPaths = new ArrayList<GalleryItemInfo>();
		for(GalleryItemInfo item: mGalleryItemInfos){
            existingPaths.add(item);

            Log.d(TAG, "addAction path " + item.path);
        }

        Intent i = new Intent(this, GalleryActivity.class);
        i.putExtra("allow-videos", false);
        i.putExtra("allow-images", true);
        i.putExtra("allow-multi-selection", true);
        i.putParcelableArrayListExtra("selected-images-gallery-infos", existingPaths);

        startActivityForResult(i, ActivitiesContract.CUSTOM_GALLERY_REQUEST_CODE);
	}

    private void addItemToScrollView(GalleryItemInfo item, int position) {
        try {

            // Prefers the edited copy, so the thumbnail always shows the latest crop or edit; on
            // any failure no thumbnail is inserted.
            Bitmap bm = ImageManager.ReadSquareImage(this,
                    (item.modifiedPath != null) ? item.modifiedPath: item.path,getResources().getDimensionPixelSize(R.dimen.selected_images_small_thumb));
            mGalleryLayout.addView(getViewForImageInScrollView(bm, position), position);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private View getViewForImageInScrollView(Bitmap bm, int position) {
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.selected_images_small_thumb_layout, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
		if(bm != null) {

            if(bm.isRecycled()){

                Log.e(TAG, "getViewForImageInScrollView isRecycled image");
            }
			imageView.setImageBitmap(bm);
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mPageAdapter.notifyDataSetChanged();
				// Finds the tapped thumbnail's index among the children before the add tile and
				// shows the matching page.
				for(int i = 0; i < mGalleryLayout.getChildCount() - 1; i++){

					if(v == mGalleryLayout.getChildAt(i)){

						mViewPager.setCurrentItem(i);
						return;
					}
				}
			}
		});

		return view;
	}

    private void updateView(View view, int position) throws FileNotFoundException, IOException {
        Log.d(TAG, "updateView position " + position + " view  " + view);

        ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        MoodEditText caption = (MoodEditText) view.findViewById(R.id.emoji_result_view);

        TextView captionCount = (TextView) view.findViewById(R.id.image_caption_count);

        GalleryItemInfo item = mGalleryItemInfos.get(position);
        LinearLayout infoContainer = (LinearLayout) view.findViewById(R.id.image_info_containter);

        Uri uri = null;
        if(item.modifiedPath != null) {

            uri = item.modifiedPath;
        }else{

            uri = item.path;
        }

        // The assignment inside the condition loads and caches the bitmap only when no cache
        // exists; if loading returns null, the image view keeps whatever it showed before.
        if(item.largeImage != null || (item.largeImage = ImageManager.readImage(this, uri, requiredWidth, requiredHeight)) != null) {
            Log.d(TAG, "updateView largeImage is rec " + item.largeImage.isRecycled());
            imageView.setImageBitmap(item.largeImage);
        }


        // A reused page drops the listener of the item it showed before, so edits reach this item
        // alone.
        caption.removeTextChangedListener((TextWatcher) caption.getTag());
        CaptionTextChangeListener captionListener = new CaptionTextChangeListener(caption, captionCount, item);
        caption.setTag(captionListener);
        caption.addTextChangedListener(captionListener);
        // setText fires the new listener, which stores the text back into item.caption and may
        // trim it to the limit.
        caption.setText((item.caption != null) ? item.caption : "");
        // This overwrites the listener's count with the raw length, which can differ from the
        // escaped length the listener shows after the next edit.
        captionCount.setText(caption.length() + "/" + captionMaxLenght);

        // Only the page currently in view owns the shared emoji controls.
        if(position == mViewPager.getCurrentItem()){

            setEmojiOpenClose((ImageView) view.findViewById(R.id.open_keyboard_button));
            setEmojiResultView(caption);
        }

        // The caption area is only ever hidden here, never shown again, so a reused view keeps
        // whatever visibility it was given before.
        if(!item.showCaption){

            infoContainer.setVisibility(View.GONE);

        }
        Log.d(TAG, "updateView end");

    }

    private class CaptionTextChangeListener implements TextWatcher {

        private EditText mEditText;
        private TextView mCaptionCount;
        private GalleryItemInfo item;

        public CaptionTextChangeListener(EditText editText,  TextView captionCount, GalleryItemInfo galleryItemInfo){

            mEditText = editText;
            mCaptionCount = captionCount;
            item = galleryItemInfo;
        }
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            String escap  = StringEscapeUtils.escapeJava(s.toString());
            int lenEsc = escap.length();
            mCaptionCount.setText(lenEsc + "/" + getResources().getInteger(R.integer.chat_caption_max_lenght));
            item.caption = s.toString();

            // Over the limit: drop the text just inserted
            if(lenEsc > getResources().getInteger(R.integer.chat_caption_max_lenght)){

                // For example, with a limit of 10 and an escaped length of 8, pasting "abc" at
                // start 3 gives count 3 and length 11, so characters 3 to 6 are cut and the
                // previous text comes back; the start-0 branch produces the same result.
                String ss = s.toString();
                String composedString;
                if(start == 0){
                    composedString = ss.substring(count);
                }else {
                    composedString = ss.substring(0, start) + ss.substring(start + count);
                }

                // setText calls onTextChanged again with start 0 and count equal to the whole
                // length, which updates item.caption and the counter; if that text is still over
                // the limit, the nested call empties the field.
                mEditText.setText(composedString);


            }

        }
    }

    private void editImageAction() {

        GalleryItemInfo selectedItem = null;

        // The edit action is only visible with at most one image, so the first item is the one on
        // screen; no position is sent, and the result handler falls back to 0.
        selectedItem = mGalleryItemInfos.get(0);

        Intent intent = new Intent(PicSelectActivity.this, EditImageActivity.class);
        intent.putExtra("selected-images-gallery-infos", selectedItem);

        startActivityForResult(intent, ActivitiesContract.EDIT_IMAGE_REQUEST_CODE);
    }

	private void deleteAction(){

        int currentItem = mViewPager.getCurrentItem();

        // Delete is shown only with more than one image, so at least one item remains afterwards.
        GalleryItemInfo selectedItem = mGalleryItemInfos.remove(currentItem);
        if(selectedItem.modifiedPath != null){

            // The edited copy is removed now because onDestroy only cleans up items still in the
            // list.
            FileSystemUtils.removeFile(this, selectedItem.modifiedPath);
        }
        // The bitmap is only dereferenced, not recycled, because the pager page being torn down
        // may still be drawing it.
        selectedItem.largeImage = null;
        System.gc();

        mGalleryLayout.removeViewAt(currentItem);
        mPageAdapter.notifyDataSetChanged();
        // initList clamps the kept index, so deleting the last item selects the new last one.
        initList(currentItem);

        // Going from two images to one swaps the delete item for the edit item.
        updateOptionsMenu();
	}

    private void cutAction() {

        // The index travels with the item and comes back as "in-list-position", so cutResult can
        // replace the right thumbnail.
        int selectedImage = mViewPager.getCurrentItem();
        GalleryItemInfo selectedItem = null;

        selectedItem = mGalleryItemInfos.get(selectedImage);

        Intent intent = new Intent(PicSelectActivity.this, CutImageActivity.class);
        intent.putExtra("in-list-position", selectedImage);
        intent.putExtra("selected-images-gallery-infos", selectedItem);

        startActivityForResult(intent, ActivitiesContract.CUT_IMAGE_REQUEST_CODE);
    }
}
