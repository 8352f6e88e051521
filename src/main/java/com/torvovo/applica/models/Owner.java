/*
 * Package-private owner record holding a name, a contact object and a logo URL string; all three
 * start null and the setters replace them as given.
 */
package com.torvovo.applica.models;

class Owner {
    private String name = null;
    /**
     * The package-private field is named ContactObject, while its accessors are getContact and
     * setContact.
     */
    Contact ContactObject;
    private String logo_image_url = null;

    public String getName() {
        return name;
    }

    public Contact getContact() {
        return ContactObject;
    }

    public String getLogo_image_url() {
        return logo_image_url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContact(Contact ContactObject) {
        this.ContactObject = ContactObject;
    }

    public void setLogo_image_url(String logo_image_url) {
        this.logo_image_url = logo_image_url;
    }
}
