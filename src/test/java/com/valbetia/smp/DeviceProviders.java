/*
 * Each provider opens its own in-memory SQLite database in onCreate, creates its tables there and
 * answers queries from them. install registers a provider under its authority through Robolectric,
 * which creates it, and returns the instance so the test can fill it. insert, update and delete
 * coming from the app do nothing and report no change, so only the tests' helper methods write
 * rows.
 */
package com.valbetia.smp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The device's own providers that the app reads, which the tests fill: the SMS inbox, the media
 * store and the contacts database, each in an SQLite database in memory.
 */
public class DeviceProviders {

    abstract static class Provider extends ContentProvider {
        protected SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path opens a database that lives only in memory. Subclasses call this before
            // creating their tables.
            db = SQLiteDatabase.create(null);
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Returns a null type, a null URI for inserts and zero changed rows, so writes through a
         * ContentResolver never reach the tables.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** content://sms/inbox */
    public static class SmsInbox extends Provider {

        static SmsInbox install() {
            return Robolectric.setupContentProvider(SmsInbox.class, "sms");
        }

        /**
         * The row takes the current time as its date, and person stays null.
         */
        void receive(String address, String body) {
            ContentValues sms = new ContentValues();
            sms.put("date", System.currentTimeMillis());
            sms.put("address", address);
            sms.put("body", body);
            db.insert("inbox", null, sms);
        }

        @Override
        public boolean onCreate() {
            super.onCreate();
            db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, date INTEGER, body TEXT, address TEXT, person TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI is not examined. Any query to this authority reads the inbox table with the
            // caller's projection, selection and order.
            return db.query("inbox", projection, selection, selectionArgs, null, null, sortOrder);
        }
    }

    /** The media store's images, each with the path of its file in _data (content://media). */
    public static class Media extends Provider {

        static Media install() {
            return Robolectric.setupContentProvider(Media.class, "media");
        }

        Uri add(String path) {
            ContentValues image = new ContentValues();
            image.put("_data", path);
            // The returned URI ends in the new row id, for example .../images/media/1 for the
            // first image. A null path still inserts a row, with _data null.
            return Uri.parse("content://media/external/images/media/" + db.insert("images", null, image));
        }

        @Override
        public boolean onCreate() {
            super.onCreate();
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The caller's selection is replaced by a match on the id at the end of the URI, so a
            // URI from add finds exactly its own row.
            return db.query("images", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
        }
    }

    /** The contacts, their phone numbers and the lookup by number (content://com.android.contacts). */
    public static class Contacts extends Provider {

        static Contacts install() {
            return Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        }

        void add(String name, String... numbers) {
            ContentValues contact = new ContentValues();
            contact.put("display_name", name);
            // has_phone_number is 1 when there is any number and 0 when there is none. Each number
            // gets its own phones row that points at the new contact's id.
            contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
            long id = db.insert("contacts", null, contact);
            for (String number : numbers) {
                ContentValues phone = new ContentValues();
                phone.put("contact_id", id);
                phone.put("data1", number);
                db.insert("phones", null, phone);
            }
        }

        @Override
        public boolean onCreate() {
            super.onCreate();
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Chooses the table by the first path segment. "contacts" reads the contacts table.
            // "phone_lookup" joins to phones and matches the last segment exactly against data1,
            // so .../phone_lookup/+15550083 gives "Carl" after add("Carl", "+15550083"). Every
            // other path reads the phones table.
            switch (uri.getPathSegments().get(0)) {
                case "contacts":
                    return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
                case "phone_lookup":
                    return db.rawQuery("SELECT display_name FROM contacts JOIN phones ON contact_id = contacts._id"
                            + " WHERE data1 = ?", new String[] { uri.getLastPathSegment() });
                default:
                    return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            }
        }
    }
}
