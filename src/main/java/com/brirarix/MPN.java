/*
 * Holds one row of the MPN table as read and written by MPNDao: a part, make, model and year,
 * optional text fields, and an assembly flag. Each field has a plain getter and setter.
 */
package com.brirarix;

class MPN {
    /**
     * Null until the row is inserted; MPNDao then sets it to the new row id, and hasKey treats
     * null as unsaved.
     */
    Long _id;
    /**
     * part, make and model must be non-null before saving, because their columns are NOT NULL and
     * MPNDao binds them without a check.
     */
    private java.lang.String part;
    private java.lang.String make;
    private java.lang.String model;
    /**
     * A primitive, so it defaults to 0 rather than null.
     */
    private int year;
    private java.lang.String submodel;
    private java.lang.String history;
    private java.lang.String variations;
    private java.lang.String image;
    private java.lang.String specifics;
    /**
     * Stored in the table as 1 or 0.
     */
    private boolean assembly;

    /**
     * The parameter order follows the column order that MPNDao reads in readEntity.
     */
    public MPN(Long _id,
        java.lang.String part,
        java.lang.String make,
        java.lang.String model,
        int year,
        java.lang.String submodel,
        java.lang.String history,
        java.lang.String variations,
        java.lang.String image,
        java.lang.String specifics,
        boolean assembly)
    {
        this._id = _id;
        this.part = part;
        this.make = make;
        this.model = model;
        this.year = year;
        this.submodel = submodel;
        this.history = history;
        this.variations = variations;
        this.image = image;
        this.specifics = specifics;
        this.assembly = assembly;
    }

    /**
     * Leaves every field at its default of null, 0 or false.
     */
    public MPN() {
    }

    public Long get_id() {
        return this._id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public java.lang.String getPart() {
        return this.part;
    }

    public void setPart(java.lang.String part) {
        this.part = part;
    }

    public java.lang.String getMake() {
        return this.make;
    }

    public void setMake(java.lang.String make) {
        this.make = make;
    }

    public java.lang.String getModel() {
        return this.model;
    }

    public void setModel(java.lang.String model) {
        this.model = model;
    }

    public java.lang.String getSubmodel() {
        return this.submodel;
    }

    public void setSubmodel(java.lang.String submodel) {
        this.submodel = submodel;
    }

    public java.lang.String getHistory() {
        return this.history;
    }

    public void setHistory(java.lang.String history) {
        this.history = history;
    }

    public java.lang.String getVariations() {
        return this.variations;
    }

    public void setVariations(java.lang.String variations) {
        this.variations = variations;
    }

    public java.lang.String getImage() {
        return this.image;
    }

    public void setImage(java.lang.String image) {
        this.image = image;
    }

    public java.lang.String getSpecifics() {
        return this.specifics;
    }

    public void setSpecifics(java.lang.String specifics) {
        this.specifics = specifics;
    }

    public boolean getAssembly() {
        return this.assembly;
    }

    public void setAssembly(boolean assembly) {
        this.assembly = assembly;
    }

    public int getYear() {
        return this.year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
