/*
 * Checked exception that carries a message and, optionally, the exception that caused it.
 */
package com.alravia.push.exception;

public class PushClientException extends Exception {

    public PushClientException(String message) {
        super(message);
    }

    public PushClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
