package com.torvovo.applica.models;

import java.util.Date;

/**
 * The answer shown under a FAQ question; content is HTML.
 */
public class Answer {
    private String content;
    private Date date;
    private boolean solved;

    public Answer() {
    }

    public Answer(Date date, boolean solved) {
        this.date = date;
        this.solved = solved;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
