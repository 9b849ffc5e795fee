package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

/**
 * The user's profile with the account's balance, the sum held as deposits, and their total.
 */
public class VehicleInfo {
    private final String balance, deposit, total, name, passport, region, district, address, index,
            phone, email;

    public VehicleInfo(JSONObject json) {
        balance = json.optString("Balance");
        deposit = json.optString("Deposit");
        total = json.optString("Total");
        name = json.optString("Name");
        passport = json.optString("Passport");
        region = json.optString("Region");
        district = json.optString("District");
        address = json.optString("Address");
        index = json.optString("Index");
        phone = json.optString("Phone");
        email = json.optString("Email");
    }

    public String getYear() {
        return balance;
    }

    public String getBrand() {
        return deposit;
    }

    public String getEngine() {
        return total;
    }

    public String getSeries() {
        return name;
    }

    public String getNumber() {
        return passport;
    }

    public String getPhone() {
        return region;
    }

    public String getColor() {
        return district;
    }

    public String getOwner() {
        return address;
    }

    public String getAddress() {
        return index;
    }

    public String getModel() {
        return phone;
    }

    public String getPassport() {
        return email;
    }
}
