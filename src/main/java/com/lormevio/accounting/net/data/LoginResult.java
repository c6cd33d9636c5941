/*
 * Adds nothing to LoginData; it has the same fields under another name.
 */
package com.lormevio.accounting.net.data;

public class LoginResult extends LoginData {
}
