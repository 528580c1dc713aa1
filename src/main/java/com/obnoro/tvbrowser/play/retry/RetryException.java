/*
 * Checked exception for retry failures, with an optional detail message.
 */
package com.obnoro.tvbrowser.play.retry;

class RetryException extends Exception {
    public RetryException() {
    }

    public RetryException(String detailMessage) {
        super(detailMessage);
    }
}
