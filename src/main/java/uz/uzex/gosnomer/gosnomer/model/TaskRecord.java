package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

/**
 * A bank card: what the server keeps of it, or what the user enters to add one, and the share of a
 * payment that the card bid screen assigns to it.
 */
public class TaskRecord {
    /**
     * The JSON constructor fills only the server's fields. month, year, fraction and colorIndex
     * stay null or 0 until their setters run.
     */
    private String balance, number, expiry, colour, holder, token, cardId, month, year, fraction;
    private int confirmed, colorIndex;
    /**
     * These three are set by the card bid screen and only stored here. This class does no
     * arithmetic on them and does no check that they agree with the balance.
     */
    private long amount, distributedAmount, wholeBalance;
    private boolean carriesFraction;

    /**
     * Used for the add-card form, where the user's input is set field by field.
     */
    public TaskRecord() {
    }

    /**
     * The server's "Color" key lands in colour. Missing keys read "" or, for Confirmed, 0, which
     * means unconfirmed.
     */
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
    public String getBalance() {
        return balance;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExpiry() {
        return expiry;
    }

    /**
     * The card's colour as "#RRGGBB".
     */
    public String getColor() {
        return colour;
    }

    public String getHolder() {
        return holder;
    }

    /**
     * 1 once the card is confirmed by its SMS code.
     */
    public int getConfirmed() {
        return confirmed;
    }

    public String getToken() {
        return token;
    }

    public String getCardId() {
        return cardId;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getDistributedAmount() {
        return distributedAmount;
    }

    public void setDistributedAmount(long distributedAmount) {
        this.distributedAmount = distributedAmount;
    }

    public long getWholeBalance() {
        return wholeBalance;
    }

    public void setWholeBalance(long wholeBalance) {
        this.wholeBalance = wholeBalance;
    }

    public boolean getCarriesFraction() {
        return carriesFraction;
    }

    public void setCarriesFraction(boolean carriesFraction) {
        this.carriesFraction = carriesFraction;
    }

    public String getFraction() {
        return fraction;
    }

    /**
     * The fractional part of a balance, kept as a string, e.g. "50" of "4000000,50".
     */
    public void setFraction(String fraction) {
        this.fraction = fraction;
    }

    public String getExpiryMonth() {
        return month;
    }

    public void setExpiryMonth(String month) {
        this.month = month;
    }

    public String getExpiryYear() {
        return year;
    }

    public void setExpiryYear(String year) {
        this.year = year;
    }

    /**
     * Takes a value and keeps nothing of it.
     */
    public void noOpString(String value) {
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    /**
     * The colour's place in the palette, 1 to 5.
     */
    public int getColorIndex() {
        return colorIndex;
    }

    /**
     * Not checked against the 1 to 5 range here.
     */
    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }
}
