package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import uz.uzex.gosnomer.gosnomer.Service.OaDateConverter;

/**
 * A lot's full page: prices, fees, dates, and whether it is locked or a favourite of the user.
 */
public class InspectionRecord {
    private final String lotId, nextPrice, commissionDeposit, startPrice, currentPrice, commission,
            deposit, regionName, district, plate;
    private final int regionId, status, plateType;
    private final double beginTime, endTime, serverTime;
    private final boolean locked, favourite;

    public InspectionRecord(JSONObject json) {
        lotId = json.optString("LotId");
        nextPrice = json.optString("NextPrice");
        commissionDeposit = json.optString("CommissionDeposit");
        startPrice = json.optString("StartPrice");
        currentPrice = json.optString("CurrentPrice");
        commission = json.optString("Commission");
        deposit = json.optString("Deposit");
        regionName = json.optString("RegionName");
        district = json.optString("District");
        plate = json.optString("Plate");
        regionId = json.optInt("RegionId");
        status = json.optInt("Status");
        plateType = json.optInt("PlateType");
        beginTime = json.optDouble("BeginTime");
        endTime = json.optDouble("EndTime");
        serverTime = json.optDouble("ServerTime");
        locked = json.optBoolean("Locked");
        favourite = json.optBoolean("Favourite");
    }

    public String getCode() {
        return lotId;
    }

    public String getColorName() {
        return nextPrice;
    }

    public String getComment() {
        return commissionDeposit;
    }

    public String getModel() {
        return startPrice;
    }

    public String getSeries() {
        return currentPrice;
    }

    public String getStatus() {
        return commission;
    }

    public String getReason() {
        return deposit;
    }

    public int getSeatCount() {
        return regionId;
    }

    public int getWeight() {
        return status;
    }

    public String getOrigin() {
        return regionName;
    }

    public String getNote() {
        return district;
    }

    public String getFormattedBeginTime() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(OaDateConverter.fromOaDate(beginTime));
    }

    public String getFormattedFinishTime() {
        return Double.isNaN(endTime) ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getFinishTime());
    }

    public Date getFinishTime() {
        return Double.isNaN(endTime) ? null : OaDateConverter.fromOaDate(endTime);
    }

    /**
     * The server's time when it answered.
     */
    public Date getIssueDate() {
        return OaDateConverter.fromOaDate(serverTime);
    }

    public boolean getLocked() {
        return locked;
    }

    public boolean getApproved() {
        return favourite;
    }

    public int getLevel() {
        return plateType;
    }

    public String getSignature() {
        return plate;
    }
}
