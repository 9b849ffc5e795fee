package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

import java.text.SimpleDateFormat;

import uz.uzex.gosnomer.gosnomer.Service.OaDateConverter;

/**
 * A deal, or a movement on the account: both carry the lot id, a sum and a date.
 */
public class TransportRecord {
    private final String plate, regionCode, regionName, contractNumber, lotId, sum, description;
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

    public int getDuration() {
        return plateType;
    }

    public String getRegion() {
        return plate;
    }

    public int getCount() {
        return state;
    }

    public String getAmount() {
        return regionCode;
    }

    public String getStatus() {
        return regionName;
    }

    public String getComment() {
        return contractNumber;
    }

    public String getRegNumber() {
        return lotId;
    }

    public String getPlateType() {
        return sum;
    }

    public String getFormattedTimestamp() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(OaDateConverter.fromOaDate(date));
    }

    public String getDescription() {
        return description;
    }

    public String getCal() {
        return getFormattedTimestamp();
    }

    public String getLotId() {
        return lotId;
    }

    public String getSum() {
        return sum;
    }
}
