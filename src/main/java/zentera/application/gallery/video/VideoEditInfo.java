/*
 * Describes one video with a start/end range and an optional caption, and passes it between
 * components as a Parcelable. Fields are written in the order path, start, end, caption,
 * showCaption, and the Parcel constructor must read them in that same order.
 */
package zentera.application.gallery.video;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoEditInfo implements Parcelable {
	public Uri path;
	public long start;
	public long end;
	public String caption;

	public boolean showCaption;
	public static final int MIN_DURATION = 2000; // 2sec
	public static final int MAX_DURATION = 1000 * 150; // 2min30sec

	public VideoEditInfo(Uri path) {
		this.path = path;
		// -1 marks start and end as unset, so getDuration returns 0 until both are assigned.
		start = -1;
		end = -1;
		showCaption = true;
	}

	protected VideoEditInfo(Parcel in) {
		String videoEditInfo = in.readString();
		path = videoEditInfo != null ? Uri.parse(videoEditInfo) : null;
		start = in.readLong();
		end = in.readLong();
		caption = in.readString();
		// The flag is stored as a single byte, 1 for true.
		showCaption = in.readByte() == (byte)1;
	}

	public static final Creator CREATOR = new Creator() {
		@Override
		public VideoEditInfo createFromParcel(Parcel in) {
			return new VideoEditInfo(in);
		}

		@Override
		public VideoEditInfo[] newArray(int size) {
			return new VideoEditInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(path != null ? path.toString() : null);
		parcel.writeLong(start);
		parcel.writeLong(end);
		parcel.writeString(caption);
		parcel.writeByte((byte) (showCaption ? 1 : 0));
	}

	public long getDuration() {
		// An equal or reversed range yields 0 rather than a negative value; for example, start
		// 1000 and end 4500 give 3500.
		return end > start ? end - start : 0;
	}
}
