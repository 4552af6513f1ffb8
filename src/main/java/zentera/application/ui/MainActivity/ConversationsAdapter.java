/*
 * Binds each chat row of the conversations list. For every cursor row it builds a
 * SmartChatMessage, stores it as the view's tag and fills alias, time, preview, unread badge and
 * avatar from it. The constructor registers the observers inherited from MainTabsAdapter on the
 * message, group-chat, contact and user providers, so changes there reach the adapter.
 */
package zentera.application.ui.MainActivity;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang.StringEscapeUtils;

import zentera.application.R;
import zentera.application.ZenteRaActivity;
import zentera.application.chat.messages.contract.ChatMessageContract;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ZenteraUserContract;
import zentera.application.contacts.groups.contract.GroupChatContract;
import zentera.application.ui.MainActivity.Messages.SmartChatMessage;
import zentera.application.ui.MainActivity.Messages.SmartChatMessageFactory;
import zentera.application.utilis.DateUtilities;
import zentera.application.utilis.Images.ImageLoader;

/**
 * Adapter for the conversations tab: one row per chat, built by SmartChatMessageFactory from the
 * last message of the chat. The row's tag is its SmartChatMessage.
 */
public class ConversationsAdapter extends MainTabsAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "ConversationsAdapter";

	/**
	 * The true flag makes changes under child URIs of each provider notify too. The observer
	 * fields come from the superclass, and nothing here unregisters them.
	 */
	public ConversationsAdapter(ZenteRaActivity activity, Cursor c, ImageLoader imageLoader) {
		super(activity, c, imageLoader);
		this.mActivity.getContentResolver().registerContentObserver(ChatMessageContract.CONTENT_URI, true, mMessagesObserver);
		this.mActivity.getContentResolver().registerContentObserver(GroupChatContract.CONTENT_URI, true, mMessagesObserver);
		this.mActivity.getContentResolver().registerContentObserver(ContactContract.CONTENT_URI, true, mContactsObserver);
		this.mActivity.getContentResolver().registerContentObserver(ZenteraUserContract.CONTENT_URI, true, mContactsObserver);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated against the parent for its layout params, but not attached, because the list
		// attaches the row itself.
		return mActivity.getLayoutInflater().inflate(R.layout.conversation_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag is replaced on every bind, so a recycled row never keeps the message of its
		// previous position.
		SmartChatMessage message = SmartChatMessageFactory.build(cursor);
		view.setTag(message);

		ImageView image = (ImageView) view.findViewById(R.id.contact_profile_image);
		TextView initials = (TextView) view.findViewById(R.id.initials);
		TextView alias = (TextView) view.findViewById(R.id.conversation_alias);
		TextView text = (TextView) view.findViewById(R.id.conversation_text);
		TextView time = (TextView) view.findViewById(R.id.conversation_time);
		TextView unread = (TextView) view.findViewById(R.id.conversation_unread);

		alias.setText(StringEscapeUtils.unescapeJava(message.displyAlias(mActivity)));
		time.setText(DateUtilities.getDateForMessageInList(mActivity, message.sortingTimestamp));

		String preview;
		int icon = 0;
		// A typing notice comes first. Otherwise a compact item shows a label and an icon, and
		// anything else shows its text, unescaped.
		if (message.isComposing()) {
			preview = message.getComposingMessage(mActivity);
		} else if (message.requireCompactRapresentation()) {
			preview = message.getCompactLabelRes(mActivity);
			icon = message.getCompactIconRapresentation();
		} else {
			preview = StringEscapeUtils.unescapeJava(message.getText());
		}
		// in a group, an incoming message is prefixed by who sent it
		if (message.contextJid != null && !message.isOutbound() && !message.isComposing())
			preview = message.getSenderAlias(mActivity) + ": " + preview;
		text.setText(preview);
		// Icon 0 clears any icon left on a recycled row.
		text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

		// Unread messages and unread notifications add up; for example, 2 and 1 show 3. A total of
		// 0 hides the badge.
		int count = message.unreadCount + message.unreadNotificaitions;
		unread.setText(String.valueOf(count));
		unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

		// Both branches set the initials' visibility, because a recycled row may come from the
		// other case.
		if (message.hasProfileImage(mActivity)) {
			int size = mActivity.getResources().getDimensionPixelSize(R.dimen.list_profile_image_size);
			mImageLoader.DisplayImage(message.getProfileImageUri(mActivity), image, size, size, null);
			initials.setVisibility(View.GONE);
		} else {
			image.setImageDrawable(message.getBackgroundDrawable(mActivity));
			initials.setText(message.getInitilas(mActivity));
			initials.setVisibility(View.VISIBLE);
		}
	}
}
