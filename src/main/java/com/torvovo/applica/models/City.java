package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the city listing and the user's resident_city.
 */
public class City implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The chat's user_information JSON puts the city object itself, which is written as this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
