package com.renlario.hyapp.clz;

/**
 * Marks a form field that failed its check. The thrower has already shown a toast and moved the
 * focus, so a caller only aborts the submit.
 */
public class ValueException extends Exception {

    public ValueException() {
        super();
    }

    public ValueException(String msg) {
        super(msg);
    }

    /**
     * value is the rejected text; it is part of the message only.
     */
    public ValueException(String msg, String value) {
        super(msg);
    }
}
