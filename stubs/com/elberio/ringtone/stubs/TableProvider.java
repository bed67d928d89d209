/*
 * Serves each authority from one in-memory SQLite database per provider, built in onCreate from
 * its subclass's CREATE statements; the URI's first path segment picks the table, and an all-digit
 * last segment narrows query, update and delete to that _id.
 */
package com.elberio.ringtone.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's providers under Robolectric: an in-memory SQLite table per first path
 * segment. content://AUTHORITY/TABLE/... is the whole table, and a path ending in a number is the
 * row with that _id. Media stands for the media store (authority "media", tables external and
 * internal), Contacts for the contacts provider (authority "com.android.contacts").
 */
public class TableProvider extends ContentProvider {

    private static final String AUDIO_COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " title TEXT, title_key TEXT, artist TEXT, artist_key TEXT, artist_id INTEGER, album TEXT,"
            + " album_id INTEGER, album_key TEXT, duration INTEGER, mime_type TEXT, _size INTEGER,"
            + " date_added INTEGER, is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0,"
            + " is_notification INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0)";

    public static class Media extends TableProvider {
        public Media() {
            super("CREATE TABLE external " + AUDIO_COLUMNS, "CREATE TABLE internal " + AUDIO_COLUMNS);
        }
    }

    public static class Contacts extends TableProvider {
        public Contacts() {
            super("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, custom_ringtone TEXT)");
        }
    }

    private final String[] schema;
    private SQLiteDatabase db;

    TableProvider(String... schema) {
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema)
            db.execSQL(sql);
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static boolean isRow(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    /** The selection narrowed to the row's _id when the URI names one; its argument comes first. */
    private static String where(Uri uri, String selection) {
        if (!isRow(uri))
            return selection;
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (isRow(uri))
            args.add(uri.getLastPathSegment());
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, whereas the platform media store and contacts
        // providers return a MIME type for their URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }
}
