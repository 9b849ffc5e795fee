/*
 * Talks to the auction server over HTTP and turns its JSON answers into the app's records. Public
 * methods build a path and a URL-encoded form and hand them to request or message, and both of
 * those go through send, which does a GET or a POST with Token and DeviceId headers. objects and
 * object parse the answer into JSON arrays or objects and give empty ones on any failure, so
 * callers test for emptiness instead of catching errors. Most calls send the token given at
 * construction; a few methods take their own token, and login sends none.
 */
package uz.uzex.gosnomer.gosnomer.Service;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.Domain.Filter.District;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.FilterData;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.Region;
import uz.uzex.gosnomer.gosnomer.model.InspectionRecord;
import uz.uzex.gosnomer.gosnomer.model.ProductRecord;
import uz.uzex.gosnomer.gosnomer.model.ReceiptRecord;
import uz.uzex.gosnomer.gosnomer.model.RegistrationInfo;
import uz.uzex.gosnomer.gosnomer.model.ServiceRecord;
import uz.uzex.gosnomer.gosnomer.model.TaskRecord;
import uz.uzex.gosnomer.gosnomer.model.TransportRecord;
import uz.uzex.gosnomer.gosnomer.model.VehicleDetails;
import uz.uzex.gosnomer.gosnomer.model.VehicleInfo;

/**
 * The auction's API over HTTP. Every call blocks, so callers run it off the main thread, except
 * appendToLotListUrl, which only builds a URL. The server's address is the system property
 * uzex.api.url. When the server refuses or can't be reached, lists come back empty, records
 * empty, booleans false and strings null.
 */
public class UzexApiClient {

    /**
     * Sent as the Token header when not null; the one-argument constructor leaves it null for
     * calls made before sign-in.
     */
    private final String token;
    /**
     * Sent as the DeviceId header on every request when it is not null.
     */
    private final String deviceId;

    public UzexApiClient(String token, String deviceId) {
        this.token = token;
        this.deviceId = deviceId;
    }

    public UzexApiClient(String deviceId) {
        this(null, deviceId);
    }

    private static String baseUrl() {
        // The property is read on each call, so setting it changes the server for later calls;
        // without it, requests go to port 8080 on the device itself.
        return System.getProperty("uzex.api.url", "http://127.0.0.1:8080/");
    }

    /**
     * Returns the user with the token (brand), user id (color), display name (series), password
     * hash (number) and user type (region), or null when the server refuses.
     */
    public VehicleDetails login(String login, String password) {
        // Only the hash goes into the form. A null hash means the login isn't a number, and then
        // no request is made.
        String hash = passwordHash(login, password);
        if (hash == null) {
            return null;
        }
        JSONObject answer = object(null, "login", form("login", login, "password", hash));
        // An empty object stands for a refusal, an unreachable server or an answer that isn't a
        // JSON object. Fields missing from a good answer come back from optString as empty
        // strings.
        if (answer.length() == 0) {
            return null;
        }
        VehicleDetails user = new VehicleDetails();
        user.setUsername(answer.optString("Name"));
        user.setPassword(hash);
        user.setUserId(answer.optString("UserId"));
        user.setToken(answer.optString("Token"));
        user.setAccountType(answer.optString("UserType"));
        return user;
    }

    /**
     * The lot list URL with the filter's parts ("&name=value" each) appended.
     */
    public String appendToLotListUrl(List<String> queryParts) {
        // The result is a full URL, which send uses as is because it starts with http. Parts are
        // appended raw, so their values must already be encoded. Example: the part "&region=3"
        // gives base + "lots?completed=0&region=3", and getLots then appends "&page=1".
        StringBuilder url = new StringBuilder(baseUrl() + "lots?completed=0");
        for (String part : queryParts) {
            url.append(part);
        }
        return url.toString();
    }

