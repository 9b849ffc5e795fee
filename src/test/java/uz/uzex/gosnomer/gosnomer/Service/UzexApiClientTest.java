/*
 * Calls UzexApiClient against the test server with three kinds of input: a non-numeric login, each
 * call made with an unknown token, and the filter loaded before and after the server stops.
 * Refused calls are expected to return empty lists, empty strings, false, null or the "Требуется
 * вход" text rather than throw.
 */
package uz.uzex.gosnomer.gosnomer.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uz.uzex.gosnomer.gosnomer.AppTestSupport;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.FilterData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UzexApiClientTest extends AppTestSupport {

    @Test
    public void loginThatIsNotANumberGivesNull() {
        assertNull(new UzexApiClient("device").login("not a number", LEGAL_PASSWORD));
    }

    @Test
    public void callsWithoutAValidTokenAreRefused() {
        UzexApiClient client = new UzexApiClient("no-such-token", "device");
        assertTrue(client.getDeals("1").isEmpty());
        assertTrue(client.getCards("1").isEmpty());
        assertTrue(client.getMessages().isEmpty());
        assertEquals("", client.getProfile("no-such-token").getName());
        assertEquals("", client.getMessage("1").getHeader());
        assertFalse(client.approveCard("no-such-token", "123456", "c13-0d47"));
        assertNull(client.addFavourite("1", "1001"));
        assertEquals("Требуется вход", client.placeBid("1001", "1", "1", "[{\"Price\":\"21500000\"}]", 1L, "YOUR_API_SIGNATURE"));
    }

    @Test
    public void savedFilterStandsInWhenTheServerCannotBeReached() {
        UzexApiClient client = new UzexApiClient("device");
        assertEquals(14, client.loadFilterParams(context).getRegions().size());
        // With the server stopped, the filter must come from what the first call saved: the same
        // 14 regions and three districts for region 1.
        server.stop();
        FilterData saved = client.loadFilterParams(context);
        assertEquals(14, saved.getRegions().size());
        assertEquals(3, saved.getDistrictsByRegion(1).size());
    }
}
