package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of an ad slot listing.
 */
public class AdResponse implements Serializable {
    private String banner_image;

    public String getBanner_image() {
        return banner_image;
    }
}
