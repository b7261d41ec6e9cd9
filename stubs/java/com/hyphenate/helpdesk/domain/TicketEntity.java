package com.hyphenate.helpdesk.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Easemob customer-support SDK (com.hyphenate): a leave-message ticket with the support staff's replies. */
public class TicketEntity implements Serializable {

    private long id;
    private String subject;
    private String content;
    private String creator;
    private String created_at;
    private String updated_at;
    private List<String> comments = new ArrayList<>();

    public TicketEntity(long id, String subject, String content, String creator, String createdAt) {
        this.id = id;
        this.subject = subject;
        this.content = content;
        this.creator = creator;
        this.created_at = createdAt;
        this.updated_at = createdAt;
    }

    public long getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getCreator() {
        return creator;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updatedAt) {
        this.updated_at = updatedAt;
    }

    public List<String> getComments() {
        return comments;
    }
}
