package zentera.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.chat.service.LocalNotificator;
import zentera.application.contacts.Contact;
import zentera.application.contacts.ZenteraUser;
import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ContactWithInfosActiveContract;
import zentera.application.contacts.contract.InfoContract;

@RunWith(RobolectricTestRunner.class)
public class SingleContactActivityTest {

	private static final String BOB = "0123456789abcdef0123456789abcd0b";

	@Test
	public void openCardShowsTheNewStatusAfterAPubsubUpdateOfItsUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("alias", "Bob");
		long contactId = ContentUris.parseId(cr.insert(ContactContract.CONTENT_URI, v));
		v.put("value", "447400000002");
		v.put("type", Phone.CONTENT_ITEM_TYPE);
		v.put("contactId", contactId);
		v.put("jabberid", BOB);
		cr.insert(InfoContract.CONTENT_URI, v);
		ZenteraUser bob = new ZenteraUser(BOB, "messenger.example", "at work", "none", null, 3, "Bob", "447400000002", 0);
		bob.saveInDatabase(app);
		Contact contact = Contact.createContactsWithInfosArray(cr.query(ContactWithInfosActiveContract.CONTENT_URI, null,
				"Contact_ID = ?", new String[] { String.valueOf(contactId) }, null))[0];

		SingleContactActivity card = Robolectric.buildActivity(SingleContactActivity.class,
				new Intent(app, SingleContactActivity.class).putExtra("extra-contact", contact)).setup().get();
		TextView status = (TextView) card.findViewById(R.id.contact_status);
		assertEquals("at work", status.getText().toString());

		bob.setStatus("on holiday");
		bob.saveInDatabase(app);
		new LocalNotificator(app).sendNotificationForUser(new ZenteraUser[] { bob }, false);
		for (int i = 0; i < 150 && !"on holiday".equals(status.getText().toString()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("on holiday", status.getText().toString());
	}
}
