/*
 * Maps a MediaStore content URI to the matching item object through a UriMatcher on the "media"
 * authority. It handles four exact paths: image albums, video albums, images and videos. Any other
 * URI, and any exception thrown while building, gives null, and callers treat null as "draw an
 * empty view".
 */
package zentera.application.ui.gallery;

import android.app.Activity;
import android.content.UriMatcher;
import android.net.Uri;

import zentera.application.ui.Visualizable;
import zentera.application.ui.gallery.items.AlbumImages;
import zentera.application.ui.gallery.items.AlbumVideo;
import zentera.application.ui.gallery.items.Image;
import zentera.application.ui.gallery.items.Video;

public class VisualizableFacotory {
	public final static String SLASH_AUTHORITY = "content://media/";
	public final static String ALBUM_IMAGES_PATH = "external/images/album";
	public final static String ALBUM_VIDEO_PATH = "external/video/album";
	private static final int URI_ROOT_CODE = 0x0000000;
	private static final int URI_ALBUM_IMAGES = 0x0000001;
	private static final int URI_ALBUM_VIDEO = 0x0000002;
	private static final int URI_IMAGE = 0x0000003;
	private static final int URI_VIDEO = 0x0000004;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI("media", ALBUM_IMAGES_PATH, URI_ALBUM_IMAGES);
		sUriMatcher.addURI("media", ALBUM_VIDEO_PATH, URI_ALBUM_VIDEO);
		sUriMatcher.addURI("media", "external/images/media", URI_IMAGE);
		sUriMatcher.addURI("media", "external/video/media", URI_VIDEO);
	}

	public static Visualizable build(Activity activity, Uri uri) {
		Visualizable mVisualizable = null;
		try {
			int uriMath = sUriMatcher.match(uri);

			switch (uriMath) {
				case URI_ALBUM_IMAGES:
					mVisualizable = new AlbumImages(activity, uri);
					break;
				case URI_ALBUM_VIDEO:
					mVisualizable = new AlbumVideo(activity, uri);
					break;
				case URI_IMAGE:
					mVisualizable = new Image(activity, uri);
					break;
				case URI_VIDEO:
					mVisualizable = new Video(activity, uri);
					break;
				default:
					break;
			}
		} catch (Exception e) {
		}

		return mVisualizable;
	}

}
