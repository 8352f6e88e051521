/*
 * Mutable record of one listing that holds String and float fields next to nested Pricing, Owner,
 * Meta, Location, Stats and Source_details objects. Each getter returns the stored reference or
 * value as is, and each setter overwrites it with no check or copy. The no-argument constructor
 * leaves every field at its Java default. Callers therefore fill the object in through the
 * setters. The String location_coordinates and the Location object are separate fields, and
 * nothing here keeps them in step.
 */
package com.torvovo.applica.models;

import java.io.Serializable;
import java.util.ArrayList;

public class AmberStudents implements Serializable{
    /**
     * Stored as float, so whole-number ids are exact only up to 16,777,216; 16,777,217 reads back
     * as 16,777,216.
     */
    private float id;
    private String source;
    private String source_id;
    /**
     * The explicit null is the same value the field gets by default, so getSource_dump returns
     * null until setSource_dump runs.
     */
    private String source_dump = null;

    private String source_link;
    private String name;
    private String parent_id = null ;

    private Pricing pricing;
    /**
     * Package-private, so other classes in com.torvovo.applica.models can read and write it
     * directly as well as through getOwner and setOwner; it starts null.
     */
    Owner owner;
    Meta meta;

    /**
     * A plain String, filled only by its own setter and never derived from the Location object
     * below.
     */
    private String location_coordinates;
    Location location;

    private String created_at;
    private String updated_at;
    private String canonical_name;
    private String inventory_no;
    private String status;
    /**
     * The list starts empty rather than null, so code in the same package can add to it at once;
     * it holds untyped Object elements.
     */
    ArrayList<Object> description = new ArrayList<>();
    ArrayList<Object> images = new ArrayList<>();
    ArrayList<Object> videos = new ArrayList<>();

    ArrayList<Object> features=new ArrayList<>();
    private String message = null;
    Stats stats;
    /**
     * Same float range as id: whole values stay exact only up to 16,777,216.
     */
    private float region_id;
    ArrayList<Object> offers = new ArrayList<>();

    ArrayList<Object> tags = new ArrayList<>();
    Source_details source_details;
    ArrayList<Object> faqs = new ArrayList<>();

    /**
     * Creates an object with every object field null, every float 0.0 and the lists empty.
     */
    public AmberStudents() {
    }

    public float getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getSource_id() {
        return source_id;
    }

    public String getSource_dump() {
        return source_dump;
    }

    public String getSource_link() {
        return source_link;
    }

    public String getName() {
        return name;
    }

    public String getParent_id() {
        return parent_id;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public Owner getOwner() {
        return owner;
    }

    public Meta getMeta() {
        return meta;
    }

    public String getLocation_coordinates() {
        return location_coordinates;
    }

    public Location getLocation() {
        return location;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getCanonical_name() {
        return canonical_name;
    }

    public String getInventory_no() {
        return inventory_no;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Stats getStats() {
        return stats;
    }

    public float getRegion_id() {
        return region_id;
    }

    public Source_details getSource_details() {
        return source_details;
    }

    /**
     * Each setter replaces the field outright; passing null clears an object field.
     */
    public void setId(float id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSource_id(String source_id) {
        this.source_id = source_id;
    }

    public void setSource_dump(String source_dump) {
        this.source_dump = source_dump;
    }

    public void setSource_link(String source_link) {
        this.source_link = source_link;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public void setLocation_coordinates(String location_coordinates) {
        this.location_coordinates = location_coordinates;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setCanonical_name(String canonical_name) {
        this.canonical_name = canonical_name;
    }

    public void setInventory_no(String inventory_no) {
        this.inventory_no = inventory_no;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public void setRegion_id(float region_id) {
        this.region_id = region_id;
    }

    public void setSource_details(Source_details source_details) {
        this.source_details = source_details;
    }
}
