/*
 * Package-private counters (leads, views, shortlists) plus an updated_at String, each read and
 * replaced through its accessor pair with no checks.
 */
package com.torvovo.applica.models;

class Stats {
    /**
     * Counts are floats, so whole values are exact only up to 16,777,216, and they default to 0.0.
     */
    private float count_lead;
    private float count_view;
    private String updated_at;
    private float count_shortlist;

    public float getCount_lead() {
        return count_lead;
    }

    public float getCount_view() {
        return count_view;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public float getCount_shortlist() {
        return count_shortlist;
    }

    public void setCount_lead(float count_lead) {
        this.count_lead = count_lead;
    }

    public void setCount_view(float count_view) {
        this.count_view = count_view;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setCount_shortlist(float count_shortlist) {
        this.count_shortlist = count_shortlist;
    }
}
