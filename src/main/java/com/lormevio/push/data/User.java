/*
 * Holds a nickname, two integer codes and an app user id behind plain getters and setters, and
 * serializes all four into a JSONObject under the keys nickname, source, type and appUserId.
 */
package com.lormevio.push.data;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private String mNickName;
    private int mSource;
    private int mType;
    private String mAppUserId;

    public String getmNickName() {
        return mNickName;
    }

    public void setmNickName(String mNickName) {
        this.mNickName = mNickName;
    }

    public int getmSource() {
        return mSource;
    }

    public void setmSource(int mSource) {
        this.mSource = mSource;
    }

    public int getmType() {
        return mType;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    public String getmAppUserId() {
        return mAppUserId;
    }

    public void setmAppUserId(String mAppUserId) {
        this.mAppUserId = mAppUserId;
    }

    /**
     * Builds a new object on each call; put with a null nickname or id leaves that key out rather
     * than storing a JSON null.
     */
    public JSONObject toJson() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("nickname", this.mNickName);
            jo.put("source", this.mSource);
            jo.put("type", this.mType);
            jo.put("appUserId", this.mAppUserId);
            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a put throws JSONException, so callers must handle a null result.
        return null;
    }

}
