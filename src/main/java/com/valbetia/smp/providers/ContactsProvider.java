/*
 * Reads the device's contacts that have at least one phone number, sorts them by name, and files
 * them into groups labelled by first letter for display. The constructor runs the query only when
 * the static lists are empty, so all instances share one loaded copy until clearContacts resets
 * it. getPhoneContacts builds a flat sorted list and passes each entry to addContactToGroup. That
 * method creates groups in the order their first contact arrives and lets each group merge
 * same-named neighbours. Callers receive the shared lists themselves through getGroups and
 * getContacts.
 */
package com.valbetia.smp.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsProvider {

    /**
     * Static, so the loaded lists outlive any instance. If either one is null, nothing is loaded,
     * and the next constructor call rebuilds both.
     */
    private static List<PhoneContactGroup> contactGroups;
    private static List<PhoneContact> contacts;

    /**
     * Only drops the references; the next ContactsProvider construction queries the device
     * contacts again.
     */
    public static void clearContacts() {
        contactGroups = null;
        contacts = null;
    }

    public static class PhoneContactGroup {

        public String label;
        public List<PhoneContact> contacts;

        public PhoneContactGroup(String label) {
            this.label = label;
            this.contacts = new ArrayList<PhoneContact>();
        }

        /**
         * Only the group's last contact is compared, so two entries with exactly the same name
         * merge only when they arrive one after the other, which the sorted feed from
         * getPhoneContacts gives. Example: "Ann" [111] then "Ann" [222] leaves one "Ann" with
         * [111, 222]. "Ann", "Bob", "Ann" keeps both entries.
         */
        public void addContact(PhoneContact contact) {
            if (this.contacts.isEmpty()) {
                this.contacts.add(contact);
            } else {
                // handling duplicates - just join numbers
                if (!this.contacts.get(this.contacts.size() - 1).name.equals(contact.name)) {
                    this.contacts.add(contact);
                } else {
                    // The contact kept in the group is the same object held in the flat contacts
                    // list, so that list's first "Ann" also gains the numbers, while the second
                    // "Ann" object stays in the flat list unchanged.
                    this.contacts.get(this.contacts.size() - 1).addNumbers(contact.phoneNumbers);
                }
            }
        }
    }

    public static class PhoneContact implements Comparable<PhoneContact> {

        public String name;
        public List<String> phoneNumbers;
        public boolean isChecked;
        /**
         * Starts at 0, the first entry of phoneNumbers, which is never empty for contacts built by
         * getPhoneContacts.
         */
        public int selectedNumPosition;

        public PhoneContact(String name, List<String> phoneNumbers) {
            this.name = name;
            // Copies into a new list so later addNumbers calls never write into the caller's list.
            this.phoneNumbers = new ArrayList<String>();
            isChecked = false;
            selectedNumPosition = 0;

            for (String num : phoneNumbers) {
                this.phoneNumbers.add(num);
            }
        }

        /**
         * Each new number is checked against the whole list with exact string equality, so
         * differently formatted copies of one number are all kept. Numbers stay in order of first
         * appearance.
         */
        public void addNumbers(List<String> newNumbers) {
            for (String newNumber : newNumbers) {
                boolean isDuplicate = false;
                for (String number : phoneNumbers) {
                    if (number.equals(newNumber)) {
                        isDuplicate = true;
                    }
                }
                if (!isDuplicate) {
                    this.phoneNumbers.add(newNumber);
                }
            }
        }

        @Override
        public int compareTo(PhoneContact cont) {
            // Case-insensitive, so names that differ only in case end up next to each other; among
            // those, identical names come together so addContact can merge them.
            int order = this.name.compareToIgnoreCase(cont.name);
            return order != 0 ? order : this.name.compareTo(cont.name);
        }
    }

    public ContactsProvider(Context context) {
        if (contactGroups == null || contacts == null) {
            getPhoneContacts(context);
        }
    }

    public List<PhoneContactGroup> getGroups() {
        return contactGroups;
    }

    public List<PhoneContact> getContacts() {
        return contacts;
    }

    private void getPhoneContacts(Context context) {
        List<PhoneContact> phoneContacts = new ArrayList<ContactsProvider.PhoneContact>();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null,
                null,
                null,
                null);
        if (cur.getCount() > 0) {

            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
                ArrayList<String> phones = new ArrayList<String>();

                // A contact whose HAS_PHONE_NUMBER is 0, or whose phone query returns no rows,
                // never reaches phoneContacts.
                if (Integer.parseInt(cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor phoneCursor = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (phoneCursor.moveToNext()) {
                        String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));

                        // A number stored twice for the same contact is kept once. Its first
                        // position is preserved.
                        if (phones.indexOf(phoneNumber) == -1) {
                            phones.add(phoneNumber);
                        }
                    }
                    if (!phones.isEmpty()) {
                        phoneContacts.add(new PhoneContact(name, phones));
                    }
                    phoneCursor.close();
                }
            }
        }
        cur.close();

        // Sorting must come before grouping. Groups are appended in the order their first contact
        // arrives, and addContact only merges adjacent contacts with the same name.
        Collections.sort(phoneContacts);
        for (PhoneContact phoneContact : phoneContacts) {
            addContactToGroup(phoneContact);
        }
        // With no contact to group, an empty group list still marks the contacts as loaded.
        if (contactGroups == null) {
            contactGroups = new ArrayList<PhoneContactGroup>();
        }

        // Assigned last, after the groups exist, so whenever contacts is non-null a group list
        // exists too.
        contacts = phoneContacts;
    }

    public void addContactToGroup(PhoneContact contact) {
        String contactName = contact.name;
        // The first character is lowercased before the test, so capital letters are not taken for
        // symbols. Example: "anna" and "Anna" both give "a", relabelled "A". "3D Print" gives "3",
        // which is below 'a' and becomes "#".
        String groupName = String.valueOf(contactName.toLowerCase().charAt(0));

        if (groupName.charAt(0) < 'a') {
            groupName = "#";
        } else {
            groupName = groupName.toUpperCase();
        }

        // Labels are searched linearly. An unseen label is appended as a new group at the end, and
        // the very first contact creates the list while it is still null.
        if (contactGroups != null) {
            for (PhoneContactGroup pcg : contactGroups) {
                if (pcg.label.equals(groupName)) {
                    pcg.addContact(contact);
                    return;
                }
            }
            contactGroups.add(new PhoneContactGroup(groupName));
            contactGroups.get(contactGroups.size() - 1).addContact(contact);
        } else {
            contactGroups = new ArrayList<PhoneContactGroup>();
            contactGroups.add(new PhoneContactGroup(groupName));
            contactGroups.get(0).addContact(contact);
        }
    }
}
