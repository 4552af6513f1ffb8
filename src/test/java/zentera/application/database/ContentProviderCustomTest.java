/*
 * Writes a contact and one linked info row through the app's content provider, then reads them
 * back through the joined contacts-with-infos view. It checks that a contact column survives the
 * join and that an insert into the view returns null.
 */
package zentera.application.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentera.application.contacts.contract.ContactContract;
import zentera.application.contacts.contract.ContactWithInfosContract;
import zentera.application.contacts.contract.InfoContract;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderCustomTest {

	@Test
	public void storesContactWithInfoAndReadsItBackThroughTheView() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put("alias", "Anna");
		contact.put("idRubricaDevice", 7);
		Uri contactUri = resolver.insert(ContactContract.CONTENT_URI, contact);
		assertNotNull(contactUri);

		ContentValues info = new ContentValues();
		info.put("value", "+393331234567");
		info.put("alias", "Anna");
		info.put("type", "phone");
		// The info row links to the contact by the row id the provider appended to the returned
		// URI, which lets the view join the two rows.
		info.put("contactId", Long.parseLong(contactUri.getLastPathSegment()));
		assertNotNull(resolver.insert(InfoContract.CONTENT_URI, info));

		// Filters the view by alias with a bound argument; moveToFirst is true only if the join
		// produced at least one row.
		Cursor c = resolver.query(ContactWithInfosContract.CONTENT_URI, null,
				ContactWithInfosContract.FIELD_CONTACT_ALIAS + " = ?", new String[] {"Anna"}, null);
		assertTrue(c.moveToFirst());
		// 7 is the idRubricaDevice written with the contact, now read through the view's column
		// name.
		assertEquals(7, c.getInt(c.getColumnIndex(ContactWithInfosContract.FIELD_CONTACT_IDRUBRICADEVICE)));
		c.close();
		// views are read-only through the provider
		assertNull(resolver.insert(ContactWithInfosContract.CONTENT_URI, contact));
	}
}
