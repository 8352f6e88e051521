package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the institute listing and the user's institute.
 */
public class Institute implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
