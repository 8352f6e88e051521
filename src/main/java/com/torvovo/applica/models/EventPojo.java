/*
 * Holds one event as Gson fills it from the events listing. Gson matches field names to JSON keys
 * exactly as written, so the snake_case fields map to snake_case keys.
 */
package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the events listing; date is display text drawn into the event's logo.
 */
public class EventPojo implements Serializable {
    private String name;
    private String description;
    /**
     * Kept as the server's text and never parsed into a date.
     */
    private String date;
    private String slug;
    private String feature_image;
    private String banner_image;
    private String content;
    private String content_url;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getSlug() {
        return slug;
    }

    public String getFeature_image() {
        return feature_image;
    }

    public String getBanner_image() {
        return banner_image;
    }

    public String getContent() {
        return content;
    }

    public String getContent_url() {
        return content_url;
    }
}
