package com.app.rtt.viewer;

/**
 * Receives the text answer of a background request.
 */
public interface ThreadComplete {
    void processFinish(String output);
}
