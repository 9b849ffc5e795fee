/*
 * Builds an immutable message from a JSON object with org.json's opt getters. A missing header or
 * text becomes an empty string, and a missing id or read flag becomes 0. The date stays a double
 * until getFormattedDate formats it.
 */
package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

import java.text.SimpleDateFormat;

import uz.uzex.gosnomer.gosnomer.Service.OaDateConverter;

/**
 * A message to the user.
 */
public class ServiceRecord {
    private final String header, text;
    private final int id, read;
    private final double date;

    public ServiceRecord(JSONObject json) {
        header = json.optString("Header");
        text = json.optString("Text");
        id = json.optInt("Id");
        // An absent or non-numeric Read key gives 0, which the getter's documentation counts as
        // unread.
        read = json.optInt("Read");
        date = json.optDouble("Date");
    }

    public String getHeader() {
        return header;
    }

    public String getText() {
        return text;
    }

    public int getId() {
        return id;
    }

    /**
     * 1 read, 0 unread.
     */
    public int getRead() {
        return read;
    }

    public String getFormattedDate() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(OaDateConverter.fromOaDate(date));
    }
}
