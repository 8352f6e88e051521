package com.torvovo.applica.models;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's saved interests, as the profile carries them. A list the server leaves out reads as
 * empty, so the profile screen can call size() on every getter.
 */
public class Interest implements Serializable {
    private List<Country> country;
    private List<University> university;
    private List<Program> program;
    private List<StudyLevel> studyLevel;

    public List<Country> getCountry() {
        return country != null ? country : new ArrayList<Country>();
    }

    public List<University> getUniversity() {
        return university != null ? university : new ArrayList<University>();
    }

    public List<Program> getProgram() {
        return program != null ? program : new ArrayList<Program>();
    }

    public List<StudyLevel> getStudyLevel() {
        return studyLevel != null ? studyLevel : new ArrayList<StudyLevel>();
    }

    /**
     * The chat's user_information JSON puts this object itself, which is written as this text.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
