package com.lormevio.accounting.db;

import android.content.Context;

/**
 * The sample book shown before the user has records of their own, kept in a database of its
 * own with the same tables.
 */
public class SampleDB extends DBHelper {

    public static final String DATABASE_NAME = "sample.db";

    private static SampleDB instance;

    private SampleDB(Context context) {
        super(context, DATABASE_NAME);
    }

    /**
     * Always holds the application context, so the singleton never keeps an Activity alive. A
     * different application context closes the old helper before a new one opens the same file.
     */
    public static synchronized DBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.getContext() != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new SampleDB(appContext);
        }
        return instance;
    }

    /**
     * Opens the sample database, which creates its tables or adds missing columns.
     */
    public static void createOrUpgradeSampleDB(Context context) {
        // Opening it for writing runs table creation or upgrade right away instead of on first
        // query.
        getInstance(context).getWritableDatabase();
    }
}