    public List<ReceiptRecord> getLots(String filterUrl, int page, boolean unused, String typeId, boolean completed) {
        // Without a filter URL the path is built from the type. Example: typeId "2", completed
        // true and page 3 give "lots?typeid=2&completed=1&page=3"; a null typeId becomes an empty
        // value.
        String url = filterUrl != null ? filterUrl : "lots?typeid=" + encode(typeId) + "&completed=" + (completed ? 1 : 0);
        return lots(url + "&page=" + page);
    }

    public List<ReceiptRecord> getTopLots(String typeId) {
        return lots("top?typeid=" + encode(typeId));
    }

    public List<ReceiptRecord> getFavourites(String userId) {
        return lots("favourites");
    }

    private List<ReceiptRecord> lots(String path) {
        List<ReceiptRecord> list = new ArrayList<>();
        // Each array element becomes one ReceiptRecord in the server's order, and a failed request
        // gives an empty list.
        for (JSONObject json : objects(path)) {
            list.add(new ReceiptRecord(json));
        }
        return list;
    }

    /**
     * Null when the lot can't be had, so that a failed load isn't shown as an empty lot.
     */
    public InspectionRecord getLotDetails(String lotId, String userId) {
        JSONObject json = object(token, "lot?id=" + encode(lotId), null);
        return json.length() == 0 ? null : new InspectionRecord(json);
    }

    public String placeBid(String lotId, String userId, String type, String json, long time, String key) {
        return bid("bid", lotId, userId, type, json, time, key);
    }

    /**
     * The bid on a locked lot, which also holds the lot's deposit from the account.
     */
    public String placeDepositBid(String lotId, String userId, String type, String json, long time, String key) {
        return bid("depositbid", lotId, userId, type, json, time, key);
    }

