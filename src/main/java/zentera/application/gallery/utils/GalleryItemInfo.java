/*
 * Holds the state of one gallery entry and passes it between Android components as a Parcelable.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them: both URIs as
 * strings, then isSeleted, caption, fixed, showCaption, circular, canAdd, when and bucketId. The
 * view and largeImage fields are never written, so a restored copy has them null. getUriForUsage
 * prefers the edited URI over the original when one is set.
 */
package zentera.application.gallery.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class GalleryItemInfo implements Parcelable {
	public boolean showCaption;
	public Uri path;
	public Uri modifiedPath;
	public boolean circular;
	public long when;
	public boolean isSeleted;
	public String caption;
	public View view;
	public Bitmap largeImage;
	public boolean fixed;
	public boolean canAdd;
	public long bucketId;

	public GalleryItemInfo(Uri path){
		this.path = path;
		modifiedPath = null;
		isSeleted = false;
		caption = null;
		largeImage = null;
		view = null;
		fixed = false;
		showCaption = true;
		circular = false;
		canAdd = true;
		// when defaults to the creation time in epoch milliseconds.
		when = System.currentTimeMillis();
		bucketId = 0;
	}

	/**
	 * A null string read here stays a null URI instead of being parsed. Reordering these reads
	 * without matching writeToParcel shifts every later field.
	 */
	protected GalleryItemInfo(Parcel in) {
		String galleryitem = in.readString();
		String modifiedGalleryitem = in.readString();
		path = galleryitem != null ? Uri.parse(galleryitem) : null;
		modifiedPath = modifiedGalleryitem != null ? Uri.parse(modifiedGalleryitem) : null;
		isSeleted = in.readByte() == 1;
		caption = in.readString();
		fixed = in.readByte() == 1;
		showCaption = in.readByte() == 1;
		circular = in.readByte() == 1;
		canAdd = in.readByte() == 1;
		when = in.readLong();
		bucketId = in.readLong();
	}

	public static final Creator CREATOR = new Creator() {
		@Override
		public GalleryItemInfo createFromParcel(Parcel in) {
			return new GalleryItemInfo(in);
		}

		@Override
		public GalleryItemInfo[] newArray(int size) {
			return new GalleryItemInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(path != null ? path.toString() : null );
		parcel.writeString(modifiedPath != null ? modifiedPath.toString() : null);
		parcel.writeByte((byte) (isSeleted ? 1 : 0));
		parcel.writeString(caption);
		parcel.writeByte((byte) (fixed ? 1 : 0));
		parcel.writeByte((byte) (showCaption ? 1 : 0));
		parcel.writeByte((byte) (circular ? 1 : 0));
		parcel.writeByte((byte) (canAdd ? 1 : 0));
		parcel.writeLong(when);
		parcel.writeLong(bucketId);
	}

	/**
	 * Returns modifiedPath once an edit has been recorded, otherwise the original path.
	 */
	public Uri getUriForUsage() {
		return modifiedPath != null ? modifiedPath : path;
	}
}
