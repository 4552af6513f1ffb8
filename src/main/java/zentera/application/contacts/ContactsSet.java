/*
 * Keeps contacts in a map ordered by key, plus three indexes that put, remove, clear and
 * bindContact keep in step: the non-zero phone info ids, a map from phone info id to contact, and
 * a set ordered by AliasComparator. The alias-ordered set locates members through the comparator.
 * A contact's alias or id must therefore not change while it is inside, unless it is removed first
 * and re-added, as bindContact does.
 */
package zentera.application.contacts;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.util.StringUtils;

import zentera.application.ui.contacts.ContactsRowSet;

public class ContactsSet extends TreeMap<Long,Contact> {

    private static final String TAG = "ContactsSet";

    private TreeSet<Long> deviceIds = new TreeSet<>();
    private Map<Long,Contact> devideIdsMap = new ConcurrentHashMap<Long, Contact>();

    private TreeSet<Contact> aliasSortedContacts = new TreeSet<Contact>(new AliasComparator());




    public List<Long> getDeviceIds()
    {
        return new ArrayList<>(deviceIds);
    }


    /**
     * Walks contacts in key order and collects the phone info id of every Info, keeping duplicates
     * and zeros.
     */
    public List<Long> getInfosDeviceIds()
    {
        List<Long> infoDeviceIds = new ArrayList<Long>();
        for(long key: this.keySet())
        {
            final Contact contact = this.get(key);
            for(final Info info : contact.getInfos())
            {
                infoDeviceIds.add(info.getPhoneInfoId());
            }
        }
        return infoDeviceIds;
    }


    /**
     * A null or empty alias matches all contacts; otherwise matching is a case-insensitive
     * substring test, so "an" matches both "Anna" and "Joanne". Matches keep the Zentera-first
     * order and also go into tmpSortedContact when it is given.
     */
    public List<Contact> getAliasSortedContacts(final Context context, final String alias, final ContactsRowSet tmpSortedContact) {
        List<Contact> outList = new ArrayList<>();
        for(Contact c: this.aliasSortedContacts)
        {
            // A contact whose check throws, such as one with a null alias, is skipped rather than
            // ending the loop.
            try {
                if (StringUtils.isNullOrEmpty(alias)
                        || c.getAlias().toLowerCase().contains(alias.toLowerCase())
                        ) {
                    if (tmpSortedContact != null)
                        tmpSortedContact.add(c);
                    outList.add(c);
                }


            }
            catch(Exception e)
            {

            }
        }
        return outList;

    }

    public List<Contact> getSortedContacts()
    {
        List<Contact> contacts = new ArrayList<>();
        for(long key : this.keySet())
        {
            contacts.add(this.get(key));
        }
        return contacts;
    }


    @Override public synchronized Contact put(Long key, Contact val)
    {
        final Contact returnContact = super.put(key, val);
        // A replaced contact with a different phone info id has its old id dropped from both
        // device indexes.
        if(returnContact!=null && returnContact.getPhoneInfoId()!=val.getPhoneInfoId())
        {
            deviceIds.remove(returnContact.getPhoneInfoId());
            devideIdsMap.remove(returnContact.getPhoneInfoId());
        }
        // Zero means no phone info id, so such contacts stay out of the device indexes.
        if(val.getPhoneInfoId()!=0)
        {
            if(!deviceIds.contains(val.getPhoneInfoId()))
            {
                deviceIds.add(val.getPhoneInfoId());
            }
            devideIdsMap.put(val.getPhoneInfoId(), val);
        }


        // Removing the old contact first matters: the comparator ranks it equal to the new one
        // when alias (ignoring case) and id match, and the set would then keep the stale object.
        if(returnContact!=null)
        {
            aliasSortedContacts.remove(returnContact);
        }

        if(!aliasSortedContacts.contains(val))
        {
            aliasSortedContacts.add(val);
        }

        return returnContact;
    }

    @Override public synchronized Contact remove(Object key)
    {
        final Contact contact = super.remove(key);
        if(contact!=null) {
            deviceIds.remove(contact.getPhoneInfoId());
            devideIdsMap.remove(contact.getPhoneInfoId());
            aliasSortedContacts.remove(contact);
        }
        return contact;
    }


    @Override public void clear()
    {
        super.clear();
        deviceIds.clear();
        aliasSortedContacts.clear();
        devideIdsMap.clear();
    }


    public Contact bindContact(final long deviceId, final long id)
    {
        Contact contact = devideIdsMap.get(deviceId);
        if(contact!=null) {
            // Removed before setId because the set finds contacts by alias and id; changing the id
            // first would leave the contact unreachable in the set. An unknown device id returns
            // null.
            final boolean wasSorted = aliasSortedContacts.remove(contact);
            contact.setId(id);
            if(wasSorted)
                aliasSortedContacts.add(contact);
        }
        return contact;
    }

    public Info[] getAllInfos() {

        List<Info> infos = new ArrayList<Info>();

        for (long key : keySet())
        {
            final Contact contact = get(key);
            for(Info info: contact.getInfos()) {
                infos.add(info);
            }

        }

        return infos.toArray(new Info[infos.size()]);


    }

    /**
     * Zentera contacts sort before all others. Within each group, order is by alias, ignoring case,
     * then by id.
     */
    private class AliasComparator implements Comparator<Contact> {

        @Override
        public int compare(Contact lhs, Contact rhs) {
            if((!lhs.isZentera()&&!rhs.isZentera())||(lhs.isZentera() && rhs.isZentera()))
            {
                int byAlias = lhs.getAlias().compareToIgnoreCase(rhs.getAlias());
                return byAlias != 0 ? byAlias : Long.compare(lhs.getId(), rhs.getId());
            }
            else
                return lhs.isZentera() ? -1 : 1;
        }
    }

}
