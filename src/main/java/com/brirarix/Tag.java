/*
 * Holds one TAG row as plain fields that TagDao reads and writes through the getters and setters.
 * The full constructor takes values in column order, as TagDao.readEntity passes them. The empty
 * constructor lets an object be filled field by field with the setters.
 */
package com.brirarix;

/**
 * One row of the TAG table: a condition (type 1), a damage (type 2) or a title tag (type 3).
 * checked marks the rows chosen on the condition screen.
 */
class Tag {
    /**
     * A boxed Long so that null can mean the Tag has not been inserted yet. TagDao.hasKey tests
     * it, and updateKeyAfterInsert sets it to the new row id.
     */
    private Long _id;
    private int type;
    private String title;
    private String group;
    private String description;
    private String condition;
    /**
     * Stored in the ORDER column, which the table declares NOT NULL, so it is always written.
     */
    private int order;
    /**
     * Stored as 1 or 0 in the CHECKED column, and read back as true for any nonzero value.
     */
    private boolean checked;

    public Tag(Long _id, int type, String title, String group, String description, String condition,
               int order, boolean checked) {
        this._id = _id;
        this.type = type;
        this.title = title;
        this.group = group;
        this.description = description;
        this.condition = condition;
        this.order = order;
        this.checked = checked;
    }

    public Tag() {
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
