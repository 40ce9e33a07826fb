/*
 * Plain data holder for one tile entry; TileListActivity keeps a list of them and serializes it
 * with Gson into the "user_tiles" preference. Every constructor fills the fields it is not given
 * with defaults: id 0, empty strings, an empty servers list, type ITEM, expanded true and parentId
 * 0. So no string field or list starts null unless a caller passes null. Only the last constructor
 * sets type, expanded and parentId; all the others build an expanded ITEM.
 */
package com.app.rtt.deivcefragments;

import java.util.ArrayList;

public class Tile {

    /**
     * Marks an entry as a group or as a plain item; new tiles default to ITEM.
     */
    public enum ItemType {
        GROUP, ITEM
    }

    private ItemType type;
    private int id;
    private String name;
    private String description;
    /**
     * Held by reference. The list passed to a constructor or to setServers, and the list
     * getServers returns, are the same object, so changes to it show up in this tile.
     */
    private ArrayList<String> servers;
    private String xyzOrder;
    private String fileType;
    private String additionalParams;
    private boolean expanded;
    /**
     * Defaults to 0 in every constructor except the full one.
     */
    private int parentId;

    /**
     * Gson uses this no-argument constructor when it reads the stored list, so a field missing
     * from the JSON keeps the default set here.
     */
    public Tile(){
        this.id = 0;
        this.name = "";
        this.description = "";
        this.servers = new ArrayList<>();
        this.xyzOrder = "";
        this.fileType = "";
        this.additionalParams = "";
        this.type = ItemType.ITEM;
        this.expanded = true;
        this.parentId = 0;
    }

    public Tile(String name) {
        this.id = 0;
        this.name = name;
        this.description = "";
        this.servers = new ArrayList<>();
        this.xyzOrder = "";
        this.fileType = "";
        this.additionalParams = "";
        this.type = ItemType.ITEM;
        this.expanded = true;
        this.parentId = 0;
    }

    public Tile(String name, String description) {
        this.id = 0;
        this.name = name;
        this.description = description;
        this.servers = new ArrayList<>();
        this.xyzOrder = "";
        this.fileType = "";
        this.additionalParams = "";
        this.type = ItemType.ITEM;
        this.expanded = true;
        this.parentId = 0;
    }

    public Tile(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.servers = new ArrayList<>();
        this.xyzOrder = "";
        this.fileType = "";
        this.additionalParams = "";
        this.type = ItemType.ITEM;
        this.expanded = true;
        this.parentId = 0;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public Tile(int id, String name, String description, ArrayList<String> servers) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.servers = servers;
        this.xyzOrder = "";
        this.fileType = "";
        this.additionalParams = "";
        this.type = ItemType.ITEM;
        this.expanded = true;
        this.parentId = 0;
    }

    /**
     * Sets the order, file type and extra parameters, but starts with an empty servers list.
     */
    public Tile(int id, String name, String description, String order, String filetype, String addparams) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.servers = new ArrayList<>();
        this.xyzOrder = order;
        this.fileType = filetype;
        this.additionalParams = addparams;
        this.type = ItemType.ITEM;
        this.expanded = true;
        this.parentId = 0;
    }

    /**
     * The only constructor that sets every field, including type, expanded and parentId. All
     * values are stored as given, with no null checks.
     */
    public Tile(int id, String name, String description, ArrayList<String> servers, String order, String filetype, String addparams, ItemType type, boolean expanded, int parentId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.servers = servers;
        this.xyzOrder = order;
        this.fileType = filetype;
        this.additionalParams = addparams;
        this.type = type;
        this.expanded = expanded;
        this.parentId = parentId;
    }

     public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored list itself, so mutating it changes this tile.
     */
    public ArrayList<String> getServers() {
        return servers;
    }

    public void setServers(ArrayList<String> servers) {
        this.servers = servers;
    }

    public String getXyzOrder() {
        return xyzOrder;
    }

    public void setXyzOrder(String newOrder) {
        this.xyzOrder = newOrder;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String newType) {
        this.fileType = newType;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String newValue) {
        this.additionalParams = newValue;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
