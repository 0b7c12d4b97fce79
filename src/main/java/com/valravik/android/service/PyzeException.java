package com.valravik.android.service;

/**
 * An SDK error; its message starts with the error's numeric code.
 */
public class PyzeException extends Exception {

    public PyzeException(int code, String message) {
        super(code + ": " + message);
    }
}
