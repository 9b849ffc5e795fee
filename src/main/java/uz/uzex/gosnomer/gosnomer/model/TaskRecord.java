package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

/**
 * A bank card: what the server keeps of it, or what the user enters to add one, and the share of a
 * payment that the card bid screen assigns to it.
 */
public class TaskRecord {
    private String balance, number, expiry, colour, holder, token, cardId, month, year, fraction;
    private int confirmed, priority;
    private long startMillis, endMillis, updatedMillis;
    private boolean active;

    public TaskRecord() {
    }

    public TaskRecord(JSONObject json) {
        balance = json.optString("Balance");
        number = json.optString("Number");
        expiry = json.optString("Expiry");
        colour = json.optString("Color");
        holder = json.optString("Holder");
        token = json.optString("Token");
        cardId = json.optString("CardId");
        confirmed = json.optInt("Confirmed");
    }

    /**
     * The balance as "whole,fraction".
     */
    public String getTitle() {
        return balance;
    }

    public String getNotes() {
        return number;
    }

    public void setNotes(String number) {
        this.number = number;
    }

    public String getSubtitle() {
        return expiry;
    }

    /**
     * The card's colour as "#RRGGBB".
     */
    public String getSummary() {
        return colour;
    }

    public String getTag() {
        return holder;
    }

    /**
     * 1 once the card is confirmed by its SMS code.
     */
    public int getRating() {
        return confirmed;
    }

    public String getExtra() {
        return token;
    }

    public String getLabel() {
        return cardId;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public long getUpdatedMillis() {
        return updatedMillis;
    }

    public void setUpdatedMillis(long updatedMillis) {
        this.updatedMillis = updatedMillis;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCategory() {
        return fraction;
    }

    public void setCategory(String fraction) {
        this.fraction = fraction;
    }

    public String getComment() {
        return month;
    }

    public void setComment(String month) {
        this.month = month;
    }

    public String getMemo() {
        return year;
    }

    public void setMemo(String year) {
        this.year = year;
    }

    /**
     * Takes a value and keeps nothing of it.
     */
    public void noOpString(String value) {
    }

    public String getRemark() {
        return holder;
    }

    public void setRemark(String holder) {
        this.holder = holder;
    }

    /**
     * The colour's place in the palette, 1 to 5.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
