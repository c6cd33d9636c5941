/*
 * Wraps one reply of the ad service: a numeric code, two text fields for the reason of a failure
 * and a payload whose type the caller chooses.
 */
package com.belnorex.yyad.model;

/** The ad service's answer: code 0 is success, desc/message tell why not, data is the payload. */
public class ApiResponse<T> {
    private int code;
    private String desc;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Checks the code alone, so a success may still carry null data.
     */
    public boolean isSuccess() {
        return code == 0;
    }
}
