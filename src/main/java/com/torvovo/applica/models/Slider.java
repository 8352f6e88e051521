package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the home slider; image is a file name under the sliders upload folder.
 */
public class Slider implements Serializable {
    private String image;
    private String link;

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
