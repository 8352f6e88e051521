/*
 * Package-private pair of corner objects, northeast and southwest, each stored and returned as
 * given and null until set.
 */
package com.torvovo.applica.models;

class Location_bounds {
    Northeast NortheastObject;
    Southwest SouthwestObject;

    public Northeast getNortheast() {
        return NortheastObject;
    }

    public Southwest getSouthwest() {
        return SouthwestObject;
    }

    public void setNortheast(Northeast NortheastObject) {
        this.NortheastObject = NortheastObject;
    }

    public void setSouthwest(Southwest SouthwestObject) {
        this.SouthwestObject = SouthwestObject;
    }
}
