package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the home tiles; image is a file name under the sliders upload folder.
 */
public class Home implements Serializable {
    private String name;
    private String description;
    private String image;
    private String link;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
