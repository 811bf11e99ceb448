/*
 * Pairs an EQ curve with its category id and status. A list of these is the content of
 * LorvevelEQStatusMsg. eqPayload stays null until setEqPayload is called, and status 0 by default
 * counts as not running.
 */
package com.lorvevel.sdk.api.message;

/**
 * One EQ entry on the device: its category id, status (1 = running) and curve.
 */
public class LorvevelEQSettings {

    private int categoryId;
    private int status;
    private LorvevelEQPayload eqPayload;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public LorvevelEQPayload getEqPayload() {
        return eqPayload;
    }

    public void setEqPayload(LorvevelEQPayload eqPayload) {
        this.eqPayload = eqPayload;
    }
}
