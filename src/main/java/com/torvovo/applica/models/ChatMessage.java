/*
 * One chat message, made of text or file content, several status strings and two identities: a
 * server id and a temporary tempId. It is filled either by the all-arguments constructor or
 * through the setters. equals and hashCode define identity, so hash-based collections and contains
 * checks match two messages by id. While id is null, they match by tempId instead.
 */
package com.torvovo.applica.models;

import java.io.Serializable;

public class ChatMessage implements Serializable {
    private String localId;
    private String id;
    private String content;

    private String contentType;
    private String fileName;
    private String fileType;
    private String readStatus;
    private String uploadStatus;
    private String direction;
    private String tempId;
    /**
     * Defaults to true only for the no-argument constructor; the all-arguments constructor
     * overwrites it with its parameter.
     */
    private boolean isSent = true;
    private String connectionId;
    private String sentAt;

    public ChatMessage() {
    }

    /**
     * Assigns each parameter to the field of the same name with no validation, so any of them may
     * be null.
     */
    public ChatMessage(String localId, String id, String content, String contentType, String fileName,
                       String fileType, String readStatus, String uploadStatus, String direction,
                       String tempId, boolean isSent, String connectionId, String sentAt) {
        this.localId = localId;
        this.id = id;
        this.content = content;
        this.contentType = contentType;
        this.fileName = fileName;
        this.fileType = fileType;
        this.readStatus = readStatus;
        this.uploadStatus = uploadStatus;
        this.direction = direction;
        this.tempId = tempId;
        this.isSent = isSent;
        this.connectionId = connectionId;
        this.sentAt = sentAt;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentAt) {
        this.sentAt = sentAt;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(String uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public boolean isSent() {
        return isSent;
    }

    /**
     * Writes the isSent field; the getter and setter drop the "is" prefix of the field name.
     */
    public void setSent(boolean sent) {
        isSent = sent;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * Example: ids "a" and "a" are equal whatever their tempIds; ids null and null with tempIds
     * "t1" and "t1" are equal; id "a" against id null is not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatMessage that = (ChatMessage) o;
        // Same server id; a message not yet stored on the server (no id) by its tempId.
        return id != null ? id.equals(that.id) : that.id == null && (tempId != null ? tempId.equals(that.tempId) : that.tempId == null);
    }

    /**
     * Uses only id, so every message without an id hashes to 0; this agrees with equals, because
     * equal messages either share one id or both have a null id.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
