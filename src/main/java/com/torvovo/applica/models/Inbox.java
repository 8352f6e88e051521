/*
 * Mutable holder for one inbox entry with eleven String fields, covering campaign texts, contact
 * details, a logo and a web address. No constructor is declared, so the default one leaves every
 * field null until its setter runs. Each getter returns the stored String and each setter replaces
 * it. toString prints all eleven fields in declaration order.
 */
package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Implements Serializable, and every field is a String, so default Java serialization writes all
 * of them.
 */
public class Inbox implements Serializable {
    private String id;
    private String logo;
    private String campaign_content_body;
    private String campaign_title;
    private String email;
    private String campaign_content_subject;
    private String campaign_contents;
    private String name;
    private String campaign_content_heading;
    private String consultantname;
    private String web_url;


    /**
     * Returns the stored value, which is null if setWeb_url was never called.
     */
    public String getWeb_url() {
        return web_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getCampaign_content_body() {
        return campaign_content_body;
    }

    public void setCampaign_content_body(String campaign_content_body) {
        this.campaign_content_body = campaign_content_body;
    }

    public String getCampaign_title() {
        return campaign_title;
    }

    public void setCampaign_title(String campaign_title) {
        this.campaign_title = campaign_title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCampaign_content_subject() {
        return campaign_content_subject;
    }

    public void setCampaign_content_subject(String campaign_content_subject) {
        this.campaign_content_subject = campaign_content_subject;
    }

    public String getCampaign_contents() {
        return campaign_contents;
    }

    public void setCampaign_contents(String campaign_contents) {
        this.campaign_contents = campaign_contents;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCampaign_content_heading() {
        return campaign_content_heading;
    }

    public void setCampaign_content_heading(String campaign_content_heading) {
        this.campaign_content_heading = campaign_content_heading;
    }

    public String getConsultantname() {
        return consultantname;
    }

    public void setConsultantname(String consultantname) {
        this.consultantname = consultantname;
    }

    /**
     * Example output: Inbox{id='7', logo='null', ...}, with each null field printed as the text
     * null inside quotes.
     */
    @Override
    public String toString() {
        return "Inbox{" +
                "id='" + id + '\'' +
                ", logo='" + logo + '\'' +
                ", campaign_content_body='" + campaign_content_body + '\'' +
                ", campaign_title='" + campaign_title + '\'' +
                ", email='" + email + '\'' +
                ", campaign_content_subject='" + campaign_content_subject + '\'' +
                ", campaign_contents='" + campaign_contents + '\'' +
                ", name='" + name + '\'' +
                ", campaign_content_heading='" + campaign_content_heading + '\'' +
                ", consultantname='" + consultantname + '\'' +
                ", web_url='" + web_url + '\'' +
                '}';
    }
}
