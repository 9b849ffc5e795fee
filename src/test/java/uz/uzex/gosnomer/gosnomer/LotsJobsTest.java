/*
 * Tests the lot screens. They cover MainActivity's plain and region-grouped lot lists, menu
 * sign-in and sign-out, the full lot page with its countdown, refresh, bids and favourites, and
 * the top, completed and favourites lists. Prices are changed from outside the app by raise, which
 * logs in with its own UzexApiClient and places a bid. A later pull-to-refresh or timed reload
 * must then show the new price. Lists are laid out through row before their texts are read;
 * signIn, server, context and the wait helpers come from AppTestSupport.
 */
package uz.uzex.gosnomer.gosnomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import cn.iwgang.countdownview.CountdownView;

import uz.uzex.gosnomer.gosnomer.Activities.CardBidActivity;
import uz.uzex.gosnomer.gosnomer.Activities.FullLotActivity;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;

@RunWith(RobolectricTestRunner.class)
public class LotsJobsTest extends AppTestSupport {

    /**
     * Builds a new, fully set-up MainActivity on each call.
     */
    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The lot list MainActivity shows now: the opened screen's, else the first tab's. */
    private View list(MainActivity main, int id) {
        // Relies on the fragment manager's order. The last fragment is taken as the opened screen,
        // and the first one is used when fragment_container_new is hidden.
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        Fragment shown = fragments.get(fragments.size() - 1);
        if (main.findViewById(R.id.fragment_container_new).getVisibility() != View.VISIBLE) shown = fragments.get(0);
        return shown.getView().findViewById(id);
    }

