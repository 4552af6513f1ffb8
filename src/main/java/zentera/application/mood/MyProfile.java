/*
 * Keeps the user's own status, mood, nickname, profile-image flags and SIP hosting value in
 * preferences through ZenteraConfigurationManager. One shared instance is created lazily. Setting
 * status, mood or nickname also resets its matching "updated" flag to false, so a local change
 * reads as not yet updated until something calls the matching set...UpdatedValues(true). Getters
 * fall back to defaults when nothing is stored.
 */
package zentera.application.mood;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.utilis.FileSystemUtils;
import zentera.application.utilis.Utils;

public class MyProfile {
	public static final String DEAFAULT_STATUS = "Hi there! I'm using zentera!";
	private static final String STATUS_KEY = "my_status";
	private static final String STATUS_UPDATED_KEY = "status_updated";
	private static final String MOOD_KEY = "my_mood";
	private static final String MOOD_UPDATED_KEY = "mood_updated";
	private static final String NICKNAME_KEY = "my_nickname";
	private static final String NICKNAME_UPDATE_KEY = "nickname_updated";
	private Context mContext;
	/**
	 * Keeps the context from the first getInstance call; contexts passed later are ignored.
	 */
	private static MyProfile instance;
	private static final String IMAGE_CHANGED_KEY = "image_changed";
	private static final String IMAGE_CHECKED_KEY = "image_checked";
	private static final String IMAGE_UPDATE_KEY = "image_updated";
	private static final String SIP_HOSTING_KET = "sip_hosting";

	private MyProfile(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static MyProfile getInstance(Context context) {
		if (instance == null)
			instance = new MyProfile(context);

		return instance;
	}

	public String getMyStatus() {
		return ZenteraConfigurationManager.getPreferenceStringValue(mContext, STATUS_KEY, DEAFAULT_STATUS);
	}

	/**
	 * A null or empty status is ignored, leaving both the stored text and its updated flag
	 * unchanged.
	 */
	public void setMyStatus(String status) {
		if(!StringUtils.isNullOrEmpty(status)) {
			ZenteraConfigurationManager.setPreferenceStringValues(mContext, STATUS_KEY, status);
			setStatusUpdatedValues(false);
		}
	}

	public boolean isStatusUpdated() {
		return ZenteraConfigurationManager.getPreferenceBooleanValue(mContext, STATUS_UPDATED_KEY, false);
	}

	public void setStatusUpdatedValues(boolean value) {
		ZenteraConfigurationManager.setPreferenceBooleanValue(mContext, STATUS_UPDATED_KEY, value);
	}

	/**
	 * With nothing stored, the default is NONE's label text rather than its key; findMood then
	 * returns NONE unless that text matches another mood's key.
	 */
	public MoodManager.Moods getMyMood() {
		String key = ZenteraConfigurationManager.getPreferenceStringValue(mContext, MOOD_KEY, 
				mContext.getString(MoodManager.Moods.NONE.labelRes));
		return MoodManager.findMood(key);
	}
	
	/**
	 * Stores the mood's key, not its name or label; a null mood throws NullPointerException.
	 */
	public void setMyMood(MoodManager.Moods mood) {
		ZenteraConfigurationManager.setPreferenceStringValues(mContext, MOOD_KEY, mood.key);
		setMoodUpdatedValues(false);
	}
	
	public boolean isMoodUpdated(){
		return ZenteraConfigurationManager.getPreferenceBooleanValue(mContext, MOOD_UPDATED_KEY, false);
	}
	
	public void setMoodUpdatedValues(boolean value){
		ZenteraConfigurationManager.setPreferenceBooleanValue(mContext, MOOD_UPDATED_KEY, value);
	}
	
	/**
	 * Falls back to the device name when no nickname has been saved.
	 */
	public String getNickname(){
		return ZenteraConfigurationManager.getPreferenceStringValue(mContext, NICKNAME_KEY,
				ZenteraConfigurationManager.getDeviceName());
	}
	
	/**
	 * Like setMyStatus, this skips null or empty input and leaves the updated flag as it was.
	 */
	public void setNickname(String value){
		if(!StringUtils.isNullOrEmpty(value)) {
			ZenteraConfigurationManager.setPreferenceStringValues(mContext, NICKNAME_KEY, value);
			setNicknameUpdatedValues(false);
		}
	}
	
	public void setNicknameUpdatedValues(boolean value){
		ZenteraConfigurationManager.setPreferenceBooleanValue(mContext, NICKNAME_UPDATE_KEY, value);
	}

	public void setImageChanged() {
		ZenteraConfigurationManager.setPreferenceBooleanValue(mContext, IMAGE_CHANGED_KEY, true);
	}

	public void clearImageChanged() {
		ZenteraConfigurationManager.setPreferenceBooleanValue(mContext, IMAGE_CHANGED_KEY, false);
	}

	/**
	 * Resolves the image URI to a file path. When that resolution gives null or empty, it uses the
	 * URI's own path instead, and reports whether that file exists.
	 */
	public boolean hasProfileImage(Context context) {
		Uri uri = getProfileImageUri(context);
		String imageFilePath = Utils.getRealPathFromURI(context, uri);

		if (StringUtils.isNullOrEmpty(imageFilePath))
			imageFilePath = uri.getPath();

		File f = new File(imageFilePath);

		return f.exists();
	}

	/**
	 * Built from fixed folder and file names, so every call names the same image location.
	 */
	public Uri getProfileImageUri(Context context) {
		String fileName = "MyProfileImage.jpg";
		return FileSystemUtils.getMediaFileUri(context, "ZenteRaProfileImage", fileName);
	}

	public boolean imageChanged() {
		return ZenteraConfigurationManager.getPreferenceBooleanValue(mContext, IMAGE_CHANGED_KEY, false);
	}

	public void setImageUpdatedValues(boolean value){
		ZenteraConfigurationManager.setPreferenceBooleanValue(mContext, IMAGE_UPDATE_KEY, value);
	}

	public boolean isImageUpdated(){
		return ZenteraConfigurationManager.getPreferenceBooleanValue(mContext, IMAGE_UPDATE_KEY, false);
	}

	/**
	 * Falls back to the stored phone number when no SIP hosting value is saved.
	 */
	public String getSipHosting() {
		String defaultValue = ZenteraConfigurationManager.getPhoneNumber(mContext);
		return ZenteraConfigurationManager.getPreferenceStringValue(mContext, SIP_HOSTING_KET, defaultValue);
	}

	/**
	 * After removal, getSipHosting returns the phone-number default again.
	 */
	public void removeSipHosting(){
		ZenteraConfigurationManager.removePreference(mContext, SIP_HOSTING_KET);
	}

	public void saveSipHosting(final String sipHosting) {
		ZenteraConfigurationManager.setPreferenceStringValues(mContext, SIP_HOSTING_KET, sipHosting);
	}

	/**
	 * The checked, changed and updated image flags are separate keys, and each one reads false
	 * until it is set.
	 */
	public boolean isMyPhotoChecked() {
		return ZenteraConfigurationManager.getPreferenceBooleanValue(mContext, IMAGE_CHECKED_KEY, false);
	}

	public void setImageCheckedValue(boolean value) {
		ZenteraConfigurationManager.setPreferenceBooleanValue(mContext, IMAGE_CHECKED_KEY, value);
	}
}
