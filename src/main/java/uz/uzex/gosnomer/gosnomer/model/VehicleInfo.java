/*
 * Builds an immutable profile from a JSON object through org.json's optString. Every field is
 * text, and a missing key becomes an empty string. Balance, deposit and total are kept exactly as
 * the server writes them, so no parsing or rounding happens here.
 */
package uz.uzex.gosnomer.gosnomer.model;

import org.json.JSONObject;

/**
 * The user's profile with the account's balance, the sum held as deposits, and their total.
 */
public class VehicleInfo {
    /**
     * The money amounts stay strings, so any fraction keeps the server's own separator and digits.
     */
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
        // Read from the key named Index and returned unchanged, like the other fields.
        index = json.optString("Index");
        phone = json.optString("Phone");
        email = json.optString("Email");
    }

    public String getBalance() {
        return balance;
    }

    public String getDeposit() {
        return deposit;
    }

    public String getTotal() {
        return total;
    }

    public String getName() {
        return name;
    }

    public String getPassport() {
        return passport;
    }

    public String getRegion() {
        return region;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }

    public String getIndex() {
        return index;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
