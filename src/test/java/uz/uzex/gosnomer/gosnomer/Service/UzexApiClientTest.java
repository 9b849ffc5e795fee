package uz.uzex.gosnomer.gosnomer.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.AppTestSupport;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.FilterData;
import uz.uzex.gosnomer.gosnomer.model.InspectionRecord;
import uz.uzex.gosnomer.gosnomer.model.ReceiptRecord;
import uz.uzex.gosnomer.gosnomer.model.RegistrationInfo;
import uz.uzex.gosnomer.gosnomer.model.TaskRecord;
import uz.uzex.gosnomer.gosnomer.model.VehicleDetails;
import uz.uzex.gosnomer.stub.AuctionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UzexApiClientTest extends AppTestSupport {

    private UzexApiClient as(VehicleDetails user) {
        return new UzexApiClient(user.getToken(), "device");
    }

    @Test
    public void signInChecksThePasswordAndRegisteredUsersCanSignIn() {
        UzexApiClient client = new UzexApiClient("device");
        assertNull(client.login(LEGAL, "wrong"));
        assertNull(client.login("not a number", LEGAL_PASSWORD));
        assertNull(SessionPrefs.getKey(context));

        VehicleDetails user = client.login(LEGAL, LEGAL_PASSWORD);
        assertEquals("1", user.getAccountType());
        assertEquals("1", user.getUserId());
        assertFalse(user.getToken().isEmpty());

        RegistrationInfo form = new RegistrationInfo();
        form.setModel("AC1112233");
        client.fetchPassportInfo(form);
        assertEquals("Юсупова", form.getAddress());
        assertEquals("11-01-1995", form.getLicenseNumber());
        assertEquals(1, form.getSeats());
        assertEquals(101, form.getWeight());

        form.setType("51101950000033");
        form.setRegionCode("secret");
        form.setNote("998 90 765 43 21");
        assertTrue(client.sendRegisterCode("907654321"));
        form.setStatus("wrong");
        assertNull(client.register(form));
        form.setStatus(AuctionServer.smsCode("907654321"));
        assertNotNull(client.register(form));
        assertEquals("2", client.login("51101950000033", "secret").getAccountType());
    }

    @Test
    public void bidIsTakenOnlyAtTheNextPriceFromAUserOfTheLotsType() {
        VehicleDetails legal = new UzexApiClient("device").login(LEGAL, LEGAL_PASSWORD);
        VehicleDetails person = new UzexApiClient("device").login(PERSON, PERSON_PASSWORD);
        InspectionRecord lot = as(legal).getLotDetails("1002", legal.getUserId());
        assertEquals("5250000", lot.getColorName());

        assertEquals("Цена изменилась: обновите лот",
                as(legal).placeBid("1002", "1", "1", "[{\"Price\":\"5000000\"}]", 1L, "YOUR_API_SIGNATURE"));
        assertEquals("Лот не предназначен для вашего типа пользователя",
                as(person).placeBid("1002", "2", "2", "[{\"Price\":\"5250000\"}]", 1L, "YOUR_API_SIGNATURE"));
        assertEquals("Неверная подпись запроса",
                as(legal).placeBid("1002", "1", "1", "[{\"Price\":\"5250000\"}]", 1L, "OTHER_KEY"));
        assertEquals("Ваша заявка принята. Текущая цена 5250000 UZS",
                as(legal).placeBid("1002", "1", "1", "[{\"Price\":\"5250000\"}]", 1L, "YOUR_API_SIGNATURE"));

        lot = as(person).getLotDetails("1002", person.getUserId());
        assertEquals("5250000", lot.getSeries());
        assertEquals("5500000", lot.getColorName());
    }

    @Test
    public void callsWithoutAValidTokenAreRefused() {
        UzexApiClient client = new UzexApiClient("no-such-token", "device");
        assertTrue(client.getDeals("1").isEmpty());
        assertTrue(client.getCards("1").isEmpty());
        assertTrue(client.getMessages().isEmpty());
        assertEquals("", client.getProfile("no-such-token").getSeries());
        assertEquals("", client.getMessage("1").getPlateNumber());
        assertFalse(client.approveCard("no-such-token", "123456", "c13-0d47"));
        assertNull(client.addFavourite("1", "1001"));
        assertEquals("Требуется вход", client.placeBid("1001", "1", "1", "[{\"Price\":\"21500000\"}]", 1L, "YOUR_API_SIGNATURE"));
    }

    @Test
    public void newCardIsConfirmedByItsSmsCode() {
        VehicleDetails person = new UzexApiClient("device").login(PERSON, PERSON_PASSWORD);
        TaskRecord card = new TaskRecord();
        card.setNotes("8600555566667777");
        card.setPriority(3);
        String cardToken = as(person).addCard(person.getToken(), card);
        assertFalse(as(person).approveCard(person.getToken(), "wrong", cardToken));
        assertTrue(as(person).approveCard(person.getToken(), AuctionServer.smsCode(cardToken), cardToken));
        assertEquals(4, as(person).getCards(person.getUserId()).size());
    }

    @Test
    public void filterByRegionAndPlateMask() {
        UzexApiClient client = new UzexApiClient("device");
        String url = client.appendToLotListUrl(Arrays.asList("&RegionIDs=1", "&typeid=1", "&chars=___AAA"));
        List<String> ids = new ArrayList<>();
        for (ReceiptRecord lot : client.getLots(url, 1, false, "2", false)) {
            ids.add(lot.getInvoiceNumber());
        }
        assertEquals(Arrays.asList("1001", "1005"), ids);

        FilterData data = client.loadFilterParams(context);
        assertEquals(14, data.getRegions().size());
        assertEquals(3, data.getRegions().get(0).getDistricts().size());
        server.stop();
        assertEquals(3, client.loadFilterParams(context).getDistrictsByRegion(1).size());
    }
}
