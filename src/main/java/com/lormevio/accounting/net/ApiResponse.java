package com.lormevio.accounting.net;

/**
 * The envelope of every API answer: {@code code} 1 is success, {@code desc} says why not,
 * {@code results} carries the payload.
 */
public class ApiResponse<T> {
    private int code;
    private String desc;
    private T results;

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * getMessage, getResult, getResults and getData are aliases over the same two fields.
     */
    public String getMessage() {
        return desc;
    }

    public T getResult() {
        return results;
    }

    public T getResults() {
        return results;
    }

    public T getData() {
        return results;
    }

    /**
     * Only code 1 succeeds; any other code, 0 included, is a failure. The three checks always
     * agree.
     */
    public boolean isSuccess() {
        return code == 1;
    }

    public boolean isOk() {
        return code == 1;
    }

    public boolean isResultOk() {
        return code == 1;
    }

    @Override
    public String toString() {
        return "ApiResponse{code=" + code + ", desc='" + desc + "', results=" + results + "}";
    }
}
