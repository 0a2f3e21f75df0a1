/*
 * Callback that also receives download progress as a percentage of the content length.
 */
package com.cynevo.android.model;

public interface QueryCallbackProgress extends QueryCallback {
    public void onProgressUpdate(int progress);
}
