package com.lib.customtools.retrofits;

/**
 * The body of a positions request (/viewer_coos_s.php): user, tracker codes, the app's tag and
 * version, and the password's MD5 (null for guests).
 */
public class DevicePositionPost {
    private final String username;
    private final String code;
    private final String tgst;
    private final String tgsv;
    private final String pass;

    public DevicePositionPost(String username, String code, String tgst, String tgsv, String pass) {
        this.username = username;
        this.code = code;
        this.tgst = tgst;
        this.tgsv = tgsv;
        this.pass = pass;
    }
}
