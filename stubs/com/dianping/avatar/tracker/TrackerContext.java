package com.dianping.avatar.tracker;

/**
 * Stand-in for the host application's tracker context: not authenticated unless a test says so.
 */
public class TrackerContext {

    private boolean authenticated;

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
