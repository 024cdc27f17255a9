/*
 * Holds one downloaded vehicle as an immutable value: the constructor sets all nine fields and
 * only getters read them, which is how VehicleDao binds a Vehicle to a row and rebuilds it from
 * one.
 */
package com.brirarix;

/**
 * One row of the VEHICLE table. _id is the vehicle id from the download. types holds the type
 * letters that MainActivity.vehicletypes() decodes.
 */
class Vehicle {
    /**
     * Boxed so it can be null; VehicleDao then leaves parameter 1 unbound, so NULL is bound to the
     * key column.
     */
    private Long _id;
    private String type;
    /**
     * A primitive, so it is never null; its column is declared NOT NULL and is always bound.
     */
    private int year;
    private String make;
    private String model;
    private String submodel;
    private String title;
    private String keywords;
    private String types;

    public Vehicle(Long _id, String type, int year, String make, String model, String submodel,
                   String title, String keywords, String types) {
        this._id = _id;
        this.type = type;
        this.year = year;
        this.make = make;
        this.model = model;
        this.submodel = submodel;
        this.title = title;
        this.keywords = keywords;
        this.types = types;
    }

    public Long get_id() {
        return _id;
    }

    public String getType() {
        return type;
    }

    public int getYear() {
        return year;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getSubmodel() {
        return submodel;
    }

    public String getTitle() {
        return title;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getTypes() {
        return types;
    }
}
