package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the study level listing.
 */
public class StudyLevel implements Serializable {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Items are matched by id alone, so a copy read back from preferences or a Bundle equals the
     * freshly loaded one (list contains/remove/indexOf and hash sets rely on this).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StudyLevel that = (StudyLevel) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
