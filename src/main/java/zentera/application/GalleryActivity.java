/*
 * Runs a media picker that lets the user browse the device's image and video albums from
 * MediaStore and hands the chosen items back to the calling activity as its result. onCreate reads
 * the intent flags and seeds the static selection map, then setupContentView switches between two
 * screens: the album list, a ViewPager with one grid per enabled media type fed by grouped album
 * cursors, and the content grid of the chosen album. Grid cells call albumClick or finalItemClick
 * with their item stored in the view tag. In single mode the first tap returns at once; in multi
 * mode taps toggle entries in map, the title and confirm button follow the count, and confimAction
 * returns the selected entries newest first.
 */
package zentera.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import zentera.application.gallery.utils.GalleryItemInfo;
import zentera.application.ui.gallery.GalleryAdapterVisualizable;
import zentera.application.ui.gallery.GalleryCursorAdapter;
import zentera.application.ui.gallery.items.Album;
import zentera.application.ui.gallery.items.FinaleItem;
import zentera.application.utilis.Images.ImageLoader;
import zentera.application.utilis.Log;

public class GalleryActivity extends AppCompatActivity {

    private static final String TAG = "GalleryActivity";

    private ImageLoader mImageLoader;

    /**
     * Static, so it outlives this activity instance and must be cleared when the picker leaves;
     * keyed by each item's preview Uri, and deselected items stay in it with isSeleted false, so
     * its size is not the selection count.
     */
    public static Map<Uri, GalleryItemInfo> map = new TreeMap<>();
    private GalleryInfoComparator comp = new GalleryInfoComparator();

    private ActionBar mActionBar;
    /**
     * Null while the album list is shown, set to the tapped album while its content grid is shown.
     */
    private Album selectedAlbum;

    private Cursor albumContentCursor;

    /**
     * One grouped cursor per media type, each closed before it is re-queried; a type that is never
     * queried leaves its cursor null.
     */
    private Cursor albumImagesCursor;
    private Cursor albumVideosCursor;
    private MenuItem confirmMenuItem;

    /**
     * Bit flags that can be OR-ed together; TYPE_ANY is both bits set.
     */
    private static final int TYPE_IMAGES = 1;
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_ANY = 3;

    /**
     * Page index of the album pager, kept so that coming back from an album reopens the same tab.
     */
    private int lastSelectedTab = 0;

    private boolean allowMultiSelection;

