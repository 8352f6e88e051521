package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the country listing and of the saved country selections. selected is local
 * state set by the pickers; it is not part of equality.
 */
public class Country implements Serializable {
    private String id;
    private String name;
    private String isoCode2;
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIsoCode2() {
        return isoCode2;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Items are matched by id alone, so a copy read back from preferences or a Bundle equals the
     * freshly loaded one (list contains/remove/indexOf and hash sets rely on this).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Country that = (Country) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
