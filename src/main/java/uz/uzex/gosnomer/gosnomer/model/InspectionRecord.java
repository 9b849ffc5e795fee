/*
 * Holds a lot's details, parsed once from the server's JSON, and exposes them through getters;
 * times are turned into dates only when asked for.
 */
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

    /**
     * Missing fields don't throw. optString gives an empty string, optInt gives 0, optBoolean
     * gives false and optDouble gives NaN, so an empty object builds a record with blank prices.
     */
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
        // Times arrive as numbers that OaDateConverter turns into Dates, and a missing time is
        // kept as NaN.
        beginTime = json.optDouble("BeginTime");
        endTime = json.optDouble("EndTime");
        serverTime = json.optDouble("ServerTime");
        locked = json.optBoolean("Locked");
        favourite = json.optBoolean("Favourite");
    }

    public String getLotId() {
        return lotId;
    }

    public String getNextPrice() {
        return nextPrice;
    }

    public String getCommissionDeposit() {
        return commissionDeposit;
    }

    public String getStartPrice() {
        return startPrice;
    }

    public String getCurrentPrice() {
        return currentPrice;
    }

    public String getCommission() {
        return commission;
    }

    public String getDeposit() {
        return deposit;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getStatus() {
        return status;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getDistrict() {
        return district;
    }

    public String getFormattedBeginTime() {
        // A new formatter on each call keeps instances unshared, as SimpleDateFormat isn't
        // thread-safe. The pattern gives day.month.year hours:minutes in the device's default time
        // zone.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(OaDateConverter.fromOaDate(beginTime));
    }

    public String getFormattedFinishTime() {
        // A missing end time shows as an empty string and is not formatted.
        return Double.isNaN(endTime) ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getFinishTime());
    }

    public Date getFinishTime() {
        // Returns null when EndTime was missing, so callers must check it before comparing it with
        // getServerTime.
        return Double.isNaN(endTime) ? null : OaDateConverter.fromOaDate(endTime);
    }

    /**
     * The server's time when it answered.
     */
    public Date getServerTime() {
        // Comparing this with getFinishTime gives the time left by the server's clock instead of
        // the device's.
        return OaDateConverter.fromOaDate(serverTime);
    }

    public boolean getLocked() {
        return locked;
    }

    public boolean getFavourite() {
        return favourite;
    }

    public int getPlateType() {
        return plateType;
    }

    public String getPlate() {
        return plate;
    }
}
