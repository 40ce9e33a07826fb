/*
 * Holds one row of the tracker lists as plain mutable fields with getters and setters and no logic
 * of its own. TrackerMainFragment keeps a working copy and a saved copy of a tracker, copies name,
 * model, modelId, iconId, parentId, phone, friends and serverId between them on Save and Cancel,
 * and compares those fields one by one to decide whether the tab has unsaved changes.
 */
package com.app.rtt.deivcefragments;

import java.util.ArrayList;

/**
 * A row of the tracker lists: a group header (GROUP, with its id) or a tracker (ITEM, id 0, under
 * parentId). It goes to the editing screens as Gson JSON.
 */
public class Tracker {
    public enum ItemType {ITEM, GROUP}

    /**
     * A freshly built row starts with iconId, sortTrack and serverId at 1 and the other numbers at
     * 0; TrackerMainFragment.fill selects the server whose id equals serverId and hides the server
     * choice when no listed server matches, so a default of 1 is only editable if a server with id
     * 1 is in the list.
     */
    private int id, parentId, iconId = 1, testDrive, modelId, viewTime, sortTrack = 1, kDist, serverId = 1;
    private float kTime, kSpeed = 1;
    /**
     * Every string starts as "" rather than null because TrackerMainFragment.setEnable calls
     * equals on trackName, model and phone with no null check; the setters do not guard, so
     * passing null here would make that comparison throw.
     */
    private String trackName = "", model = "", imei = "", code = "", date = "", phone = "", username = "";
    private String rProtocol = "", rHost = "", rPort = "", rImei = "", memo = "", sim1Num = "", sim1Desc = "", sim2Num = "", sim2Desc = "";
    /**
     * A row is a tracker unless set otherwise; only GROUP rows carry their own id.
     */
    private ItemType itemType = ItemType.ITEM;
    /**
     * enable and visible start true, shown and expanded false.
     */
    private boolean shown, enable = true, visible = true, expanded;
    /**
     * Never null by default; TrackerMainFragment.readFields replaces it with the trimmed,
     * non-empty texts of its two extra number fields, so it holds zero to two entries after an
     * edit, and fill shows only the first two.
     */
    private ArrayList<String> friends = new ArrayList<>();
    /**
     * Starts null; nothing in this class fills it.
     */
    private TrackerLinkFragment.Link link;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getParentId() { return parentId; }
    public void setParentId(int parentId) { this.parentId = parentId; }
    public ItemType getItemType() { return itemType; }
    public void setItemType(ItemType itemType) { this.itemType = itemType; }
    public String getTrackName() { return trackName; }
    public void setTrackName(String trackName) { this.trackName = trackName; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public int getModelId() { return modelId; }
    public void setModelId(int modelId) { this.modelId = modelId; }
    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = imei; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public int getIconId() { return iconId; }
    public void setIconId(int iconId) { this.iconId = iconId; }
    public boolean isShown() { return shown; }
    public void setShown(boolean shown) { this.shown = shown; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public int getTestDrive() { return testDrive; }
    public void setTestDrive(int testDrive) { this.testDrive = testDrive; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public ArrayList<String> getFriends() { return friends; }
    /**
     * Stores the given list itself, so Save and Cancel in TrackerMainFragment pass a new ArrayList
     * to keep the working and saved copies from sharing one list.
     */
    public void setFriends(ArrayList<String> friends) { this.friends = friends; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public float getkTime() { return kTime; }
    public void setkTime(float kTime) { this.kTime = kTime; }
    public int getkDist() { return kDist; }
    public void setkDist(int kDist) { this.kDist = kDist; }
    public float getkSpeed() { return kSpeed; }
    public void setkSpeed(float kSpeed) { this.kSpeed = kSpeed; }
    public int getViewTime() { return viewTime; }
    public void setViewTime(int viewTime) { this.viewTime = viewTime; }
    public int getSortTrack() { return sortTrack; }
    public void setSortTrack(int sortTrack) { this.sortTrack = sortTrack; }
    public int getServerId() { return serverId; }
    public void setServerId(int serverId) { this.serverId = serverId; }
    public String getrProtocol() { return rProtocol; }
    public void setrProtocol(String rProtocol) { this.rProtocol = rProtocol; }
    public String getrHost() { return rHost; }
    public void setrHost(String rHost) { this.rHost = rHost; }
    public String getrPort() { return rPort; }
    public void setrPort(String rPort) { this.rPort = rPort; }
    public String getrImei() { return rImei; }
    public void setrImei(String rImei) { this.rImei = rImei; }
    public String getMemo() { return memo; }
    public void setMemo(String memo) { this.memo = memo; }
    public String getSim1Num() { return sim1Num; }
    public void setSim1Num(String sim1Num) { this.sim1Num = sim1Num; }
    public String getSim1Desc() { return sim1Desc; }
    public void setSim1Desc(String sim1Desc) { this.sim1Desc = sim1Desc; }
    public String getSim2Num() { return sim2Num; }
    public void setSim2Num(String sim2Num) { this.sim2Num = sim2Num; }
    public String getSim2Desc() { return sim2Desc; }
    public void setSim2Desc(String sim2Desc) { this.sim2Desc = sim2Desc; }
    public TrackerLinkFragment.Link getLink() { return link; }
    public void setLink(TrackerLinkFragment.Link link) { this.link = link; }
}
