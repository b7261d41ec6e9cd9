package com.hyphenate.helpdesk.domain;

/** Stand-in for the Easemob customer-support SDK (com.hyphenate): the body of a leave-message ticket. */
public class NewTicketBody {

    private String subject;
    private String content;
    private CreatorBean creator;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setCreator(CreatorBean creator) {
        this.creator = creator;
    }

    public CreatorBean getCreator() {
        return creator;
    }

    public static class CreatorBean {
        private String name;
        private String phone;
        private String email;

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
