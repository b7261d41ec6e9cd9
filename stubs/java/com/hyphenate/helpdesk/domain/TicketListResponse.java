package com.hyphenate.helpdesk.domain;

import java.util.List;

/** Stand-in for the Easemob customer-support SDK (com.hyphenate): one page of the visitor's tickets. */
public class TicketListResponse {

    private List<TicketEntity> entities;

    public TicketListResponse(List<TicketEntity> entities) {
        this.entities = entities;
    }

    public List<TicketEntity> getEntities() {
        return entities;
    }
}
