package com.lormevio.accounting.event;

/** Posted when the server no longer accepts the login, so the user signs in again. */
public class LoginExpiredEvent {
}
