/*
 * Serves two server shapes with one class: the constructor reads every key of both, so whatever a
 * given object lacks comes back as an empty string, 0, or NaN for the date. The plate, region and
 * contract getters suit deals, and the description getter suits account movements.
 */
package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

import java.text.SimpleDateFormat;

import uz.uzex.gosnomer.gosnomer.Service.OaDateConverter;

/**
 * A deal, or a movement on the account: both carry the lot id, a sum and a date.
 */
public class TransportRecord {
    private final String plate, regionCode, regionName, contractNumber, lotId, sum, description;
    /**
     * Through optInt, an absent PlateType or State reads as 0, as it would for an account movement
     * that carries neither.
     */
    private final int plateType, state;
    private final double date;

    public TransportRecord(JSONObject json) {
        plate = json.optString("Plate");
        regionCode = json.optString("RegionCode");
        regionName = json.optString("RegionName");
        contractNumber = json.optString("ContractNumber");
        lotId = json.optString("LotId");
        sum = json.optString("Sum");
        description = json.optString("Description");
        plateType = json.optInt("PlateType");
        state = json.optInt("State");
        date = json.optDouble("Date");
    }

    public int getPlateType() {
        return plateType;
    }

    public String getPlate() {
        return plate;
    }

    public int getState() {
        return state;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public String getFormattedDate() {
        // Formats the stored double, converted by OaDateConverter.fromOaDate, as dd.MM.yyyy HH:mm
        // with a fresh SimpleDateFormat per call.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(OaDateConverter.fromOaDate(date));
    }

    public String getDescription() {
        return description;
    }

    public String getLotId() {
        return lotId;
    }

    public String getSum() {
        return sum;
    }
}
