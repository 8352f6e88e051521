package com.torvovo.applica.models;

import java.io.Serializable;

/**
 * Gson item of the active connections list. messageCount is the unread count as text ("" or
 * "0" when read).
 */
public class ActiveChat implements Serializable {
    private String id;
    private String name;
    private String avatar;
    private String messageCount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(String messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * Items are matched by id alone, so a copy read back from preferences or a Bundle equals the
     * freshly loaded one (list contains/remove/indexOf and hash sets rely on this).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActiveChat that = (ActiveChat) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
