/*
 * Reads a record once from a JSON object through org.json's opt getters, so a missing key gives an
 * empty string, or NaN for the date, rather than an exception. The date stays a raw double until
 * getFormattedDate renders it through OaDateConverter.
 */
package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

import java.text.SimpleDateFormat;

import uz.uzex.gosnomer.gosnomer.Service.OaDateConverter;

/**
 * A movement of money on the user's account.
 */
public class ProductRecord {
    private final String description, lotId, sum;
    private final double date;

    public ProductRecord(JSONObject json) {
        description = json.optString("Description");
        lotId = json.optString("LotId");
        sum = json.optString("Sum");
        date = json.optDouble("Date");
    }

    public String getDescription() {
        return description;
    }

    public String getFormattedDate() {
        // Builds a new SimpleDateFormat on each call, with the default locale and time zone,
        // giving day.month.year and 24-hour hours:minutes.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(OaDateConverter.fromOaDate(date));
    }

    public String getLotId() {
        return lotId;
    }

    public String getSum() {
        return sum;
    }
}
