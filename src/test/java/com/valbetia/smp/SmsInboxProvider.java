package com.valbetia.smp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The device's SMS inbox (content://sms/inbox), which the test fills.
 */
public class SmsInboxProvider extends ContentProvider {

    private SQLiteDatabase db;

    static SmsInboxProvider install() {
        return Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
    }

    void receive(String address, String body) {
        ContentValues sms = new ContentValues();
        sms.put("date", System.currentTimeMillis());
        sms.put("address", address);
        sms.put("body", body);
        db.insert("inbox", null, sms);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, date INTEGER, body TEXT, address TEXT, person TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("inbox", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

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
