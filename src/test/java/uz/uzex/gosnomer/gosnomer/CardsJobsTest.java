package uz.uzex.gosnomer.gosnomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uz.uzex.gosnomer.gosnomer.DealsJobsTest.dialog;
import static uz.uzex.gosnomer.gosnomer.DealsJobsTest.find;
import static uz.uzex.gosnomer.gosnomer.DealsJobsTest.message;
import static uz.uzex.gosnomer.gosnomer.DealsJobsTest.open;
import static uz.uzex.gosnomer.gosnomer.DealsJobsTest.rows;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import uz.uzex.gosnomer.gosnomer.Activities.CardBidActivity;
import uz.uzex.gosnomer.gosnomer.Activities.FullLotActivity;
import uz.uzex.gosnomer.gosnomer.Activities.TransactionActivity;
import uz.uzex.gosnomer.gosnomer.Service.ItemTouchListener;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.creditcardview.CreditCardView;
import uz.uzex.gosnomer.gosnomer.model.TaskRecord;
import uz.uzex.gosnomer.gosnomer.model.VehicleDetails;
import uz.uzex.gosnomer.stub.AuctionServer;

@RunWith(RobolectricTestRunner.class)
public class CardsJobsTest extends AppTestSupport {
    /**
     * Set by each test's sign-in; standIn builds its client from this user's token.
     */
    private VehicleDetails user;
    /**
     * Only cards() assigns this controller, so turnAfter works only in a test that began with
     * cards().
     */
    private ActivityController<MainActivity> screen;

    /** The legal entity's card list, opened from the menu. */
    private MainActivity cards() {
        user = signIn(LEGAL, LEGAL_PASSWORD);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        shadowOf(main).clickMenuItem(R.id.menu_cards);
        waitFor(() -> rows(container(main)).size() == 3);
        return main;
    }

    private static View container(Activity main) {
        // Host of the menu's fragments; the card list and the add-card form are both searched
        // under it.
        return main.findViewById(R.id.fragment_container_new);
    }

    /** The stand-in's cards of the user as "number balance confirmed". */
    private String standIn() {
        StringBuilder out = new StringBuilder();
        for (TaskRecord card : new UzexApiClient(user.getToken(), "d").getCards(null)) {
            // substring(12) keeps the last four digits of a 16-digit number. A card
            // 8600555544449999 with balance 10000000 and confirmed 0 appends "9999 10000000 0;".
            out.append(card.getNumber().substring(12)).append(' ').append(card.getBalance()).append(' ').append(card.getConfirmed()).append(';');
        }
        return out.toString();
    }

    /** The card view that shows the text. */
    private static CreditCardView card(View root, String text) {
        // Climbs the parents of the view showing the text until it reaches a CreditCardView, so
        // the text must lie inside a card.
        View card = find(root, text);
        while (!(card instanceof CreditCardView)) card = (View) card.getParent();
        return (CreditCardView) card;
    }

    private static int background(View root, String text) {
        // getCreatedFromResId gives the drawable resource the card's background was loaded from,
        // which the tests compare with R.drawable ids to check its colour.
        return shadowOf(card(root, text).cardLayout.getBackground()).getCreatedFromResId();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idles the main looper once, so work posted by the button runs before the caller goes on.
        waitFor(() -> true);
    }

