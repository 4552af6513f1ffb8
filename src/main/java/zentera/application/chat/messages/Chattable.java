/*
 * Declares what a chat party provides: profile and full-size images, call and chat permissions,
 * identity names and domains, alias and initials, mood, composing state and drafts, recorded audio
 * properties, TTL and persistence. Chat messages name a party as their interlocutor, a
 * ZenteraUser, or their context, a ContextualizableJid, and Conversation returns either one
 * through this type. Extending Parcelable lets a party travel in a Parcel.
 */
package zentera.application.chat.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;

import zentera.application.chat.service.XMPPManager;
import zentera.application.contacts.task.FullImageDownloadHandler;
import zentera.application.mood.MoodManager;
import zentera.application.ui.chat.RecordButtonTouchListener;

public interface Chattable extends Parcelable {
	boolean hasProfileImage(Context context);
	public Uri getProfileImageUri(Context context);
	
	boolean hasFullProfileImage(Context context);
	public Uri getFullProfileImageUri(Context context);
	
	public int getMyColor(Context context);
	
	public boolean canCall();
	public boolean canChat(Context context);
	
	public boolean isChatAclEnabled(Context context);
	public boolean isCallAclEnabled(Context context);
	
	public String getJidName();
	public String getDomain();
	public String getChatDomain();
	public String getAlias(Context context);
	/**
	 * The TTL getter takes a Context while setTTL does not, so implementations may resolve the
	 * value from stored data.
	 */
	public long getTTL(Context context);
	public String getInitilas(Context context);
	public MoodManager.Moods getMood();
	
	public boolean isContextJid();
	public boolean isOnShip();
	
	/**
	 * Pairs with saveLastComposedMessage, which stores the text this method later returns.
	 */
	public String getLastComposedMessage();
	public void sendComposing(XMPPManager xmppManager);
	public void sendPause(XMPPManager xmppManager);
	public String getComposingMessage(Context context);
	public void saveLastComposedMessage(String lastComposedMessage);
	
	public boolean isComposing();
	
	public RecordButtonTouchListener.AudioFileProperties getLastRecodedAudioProperties();
	public void setLastRecordedAudioProperties(RecordButtonTouchListener.AudioFileProperties props);
	
	public void startImageDownload(Context context);
	public void startFullImageDownload(Context context, FullImageDownloadHandler handler);
	
	public boolean isOnline();
	
	public boolean saveImage (Context applicationContext, Bitmap image);
	
	public Drawable getBackgroundDrawable(Context mApplicationAContext);
	
	public boolean isTTLSupported(Context mApplicationAContext);
	public void setTTL(long ttl);
	
	public String getChatActionBarSubtitle(Context context, XMPPManager manager);
	
	public boolean isCascadeDeleteSupported();
	
	/**
	 * Declared to return the saved Chattable so callers can chain on the result.
	 */
	Chattable saveInDatabase(Context mContext) throws IllegalStateException, NullPointerException, Exception ;
	
	public void setImageOutOfSync();
}
