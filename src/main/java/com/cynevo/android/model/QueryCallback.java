/*
 * Receives a query's response body, or null when an async request failed.
 */
package com.cynevo.android.model;

public interface QueryCallback {
    public void onFinished(String result);
}