    @Test
    public void cardListShowsCardsAndTotalsDeletesOnSwipeAndConfirmsByTheSmsCode() {
        MainActivity main = cards();
        List<List<String>> rows = rows(container(main));
        // Each row lists one card's texts in layout order: balance, masked number, holder, expiry.
        assertEquals(Arrays.asList("25'000'000 SUM", "**** **** **** 1111", "AVTO PLUS", "09/27"), rows.get(0));
        // Balances are grouped by apostrophes with a comma before the fraction, so 4000000,50
        // shows as 4'000'000,50 SUM. The unconfirmed third card shows the SMS prompt in place of
        // its balance.
        assertEquals("4'000'000,50 SUM", rows.get(1).get(0));
        assertEquals("ВВЕДИТЕ СМС", rows.get(2).get(0));
        assertEquals(R.drawable.cardbackground_world, background(container(main), "**** **** **** 1111"));
        assertEquals(R.drawable.yellow, background(container(main), "**** **** **** 2222"));
        // The account summary texts keep a trailing space after UZS, so the expected strings must
        // keep it too.
        assertTrue(texts(container(main)).containsAll(Arrays.asList("Баланс", "60'000'000 UZS ", "Задаток", "0 UZS ", "Итого")));

        // In the delete question the positive button keeps the card and the negative one deletes
        // it. The list reloads either way, since swipeAway waits for a new adapter.
        swipeAway(main, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, rows(container(main)).size());
        swipeAway(main, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows(container(main)).size());

        card(container(main), "ВВЕДИТЕ СМС").performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_sms)).setText(AuctionServer.smsCode("c13-0d47"));
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Карта привязана успешно".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> texts(container(main)).contains("7'000'000 SUM"));
        // Card 1111 is gone and 3333 is now confirmed, while 2222 keeps its fraction ,50.
        assertEquals("2222 4000000,50 1;3333 7000000 1;", standIn());
    }

    /** Swipes the first card away and answers the question with the button, until the list reloads. */
    private static void swipeAway(Activity main, int button) {
        RecyclerView list = container(main).findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        ((ItemTouchListener) adapter).onItemDismiss(0);
        // Calling onItemDismiss for row 0 must open the delete question rather than remove the row
        // at once.
        assertEquals("Удаление карты", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        click(button);
        // Waiting for a different adapter, not only a closed dialog, makes sure the reload after
        // the answer has landed before rows are counted.
        waitFor(() -> list.getAdapter() != adapter && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static EditText type(View root, int id, String keys) {
        EditText field = root.findViewById(id);
        // Appends key by key, so the field's formatting and colouring react to each character as
        // when typing, not to one whole string.
        for (char key : keys.toCharArray()) field.append(String.valueOf(key));
        return field;
    }

    @Test
    public void anAddedCardIsFormattedColouredConfirmedBySmsAndListed() {
        MainActivity main = cards();
        main.findViewById(R.id.fab2).performClick();
        waitFor(() -> main.findViewById(R.id.editCardNumber) != null);
        View form = container(main);
        int green = main.getColor(R.color.exarid_green), red = main.getColor(R.color.exarid_red);
        EditText number = type(form, R.id.editCardNumber, "860055554444");
        // Twelve digits are too few for a card number, so the field stays red. It turns green once
        // four more digits complete it.
        assertEquals(red, number.getCurrentTextColor());
        type(form, R.id.editCardNumber, "9999");
        EditText expiry = type(form, R.id.editCardDate, "1228");
        EditText phone = type(form, R.id.editCardPhone, "998901234567");
        type(form, R.id.editCardName, "TEST USER");
        // Input is regrouped while typing: 16 digits in fours, 1228 as 12/28, and 998901234567 as
        // 998 90 123 45 67.
        assertEquals(Arrays.asList("8600 5555 4444 9999", "12/28", "998 90 123 45 67"),
                Arrays.asList(number.getText().toString(), expiry.getText().toString(), phone.getText().toString()));
        for (TextView field : Arrays.asList(number, expiry, phone)) assertEquals(green, field.getCurrentTextColor());
        View palette = form.findViewById(R.id.palette);
        // The palette is measured at an exact width of 480 before its touchables are read. The
        // fifth touchable picks the green background, which is checked on the preview card showing
        // the typed holder.
        palette.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        palette.getTouchables().get(4).performClick();
        assertEquals(R.drawable.green, background(form, "TEST USER"));

        form.findViewById(R.id.button_color).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edit_sms) != null);
        assertTrue(standIn().endsWith("9999 10000000 0;"));
        // Index 3 is the new fourth card, and its token yields the SMS code to type.
        String token = new UzexApiClient(user.getToken(), "d").getCards(null).get(3).getToken();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_sms)).setText(AuctionServer.smsCode(token));
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(container(main)).size() == 4);
        // After the reload the new card comes last, masked to its final four digits and keeping
        // the chosen colour.
        assertEquals(Arrays.asList("10'000'000 SUM", "**** **** **** 9999", "TEST USER", "12/28"), rows(container(main)).get(3));
        assertEquals(R.drawable.green, background(container(main), "**** **** **** 9999"));
        assertTrue(standIn().endsWith("9999 10000000 1;"));
    }

    private CardBidActivity cardBid(Intent intent) {
        CardBidActivity bid = Robolectric.buildActivity(CardBidActivity.class, intent).setup().get();
        waitFor(() -> rows(bid.getWindow().getDecorView()).size() == 2);
        return bid;
    }

    private static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        // A view that isn't shown reads as "hidden", so a summary can assert that the remainder
        // line is absent.
        return view.isShown() ? ((TextView) view).getText().toString() : "hidden";
    }

    /** The sum to pay, the sum from the cards, the remainder and whether the submit button shows. */
    private static List<String> summary(Activity bid) {
        return Arrays.asList(text(bid, R.id.card_sum), text(bid, R.id.card_count), text(bid, R.id.card_count_to),
                bid.findViewById(R.id.fab2).isShown() ? "submit" : "no submit");
    }

    /** Types the card's share into its field, as the user does. */
    private static void share(Activity bid, int card, String amount) {
        EditText field = ((ViewGroup) bid.findViewById(R.id.recyclerView)).getChildAt(card).findViewById(R.id.editTextSum);
        field.requestFocus();
        field.setText(amount);
    }

    private String submit(Activity bid) {
        bid.findViewById(R.id.fab2).performClick();
        // On this confirmation, the negative button is the one that sends the payment.
        click(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> !message().isEmpty() && !message().equals("Выполняется запрос..."));
        return message();
    }

    @Test
    public void aBidPaysItsCommissionAndDepositFromTheCardsSplitAndEdited() {
        user = signIn(PERSON, PERSON_PASSWORD);
        FullLotActivity lot = Robolectric.buildActivity(FullLotActivity.class, FullLotActivity.newIntent(context, "2001")).setup().get();
        // Waits until the lot has loaded far enough to show its bid button.
        waitFor(() -> lot.findViewById(R.id.fab_my).getVisibility() == View.VISIBLE);
        lot.findViewById(R.id.fab_my).performClick();
        CardBidActivity bid = cardBid(shadowOf(lot).getNextStartedActivity());
        List<List<String>> rows = rows(bid.getWindow().getDecorView());
        // Shares fill the cards in list order, up to each card's balance. Of 1,800,000, card 1111
        // holding 1,500,000 gives all of it, and card 2222 gives the remaining 300,000.
        assertEquals(Arrays.asList("1'500'000 SUM", "**** **** **** 1111", "AZIZ KARIMOV", "05/27", "С карты:", "1'500'000 SUM", "1500000"), rows.get(0));
        assertEquals(Arrays.asList("С карты:", "300'000 SUM", "300000"), rows.get(1).subList(4, 7));
        assertEquals(Arrays.asList("1'800'000 UZS", "1'800'000 UZS", "hidden", "submit"), summary(bid));

        share(bid, 0, "1000000");
        // Lowering card 1111 to 1,000,000 collects 1,300,000 of 1,800,000 and leaves 500,000 open,
        // and the submit button hides until the shares add up again.
        assertEquals(Arrays.asList("1'800'000 UZS", "1'300'000 UZS", "500'000 UZS", "no submit"), summary(bid));
        share(bid, 1, "800000");
        assertEquals(Arrays.asList("1'800'000 UZS", "1'800'000 UZS", "hidden", "submit"), summary(bid));
        // Raising card 2222 to 800,000 closes the gap, so the bid goes through.
        assertEquals("Ваша заявка принята. Текущая цена 16000000 UZS", submit(bid));
        // The positive button of the answer opens the lot again, passing its id as LOT_ID.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2001", shadowOf(bid).getNextStartedActivity().getStringExtra("LOT_ID"));
        // Balances drop by the edited shares: 1,500,000 − 1,000,000 = 500,000 and 9,000,000.25 −
        // 800,000 = 8,200,000.25. Card 3333 is untouched.
        assertEquals("1111 500000 1;2222 8200000,25 1;3333 2000000 0;", standIn());
    }

    @Test
    public void aTopUpFromTheMenuMovesTheSharesToTheAccountAndOpensTheTransactions() {
        user = signIn(PERSON, PERSON_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu's top-up opens CardBidActivity titled for the account rather than a lot.
        shadowOf(main).clickMenuItem(R.id.menu_top_up);
        CardBidActivity bid = cardBid(shadowOf(main).getNextStartedActivity());
        assertEquals("Пополнение счета", text(bid, R.id.textViewLotTitle));
        // Only card 2222's share is set, to 1,000,000; card 1111 loses nothing, as standIn shows
        // below.
        share(bid, 1, "1000000");
        assertEquals("Счет пополнен на 1000000 UZS", submit(bid));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(bid).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), next.getComponent().getClassName());
        // After the answer the bid screen finishes and starts the transaction list.
        assertTrue(bid.isFinishing());
        assertEquals("1111 1500000 1;2222 8000000,25 1;3333 2000000 0;", standIn());
        TransactionActivity transactions = Robolectric.buildActivity(TransactionActivity.class, next).setup().get();
        waitFor(() -> rows(transactions.getWindow().getDecorView()).size() == 3);
        // The top-up's entry is the third row and names no lot after its prefix.
        assertEquals(Arrays.asList("Пополнение счета с карт", "По лоту - "), rows(transactions.getWindow().getDecorView()).get(2).subList(0, 2));
        assertEquals("4000000", new UzexApiClient(user.getToken(), "d").getProfile(user.getToken()).getBalance());
    }

    @Test
    public void aFractionalAmountFillsTheTooSmallCardAndPutsTheRestWithTheFractionOnTheNext() {
        user = signIn(PERSON, PERSON_PASSWORD);
        // Of 1,800,000.50, card 1111 can give only its 1,500,000, so card 2222 takes the remaining
        // 300,000 plus the ,50 fraction. Its field shows 300000, while the total shows the
        // fraction.
        CardBidActivity bid = cardBid(CardBidActivity.newIntentWithBalance(context, "0", "1800000,50", "", "0", true));
        List<List<String>> rows = rows(bid.getWindow().getDecorView());
        assertEquals(Arrays.asList("1500000", "300000"), Arrays.asList(rows.get(0).get(6), rows.get(1).get(6)));
        assertEquals("1'800'000,50 UZS", text(bid, R.id.card_count));
        assertEquals("Счет пополнен на 1800000,50 UZS", submit(bid));
        // Card 1111 is emptied, and 2222 pays 300,000.50: 9,000,000.25 − 300,000.50 =
        // 8,699,999.75.
        assertEquals("1111 0 1;2222 8699999,75 1;3333 2000000 0;", standIn());
    }

    @Test
    public void aWrongSmsCodeLeavesTheCardUnconfirmed() {
        MainActivity main = cards();
        card(container(main), "ВВЕДИТЕ СМС").performClick();
        // Picks a code sure to differ from the correct one, whatever that code is.
        String wrong = "000000".equals(AuctionServer.smsCode("c13-0d47")) ? "111111" : "000000";
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_sms)).setText(wrong);
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The latest toast is still the checking one, so no success toast followed.
        assertEquals("Проверка...", ShadowToast.getTextOfLatestToast());
        assertEquals("ВВЕДИТЕ СМС", rows(container(main)).get(2).get(0));
        assertTrue(standIn().endsWith("3333 7000000 0;"));
    }

    @Test
    public void aShareLargerThanItsCardsBalanceIsRefusedAndNothingIsPaid() {
        user = signIn(PERSON, PERSON_PASSWORD);
        CardBidActivity bid = cardBid(CardBidActivity.newIntent(context, "16000000", "1800000", "2001", "0"));
        share(bid, 0, "1800000");
        share(bid, 1, "0");
        assertEquals(Arrays.asList("1'800'000 UZS", "1'800'000 UZS", "hidden", "submit"), summary(bid));
        assertEquals("Недостаточно средств на карте 1111", submit(bid));
        // The refused request leaves every balance as it was.
        assertEquals("1111 1500000 1;2222 9000000,25 1;3333 2000000 0;", standIn());
    }

    @Test
    public void aCardDraggedDownIsTheOneASwipeOnItsNewRowDeletes() {
        MainActivity main = cards();
        RecyclerView list = container(main).findViewById(R.id.recyclerView);
        ((ItemTouchListener) list.getAdapter()).onItemMove(0, 1);
        // After row 0 was dragged onto row 1, row 0 holds card 2222, so deleting it removes 2222
        // and keeps 1111.
        swipeAway(main, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1111 25000000 1;3333 7000000 0;", standIn());
        assertEquals(1, list.getItemDecorationCount()); // the reload's touch helper took the last one's place
    }

    /** Fills the add-card form with a card ending in the digits and sends it. */
    private static void addCard(MainActivity main, String last) {
        main.findViewById(R.id.fab2).performClick();
        waitFor(() -> main.findViewById(R.id.editCardNumber) != null);
        // The same prefix in each call, with the four given digits telling the cards apart in
        // standIn.
        type(container(main), R.id.editCardNumber, "860055554444" + last);
        type(container(main), R.id.editCardDate, "1228");
        type(container(main), R.id.editCardPhone, "998901234567");
        type(container(main), R.id.editCardName, "TEST USER");
        container(main).findViewById(R.id.button_color).performClick();
    }

    /** Turns the screen after the step, before the request that the step sends answers. */
    private MainActivity turnAfter(Runnable step) {
        // The latch keeps the step's request from running until after the turn.
        CountDownLatch held = holdTasks();
        step.run();
        // Idles the main looper so the step's click takes effect and queues its task behind the
        // held one.
        waitFor(() -> true);
        // recreate turns the screen, and screen.get() afterwards returns the new activity.
        screen.recreate();
        held.countDown();
        // Once released, the reply arrives after the turn, and the test waits until no dialog
        // stays shown.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        return screen.get();
    }

    @Test
    public void cardRepliesThatComeOnceTheScreenIsLeftOrTurnedShowNothing() {
        MainActivity main = cards();
        addCard(main, "8888");
        leaveForTopList(main);
        assertTrue(standIn().endsWith("8888 10000000 0;"));

        shadowOf(main).clickMenuItem(R.id.menu_cards);
        waitFor(() -> rows(container(main)).size() == 4);
        addCard(main, "9999");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edit_sms) != null);
        // Index 4 is the fifth card, the one just added after the four listed.
        String token = new UzexApiClient(user.getToken(), "d").getCards(null).get(4).getToken();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_sms)).setText(AuctionServer.smsCode(token));
        MainActivity turned = turnAfter(() -> dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(standIn().endsWith("9999 10000000 1;"));

        shadowOf(turned).clickMenuItem(R.id.menu_cards);
        waitFor(() -> rows(container(turned)).size() == 5);
        card(container(turned), "ВВЕДИТЕ СМС").performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_sms)).setText(AuctionServer.smsCode("c13-0d47"));
        // The same holds for confirming card 3333 from the turned activity.
        turnAfter(() -> dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(standIn().contains("3333 7000000 1;"));
    }

    @Test
    public void aCardDraggedFirstPaysFirstAndATurnedScreenKeepsOneForm() {
        user = signIn(PERSON, PERSON_PASSWORD);
        // Held so the card list can't load before the screen is turned.
        CountDownLatch held = holdTasks();
        ActivityController<CardBidActivity> screen = Robolectric.buildActivity(CardBidActivity.class,
                CardBidActivity.newIntent(context, "16000000", "1800000", "2001", "0")).setup();
        screen.recreate(); // turned while its cards load
        held.countDown();
        CardBidActivity bid = screen.get();
        waitFor(() -> rows(bid.getWindow().getDecorView()).size() == 2);
        // After the turn there is one fragment, so the recreated screen adds no second form beside
        // the one the fragment manager restores.
        assertEquals(1, bid.getSupportFragmentManager().getFragments().size());
        ((ItemTouchListener) ((RecyclerView) bid.findViewById(R.id.recyclerView)).getAdapter()).onItemMove(0, 1);
        // Lets the reordering's main-thread work finish before the rows are read.
        waitFor(() -> true);
        List<List<String>> rows = rows(bid.getWindow().getDecorView());
        assertEquals("**** **** **** 2222", rows.get(0).get(1));
        // After the drag, card 2222 comes first and, holding 9,000,000.25, covers the whole
        // 1,800,000, leaving 1111 a share of 0.
        assertEquals(Arrays.asList("1800000", "0"), Arrays.asList(rows.get(0).get(6), rows.get(1).get(6)));
    }
}
