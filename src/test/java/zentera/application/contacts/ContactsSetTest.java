/*
 * Checks that two contacts sharing one alias but stored under distinct ids are both returned when
 * aliases are searched with a lowercase fragment of it.
 */
package zentera.application.contacts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsSetTest {

	@Test
	public void contactsWithTheSameAliasAreBothListed() {
		ContactsSet set = new ContactsSet();
		for (long id = 1; id <= 2; id++) {
			Contact contact = new Contact("Anna", 10 + id);
			contact.setId(id);
			set.put(id, contact);
		}
		assertEquals(2, set.getAliasSortedContacts(RuntimeEnvironment.getApplication(), "ann", null).size());
	}
}
