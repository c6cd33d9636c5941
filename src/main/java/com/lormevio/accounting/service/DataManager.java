package com.lormevio.accounting.service;

/**
 * Creates the app's data services once and hands them out.
 */
public class DataManager {

    private static volatile DataManager instance;

    private final VersionProvider versionProvider = new VersionProvider();

    private DataManager() {
    }

    public static DataManager getInstance() {
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager();
                }
            }
        }
        return instance;
    }

    public VersionProvider getVersionProvider() {
        return versionProvider;
    }
}