    /** The bound row of the list that shows the text, or null. */
    private static View row(View list, String text) {
        // 5000 x 5000 px is large enough for every row of these short lists to be bound as a
        // child. Returns the matching child view.
        int spec = View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 5000, 5000);
        RecyclerView recycler = (RecyclerView) list;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (texts(recycler.getChildAt(i)).contains(text)) return recycler.getChildAt(i);
        }
        return null;
    }

    private static List<String> shown(View list) {
        // Called only for its layout side effect; its result is ignored.
        row(list, "");
        return texts(list);
    }

    private FullLotActivity openLot(MainActivity main, String plate) {
        // The row may appear only after the list loads, so the click waits for it.
        waitFor(() -> row(list(main, R.id.recyclerView), plate) != null);
        row(list(main, R.id.recyclerView), plate).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        FullLotActivity lot = Robolectric.buildActivity(FullLotActivity.class, intent).setup().get();
        // Joining the texts into one string lets the header prefix match without knowing the lot
        // id.
        waitFor(() -> texts(lot).toString().contains("Информация о лоте - "));
        return lot;
    }

    /**
     * Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly, the
     * callback a swipe gesture ends in.
     */
    private static void pull(View swipe) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /** Raises the lot's price on the stand-in as the user would from another device. */
    private void raise(String login, String password, String lotId, String userId, String type, String price) {
        // Logs in afresh and bids with that token, apart from the app's own client.
        String token = new UzexApiClient("other").login(login, password).getToken();
        // The price is sent as a one-element JSON array. The assertion message is the server's
        // answer, so a refusal shows why.
        String answer = new UzexApiClient(token, "other").placeBid(lotId, userId, type, "[{\"Price\":\"" + price + "\"}]", 1L, "YOUR_API_SIGNATURE");
        assertTrue(answer, answer.startsWith("Ваша заявка принята"));
    }

    @Test
    public void lotListShowsRowsGroupsByRegionOpensALotAndRefreshes() {
        MainActivity main = main();
        // Both list views are fetched once and reused for the whole test.
        View plain = list(main, R.id.recyclerView), grouped = list(main, R.id.recyclerViewDist);
        waitFor(() -> row(plain, "B 123 CD") != null);
        assertTrue(texts(row(plain, "A 777 AA")).containsAll(List.of("01", "2001", "15'000'000", "15'500'000")));
        assertTrue(texts(row(plain, "B 123 CD")).contains("Не подана"));
        // Clicking a region header opens its group. Only that region's lots are then shown, so the
        // other region's "A 777 AA" is absent.
        row(grouped, "Ташкентская обл.").performClick();
        assertTrue(texts(row(grouped, "B 123 CD")).containsAll(List.of("10", "2002", "3'000'000", "Не подана")));
        assertFalse(shown(grouped).contains("A 777 AA"));
        row(grouped, "B 123 CD").performClick();
        // Clicking a lot row starts the lot page with that lot's id as LOT_ID.
        assertEquals("2002", shadowOf(main).getNextStartedActivity().getStringExtra("LOT_ID"));

        // The individual user raises lot 2002 to 3100000. After the pull, the plain list row must
        // read "3'100'000".
        raise(PERSON, PERSON_PASSWORD, "2002", "2", "2", "3100000");
        pull(list(main, R.id.swipe_refresh));
        waitFor(() -> texts(row(plain, "B 123 CD")).contains("3'100'000"));
    }

    private static Menu menu(MainActivity main) {
        // Runs pending main-looper tasks before the toolbar menu is read, so menu changes posted
        // after sign-in or sign-out are applied.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void signInFromTheMenuDialogThenSignOut() {
        MainActivity main = main();
        // The first pass uses a wrong password and must produce the error toast. The second pass
        // signs in, and the dialog is opened again each time.
        for (String password : new String[]{"wrong", LEGAL_PASSWORD}) {
            shadowOf(main).clickMenuItem(R.id.menu_sign_in);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.login_field)).setText(LEGAL);
            ((EditText) dialog.findViewById(R.id.password_field)).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (password.equals("wrong")) waitFor(() -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        }
        // Signing in shows the user's name and switches the list to that user's lots, such as "777
        // AAA".
        waitFor(() -> texts(main).contains("ООО «Авто Плюс»") && row(list(main, R.id.recyclerView), "777 AAA") != null);
        assertTrue(menu(main).findItem(R.id.menu_sign_out).isVisible());
        assertFalse(menu(main).findItem(R.id.menu_sign_in).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_sign_out);
        // After sign-out the guest label and the guest list, with "A 777 AA", come back.
        waitFor(() -> texts(main).contains("Гость") && row(list(main, R.id.recyclerView), "A 777 AA") != null);
        assertTrue(menu(main).findItem(R.id.menu_sign_in).isVisible());
    }

    @Test
    public void lotPageShowsTheLotCountsDownAndRefreshes() {
        signIn(LEGAL, LEGAL_PASSWORD);
        MainActivity main = main();
        waitFor(() -> row(list(main, R.id.recyclerView), "777 AAA") != null);
        List<String> row = texts(row(list(main, R.id.recyclerView), "777 AAA"));
        // The end time is read from the list row's value after "Окончание торгов" and must appear
        // unchanged on the lot page.
        String end = row.get(row.indexOf("Окончание торгов") + 1);
        FullLotActivity lot = openLot(main, "777 AAA");
        String page = String.join("|", texts(lot));
        // The lot page formats prices with spaces, a comma before the kopecks and "uzs", unlike
        // the apostrophes used in the lists.
        for (String text : new String[]{"Информация о лоте - 1001", "01|777 AAA", "В продаже", "г. Ташкент", "Юнусабадский", end,
                "20 000 000,00 uzs", "21 000 000,00 uzs", "21 500 000,00 uzs", "400 000,00 uzs", "2 000 000,00 uzs", "2 400 000,00 uzs"}) {
            assertTrue(text + " in " + page, page.contains(text));
        }
        long left = ((CountdownView) lot.findViewById(R.id.countview)).getRemainTime();
        // The countdown must be within one minute of 48 hours: |left − 172,800,000 ms| < 60,000
        // ms.
        assertTrue(String.valueOf(left), Math.abs(left - 48 * 3600000L) < 60000);

        // After a raise to 21500000 and a pull, the next price shown must be 22 000 000. The exact
        // text includes a trailing space.
        raise(LEGAL, LEGAL_PASSWORD, "1001", "1", "1", "21500000");
        pull(lot.findViewById(R.id.swipe_refresh));
        waitFor(() -> texts(lot).contains("22 000 000,00 uzs "));
        // This second raise gets no pull. Advancing the looper by 20 s must trigger the page's
        // timed reload, which shows 22 500 000.
        raise(LEGAL, LEGAL_PASSWORD, "1001", "1", "1", "22000000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> texts(lot).contains("22 500 000,00 uzs "));
    }

    @Test
    public void theCountdownsEndReloadsTheLotAndHidesTheBidButton() throws Exception {
        // Reaches the server's lots map by reflection so lot 1004's end time can be moved.
        // JSONObject.put can throw, hence throws Exception.
        @SuppressWarnings("unchecked")
        Map<String, JSONObject> lots = ReflectionHelpers.getField(server, "lots");
        signIn(LEGAL, LEGAL_PASSWORD);
        MainActivity main = main();
        waitFor(() -> row(list(main, R.id.recyclerView), "900 AAA") != null);
        // Set before openLot so the page loads the new end, 8 s from now.
        lots.get("1004").put("End", System.currentTimeMillis() + 8000);
        FullLotActivity lot = openLot(main, "900 AAA");
        long left = ((CountdownView) lot.findViewById(R.id.countview)).getRemainTime();
        assertTrue(left > 0 && lot.findViewById(R.id.fab_my).getVisibility() == View.VISIBLE);
        // A real sleep is needed because End is wall-clock time. left + 500 ms puts the clock just
        // past the end.
        Thread.sleep(left + 500);
        waitFor(() -> {
            // Each poll advances the looper by 100 ms. The assertion fails once looper uptime
            // reaches 20000 ms, so the hiding must come from the countdown ending and not from the
            // timed reload.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue("before the 20 s refresh", SystemClock.uptimeMillis() < 20000);
            return lot.findViewById(R.id.countview).getVisibility() == View.GONE;
        });
        assertEquals(View.GONE, lot.findViewById(R.id.fab_my).getVisibility());
    }

    @Test
    public void aFailedRefreshKeepsTheLotShownAndALotThatNeverLoadedTakesNoTaps() {
        signIn(LEGAL, LEGAL_PASSWORD);
        FullLotActivity lot = openLot(main(), "777 AAA");
        // With the server stopped, the refresh below has to fail.
        server.stop();
        pull(lot.findViewById(R.id.swipe_refresh));
        // The progress dialog must close after the failure, while the page keeps what it showed
        // before.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(lot).containsAll(List.of("Информация о лоте - 1001", "21 500 000,00 uzs ")));
        lot.findViewById(R.id.fab_my).performClick(); // the shown lot still takes a bid
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Лот № - 1001"));

        // Lot 9999 never loads. Taps on both buttons must do nothing, so the latest dialog stays
        // the closed progress dialog.
        FullLotActivity missing = Robolectric.buildActivity(FullLotActivity.class, FullLotActivity.newIntent(context, "9999")).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        missing.findViewById(R.id.fab_my).performClick();
        missing.findViewById(R.id.fab_fav).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the bid button and confirms ("Да"); returns the confirmation's texts. */
    private static String bid(FullLotActivity lot) {
        lot.findViewById(R.id.fab_my).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The texts are read before the click, while the dialog still holds them.
        String message = texts(dialog.getWindow().getDecorView()).toString();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return message;
    }

    @Test
    public void bidIsConfirmedSentAndThePageShowsTheRaisedPrice() {
        signIn(LEGAL, LEGAL_PASSWORD);
        FullLotActivity lot = openLot(main(), "123 ABC");
        // The confirmation shows the next price. The accepted bid must then show it as the current
        // price, with 5 500 000 as the next step.
        assertTrue(bid(lot).contains("Сумма - 5'250'000"));
        waitFor(() -> "Ваша заявка принята. Текущая цена 5250000 UZS".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> texts(lot).containsAll(List.of("5 250 000,00 uzs ", "5 500 000,00 uzs ")));
    }

    @Test
    public void aLockedLotTakesADepositBidAndAStalePriceIsRefused() {
        signIn(LEGAL, LEGAL_PASSWORD);
        MainActivity main = main();
        // The locked lot 001 AAA must still take the bid.
        bid(openLot(main, "001 AAA"));
        waitFor(() -> "Ваша заявка принята. Текущая цена 51000000 UZS".equals(ShadowToast.getTextOfLatestToast()));
        FullLotActivity lot = openLot(main, "123 ABC");
        // The lot is raised from outside to the price the page still offers. The app's bid is then
        // stale, must be refused with a toast, and the page reloads to the next step.
        raise(LEGAL, LEGAL_PASSWORD, "1002", "1", "1", "5250000");
        bid(lot);
        waitFor(() -> "Цена изменилась: обновите лот".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> texts(lot).contains("5 500 000,00 uzs "));
    }

    @Test
    public void bidButtonsShowOnlyToAUserOfTheLotsTypeAndAnIndividualBidsWithCards() {
        FullLotActivity guest = openLot(main(), "A 777 AA");
        assertEquals(View.GONE, guest.findViewById(R.id.fab_my).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.fab_fav).getVisibility());
        // The intent is built before signIn and reused, so each activity built from it reads
        // whichever user is signed in at that moment.
        Intent intent = FullLotActivity.newIntent(context, "2001");
        signIn(LEGAL, LEGAL_PASSWORD);
        FullLotActivity legal = Robolectric.buildActivity(FullLotActivity.class, intent).setup().get();
        waitFor(() -> texts(legal).contains("Информация о лоте - 2001"));
        // The legal user sees only the favourite button on lot 2001, not the bid button.
        assertEquals(View.GONE, legal.findViewById(R.id.fab_my).getVisibility());
        assertEquals(View.VISIBLE, legal.findViewById(R.id.fab_fav).getVisibility());
        signIn(PERSON, PERSON_PASSWORD);
        FullLotActivity person = Robolectric.buildActivity(FullLotActivity.class, intent).setup().get();
        waitFor(() -> texts(person).contains("Информация о лоте - 2001"));
        person.findViewById(R.id.fab_my).performClick();
        Intent card = shadowOf(person).getNextStartedActivity();
        assertEquals(CardBidActivity.class.getName(), card.getComponent().getClassName());
        // The individual user's bid opens the card screen with the lot's price, next step and id.
        assertEquals(List.of("16000000", "1800000", "2001"), List.of(card.getStringExtra("PRICE_FOR"), card.getStringExtra("NEXT_PRICE"), card.getStringExtra("LOT_ID")));
    }

    private static int icon(FullLotActivity lot) {
        // The drawable resource the favourite icon was created from shows its current state.
        return shadowOf(((ImageView) lot.findViewById(R.id.fab_fav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void favouriteTogglesOnTheLotPageAndTheFavouritesListFollows() {
        signIn(LEGAL, LEGAL_PASSWORD);
        MainActivity main = main();
        FullLotActivity lot = openLot(main, "777 AAA");
        assertEquals(R.drawable.ic_fav_not, icon(lot));
        // Two passes: add, then remove. Each pass reloads the favourites list, where "123 ABC" is
        // always listed and "777 AAA" only after it was added.
        for (String toast : new String[]{"Лот успешно добавлен в избранное", "Лот успешно удален из избранного"}) {
            lot.findViewById(R.id.fab_fav).performClick();
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
            boolean added = toast.contains("добавлен");
            waitFor(() -> icon(lot) == (added ? R.drawable.ic_fav : R.drawable.ic_fav_not));
            shadowOf(main).clickMenuItem(R.id.menu_favourites);
            waitFor(() -> texts(main).contains("Избранные") && row(list(main, R.id.recyclerView), "123 ABC") != null);
            assertEquals(added, row(list(main, R.id.recyclerView), "777 AAA") != null);
        }
    }

    @Test
    public void topTenCompletedLotsAndAGuestsEmptyFavouritesOpenFromTheMenu() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.menu_top);
        waitFor(() -> texts(main).contains("Топ 10") && row(list(main, R.id.recyclerView), "B 123 CD") != null);
        List<String> top = shown(list(main, R.id.recyclerView));
        // The regex keeps only plate texts of the "A 000 AA" form in the order shown, so the top
        // list's order is checked.
        assertEquals(List.of("A 001 AA", "A 777 AA", "X 777 XX", "S 555 SS", "B 123 CD"),
                top.stream().filter(t -> t.matches("[A-Z] \\d{3} [A-Z]{2}")).collect(Collectors.toList()));
        shadowOf(main).clickMenuItem(R.id.menu_complete);
        waitFor(() -> texts(main).contains("Реализованные") && row(list(main, R.id.recyclerView), "D 555 DD") != null);
        List<String> done = shown(list(main, R.id.recyclerView));
        assertTrue(done.containsAll(List.of("A 222 AA", "B 333 BB", "C 444 CC")));
        assertFalse(done.contains("A 777 AA"));
        shadowOf(main).clickMenuItem(R.id.menu_favourites);
        // A guest's favourites come back empty and raise the "нет лотов для отображения" alert.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("нет лотов для отображения"));
    }

    @Test
    public void favouritesLeftBeforeTheirLoadEndsShowNoDialogAfterwards() {
        MainActivity main = main(); // a guest has no favourites
        shadowOf(main).clickMenuItem(R.id.menu_favourites);
        // Commits the favourites fragment at once, so leaveForTopList leaves it while its load may
        // still be running.
        main.getSupportFragmentManager().executePendingTransactions();
        leaveForTopList(main);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(texts(main).contains("Топ 10"));
    }
}
