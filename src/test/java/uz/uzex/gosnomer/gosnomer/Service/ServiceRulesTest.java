/*
 * Checks the service helpers on fixed inputs. These are amount grouping, plate layout by plate
 * type across three record classes, region code round trips, OLE date conversion, hex digests, and
 * the AppSession profile rebuilt from SessionPrefs. Robolectric supplies the Context that
 * AppSession and SessionPrefs use for their preferences.
 */
package uz.uzex.gosnomer.gosnomer.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import uz.uzex.gosnomer.gosnomer.model.InspectionRecord;
import uz.uzex.gosnomer.gosnomer.model.ReceiptRecord;
import uz.uzex.gosnomer.gosnomer.model.TransportRecord;

@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    @Test
    public void amountsAreGroupedInThreesAndKeepTheirFraction() {
        // Thousands are split by apostrophes and a comma fraction is kept. Null, "0" and a single
        // digit such as "7" all give "0". The cents variant pads to two decimals and gives "0" for
        // empty input.
        assertEquals("1'234'567,5", AmountFormatter.formatAmount("1234567,5"));
        assertEquals("123'456", AmountFormatter.formatAmount("123456"));
        assertEquals("0", AmountFormatter.formatAmount(null));
        assertEquals("0", AmountFormatter.formatAmount("0"));
        assertEquals("0", AmountFormatter.formatAmount("7"));
        assertEquals("1'500,00", AmountFormatter.formatAmountWithCents("1500"));
        assertEquals("1'500,25", AmountFormatter.formatAmountWithCents("1500,25"));
        assertEquals("0", AmountFormatter.formatAmountWithCents(""));
    }

    @Test
    public void platesAreLaidOutByTheirType() throws Exception {
        // PlateType 2 is laid out as letter, digits, letters, and type 1 as digits then letters.
        // An unknown type such as 7 gives an empty string, and this holds for each record class
        // below.
        JSONObject individual = new JSONObject().put("Plate", "A123BC").put("PlateType", 2);
        JSONObject legal = new JSONObject().put("Plate", "123ABC").put("PlateType", 1);
        JSONObject unknown = new JSONObject().put("Plate", "123ABC").put("PlateType", 7);

        assertEquals("A 123 BC", PlateFormatter.formatPlate(new ReceiptRecord(individual)));
        assertEquals("123 ABC", PlateFormatter.formatPlate(new ReceiptRecord(legal)));
        assertEquals("", PlateFormatter.formatPlate(new ReceiptRecord(unknown)));
        assertEquals("A 123 BC", PlateFormatter.formatPlate(new InspectionRecord(individual)));
        assertEquals("123 ABC", PlateFormatter.formatPlate(new InspectionRecord(legal)));
        assertEquals("", PlateFormatter.formatPlate(new InspectionRecord(unknown)));
        assertEquals("A 123 BC", PlateFormatter.formatPlate(new TransportRecord(individual)));
        assertEquals("123 ABC", PlateFormatter.formatPlate(new TransportRecord(legal)));
        assertEquals("", PlateFormatter.formatPlate(new TransportRecord(unknown)));
    }

    @Test
    public void regionCodesMapToIdsAndBack() {
        // Each id from 1 to 14 must survive format then parse. Other codes map as shown, for
        // example "40" to 8 and "99" to 1, and the id 42 formats as "01".
        for (int id = 1; id <= 14; id++) {
            assertEquals(id, RegionCodes.parseRegionCode(RegionCodes.formatRegionCode(id)));
        }
        assertEquals(8, RegionCodes.parseRegionCode("40"));
        assertEquals(1, RegionCodes.parseRegionCode("99"));
        assertEquals("01", RegionCodes.formatRegionCode(42));
        assertEquals("Ферганская обл.", RegionCodes.regionName(8));
        assertEquals("", RegionCodes.statusText(9));
    }

    @Test
    public void oleDatesCountDaysFrom1899InTheLocalZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Fixing the zone makes the expected Calendar and the converter agree; the original
            // zone is restored in finally so later tests keep theirs.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tashkent"));
            Calendar expected = Calendar.getInstance();
            expected.clear();
            expected.set(2020, Calendar.JANUARY, 1, 12, 0);
            // 43831 is 2020-01-01; .5 is noon
            assertEquals(expected.getTime(), OaDateConverter.fromOaDate(43831.5));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void digestsAreLowercaseHex() throws Exception {
        // sha1 must give lowercase hex; sha256Hex(42, "pw") must equal the SHA-256 of the number
        // and the text joined, computed below.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AppSession.sha1("abc"));
        // SHA-256 of "42pw"
        assertEquals(sha256("42pw"), HashUtils.sha256Hex(42, "pw"));
    }

    private static String sha256(String s) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        // BigInteger with signum 1 reads the digest as unsigned, and %064x pads with leading zeros
        // to the full 64 lowercase hex digits.
        return String.format("%064x", new java.math.BigInteger(1, d));
    }

    @Test
    public void profileIsRebuiltFromPreferencesAndDeviceIdOutlivesClear() {
        Context context = RuntimeEnvironment.getApplication();
        AppSession session = AppSession.getInstance(context);
        // Setting the profile to null makes the getters rebuild it from the four preferences. A
        // second clear drops the token but keeps the device id, both in the session and in
        // SessionPrefs.
        session.clear();
        String deviceId = session.getDeviceId();
        SessionPrefs.setUsername(context, "Алиев");
        SessionPrefs.setUserId(context, "17");
        SessionPrefs.setKey(context, "token-17");
        SessionPrefs.setUserType(context, "2");
        session.setUserProfile(null);

        assertEquals("Алиев", session.getUserProfile().getUsername());
        assertEquals("17", session.getUserProfile().getUserId());
        assertEquals("token-17", session.getUserProfile().getToken());
        assertEquals("2", session.getUserProfile().getAccountType());

        session.clear();
        assertNull(session.getUserProfile().getToken());
        assertEquals(deviceId, session.getDeviceId());
        assertEquals(deviceId, SessionPrefs.getUuid(context));
    }
}
