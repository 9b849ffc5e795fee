package uz.uzex.gosnomer.gosnomer.model;

/**
 * The signed-in user as AppSession rebuilds it from the stored preferences.
 */
public class VehicleDetails {
    private String username, password, userId, token, userType;

    public void setSeries(String username) {
        this.username = username;
    }

    public void setNumber(String password) {
        this.password = password;
    }

    public void setColor(String userId) {
        this.userId = userId;
    }

    public void setBrand(String token) {
        this.token = token;
    }

    /**
     * The user type: "1" legal entity, "2" individual.
     */
    public void setRegion(String userType) {
        this.userType = userType;
    }

    public String getSeries() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountType() {
        return userType;
    }

    public String getTypeId() {
        return userType;
    }
}