    private boolean includeImages;
    private boolean includeVideos;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.toctocapp_orange)));

        mImageLoader = new ImageLoader(GalleryActivity.this);

        // Defaults when the caller passes nothing are single selection of images only.
        allowMultiSelection = getIntent().getBooleanExtra("allow-multi-selection", false);
        includeImages = getIntent().getBooleanExtra("allow-images", true);
        includeVideos = getIntent().getBooleanExtra("allow-videos", false);

        // A previous selection passed back in is loaded into map, so those items are known before
        // the first tap and, when marked selected, count toward the limit.
        if (getIntent().hasExtra("selected-images-gallery-infos")) {
            ArrayList<GalleryItemInfo> existingPaths = getIntent().getParcelableArrayListExtra("selected-images-gallery-infos");

            for (GalleryItemInfo item : existingPaths) {
                map.put(item.path, item);
            }
        }

        lastSelectedTab = 0;

        setupContentView();
    }

    private void setupContentView() {

        // The whole layout is rebuilt on each switch, so album and content screens never coexist.
        if (selectedAlbum == null) {
            showAlbums();
        } else {
            showAlbumContent();
        }

    }

    private void showAlbums() {
        updateActionBarTitle();

        setContentView(R.layout.gallery_activity_layout);
        // For example images only gives 1, both give 3, and neither gives 0, which
        // initAlbumsCursor widens to TYPE_ANY.
        int type = (includeImages ? TYPE_IMAGES : 0) | (includeVideos ? TYPE_VIDEO : 0);
        // The cursors must exist before the adapter is set, because instantiateItem reads them
        // when the pager builds its pages.
        initAlbumsCursor(type);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new TabPagerAdapter());
        // Any exception from attaching the listener or restoring the tab is swallowed, leaving the
        // pager on its first page.
        try {
            viewPager.addOnPageChangeListener(new PageChangeListener());

            viewPager.setCurrentItem(lastSelectedTab);
        } catch (Exception e) {
        }


        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // With a single media type the pager has only one page, so the tab strip is hidden.
        tabLayout.setVisibility((!includeImages || !includeVideos) ? View.GONE : View.VISIBLE);

    }

    private void showAlbumContent() {
        updateActionBarTitle();
        setContentView(R.layout.gallery_activity_album_content_layout);

        initAlbumContentCursor();

        GridView mGridView = (GridView) findViewById(R.id.grid_view);

        // The content grid uses the same adapter class as the album pages, only fed by the album's
        // own item cursor.
        CursorAdapter mAdapter = new GalleryCursorAdapter(this, albumContentCursor, true, mImageLoader, allowMultiSelection);

        mGridView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void initAlbumContentCursor() {
        if (albumContentCursor != null) {
            albumContentCursor.close();
        }
        // Uri, projection, filter and sort order all come from the selected album, so this method
        // works the same for image and video albums.
        albumContentCursor = getContentResolver().query(selectedAlbum.getChildrenContentUri(),
                selectedAlbum.getChildrenProjection(),
                selectedAlbum.getChildrenWhereClause(),
                selectedAlbum.getChildrenWhereArgs(),
                selectedAlbum.getChildrenSortingClause()

        );
    }

    private void initAlbumsCursor(int type) {
        // A mask with neither media bit, such as 0, becomes TYPE_ANY (3) so both cursors are
        // queried; 1 or 2 pass through unchanged.
        type = (type & (TYPE_VIDEO | TYPE_IMAGES)) != 0 ? type : TYPE_ANY;


        Uri imagesAlbumUri = Uri.parse("content://media/external/images/album");
        Uri videoAlbumUri = Uri.parse("content://media/external/video/album");
        // Besides the bucket columns, each row gets a lowercased album name to group and sort by,
        // and a constant URI column holding the album Uri of its media kind.
        final String[] PROJECTION_IMAGES_BUCKET = {"_id", "bucket_id", "bucket_display_name", MediaStore.Images.Media.DATA, "datetaken",
                "lower(bucket_display_name) AS sortingField ",
                "'" + imagesAlbumUri + "' AS URI"};


        final String[] PROJECTION_VIDEO_BUCKET = {"_id", "bucket_id", "bucket_display_name", MediaStore.Video.Media.DATA, "datetaken",
                "lower(bucket_display_name) AS sortingField ",
                "'" + videoAlbumUri + "' AS URI"
        };


        // Closes the selection's parentheses so a GROUP BY clause ends up in the query
        final String BUCKET_GROUP_BY =
                "1) GROUP BY sortingField, (2";


        // Albums come out in alphabetical order of their lowercased names.
        final String BUCKET_ORDER_BY = "sortingField, MAX(datetaken) DESC";

        // Only the requested types are re-queried; the other cursor keeps its previous value.
        if ((type & TYPE_IMAGES) != 0) {
            if (albumImagesCursor != null) {
                albumImagesCursor.close();
            }
            albumImagesCursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_IMAGES_BUCKET,
                    BUCKET_GROUP_BY,
                    null,
                    BUCKET_ORDER_BY);

        }

        if ((type & TYPE_VIDEO) != 0) {
            if (albumVideosCursor != null) {
                albumVideosCursor.close();
            }
            albumVideosCursor = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_VIDEO_BUCKET,
                    BUCKET_GROUP_BY,
                    null,
                    BUCKET_ORDER_BY);
        }

        Log.d(TAG, "initAlbumsCursor end type " + type);
    }


    @Override
    public void onBackPressed() {

        // Back from an album's content returns to the album list and keeps the selection made so
        // far.
        if (selectedAlbum != null) {
            selectedAlbum = null;
            setupContentView();
        } else {
            super.onBackPressed();
            // The static map is emptied so the next launch does not inherit this session's
            // selection.
            map.clear();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {

            // The action bar up arrow behaves exactly like the back key.
            case android.R.id.home: {
                onBackPressed();
            }
            break;
            case R.id.menu_confirm: {
                confimAction();
            }
            break;
            default: {
                b = super.onOptionsItemSelected(item);
            }
            break;
        }
        return b;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = new MenuInflater(getApplication());
        inflater.inflate(R.menu.gallery_menu, menu);

        confirmMenuItem = menu.findItem(R.id.menu_confirm);

        // Sets the confirm button's visibility as soon as the menu exists; later changes come from
        // finalItemMSClick.
        setupOptionsMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cursor that was never queried is null here, and the resulting exception is swallowed,
        // as are failures on the other two.
        try {
            albumImagesCursor.close();
        } catch (Exception e) {
        }
        try {
            albumVideosCursor.close();
        } catch (Exception e) {
        }
        try {
            albumContentCursor.close();
        } catch (Exception e) {
        }

    }

    private void setupOptionsMenu() {

        if (confirmMenuItem != null) {
            // The confirm button appears only while at least one entry is selected.
            confirmMenuItem.setVisible(getSelectedCount() > 0);
        }

    }

    public void albumClick(View v) {
        try {
            // The adapter stores the bound item in the view tag; a tag that is not an Album fails
            // the cast and the click is ignored.
            GalleryAdapterVisualizable gv = (GalleryAdapterVisualizable) v.getTag();
            selectedAlbum = (Album) gv;


            setupContentView();
        } catch (Exception e) {
        }
    }

    public void finalItemClick(View v) {
        try {
            FinaleItem finalItem = (FinaleItem) v.getTag();
            // Multi-selection needs both the caller's flag and the item's consent; otherwise the
            // tap returns the item at once.
            if (allowMultiSelection && finalItem.allowMultiSelection()) {
                finalItemMSClick(finalItem);
            } else {
                finalItemSimpleClick(finalItem);
            }

            Log.d(TAG, "finalItemClick " + finalItem.getPreviewUri());

        } catch (Exception e) {
        }
    }

    private void finalItemMSClick(FinaleItem finalItem) {
        // For an entry already in the map the limit only blocks turning it on: with a limit of 10
        // and 10 selected, tapping an unselected one shows the dialog while tapping a selected one
        // drops the count to 9.
        if (map.containsKey(finalItem.getPreviewUri())) {
            GalleryItemInfo item = map.get(finalItem.getPreviewUri());

            if (!item.isSeleted && getSelectedCount() >= getResources().getInteger(R.integer.max_selectable_images)) {

                showDialog(
                        getString(R.string.attention),
                        getString(R.string.max_selectable_images, getResources().getInteger(R.integer.max_selectable_images)),
                        null,
                        getString(android.R.string.ok));

                return;
            }


            // Deselection only flips the flag and leaves the entry in the map.
            item.isSeleted = !item.isSeleted;

        } else {

            if (getSelectedCount() >= getResources().getInteger(R.integer.max_selectable_images)) {
                showDialog(
                        getString(R.string.attention),
                        getString(R.string.max_selectable_images, getResources().getInteger(R.integer.max_selectable_images)),
                        null,
                        getString(android.R.string.ok));

                return;
            }


            // An item seen for the first time enters the map already selected, with its bucket id.
            GalleryItemInfo item = new GalleryItemInfo(finalItem.getPreviewUri());
            item.isSeleted = true;
            item.bucketId = finalItem.getBucketId();
            map.put(finalItem.getPreviewUri(), item);
        }
        // The grid is redrawn so the selection marks follow the change, then the title and confirm
        // button are refreshed from the new count.
        finalItem.getCurrentAdapter().notifyDataSetChanged();
        updateActionBarTitle();
        setupOptionsMenu();
    }

    private void finalItemSimpleClick(FinaleItem finalItem) {
        // The item goes back both as the intent data and as one GalleryItemInfo under the same
        // extra key that multi-selection fills with a list.
        Intent intent = new Intent();
        intent.setData(finalItem.getPreviewUri());
        GalleryItemInfo info = new GalleryItemInfo(finalItem.getPreviewUri());
        info.bucketId = finalItem.getBucketId();
        intent.putExtra("selected-images-gallery-infos", info);
        intent.putExtra("extra-selected-type", finalItem.getSelectedType());
        setResult(RESULT_OK, intent);
        finish();
        // finish does not stop this method, so the map is still cleared afterwards.
        map.clear();
    }

    private void confimAction() {

        Intent intent = new Intent();

        ArrayList<GalleryItemInfo> infos = new ArrayList<>();

        // Only entries still flagged as selected are returned; toggled-off entries in the map are
        // skipped.
        for (Uri key : map.keySet()) {
            GalleryItemInfo item = map.get(key);

            if (item.isSeleted) {
                infos.add(item);
            }
        }

        Collections.sort(infos, new GalleryInfoComparator());


        intent.putParcelableArrayListExtra("selected-images-gallery-infos", infos);
        setResult(RESULT_OK, intent);
        finish();
        map.clear();
    }

    private void updateActionBarTitle() {
        int item = getSelectedCount();

        // The count takes precedence over the album name, which takes precedence over the generic
        // gallery title.
        if (item > 0) {
            mActionBar.setTitle(getString(R.string.n_selected, item));
        } else if (selectedAlbum != null) {
            mActionBar.setTitle(selectedAlbum.getName());
        } else {
            mActionBar.setTitle(getString(R.string.gallery));
        }

    }

    /**
     * Walks the whole map counting flagged entries, so the cost grows with every item the user has
     * ever toggled.
     */
    private int getSelectedCount() {

        int item = 0;

        for (Uri uri : map.keySet()) {
            GalleryItemInfo mItem = map.get(uri);

            if (mItem.isSeleted) {
                item++;
            }
        }

        return item;
    }

    private class GalleryInfoComparator implements Comparator<GalleryItemInfo> {
        @Override
        public int compare(GalleryItemInfo lhs, GalleryItemInfo rhs) {
            // Orders by when descending: entries with when 5 and 3 come out as 5 then 3, and equal
            // values compare as 0.
            return lhs.when > rhs.when ? -1 : (lhs.when < rhs.when) ? 1 : 0;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only the selected page matters here; the scroll callbacks are left empty.
            lastSelectedTab = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


    private class TabPagerAdapter extends PagerAdapter {

        public TabPagerAdapter() {
        }

        @Override
        public int getCount() {
            // One page per enabled media type, so 0 to 2 pages.
            int count = 0;
            if (includeImages) {
                count++;
            }

            if (includeVideos) {
                count++;
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own root view, as returned by instantiateItem.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container by hand below, which
            // destroyItem later undoes.
            View content = getLayoutInflater().inflate(R.layout.gallery_grid_page, null);
            GridView mGridView = (GridView) content.findViewById(R.id.grid_view);
            Cursor c = null;
            // With two pages, position 0 is images and 1 is videos; with one page, whichever type
            // is enabled fills it.
            if (getCount() > 1) {
                if (position == 0) {
                    c = albumImagesCursor;
                } else {
                    c = albumVideosCursor;
                }
            } else if (includeImages) {
                c = albumImagesCursor;
            } else {
                c = albumVideosCursor;
            }

            CursorAdapter mAdapter = new GalleryCursorAdapter(GalleryActivity.this, c, true, mImageLoader, allowMultiSelection);

            mGridView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            container.addView(content);
            return content;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String string;

            // Titles follow the two-page order; the tab strip that shows them is only visible when
            // both pages exist.
            switch (position) {
                case 0:
                    string = getString(R.string.photo);
                    break;
                case 1:
                    string = getString(R.string.video);
                    break;
                default:
                    string = null;
            }

            return string;
        }


    }

    /**
     * This overload and the next fill in defaults, no negative button and the standard cancel
     * label, before building the dialog.
     */
    public void showDialog(String title, String msg, DialogCallbackHandler handler, String buttonLabel) {
        showDialog(title, msg, handler, buttonLabel, false);
    }

    public void showDialog(String title, String msg, final DialogCallbackHandler handler, String buttonLabel, boolean showNegativeButton) {
        showDialog(title, msg, handler, buttonLabel, showNegativeButton, getString(R.string.cancel_button_label));
    }

    public void showDialog(String title, String msg, final DialogCallbackHandler handler, String buttonLabel, boolean showNegativeButton, String negativeLable) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        builder.setMessage(msg);

        // Not cancelable, so the dialog closes only through its buttons.
        builder.setCancelable(false);

        builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // A null handler is allowed; the button then just dismisses the dialog.
                if (handler != null) {
                    handler.positiveAction();
                }

            }

        });

        if (showNegativeButton) {
            builder.setNegativeButton(negativeLable, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    if (handler != null) {
                        handler.negativeAction();
                    }

                }

            });

        }

        AlertDialog alert = builder.create();

        alert.show();


    }

    /**
     * Callback for the dialog's buttons; negativeAction only fires when the negative button was
     * requested.
     */
    public interface DialogCallbackHandler {
        void positiveAction();

        void negativeAction();
    }

}
