package com.lormevio.accounting.net;

/** Answer of the phone check: code 1 when the number is registered, 0 when it is not. */
public class CheckPhoneModel extends ApiResponse<Object> {
}
