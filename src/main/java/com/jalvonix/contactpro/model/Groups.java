/*
 * Holds a group's row id, name and member count.
 */
package com.jalvonix.contactpro.model;

public class Groups {

    private long id;
    private String name = "";
    /**
     * Set only by the three-argument constructor, since there is no setter; the no-argument
     * constructor leaves it 0.
     */
    private int contactCount;

    public Groups() {
    }

    public Groups(long id, String name, int contactCount) {
        this.id = id;
        this.name = name;
        this.contactCount = contactCount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getContactCount() {
        return contactCount;
    }
}
