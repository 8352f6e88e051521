/*
 * Holds the user's profile as Gson reads it, filling each field from the JSON key of the same
 * name. The class has only getters, so code outside it can read a profile but cannot change one.
 */
package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson form of the profile object the server returns at login, sign-up and profile calls; it is
 * kept whole in the userProfileJson preference.
 */
public class User implements Serializable {
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String profileImage;
    private String gender;
    private String testTaken;
    private String dob;
    private String address;
    private String latitude;
    private String longitude;
    /**
     * Absent keys leave both flags false, the Java default.
     */
    private boolean pushOptedIn;
    private boolean inboxOptedIn;
    /**
     * Nested objects stay null when the server omits them, so callers must check them before
     * reading their members.
     */
    private City resident_city;
    private Institute institute;
    private StudyLevel study_level;
    /**
     * May be null. The Interest getters turn its own missing lists into empty ones, but nothing
     * here replaces a missing interest.
     */
    private Interest interest;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getGender() {
        return gender;
    }

    public String getTestTaken() {
        return testTaken;
    }

    public String getDob() {
        return dob;
    }

    public String getAddress() {
        return address;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public boolean isPushOptedIn() {
        return pushOptedIn;
    }

    public boolean isInboxOptedIn() {
        return inboxOptedIn;
    }

    public City getResident_city() {
        return resident_city;
    }

    public Institute getInstitute() {
        return institute;
    }

    public StudyLevel getStudy_level() {
        return study_level;
    }

    public Interest getInterest() {
        return interest;
    }
}
