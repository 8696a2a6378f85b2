/*
 * Holds the four identifiers of a player's in-game character. They are set only through the
 * constructor and read through getters, and the empty constructor leaves all four null.
 */
package com.belrito.zsdk.model;

/**
 * The character the player entered the game with.
 */
public class CharacterInfo {

    private String roleId;
    private String areaId;
    private String roleName;
    private String areaName;

    public CharacterInfo() {
    }

    public CharacterInfo(String roleId, String areaId, String roleName, String areaName) {
        this.roleId = roleId;
        this.areaId = areaId;
        this.roleName = roleName;
        this.areaName = areaName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getAreaName() {
        return areaName;
    }
}
