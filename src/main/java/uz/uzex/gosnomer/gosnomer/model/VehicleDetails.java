/*
 * Mutable holder of the user's name, password, id, token and type, all as strings. Setters fill
 * it, and getters read back four of the five: the password has no getter here.
 */
package uz.uzex.gosnomer.gosnomer.model;

/**
 * The signed-in user as AppSession rebuilds it from the stored preferences.
 */
public class VehicleDetails {
    private String username, password, userId, token, userType;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The user type: "1" legal entity, "2" individual.
     */
    public void setAccountType(String userType) {
        // Stored as given; nothing checks that the value is one of the two documented codes.
        this.userType = userType;
    }

    public String getUsername() {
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
}
