package com.lormevio.accounting.db;

/**
 * A user of the app (local or signed in), identified by its user id.
 */
public class User {
    private String userId;

    public User() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
