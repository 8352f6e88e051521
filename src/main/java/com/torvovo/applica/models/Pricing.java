/*
 * Package-private price record: min and max prices as floats, and currency, duration, deposits and
 * fees as Strings, each read and replaced through its accessor pair with no checks.
 */
package com.torvovo.applica.models;

class Pricing {
    /**
     * The explicit null matches the default, so getDeposit returns null until it is set; the other
     * nullable fee and deposit Strings behave the same way.
     */
    private String deposit = null;
    private String currency;
    private String duration;
    private String admin_fee = null;
    /**
     * Both prices default to 0.0, and the setters do not enforce that min_price is at most
     * max_price.
     */
    private float max_price;
    private float min_price;
    private String max_deposit = null;
    private String min_deposit = null;
    private String application_fee = null;

    public String getDeposit() {
        return deposit;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDuration() {
        return duration;
    }

    public String getAdmin_fee() {
        return admin_fee;
    }

    public float getMax_price() {
        return max_price;
    }

    public float getMin_price() {
        return min_price;
    }

    public String getMax_deposit() {
        return max_deposit;
    }

    public String getMin_deposit() {
        return min_deposit;
    }

    public String getApplication_fee() {
        return application_fee;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setAdmin_fee(String admin_fee) {
        this.admin_fee = admin_fee;
    }

    public void setMax_price(float max_price) {
        this.max_price = max_price;
    }

    public void setMin_price(float min_price) {
        this.min_price = min_price;
    }

    public void setMax_deposit(String max_deposit) {
        this.max_deposit = max_deposit;
    }

    public void setMin_deposit(String min_deposit) {
        this.min_deposit = min_deposit;
    }

    public void setApplication_fee(String application_fee) {
        this.application_fee = application_fee;
    }
}
