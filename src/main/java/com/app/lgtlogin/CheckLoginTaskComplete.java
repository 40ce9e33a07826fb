package com.app.lgtlogin;

/**
 * Receives the answer of Connection.TaskLoginConfirmThread on the main thread.
 */
public interface CheckLoginTaskComplete {
    void checkLoginProcessFinish(String result);
}
