/*
 * Content provider in which every operation does nothing: queries, type lookups and inserts return
 * null, deletes and updates report zero rows, and onCreate returns false.
 */
package com.lormevio.accounting.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

public class SyncDataProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning false tells Android that the provider did not load successfully.
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        // With no cursor returned, callers of ContentResolver.query receive null.
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
