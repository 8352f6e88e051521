package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the university listing; country is the nested country object the university
 * belongs to.
 */
public class University implements Serializable {
    private String id;
    private String name;
    private String logo;
    private String banner;
    private String website;
    private String description;
    private Country country;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getBanner() {
        return banner;
    }

    public String getWebsite() {
        return website;
    }

    public String getDescription() {
        return description;
    }

    public Country getCountry() {
        return country;
    }

    /**
     * Items are matched by id alone, so a copy read back from preferences or a Bundle equals the
     * freshly loaded one (list contains/remove/indexOf and hash sets rely on this).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        University that = (University) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
