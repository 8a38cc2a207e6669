package com.lanveria.android.push.dao;

/**
 * Entity mapped to table "CLIENT_ID" (greenDAO 2.1.0 form): the client id the push server gave.
 */
public class ClientId {

    /**
     * A null id marks a row not yet inserted; ClientIdDao sets it to the SQLite row id after
     * insert.
     */
    private Long id;
    private String clientId;

    public ClientId() {
    }

    public ClientId(Long id) {
        this.id = id;
    }

    public ClientId(Long id, String clientId) {
        this.id = id;
        this.clientId = clientId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

}
