/*
 * Single hook that JsonCallback calls after a refresh has stored new tokens.
 */
package com.quavavo.health.callback;

public interface RetryCallback {
    void retry();
}
