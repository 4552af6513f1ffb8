/*
 * Models one call-history row: callee, start timestamp, duration and a status bit mask. It
 * converts to and from the content provider at CallContract.CONTENT_URI and to and from an Android
 * Parcel. createByCursor builds Calls from query rows, taking each row's _ID. saveInDatabase
 * inserts when id is not positive and keeps the id parsed from the returned URI; otherwise it
 * updates the row with that id. Label, icon, color and type helpers read only the status bits, and
 * test outgoing before missed.
 */
package zentera.application.sips.calls;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import zentera.application.R;
import zentera.application.sips.calls.contract.CallContract;

public class Call implements Parcelable {

	/**
	 * Stays 0 until createByCursor, the Parcel constructor or an insert in saveInDatabase sets it;
	 * a value above 0 marks a stored row and switches saveInDatabase to update.
	 */
	private long id;
	private String called;
	private long timestamp;
	private long duration;
	/**
	 * Bit flags tested by the is* methods: 1 readed, 2 outgoing, 4 missed, 8 zentera free, 0x10
	 * zentera out, 0x20 sip. Several may be set together.
	 */
	private int status;
	

	/**
	 * Leaves id at 0, so the first saveInDatabase inserts rather than updates.
	 */
	public Call(String calledJid, long callStartTimestamp, long callDuration, int callStatus) {
		called = calledJid;
		timestamp = callStartTimestamp;
		duration = callDuration;
		status = callStatus;
	};
	
	/**
	 * Reads the fields in the exact order writeToParcel writes them, so changing one side requires
	 * changing the other.
	 */
	public Call(Parcel in){
		id = in.readLong();
		called = in.readString();
		timestamp = in.readLong();
		duration = in.readLong();
		status = in.readInt();
	};
	
	public String getCalled() {
		return called;
	}

