/*
 * Holds session state in one lazily created instance: a logged-in flag, a filter and a user
 * profile kept in memory. It also holds a device id, which is read from SessionPrefs or, on first
 * construction, generated as a random UUID and saved there. getUserProfile rebuilds the profile
 * from stored preferences whenever none is held in memory. clear drops the in-memory profile and
 * removes the stored login keys, so the next getUserProfile reads what is left. The class also
 * offers SHA-1 hashing to lowercase hex.
 */
package uz.uzex.gosnomer.gosnomer.Service;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import uz.uzex.gosnomer.gosnomer.model.OwnerInfo;
import uz.uzex.gosnomer.gosnomer.model.VehicleDetails;

public class AppSession {

    public static String sha1(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest crypt = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count and the
        // whole string is hashed.
        crypt.update(text.getBytes("iso-8859-1"), 0, text.length());

        return toHex(crypt.digest());
    }

    private static String toHex(byte[] b) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Each byte becomes two hex digits, high nibble first; masking with 0xf removes the
            // sign extension from the shift. For example, 0xA5 gives "a5".
            int highDigit = (b[i] >>> 4) & 0xf, lowDigit = b[i] & 0xf;
            int hexDigit = 0;
            int half = 0;

            // The loop body runs exactly twice, for half 0 and half 1. After the first digit is
            // written, the low nibble is moved into highDigit so the same branch converts it.
            do {
                // convert the current digit to a char
                if (highDigit >= 0 && highDigit <= 9)
                    hexDigit = highDigit + '0';
                else
                    hexDigit = (highDigit - 10) + 'a';
                hexString.append((char)hexDigit);
                highDigit = lowDigit;
            } while (half++ < 1);
        }

        return hexString.toString();
    }

    private static AppSession instance;

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context);
        }
        return instance;
    }

    public void clear() {
        // The logged-in flag and the filter are left unchanged here.
        userProfile = null;
        SessionPrefs.clearSession(context);
    }

    private boolean loggedIn = false;
    private OwnerInfo filter;
    private VehicleDetails userProfile;

    private String deviceId;

    private Context context;

    private AppSession(Context context) {
        // The application context is kept rather than the caller's, so the long-lived instance
        // holds no reference to a shorter-lived context.
        this.context = context.getApplicationContext();
        deviceId = SessionPrefs.getUuid(this.context);
        if (deviceId == null) {
            UUID uuid = UUID.randomUUID();
            SessionPrefs.setUuid(this.context, uuid.toString());
            deviceId = uuid.toString();
        }
    }

    public void setFilter(OwnerInfo filter) {
        this.filter = filter;
    }

    public void setUserProfile(VehicleDetails userProfile) {
        this.userProfile = userProfile;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public OwnerInfo getFilter() {
        return filter;
    }

    public VehicleDetails getUserProfile() {
        // The profile is lazily rebuilt from the stored username, password, user id, token key and
        // user type; any of these may be null after clearSession.
        if (userProfile == null) {
            userProfile = new VehicleDetails();
            userProfile.setUsername(SessionPrefs.getUsername(context));
            userProfile.setPassword(SessionPrefs.getPassword(context));
            userProfile.setUserId(SessionPrefs.getUserId(context));
            userProfile.setToken(SessionPrefs.getKey(context));
            userProfile.setAccountType(SessionPrefs.getUserType(context));
        }

        return userProfile;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }


}
