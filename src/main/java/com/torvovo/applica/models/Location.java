/*
 * Package-private address record that holds a name, primary and secondary Strings, a place id, and
 * nested part objects. Those parts include route, state, country, district, locality, postal code,
 * street number, bounds and coordinates. Each accessor pair reads or replaces one field with no
 * checks. Every field is null until its setter runs.
 */
package com.torvovo.applica.models;

class Location {
    private String name;
    /**
     * The nested fields are capitalised and end in "Object", while their accessors drop that
     * suffix; getRoute and setRoute, for example, work on RouteObject.
     */
    Route RouteObject;
    State StateObject;
    CountryClass CountryObject;
    /**
     * Plain Strings, held apart from the nested part objects and never derived from them.
     */
    private String primary;
    District DistrictObject;
    Locality LocalityObject;
    private String secondary;
    Postal_code Postal_codeObject;
    Street_number Street_numberObject;
    Location_bounds Location_boundsObject;

    private String location_place_id;
    Location_coordinates Location_coordinatesObject;

    public String getName() {
        return name;
    }

    public Route getRoute() {
        return RouteObject;
    }

    public State getState() {
        return StateObject;
    }

    public CountryClass getCountry() {
        return CountryObject;
    }

    public String getPrimary() {
        return primary;
    }

    public District getDistrict() {
        return DistrictObject;
    }

    public Locality getLocality() {
        return LocalityObject;
    }

    public String getSecondary() {
        return secondary;
    }

    public Postal_code getPostal_code() {
        return Postal_codeObject;
    }

    public Street_number getStreet_number() {
        return Street_numberObject;
    }

    public Location_bounds getLocation_bounds() {
        return Location_boundsObject;
    }

    public String getLocation_place_id() {
        return location_place_id;
    }

    public Location_coordinates getLocation_coordinates() {
        return Location_coordinatesObject;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The setter parameter is lower-case, and it is assigned to the capitalised field through
     * this.
     */
    public void setRoute(Route routeObject) {
        this.RouteObject = routeObject;
    }

    public void setState(State stateObject) {
        this.StateObject = stateObject;
    }

    public void setCountry(CountryClass countryObject) {
        this.CountryObject = countryObject;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public void setDistrict(District districtObject) {
        this.DistrictObject = districtObject;
    }

    public void setLocality(Locality localityObject) {
        this.LocalityObject = localityObject;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public void setPostal_code(Postal_code postal_codeObject) {
        this.Postal_codeObject = postal_codeObject;
    }

    public void setStreet_number(Street_number street_numberObject) {
        this.Street_numberObject = street_numberObject;
    }

    public void setLocation_bounds(Location_bounds location_boundsObject) {
        this.Location_boundsObject = location_boundsObject;
    }

    public void setLocation_place_id(String location_place_id) {
        this.location_place_id = location_place_id;
    }

    public void setLocation_coordinates(Location_coordinates location_coordinatesObject) {
        this.Location_coordinatesObject = location_coordinatesObject;
    }
}
