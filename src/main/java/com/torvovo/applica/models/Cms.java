package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the CMS section listing and of a section's items. contentType "faq" marks a
 * section shown as questions and answers.
 */
public class Cms implements Serializable {
    private String id;
    private String title;
    private String slug;
    private String contentType;
    private String logo;
    private String featuredImage;
    private String content;
    private String content_url;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSlug() {
        return slug;
    }

    public String getContentType() {
        return contentType;
    }

    public String getLogo() {
        return logo;
    }

    public String getFeaturedImage() {
        return featuredImage;
    }

    public String getContent() {
        return content;
    }

    public String getContent_url() {
        return content_url;
    }
}