    private String bid(String path, String lotId, String userId, String type, String json, long time, String key) {
        try {
            // The signature is SHA-1 over lotId, userId, type, json, time and key, joined with no
            // separator in that order. The key itself is not put in the form; only the signature
            // is.
            String sign = AppSession.sha1(lotId + userId + type + json + time + key);
            // message is used so that a refusal's text comes back for display. Null means the
            // server wasn't reached or the signature couldn't be made.
            return message(path, form("lotId", lotId, "userId", userId, "type", type, "json", json,
                    "time", String.valueOf(time), "sign", sign));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Adds the lot to the user's favourites ("1") or removes it ("2").
     */
    public String addFavourite(String userId, String lotCode) {
        // The lotCode goes in the lotId field. The server's answer text is returned, or null on a
        // refusal or failure.
        return request(token, "favourite", form("lotId", lotCode));
    }

    public String topUpBalance(String json) {
        // Like the bids, this uses message, so a refused top-up returns the server's text.
        return message("topup", form("json", json));
    }

    public List<TransportRecord> getDeals(String userId) {
        List<TransportRecord> list = new ArrayList<>();
        for (JSONObject json : objects("deals")) {
            list.add(new TransportRecord(json));
        }
        return list;
    }

    /**
     * The movements on the user's account.
     */
    public List<TransportRecord> getKls(String userId) {
        List<TransportRecord> list = new ArrayList<>();
        for (JSONObject json : objects("movements")) {
            list.add(new TransportRecord(json));
        }
        return list;
    }

    public List<ProductRecord> getTransfers() {
        List<ProductRecord> list = new ArrayList<>();
        // Reads the same movements path as getKls but parses each element as a ProductRecord.
        for (JSONObject json : objects("movements")) {
            list.add(new ProductRecord(json));
        }
        return list;
    }

    public VehicleInfo getProfile(String token) {
        // On failure the profile is built from an empty object, so callers get a VehicleInfo with
        // no data instead of null. The token argument is sent, not the client's token.
        return new VehicleInfo(object(token, "profile", null));
    }

    public List<TaskRecord> getCards(String userId) {
        List<TaskRecord> list = new ArrayList<>();
        for (JSONObject json : objects("cards")) {
            list.add(new TaskRecord(json));
        }
        return list;
    }

    /**
     * Returns the new card's token; the card waits for the SMS code sent for it.
     */
    public String addCard(String token, TaskRecord card) {
        // The card's color index is sent as text. A refused request returns null instead of a
        // token.
        return request(token, "card", form("number", card.getNumber(), "month", card.getExpiryMonth(), "year", card.getExpiryYear(),
                "holder", card.getHolder(), "color", String.valueOf(card.getColorIndex())));
    }

    public boolean approveCard(String token, String smsCode, String cardToken) {
        // True for any 2xx answer, whatever its body says.
        return request(token, "card/approve", form("code", smsCode, "cardToken", cardToken)) != null;
    }

    public boolean deleteCard(String token, String cardId) {
        return request(token, "card/delete", form("cardId", cardId)) != null;
    }

    public List<ServiceRecord> getMessages() {
        List<ServiceRecord> list = new ArrayList<>();
        for (JSONObject json : objects("messages")) {
            list.add(new ServiceRecord(json));
        }
        return list;
    }

    /**
     * Opens the message, which marks it read.
     */
    public ServiceRecord getMessage(String id) {
        return new ServiceRecord(object(token, "message?id=" + encode(id), null));
    }

    /**
     * Regions with their districts. The last answer is kept and stands in when the server fails.
     */
    public FilterData loadFilterParams(Context context) {
        // A successful answer is stored before it is parsed, and a failed request falls back to
        // the stored one. A stored answer that doesn't parse gives an empty FilterData.
        String answer = request(token, "filter", null);
        if (answer != null) {
            SessionPrefs.setFilter(context, answer);
        } else {
            answer = SessionPrefs.getFilter(context);
        }
        FilterData data = new FilterData();
        // With no answer now and none stored before, the result is a FilterData on which no setter
        // has been called.
        if (answer == null) {
            return data;
        }
        try {
            JSONArray array = new JSONArray(answer);
            List<Region> regions = new ArrayList<>();
            List<District> all = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Region region = new Region();
                // getInt and getString throw when a field is missing, and the catch then discards
                // all the regions read so far.
                region.setId(json.getInt("Id"));
                region.setName(json.getString("Name"));
                List<District> districts = new ArrayList<>();
                JSONArray districtArray = json.getJSONArray("Districts");
                for (int j = 0; j < districtArray.length(); j++) {
                    District district = new District();
                    district.setId(districtArray.getJSONObject(j).getInt("Id"));
                    // Each district records its region's id, so the flat list built in all can
                    // still be grouped by region.
                    district.setRegionId(region.getId());
                    district.setName(districtArray.getJSONObject(j).getString("Name"));
                    districts.add(district);
                }
                region.setDistricts(districts);
                all.addAll(districts);
                regions.add(region);
            }
            data.setRegions(regions);
            data.setDistricts(all);
        } catch (JSONException e) {
            return new FilterData();
        }
        return data;
    }

    public boolean sendRegisterCode(String phone) {
        // True when the server accepts the phone with a 2xx answer; the code itself is not
        // returned here.
        return request(token, "smscode", form("phone", phone)) != null;
    }

    /**
     * Fills the form from the passport registry by its passport number; leaves it as is when the
     * passport is not found.
     */
    public void fetchPassportInfo(RegistrationInfo info) {
        JSONObject passport = object(token, "passport", form("passport", info.getPassport()));
        if (passport.length() == 0) {
            return;
        }
        // Missing text fields become empty strings and missing ids become 0, overwriting what the
        // form held.
        info.setFamilyName(passport.optString("FamilyName"));
        info.setFirstName(passport.optString("FirstName"));
        info.setSurname(passport.optString("Surname"));
        info.setInn(passport.optString("Inn"));
        info.setIssueDate(passport.optString("IssueDate"));
        info.setIssuer(passport.optString("Issuer"));
        info.setAddress(passport.optString("Address"));
        info.setBirthDate(passport.optString("BirthDate"));
        info.setRegionId(passport.optInt("RegionId"));
        info.setDistrictId(passport.optInt("DistrictId"));
    }

    /**
     * Returns the server's message, or null when the registration is refused.
     */
    public String register(RegistrationInfo info) {
        // The password is hashed the same way as in login, so a non-numeric login stops the
        // registration before any request is made.
        String hash = passwordHash(info.getLogin(), info.getPassword());
        if (hash == null) {
            return null;
        }
        // form encodes every value, and a null getter result is sent as an empty value.
        return request(token, "register", form("login", info.getLogin(), "password", hash, "email", info.getEmail(),
                "familyName", info.getFamilyName(), "firstName", info.getFirstName(), "surname", info.getSurname(),
                "inn", info.getInn(), "passport", info.getPassport(), "issueDate", info.getIssueDate(),
                "issuer", info.getIssuer(), "address", info.getAddress(), "birthDate", info.getBirthDate(),
                "certificate", info.getCertificate(), "phone", info.getPhone(), "code", info.getSmsCode(),
                "regionId", String.valueOf(info.getRegionId()), "districtId", String.valueOf(info.getDistrictId())));
    }

    /**
     * The login is the 14-digit personal number; any other login gives null.
     */
    private static String passwordHash(String login, String password) {
        try {
            // Long.parseLong also rejects logins with spaces or beyond the range of a long, and it
            // drops leading zeros, so "0123" and "123" hash alike.
            return HashUtils.sha256Hex(Long.parseLong(login), password);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private List<JSONObject> objects(String path) {
        List<JSONObject> list = new ArrayList<>();
        String answer = request(token, path, null);
        try {
            // No answer is read as an empty array. An answer that isn't an array, or any element
            // that isn't an object, makes the whole list empty.
            JSONArray array = answer == null ? new JSONArray() : new JSONArray(answer);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }
        return list;
    }

    private JSONObject object(String token, String path, String form) {
        String answer = request(token, path, form);
        try {
            // Null and unparsable answers both become an empty object, which callers check with
            // length.
            return answer == null ? new JSONObject() : new JSONObject(answer);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String form(String... pairs) {
        StringBuilder form = new StringBuilder();
        // Arguments alternate name and value; names go in as given and values are encoded.
        // Example: form("a", "x y", "b", null) gives "a=x+y&b=".
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(encode(pairs[i + 1]));
        }
        return form.toString();
    }

    private static String encode(String value) {
        try {
            // Java always supports UTF-8, so the catch only satisfies the checked exception.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private String request(String token, String path, String form) {
        // Non-2xx answers give null here, and callers treat that null as a refusal.
        return send(token, path, form, false);
    }

    /**
     * The server's answer to be shown as it is, a refusal's text included; null when the server
     * can't be reached.
     */
    private String message(String path, String form) {
        return send(token, path, form, true);
    }

    /**
     * GET, or POST when a form is given; the path is relative to the server's address unless it is
     * a full URL. Returns the answer's text, or null when the server refuses (unless its refusal is
     * wanted) or can't be reached.
     */
    private String send(String token, String path, String form, boolean refusal) {
        HttpURLConnection connection = null;
        try {
            // A full URL, as built by appendToLotListUrl, is used as is; any other path is
            // appended to baseUrl.
            connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : baseUrl() + path).openConnection();
            if (token != null) {
                connection.setRequestProperty("Token", token);
            }
            if (deviceId != null) {
                connection.setRequestProperty("DeviceId", deviceId);
            }
            if (form != null) {
                // Turning on output makes HttpURLConnection send a POST; without a form the
                // request stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // Any status from 200 to 299 counts as success: for example, 204/100 is 2. A status
            // such as 404 or 500 returns null here unless the refusal text is wanted.
            boolean ok = connection.getResponseCode() / 100 == 2;
            if (!ok && !refusal) {
                return null;
            }
            // Refusal bodies come from the error stream, because getInputStream throws for error
            // statuses.
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The answer is decoded as UTF-8, whatever the Content-Type says.
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on every path, the early
                // returns included.
                connection.disconnect();
            }
        }
    }
}
