/*
 * Builds an immutable lot row from a JSON object using org.json's opt getters. A missing string
 * key becomes an empty string, a missing number becomes 0, and a missing end date becomes NaN.
 * Prices stay as the server's text, and the end date stays a double until it is formatted.
 */
package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

import java.text.SimpleDateFormat;

import uz.uzex.gosnomer.gosnomer.Service.OaDateConverter;

/**
 * One row of a lot list, as the server sends it.
 */
public class ReceiptRecord {
    private final String lotId, startPrice, currentPrice, plate;
    /**
     * Through optInt, an absent or non-numeric RegionId or PlateType reads as 0, which a caller
     * can't tell apart from a real 0.
     */
    private final int regionId, plateType;
    private final double endDate;

    public ReceiptRecord(JSONObject json) {
        lotId = json.optString("LotId");
        startPrice = json.optString("StartPrice");
        currentPrice = json.optString("CurrentPrice");
        plate = json.optString("Plate");
        regionId = json.optInt("RegionId");
        plateType = json.optInt("PlateType");
        endDate = json.optDouble("EndDate");
    }

    public String getLotId() {
        return lotId;
    }

    public String getFormattedEndDate() {
        // Converts the stored double with OaDateConverter.fromOaDate, then formats it as
        // dd.MM.yyyy HH:mm with a new formatter each time.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(OaDateConverter.fromOaDate(endDate));
    }

    public String getStartPrice() {
        return startPrice;
    }

    public String getCurrentPrice() {
        return currentPrice;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getPlateType() {
        return plateType;
    }

    public String getPlate() {
        return plate;
    }
}
