/*
 * Package-private record of listing attributes made of booleans, floats and Strings, each with a
 * getter and setter that store and return the value with no validation. Boolean getters use the
 * "get" prefix rather than "is". Fields left unset read as false, 0.0 or null by type.
 */
package com.torvovo.applica.models;

class Meta {
    /**
     * The explicit nulls here and on the other String fields match the Java default, so the
     * getters return null until set.
     */
    private String floor = null;
    /**
     * An unset boolean reads false, which getPayment cannot tell apart from an explicit false.
     */
    private boolean payment;
    private String bookable = null;
    /**
     * Both area bounds default to 0.0, and the setters do not check that min_area is at most
     * max_area.
     */
    private float max_area;
    private float min_area;
    private String area_unit;
    private boolean exclusive;
    private String furnishing = null;
    private boolean pets_allowed;
    private String sort_priority = null;
    /**
     * Held as a String, whereas the bedroom counts below are floats.
     */
    private String bathroom_count = null;
    private String flooring_types = null;
    private String lease_duration = null;
    private String direction_facing = null;
    /**
     * Float counts accept fractional values such as 2.5, and both default to 0.0.
     */
    private float max_bedroom_count;
    private float min_bedroom_count;
    private String year_of_construction = null;

    public String getFloor() {
        return floor;
    }

    public boolean getPayment() {
        return payment;
    }

    public String getBookable() {
        return bookable;
    }

    public float getMax_area() {
        return max_area;
    }

    public float getMin_area() {
        return min_area;
    }

    public String getArea_unit() {
        return area_unit;
    }

    public boolean getExclusive() {
        return exclusive;
    }

    public String getFurnishing() {
        return furnishing;
    }

    public boolean getPets_allowed() {
        return pets_allowed;
    }

    public String getSort_priority() {
        return sort_priority;
    }

    public String getBathroom_count() {
        return bathroom_count;
    }

    public String getFlooring_types() {
        return flooring_types;
    }

    public String getLease_duration() {
        return lease_duration;
    }

    public String getDirection_facing() {
        return direction_facing;
    }

    public float getMax_bedroom_count() {
        return max_bedroom_count;
    }

    public float getMin_bedroom_count() {
        return min_bedroom_count;
    }

    public String getYear_of_construction() {
        return year_of_construction;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setPayment(boolean payment) {
        this.payment = payment;
    }

    public void setBookable(String bookable) {
        this.bookable = bookable;
    }

    public void setMax_area(float max_area) {
        this.max_area = max_area;
    }

    public void setMin_area(float min_area) {
        this.min_area = min_area;
    }

    public void setArea_unit(String area_unit) {
        this.area_unit = area_unit;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public void setFurnishing(String furnishing) {
        this.furnishing = furnishing;
    }

    public void setPets_allowed(boolean pets_allowed) {
        this.pets_allowed = pets_allowed;
    }

    public void setSort_priority(String sort_priority) {
        this.sort_priority = sort_priority;
    }

    public void setBathroom_count(String bathroom_count) {
        this.bathroom_count = bathroom_count;
    }

    public void setFlooring_types(String flooring_types) {
        this.flooring_types = flooring_types;
    }

    public void setLease_duration(String lease_duration) {
        this.lease_duration = lease_duration;
    }

    public void setDirection_facing(String direction_facing) {
        this.direction_facing = direction_facing;
    }

    public void setMax_bedroom_count(float max_bedroom_count) {
        this.max_bedroom_count = max_bedroom_count;
    }

    public void setMin_bedroom_count(float min_bedroom_count) {
        this.min_bedroom_count = min_bedroom_count;
    }

    public void setYear_of_construction(String year_of_construction) {
        this.year_of_construction = year_of_construction;
    }
}
