package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

import java.text.SimpleDateFormat;

import uz.uzex.gosnomer.gosnomer.Service.OaDateConverter;

/**
 * One row of a lot list, as the server sends it.
 */
public class ReceiptRecord {
    private final String lotId, startPrice, currentPrice, plate;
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

    public String getInvoiceNumber() {
        return lotId;
    }

    /**
     * The row shows the end of the auction under the same view as getFormattedReceiptDate.
     */
    public String getBidSum() {
        return getFormattedReceiptDate();
    }

    public String getFormattedReceiptDate() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(OaDateConverter.fromOaDate(endDate));
    }

    public String getAddress() {
        return startPrice;
    }

    public String getCustomerName() {
        return currentPrice;
    }

    public int getLineCount() {
        return regionId;
    }

    public int getStatus() {
        return plateType;
    }

    public String getVehicleNumber() {
        return plate;
    }
}
