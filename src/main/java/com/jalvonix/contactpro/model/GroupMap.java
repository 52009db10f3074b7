package com.jalvonix.contactpro.model;

/**
 * One member of a group: the group is referred to by its name, the member by nickname and
 * number.
 */
public class GroupMap {

    private long id;
    private String groupName = "";
    private String nickName = "";
    private String number = "";

    public GroupMap() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
