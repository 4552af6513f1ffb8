package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.chat.messages.ChatMessageText;
import zentera.application.contacts.ZenteraUser;
import zentera.application.ui.MainActivity.ConversationsAdapter;
import zentera.application.ui.MainActivity.Messages.SmartChatMessage;

@RunWith(RobolectricTestRunner.class)
public class MainTabsActivityTest {

	private static final String BOB = "0123456789abcdef0123456789ab0c01";

	static ListView findList(View view, Class<?> adapterClass) {
		if (view instanceof ListView && adapterClass.isInstance(((ListView) view).getAdapter()))
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i), adapterClass);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void conversationsTabListsAStoredChatAndOpensIt() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ZenteraUser bob = new ZenteraUser(BOB, "messenger.example", null, "none", null, 3, "Bob", "447400000002", 0);
		bob.saveInDatabase(c);
		long now = System.currentTimeMillis();
		new ChatMessageText(0, null, null, bob, "see you at 8", now, now, 0, "messenger.example", 0, null).saveInDatabase(c);

		MainTabsActivity activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView conversations = findList(activity.getWindow().getDecorView(), ConversationsAdapter.class);
		assertNotNull(conversations);
		View row = null;
		int position = 0;
		for (; row == null && position < conversations.getAdapter().getCount(); position++) {
			View v = conversations.getAdapter().getView(position, null, conversations);
			if (BOB.equals(((SmartChatMessage) v.getTag()).interlocutorJid))
				row = v;
		}
		assertNotNull(row);
		assertEquals("see you at 8", ((TextView) row.findViewById(R.id.conversation_text)).getText().toString());

		conversations.performItemClick(row, position - 1, conversations.getAdapter().getItemId(position - 1));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
		ZenteraUser opened = started.getParcelableExtra(ActivitiesContract.EXTRA_CHATTABLE);
		assertEquals(BOB, opened.getJidName());
	}
}