	public void setCalled(String caller) {
		this.called = caller;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getId() {
		return id;
	}

	public boolean isReaded(){
		return (status & CallContract.STATUS_READED) != 0;
	}
	
	public boolean isOutgoing(){
		return (status & CallContract.STATUS_OUTGOING) != 0;
	}
	
	public boolean isMissed() {
		return (status & CallContract.STATUS_MISSED) != 0;
	}
	
	public boolean isZenteraFree(){
		return (status & CallContract.STATUS_ZENTERA_FREE) != 0;
	}
	
	public boolean isZenteraOut(){
		return (status & CallContract.STATUS_ZENTERA_OUT) != 0;
	}
	
	public boolean isSip() {
		return (status & CallContract.STATUS_SIP) != 0;
	}

	
	/**
	 * Outgoing wins over missed, so a status with both bits set gives done_call; a status with
	 * neither gives received_call.
	 */
	public String getCallTypeLabel(Context context) {
		int resId = R.string.received_call;
		if (this.isOutgoing())
			resId = R.string.done_call;
		else if (this.isMissed())
			resId = R.string.missed_call;

		return context.getString(resId);
	}

	// Save in DB
	public ContentValues createContentValues(){
		
		ContentValues cv = new ContentValues();
		// A new call's values carry no _ID column, so insert does not supply one.
		if(id >0)
			cv.put("_ID", Long.valueOf(id));
		cv.put("called", this.getCalled());
		cv.put("timestamp", this.getTimestamp());
		cv.put("duration", this.getDuration());
		cv.put("status", this.getStatus());
	
		return cv;
	}
	
	/**
	 * On update the affected row count is discarded. A null insert URI raises
	 * IllegalStateException, and the same object is returned in both cases.
	 */
	public Call saveInDatabase(Context context) throws IllegalStateException, NullPointerException, Exception
	{
		ContentResolver cr = context.getContentResolver();
		
		if (this.getId() > 0){
			updateInDatabase(context);
		}			
		else {
			Uri result = cr.insert(CallContract.CONTENT_URI, createContentValues());
			if (result == null) {
				throw new IllegalStateException("saveInDatabase uri returned null");
			}

			// Integer.valueOf throws NumberFormatException unless the last path segment is a
			// decimal number in int range.
			this.id = Integer.valueOf(result.getLastPathSegment()).intValue();
		}
		
		return this;
	}

	/**
	 * Deletes by binding id as the selection argument rather than concatenating it into the SQL.
	 */
	public void DeleteFromDatabase(Context context){
		String selection = "_ID = ? ";
		ContentResolver cr = context.getContentResolver();
		cr.delete(CallContract.CONTENT_URI, selection, new String[] {String.valueOf(this.id)});
	}
	
	/**
	 * Returns the row count from ContentResolver.update, matching on the current id.
	 */
	private int updateInDatabase(Context context) throws IllegalStateException, NullPointerException,
			Exception {
		String where = "_ID = ?";
		String[] selectionArgs = new String[] { String.valueOf(this.getId()) };
		ContentResolver cr = context.getContentResolver();
		return cr.update(CallContract.CONTENT_URI, this.createContentValues(), where,
				selectionArgs);
	}
	
	/**
	 * Uses the same outgoing-before-missed precedence as getCallTypeLabel.
	 */
	public int getCallTypeIcon(){
		
		if((status & CallContract.STATUS_OUTGOING) != 0){
			return R.drawable.ic_call_made_white_48dp;
		}else if((status & CallContract.STATUS_MISSED) != 0){
			return R.drawable.ic_call_missed_white_48dp;
		}else{
			return R.drawable.ic_call_received_white_48dp;
		}	
	}
	
	/**
	 * Depends only on the missed bit, so an outgoing call that is also missed gets the outgoing
	 * icon but the red color.
	 */
	public int getCallIconColor(Context context){
		
		if(isMissed())
			return context.getResources().getColor(R.color.toctocapp_red);
		else
			return context.getResources().getColor(R.color.toctocapp_green);
	}
	
	/**
	 * Zentera free is checked before Zentera out, and every other status, including one with no
	 * network bit, is reported as sip.
	 */
	public String getCallType(Context context){
		if(isZenteraFree())
			return context.getString(R.string.zentera);
		else if(isZenteraOut())
			return context.getString(R.string.out);
		else
			return context.getString(R.string.sip);
	}
	
	
	
	/**
	 * A null cursor gives an empty array. Otherwise rows are read from the cursor's current
	 * position onward and the cursor is closed, so callers must not use it afterward.
	 */
	public static Call[] createByCursor(Cursor c){
		List<Call> callsList = new ArrayList<Call>();
		
		if (c != null){
			int idIndex = c.getColumnIndex("_ID");
			int calledIndex = c.getColumnIndex("called");
			int timestampIndex = c.getColumnIndex("timestamp");
			int durationTimestamp = c.getColumnIndex("duration");
			int statusIndex = c.getColumnIndex("status");

			while(c.moveToNext()){
				long id = c.getLong(idIndex);
				String called = c.getString(calledIndex);
				long timestamp = c.getLong(timestampIndex);
				long duration = c.getLong(durationTimestamp);
				int status = c.getInt(statusIndex);
				
				Call call = new Call(called, timestamp, duration, status);
				// Assigned directly because no constructor takes an id.
				call.id = id;
				callsList.add(call);
			}	
			c.close();
		}	
		
		return callsList.toArray(new Call[callsList.size()]);
	}

	


	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
	    @Override
	    public Call createFromParcel(Parcel in) { return new Call(in); }

	    @Override
	    public Call[] newArray(int size) { return new Call[size]; }
	};
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor.
		dest.writeLong(id);
		dest.writeString(called);
		dest.writeLong(timestamp);
		dest.writeLong(duration);
		dest.writeInt(status);
	}

	@Override
	public String toString() {
		return "Call [id=" + id + ", called=" + called + ", timestamp=" + timestamp + ", duration=" + duration + ", status=" + status + "]";
	}

	
}
