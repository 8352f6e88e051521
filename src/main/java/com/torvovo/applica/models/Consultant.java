package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the consultant listings and the consultant detail. distance is in the units the
 * server computes from the given coordinates; it may be absent.
 */
public class Consultant implements Serializable {
    private String id;
    private String name;
    private String rating;
    private String logo;
    private String banner;
    private String about;
    private String distance;
    private String phone;
    private String response_time;
    private String business_id;
    private String latitude;
    private String longitude;
    private String webUrl;
    private String weekStart;
    private String weekEnd;
    private String openTime;
    private String closeTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getAbout() {
        return about;
    }

    public String getDistance() {
        return distance;
    }

    public String getPhone() {
        return phone;
    }

    public String getResponse_time() {
        return response_time;
    }

    public void setResponse_time(String response_time) {
        this.response_time = response_time;
    }

    public void setBusiness_id(String business_id) {
        this.business_id = business_id;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getWeekStart() {
        return weekStart;
    }

    public String getWeekEnd() {
        return weekEnd;
    }

    public String getOpenTime() {
        return openTime;
    }

    public String getCloseTime() {
        return closeTime;
    }

    /**
     * Items are matched by id alone, so a copy read back from preferences or a Bundle equals the
     * freshly loaded one (list contains/remove/indexOf and hash sets rely on this).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Consultant that = (Consultant) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
