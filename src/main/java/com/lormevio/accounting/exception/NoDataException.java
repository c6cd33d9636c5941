package com.lormevio.accounting.exception;

/**
 * The data asked for does not exist.
 */
public class NoDataException extends Exception {

    public NoDataException() {
        super();
    }

    /**
     * The message may say which data was missing; the no-argument form leaves it null.
     */
    public NoDataException(String message) {
        super(message);
    }
}
