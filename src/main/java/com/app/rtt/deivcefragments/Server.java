package com.app.rtt.deivcefragments;

/**
 * A tracking server a tracker can report to, from the account reply's "servers" list.
 */
public class Server {
    private final int serverId;
    private final String name;

    public Server(int serverId, String name) {
        this.serverId = serverId;
        this.name = name;
    }

    public int getServerId() { return serverId; }
    public String getName() { return name; }
}
