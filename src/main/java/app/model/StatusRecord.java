/*
 * Holder for one record with an amount, a reason, date and time strings, a Date timestamp and two
 * flags. It has no logic beyond getters and setters.
 */
package app.model;

import java.util.Date;

public class StatusRecord {
    private String amount;
    private String date;
    private String reason;
    private String time;

    /**
     * Neither flag is used by any logic here; both stay false until set, just as every object
     * field stays null.
     */
    private boolean header;
    private boolean positive;
    /**
     * Kept alongside the date and time strings; nothing here keeps the two in step.
     */
    private Date timestamp;


    public String getAmount() {
        return amount;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getDate() {
        return date;
    }

    public String getReason() {
        return reason;
    }

    public String getTime() {
        return time;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isPositive() {
        return positive;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public void setPositive(boolean positive) {
        this.positive = positive;
    }


    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
