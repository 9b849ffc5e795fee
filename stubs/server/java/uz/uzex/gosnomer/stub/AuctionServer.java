// A stand-in for the auction's server, which can't be had: a small HTTP server on 127.0.0.1 with
// the endpoints that UzexApiClient calls, its state loaded from stubs/server/auction-seed.json.
package uz.uzex.gosnomer.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests are GET with a query or POST with a form; the user is the one whose token comes in the
 * "Token" header. Answers are JSON or plain text; a refusal is a 4xx status with a text.
 */
public class AuctionServer implements HttpHandler {
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] PALETTE = {"#F082DF", "#C082F0", "#82C8F0", "#D0BF07", "#82F0B6"};
    private static final String[] CARD_KEYS = {"CardId", "Token", "Number", "Expiry", "Holder", "Color", "Balance", "Confirmed"};
    private static final int PAGE = 20;

    private final HttpServer http;
    private final long started = System.currentTimeMillis();
    private final JSONObject seed;
    private final Map<String, JSONObject> lots = new LinkedHashMap<>(), users = new LinkedHashMap<>(), tokens = new HashMap<>();
    private final Map<Integer, JSONObject> regions = new HashMap<>(), districts = new HashMap<>();
    private int cardIds = 100;

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private AuctionServer(int port) throws IOException, JSONException {
        try (InputStream in = AuctionServer.class.getResourceAsStream("/auction-seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray regionList = seed.getJSONArray("Regions");
        for (int i = 0; i < regionList.length(); i++) {
            JSONObject region = regionList.getJSONObject(i);
            regions.put(region.getInt("Id"), region);
            JSONArray list = region.getJSONArray("Districts");
            for (int j = 0; j < list.length(); j++) districts.put(list.getJSONObject(j).getInt("Id"), list.getJSONObject(j));
        }
        for (JSONObject lot : index(seed.getJSONArray("Lots"), "LotId", lots)) {
            lot.put("Begin", at(lot.getInt("Begin"))).put("End", at(lot.getInt("End")));
        }
        for (JSONObject user : index(seed.getJSONArray("Users"), "UserId", users)) {
            for (String key : new String[]{"Deals", "Messages", "Movements"}) {
                JSONArray items = user.getJSONArray(key);
                for (int i = 0; i < items.length(); i++) items.getJSONObject(i).put("Time", at(items.getJSONObject(i).getInt("Time")));
            }
            JSONArray cards = user.getJSONArray("Cards");
            for (int i = 0; i < cards.length(); i++) {
                if (cards.getJSONObject(i).getInt("Confirmed") == 0) sendSms(cards.getJSONObject(i).getString("Token"));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** Starts a server with the seed's state; port 0 takes a free one. */
    public static AuctionServer start(int port) throws IOException, JSONException {
        return new AuctionServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent for a phone (its last nine digits) or for a card token. */
    public static String smsCode(String key) {
        return SMS.get(key);
    }

    public static void main(String[] args) throws IOException, JSONException {
        AuctionServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Auction stand-in on http://127.0.0.1:" + server.port() + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        q.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int status = 200;
        String body;
        try {
            body = answer(exchange.getRequestURI().getPath().substring(1), q,
                    tokens.get(exchange.getRequestHeaders().getFirst("Token")));
        } catch (Refused e) {
            status = e.status;
            body = e.getMessage();
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = "Неверный запрос";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> q, JSONObject user) throws Refused, JSONException {
        // the app sends a passport as it shows it, "AB 1234567"; the registry keys it "AB1234567"
        q.computeIfPresent("passport", (key, passport) -> passport.replace(" ", ""));
        switch (path) {
            case "login":
                return login(q.get("login"), q.get("password"));
            case "lots":
                return rows(select(q, "1".equals(q.get("completed"))), Integer.parseInt(q.getOrDefault("page", "1")));
            case "top":
                return top(q.get("typeid"));
            case "lot":
                return lot(found(lots.get(q.get("id")), "Лот не найден"), user).toString();
            case "filter":
                return seed.getJSONArray("Regions").toString();
            case "smscode":
                if (phone(q.get("phone")).length() != 9) throw new Refused(400, "Неверный номер телефона");
                sendSms(phone(q.get("phone")));
                return "СМС-код отправлен";
            case "passport":
                return found(find(seed.getJSONArray("Passports"), "Passport", q.get("passport")), "Паспорт не найден").toString();
            case "register":
                return register(q);
        }
        if (user == null) throw new Refused(401, "Требуется вход");
        switch (path) {
            case "favourites":
                List<JSONObject> list = new ArrayList<>();
                JSONArray ids = user.getJSONArray("Favourites");
                for (int i = 0; i < ids.length(); i++) list.add(lots.get(ids.getString(i)));
                return rows(list, 1);
            case "favourite":
                return favourite(user, found(lots.get(q.get("lotId")), "Лот не найден").getString("LotId"));
            case "bid":
            case "depositbid":
                return bid(user, q, path.equals("depositbid"));
            case "topup":
                BigDecimal sum = pay(user, new JSONArray(q.get("json")), null, "Пополнение счета с карт", "");
                user.put("Balance", amount(money(user, "Balance").add(sum)));
                return "Счет пополнен на " + amount(sum) + " UZS";
            case "deals":
                return deals(user);
            case "cards":
                JSONArray cards = new JSONArray(), all = user.getJSONArray("Cards");
                for (int i = 0; i < all.length(); i++) cards.put(new JSONObject(all.getJSONObject(i), CARD_KEYS));
                return cards.toString();
            case "card":
                return addCard(user, q);
            case "card/approve":
                JSONObject card = found(find(user.getJSONArray("Cards"), "Token", q.get("cardToken")), "Карта не найдена");
                if (!q.get("code").equals(SMS.get(card.getString("Token")))) throw new Refused(409, "Неверный СМС-код");
                SMS.remove(card.getString("Token"));
                card.put("Confirmed", 1);
                return "Карта подтверждена";
            case "card/delete":
                int index = indexOf(user.getJSONArray("Cards"), "CardId", q.get("cardId"));
                if (index < 0) throw new Refused(404, "Карта не найдена");
                user.getJSONArray("Cards").remove(index);
                return "Карта удалена";
            case "profile":
                return profile(user);
            case "movements":
                return dated(user.getJSONArray("Movements")).toString();
            case "messages":
                return dated(user.getJSONArray("Messages")).toString();
            case "message":
                JSONObject message = found(find(user.getJSONArray("Messages"), "Id", q.get("id")), "Сообщение не найдено");
                message.put("Read", 1);
                return dated(new JSONArray().put(message)).getJSONObject(0).toString();
        }
        throw new Refused(404, "Нет такого адреса");
    }

    private String login(String login, String hash) throws Refused, JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("Login").equals(login) && user.getString("Hash").equals(hash)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                return new JSONObject(user, new String[]{"UserId", "Name", "UserType"}).put("Token", token).toString();
            }
        }
        throw new Refused(401, "Неверный логин или пароль");
    }

    private List<JSONObject> select(Map<String, String> q, boolean completed) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject lot : lots.values()) {
            if ((lot.optInt("Status") != 0) == completed && is(q.get("typeid"), lot.getInt("PlateType"))
                    && is(q.get("RegionIDs"), lot.getInt("RegionId")) && is(q.get("DistrictsIDs"), lot.getInt("DistrictId"))
                    && masks(q.get("chars"), lot.getString("Plate"))) list.add(lot);
        }
        return list;
    }

    private static boolean is(String ids, int id) {
        return ids == null || ids.isEmpty() || Arrays.asList(ids.split(",")).contains(String.valueOf(id));
    }

    private static boolean masks(String mask, String plate) {
        if (mask == null || mask.isEmpty()) return true;
        if (mask.length() != plate.length()) return false;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) != '_' && Character.toUpperCase(mask.charAt(i)) != plate.charAt(i)) return false;
        }
        return true;
    }

    private String top(String typeId) throws JSONException {
        List<JSONObject> list = select(Map.of("typeid", typeId == null ? "" : typeId), false);
        list.sort((a, b) -> money(b, "CurrentPrice").compareTo(money(a, "CurrentPrice")));
        return rows(list.subList(0, Math.min(10, list.size())), 1);
    }

    private String rows(List<JSONObject> list, int page) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = Math.max(0, (page - 1) * PAGE); i < Math.min(list.size(), page * PAGE); i++) {
            JSONObject lot = list.get(i);
            rows.put(new JSONObject(lot, new String[]{"LotId", "StartPrice", "CurrentPrice", "Plate", "RegionId", "PlateType"})
                    .put("EndDate", ole(lot.getLong("End"))));
        }
        return rows.toString();
    }

    private JSONObject lot(JSONObject lot, JSONObject user) throws JSONException {
        BigDecimal commission = money(lot, "Commission"), deposit = money(lot, "Deposit");
        return new JSONObject(lot, new String[]{"LotId", "StartPrice", "CurrentPrice", "Plate", "RegionId", "PlateType", "Commission", "Deposit", "Status", "Locked"})
                .put("NextPrice", amount(next(lot)))
                .put("CommissionDeposit", amount(commission.add(deposit)))
                .put("RegionName", regions.get(lot.getInt("RegionId")).getString("Name"))
                .put("District", districts.get(lot.getInt("DistrictId")).getString("Name"))
                .put("BeginTime", ole(lot.getLong("Begin")))
                .put("EndTime", ole(lot.getLong("End")))
                .put("ServerTime", ole(System.currentTimeMillis()))
                .put("Favourite", user != null && indexOf(user.getJSONArray("Favourites"), null, lot.getString("LotId")) >= 0);
    }

    private String favourite(JSONObject user, String lotId) throws JSONException {
        JSONArray favourites = user.getJSONArray("Favourites");
        int index = indexOf(favourites, null, lotId);
        if (index >= 0) {
            favourites.remove(index);
            return "2";
        }
        favourites.put(lotId);
        return "1";
    }

    /**
     * A bid on an active lot of the user's type at its next price; a locked lot takes it only as a
     * deposit bid, which holds the deposit from the balance once. Card shares (BidValue) pay the
     * lot's commission and deposit. On a completed lot where the user has a new deal, the card
     * shares pay the deal instead.
     */
    private String bid(JSONObject user, Map<String, String> q, boolean deposit) throws Refused, JSONException {
        JSONObject lot = found(lots.get(q.get("lotId")), "Лот не найден");
        String lotId = lot.getString("LotId");
        if (!signed(q)) throw new Refused(403, "Неверная подпись запроса");
        JSONArray items = new JSONArray(q.get("json"));
        BigDecimal price = decimal(items.getJSONObject(0).getString("Price"));
        JSONObject deal = find(user.getJSONArray("Deals"), "LotId", lotId);
        if (!deposit && deal != null && deal.getInt("State") == 1) {
            BigDecimal sum = money(lot, "CurrentPrice");
            if (price.compareTo(sum) != 0) throw new Refused(409, "Сумма не совпадает с суммой сделки");
            pay(user, items, sum, "Оплата сделки", lotId);
            deal.put("State", 2);
            return "Сделка по лоту " + lotId + " оплачена";
        }
        long now = System.currentTimeMillis();
        if (lot.optInt("Status") != 0 || now < lot.getLong("Begin") || now > lot.getLong("End"))
            throw new Refused(409, "Торги по лоту не проводятся");
        if (!String.valueOf(lot.getInt("PlateType")).equals(user.getString("UserType")))
            throw new Refused(403, "Лот не предназначен для вашего типа пользователя");
        if (lot.optBoolean("Locked") != deposit)
            throw new Refused(409, deposit ? "Лот без задатка" : "Лот с задатком: подайте заявку с задатком");
        if (price.compareTo(next(lot)) != 0) throw new Refused(409, "Цена изменилась: обновите лот");
        if (deposit) {
            JSONArray holders = lot.optJSONArray("Holders");
            if (holders == null) lot.put("Holders", holders = new JSONArray());
            if (indexOf(holders, null, user.getString("UserId")) < 0) {
                BigDecimal held = money(lot, "Deposit"), balance = money(user, "Balance");
                if (balance.compareTo(held) < 0) throw new Refused(409, "Недостаточно средств на счете для задатка");
                user.put("Balance", amount(balance.subtract(held))).put("Held", amount(money(user, "Held").add(held)));
                movement(user, "Задаток по лоту", lotId, held);
                holders.put(user.getString("UserId"));
            }
        } else if (items.getJSONObject(0).has("BidValue")) {
            pay(user, items, money(lot, "Commission").add(money(lot, "Deposit")), "Оплата заявки по лоту", lotId);
        }
        lot.put("CurrentPrice", amount(price));
        return "Ваша заявка принята. Текущая цена " + amount(price) + " UZS";
    }

    private boolean signed(Map<String, String> q) throws JSONException {
        String text = q.get("lotId") + q.get("userId") + q.get("type") + q.get("json") + q.get("time");
        JSONArray keys = seed.getJSONArray("Keys");
        for (int i = 0; i < keys.length(); i++) {
            if (sha1(text + keys.getString(i)).equals(q.get("sign"))) return true;
        }
        return false;
    }

    /**
     * Debits each card by its share (BidValue: CardID, Token, Price) when every card is the user's,
     * confirmed and covers its share, and the shares make the expected sum (any sum above zero
     * when none is expected); writes the movement and returns the sum.
     */
    private BigDecimal pay(JSONObject user, JSONArray items, BigDecimal expected, String description, String lotId) throws Refused, JSONException {
        Map<JSONObject, BigDecimal> shares = new IdentityHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject value = items.getJSONObject(i).optJSONObject("BidValue");
            if (value == null) continue;
            JSONObject card = find(user.getJSONArray("Cards"), "CardId", value.optString("CardID"));
            BigDecimal share = decimal(value.getString("Price"));
            if (card == null || !card.getString("Token").equals(value.optString("Token")) || card.getInt("Confirmed") != 1 || share.signum() < 0)
                throw new Refused(409, "Карта не найдена или не подтверждена");
            shares.merge(card, share, BigDecimal::add);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<JSONObject, BigDecimal> share : shares.entrySet()) {
            if (share.getValue().compareTo(money(share.getKey(), "Balance")) > 0)
                throw new Refused(409, "Недостаточно средств на карте " + share.getKey().getString("Number").substring(12));
            total = total.add(share.getValue());
        }
        if (total.signum() <= 0 || expected != null && total.compareTo(expected) != 0)
            throw new Refused(409, "Сумма по картам не совпадает с суммой к оплате");
        for (Map.Entry<JSONObject, BigDecimal> share : shares.entrySet()) {
            share.getKey().put("Balance", amount(money(share.getKey(), "Balance").subtract(share.getValue())));
        }
        movement(user, description, lotId, total);
        return total;
    }

    private void movement(JSONObject user, String description, String lotId, BigDecimal sum) throws JSONException {
        user.getJSONArray("Movements").put(new JSONObject().put("Description", description).put("LotId", lotId)
                .put("Sum", amount(sum)).put("Time", System.currentTimeMillis()));
    }

    private String deals(JSONObject user) throws JSONException {
        JSONArray deals = new JSONArray(), all = user.getJSONArray("Deals");
        for (int i = 0; i < all.length(); i++) {
            JSONObject deal = all.getJSONObject(i), lot = lots.get(deal.getString("LotId"));
            JSONObject region = regions.get(lot.getInt("RegionId"));
            deals.put(new JSONObject(deal, new String[]{"LotId", "State", "ContractNumber"})
                    .put("Plate", lot.getString("Plate")).put("PlateType", lot.getInt("PlateType"))
                    .put("RegionCode", region.getString("Code")).put("RegionName", region.getString("Name"))
                    .put("Sum", lot.getString("CurrentPrice")).put("Date", ole(deal.getLong("Time"))));
        }
        return deals.toString();
    }

    private String addCard(JSONObject user, Map<String, String> q) throws Refused, JSONException {
        String number = q.get("number");
        JSONArray cards = user.getJSONArray("Cards");
        if (number == null || !number.matches("\\d{16}") || find(cards, "Number", number) != null)
            throw new Refused(409, "Карта не добавлена");
        int color = Integer.parseInt(q.getOrDefault("color", "1"));
        String token = UUID.randomUUID().toString();
        cards.put(new JSONObject().put("CardId", String.valueOf(++cardIds)).put("Token", token).put("Number", number)
                .put("Expiry", q.get("month") + "/" + q.get("year")).put("Holder", q.get("holder"))
                .put("Color", PALETTE[color >= 1 && color <= 5 ? color - 1 : 0])
                .put("Balance", seed.getString("NewCardBalance")).put("Confirmed", 0));
        sendSms(token);
        return token;
    }

    private String profile(JSONObject user) throws JSONException {
        BigDecimal balance = money(user, "Balance"), held = money(user, "Held");
        return new JSONObject(user, new String[]{"Name", "Passport", "Address", "Index", "Phone", "Email"})
                .put("Balance", amount(balance)).put("Deposit", amount(held)).put("Total", amount(balance.add(held)))
                .put("Region", regions.get(user.getInt("RegionId")).getString("Name"))
                .put("District", districts.get(user.getInt("DistrictId")).getString("Name")).toString();
    }

    /** Registers an individual with a 14-digit login, the SMS code sent to the phone and a passport of the registry. */
    private String register(Map<String, String> q) throws Refused, JSONException {
        String login = q.get("login"), phone = phone(q.get("phone"));
        if (login == null || !login.matches("\\d{14}")) throw new Refused(400, "Логин - 14 цифр ПИНФЛ");
        for (JSONObject user : users.values()) {
            if (user.getString("Login").equals(login)) throw new Refused(409, "Пользователь с таким логином уже зарегистрирован");
        }
        if (!q.getOrDefault("code", "").equals(SMS.get(phone))) throw new Refused(409, "Неверный СМС-код");
        found(find(seed.getJSONArray("Passports"), "Passport", q.get("passport")), "Паспорт не найден в реестре");
        SMS.remove(phone);
        String id = String.valueOf(users.size() + 1);
        users.put(id, new JSONObject().put("UserId", id).put("Login", login).put("Hash", q.get("password")).put("UserType", "2")
                .put("Name", q.get("familyName") + " " + q.get("firstName") + " " + q.get("surname"))
                .put("Passport", q.get("passport")).put("RegionId", Integer.parseInt(q.get("regionId")))
                .put("DistrictId", Integer.parseInt(q.get("districtId"))).put("Address", q.get("address")).put("Index", "")
                .put("Phone", "998" + phone).put("Email", q.get("email")).put("Balance", "0").put("Held", "0")
                .put("Favourites", new JSONArray()).put("Cards", new JSONArray()).put("Deals", new JSONArray())
                .put("Messages", new JSONArray()).put("Movements", new JSONArray()));
        return "Регистрация завершена. Войдите с логином " + login + " и вашим паролем.";
    }

    private static void sendSms(String key) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        SMS.put(key, code);
        System.out.println("SMS " + key + ": " + code);
    }

    private static String phone(String text) {
        String digits = text == null ? "" : text.replaceAll("\\D", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    private List<JSONObject> index(JSONArray items, String key, Map<String, JSONObject> map) throws JSONException {
        for (int i = 0; i < items.length(); i++) map.put(items.getJSONObject(i).getString(key), items.getJSONObject(i));
        return new ArrayList<>(map.values());
    }

    private long at(int hours) {
        return started + hours * 3600000L;
    }

    /** Local time as an OLE automation date: days since 1899-12-30. */
    private static double ole(long millis) {
        return (millis + TimeZone.getDefault().getRawOffset()) / 86400000.0 + 25569;
    }

    private static JSONArray dated(JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            out.put(item.put("Date", ole(((Number) item.remove("Time")).longValue())));
        }
        return out;
    }

    private static BigDecimal next(JSONObject lot) {
        return money(lot, "CurrentPrice").add(money(lot, "Step"));
    }

    private static BigDecimal money(JSONObject o, String key) {
        return decimal(o.optString(key, "0"));
    }

    private static BigDecimal decimal(String text) {
        return new BigDecimal(text.replace(',', '.'));
    }

    /** "1500000" or "1500000,50". */
    private static String amount(BigDecimal value) {
        BigDecimal cents = value.setScale(2, RoundingMode.HALF_UP);
        return cents.remainder(BigDecimal.ONE).signum() == 0 ? cents.toBigInteger().toString() : cents.toPlainString().replace('.', ',');
    }

    private static <T> T found(T item, String message) throws Refused {
        if (item == null) throw new Refused(404, message);
        return item;
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        int index = indexOf(items, key, value);
        return index < 0 ? null : items.getJSONObject(index);
    }

    /** The index of the item (of the string itself when key is null) equal to value, or -1. */
    private static int indexOf(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if ((key == null ? items.getString(i) : items.getJSONObject(i).optString(key)).equals(value)) return i;
        }
        return -1;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
