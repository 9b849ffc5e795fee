/*
 * Robolectric tests for the signed-in user's deals: the three-tab deal screen, the plates list in
 * MainActivity, paying a new deal by card, the account movements and transactions lists, and the
 * empty-list dialogs a guest gets. Screens are opened as a user would open them: a menu item is
 * clicked, the started intent is read, and the target activity is built from that intent so its
 * extras carry over. Lists are forced through measure and layout before their texts are read, so
 * rows exist. Sign-in, waiting and text collection come from AppTestSupport.
 */
package uz.uzex.gosnomer.gosnomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import uz.uzex.gosnomer.gosnomer.Activities.CardBidActivity;
import uz.uzex.gosnomer.gosnomer.Activities.DealActivity;
import uz.uzex.gosnomer.gosnomer.Activities.FullLotActivity;
import uz.uzex.gosnomer.gosnomer.Activities.TransactionActivity;
import uz.uzex.gosnomer.gosnomer.Fragments.BidDealNextFragment;

@RunWith(RobolectricTestRunner.class)
public class DealsJobsTest extends AppTestSupport {

    /**
     * Builds and fully sets up a new MainActivity on each call, so reopening a screen later in a
     * test starts from fresh instances that load their data again.
     */
    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * getNextStartedActivity consumes the intent the click started. If the click starts nothing,
     * the intent is null and the component lookup throws. Building cls from that same intent
     * passes its extras on.
     */
    static <T extends Activity> T open(Activity from, int menuItem, Class<T> cls) {
        shadowOf(from).clickMenuItem(menuItem);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The texts of the deal tab at the position, once its title is the one given. */
    private List<String> tab(DealActivity deals, int position, String title) {
        ((ViewPager) deals.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        // A one-element array lets the lambda below store the page it finds, since a plain local
        // could not be assigned from inside it.
        View[] page = new View[1];
        // The pager can keep several pages' fragments alive, so the page is picked by its shown
        // title. Matching the full title with its count, such as "Новые - 1", keeps the wait going
        // until the tab shows that count.
        waitFor(() -> {
            for (Fragment f : deals.getSupportFragmentManager().getFragments()) {
                // If more than one fragment shows the title, the last one in the manager's list is
                // kept.
                if (f.getView() != null && texts(f.getView()).contains(title)) page[0] = f.getView();
            }
            return page[0] != null;
        });
        // rows is called only to force measure and layout, so the recycler has attached its row
        // views before texts reads the page.
        rows(page[0]);
        return texts(page[0]);
    }

    /** The texts of each row of the list under the root, laid out; none while no list is shown. */
    static List<List<String>> rows(View root) {
        ViewGroup list = root.findViewById(R.id.recyclerView);
        if (list == null) return new ArrayList<>();
        // The size is fixed at 480 x 3000 px so the RecyclerView binds rows. Only rows that fit in
        // those 3000 px become children, so a longer list would be cut off.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    static AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is some other kind, for example a
        // progress dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dealTabsListTheDealsByStateAndANewDealIsPaidFromCards() {
        signIn(LEGAL, LEGAL_PASSWORD);
        DealActivity deals = open(main(), R.id.menu_deals, DealActivity.class);
        // Waiting for the contract number makes sure the deals have loaded before the toolbar
        // subtitle and tab titles are checked.
        waitFor(() -> texts(deals).contains("Д-1101/24"));
        assertEquals("ООО «Авто Плюс»", ((androidx.appcompat.widget.Toolbar) deals.findViewById(R.id.toolbar)).getSubtitle());
        assertTrue(texts(deals).containsAll(Arrays.asList("Новые", "Оплаченные", "Оформленные")));
        List<String> fresh = tab(deals, 0, "Новые - 1");
        // Texts are matched exactly, so the amount format is part of the check: two leading
        // spaces, apostrophes between thousands, and lower-case "sum" on this screen.
        assertTrue(fresh.containsAll(Arrays.asList("01", "222 AAA", "1101", "  4'750'000 sum", "Оплатить")));
        assertTrue(tab(deals, 1, "Оплаченые - 1").containsAll(Arrays.asList("40", "1102", "Оплачен")));
        List<String> done = tab(deals, 2, "Оформленные - 1");
        assertTrue(done.containsAll(Arrays.asList("10", "1103")));
        // A completed deal shows neither the pay button nor the paid label.
        assertFalse(done.contains("Оплатить") || done.contains("Оплачен"));

        // Going back to the first tab leaves the new deal's button as the only shown "Оплатить",
        // because find skips views that are not shown.
        tab(deals, 0, "Новые - 1");
        CardBidActivity pay = payFrom(deals);
        waitFor(() -> pay.findViewById(R.id.fab2).getVisibility() == View.VISIBLE);
        pay.findViewById(R.id.fab2).performClick();
        // The negative button of this confirmation is the one that goes ahead with payment, as the
        // "оплачена" message that follows shows.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> message().contains("оплачена"));
        assertEquals("Сделка по лоту 1101 оплачена", message());
        // The positive button of the success dialog leads on to the paid lot's page, with LOT_ID
        // "1101".
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent lot = shadowOf(pay).getNextStartedActivity();
        assertEquals(FullLotActivity.class.getName(), lot.getComponent().getClassName());
        assertEquals("1101", lot.getStringExtra("LOT_ID"));

        // A new DealActivity loads the deals again, so the paid deal has moved: the paid tab now
        // reads "- 2" with both lots, and the new tab reads "- 0".
        DealActivity again = open(main(), R.id.menu_deals, DealActivity.class);
        assertTrue(tab(again, 1, "Оплаченые - 2").containsAll(Arrays.asList("1101", "1102")));
        tab(again, 0, "Новые - 0");
    }

    @Test
    public void yourPlatesListEveryDealWithThePayButtonAsItsStateSays() {
        signIn(LEGAL, LEGAL_PASSWORD);
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.menu_plates);
        // Three rows, one per deal: new (1101), paid and completed.
        waitFor(() -> rows(main.findViewById(R.id.fragment_container_new)).size() == 3);
        List<List<String>> rows = rows(main.findViewById(R.id.fragment_container_new));
        // Each row lists region code, plate, place, then label and value pairs. The value after
        // "Дата" (index 8) is left out of both slices.
        assertEquals(Arrays.asList("01", "222 AAA", "г. Ташкент", "Лот №", "1101", "Договор №", "Д-1101/24", "Дата"), rows.get(0).subList(0, 8));
        assertEquals(Arrays.asList("Сумма", "  4'750'000 SUM", "Оплатить"), rows.get(0).subList(9, 12));
        assertEquals(Arrays.asList("40", "333 BBB", "Ферганская обл."), rows.get(1).subList(0, 3));
        // In the paid row the twelfth text (index 11) is the button reading "Оплачен", and that
        // button must be disabled.
        assertEquals("Оплачен", rows.get(1).get(11));
        assertFalse(find(main.getWindow().getDecorView(), "Оплачен").isEnabled());
        assertEquals(Arrays.asList("10", "444 CCC", "Ташкентская обл."), rows.get(2).subList(0, 3));
        // The completed row has only 11 texts, so it has no button entry at index 11.
        assertEquals(11, rows.get(2).size());
        // Only the new deal shows "Оплатить", so the card screen opens for lot 1101. NEXT_PRICE
        // and PRICE_FOR both carry the full amount, and IS_FULL is "1".
        CardBidActivity pay = payFrom(main);
        assertEquals(Arrays.asList("1", "4750000", "4750000", "1101"), Arrays.asList(pay.getIntent().getStringExtra("IS_FULL"),
                pay.getIntent().getStringExtra("NEXT_PRICE"), pay.getIntent().getStringExtra("PRICE_FOR"), pay.getIntent().getStringExtra("LOT_ID")));
    }

    @Test
    public void accountMovementsAndTheTransactionsScreenListTheMovements() {
        signIn(LEGAL, LEGAL_PASSWORD);
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.menu_movements);
        waitFor(() -> texts(main).contains("Оплата сделки"));
        List<List<String>> movements = rows(main.findViewById(R.id.fragment_container_new));
        TransactionActivity transactions = open(main, R.id.menu_transactions, TransactionActivity.class);
        waitFor(() -> texts(transactions).contains("Оплата сделки"));
        // The same checks run on the MainActivity fragment rows and on the TransactionActivity
        // rows, so both screens must show movements with the same texts. Index 3, the date value,
        // is skipped.
        for (List<List<String>> rows : Arrays.asList(movements, rows(transactions.getWindow().getDecorView()))) {
            assertEquals(2, rows.size());
            assertEquals(Arrays.asList("Пополнение счета", "По лоту - ", "Дата"), rows.get(0).subList(0, 3));
            // The top-up row's lot text "По лоту - " ends in a space with no lot after it.
            assertEquals(Arrays.asList("Сумма", "  60'000'000 SUM"), rows.get(0).subList(4, 6));
            assertEquals(Arrays.asList("Оплата сделки", "По лоту - 1102"), rows.get(1).subList(0, 2));
            assertEquals("  4'500'000 SUM", rows.get(1).get(5));
        }
    }

    @Test
    public void aGuestIsShownAsGuestAndEveryListShowsItsEmptyListDialog() {
        // No signIn is called, so the app runs as a guest and every list comes back empty.
        MainActivity main = main();
        DealActivity deals = open(main, R.id.menu_deals, DealActivity.class);
        assertEquals("Гость", ((androidx.appcompat.widget.Toolbar) deals.findViewById(R.id.toolbar)).getSubtitle());
        tab(deals, 0, "Новые - 0");
        shadowOf(main).clickMenuItem(R.id.menu_plates);
        // equals rather than contains, so each list's exact empty-list text is checked.
        waitFor(() -> message().equals("К сожалению в данный момент у вас нет сделок"));
        shadowOf(main).clickMenuItem(R.id.menu_movements);
        waitFor(() -> message().equals("К сожалению в данный момент у вас нет связанных со счетом движений средств"));
        // Transactions uses the same empty text as the movements list.
        open(main, R.id.menu_transactions, TransactionActivity.class);
        waitFor(() -> message().equals("К сожалению в данный момент у вас нет связанных со счетом движений средств"));
    }

    private CardBidActivity payFrom(Activity screen) {
        // Clicks the first shown "Оплатить". If none is shown, find returns null and the click
        // throws.
        find(screen.getWindow().getDecorView(), "Оплатить").performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CardBidActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CardBidActivity.class, intent).setup().get();
    }

    /** The first shown text view under the root with the text. */
    static TextView find(View root, String text) {
        // The root is checked before its children, a depth-first search in child order.
        // contentEquals compares the CharSequence, so styled text still matches. isShown also
        // needs every ancestor to be visible.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return (TextView) root;
        // The repeated instanceof check makes the loop run zero times for a view that is not a
        // group.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static String message() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Returns "" while the latest dialog has no standard message view, as with a dialog built
        // on its own layout.
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void aPaidDealsRowReusedForAnUnpaidDealCanPayAgain() {
        signIn(LEGAL, LEGAL_PASSWORD);
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.menu_plates);
        waitFor(() -> rows(main.findViewById(R.id.fragment_container_new)).size() == 3);
        RecyclerView list = main.findViewById(R.id.fragment_container_new).findViewById(R.id.recyclerView);
        // Position 1 is the paid deal, whose row holds the disabled "Оплачен" button.
        RecyclerView.ViewHolder paid = list.findViewHolderForAdapterPosition(1);
        // Rebinding that holder to position 0, the unpaid deal, copies what happens when a row is
        // reused. The bind must set the text back to "Оплатить" and enable the button again, or a
        // reused paid row would keep a disabled button.
        list.getAdapter().bindViewHolder(paid, 0);
        TextView pay = paid.itemView.findViewById(R.id.oplata);
        assertEquals("Оплатить", pay.getText().toString());
        assertTrue(pay.isEnabled());
    }

    @Test
    public void listsLeftBeforeTheirLoadEndsShowNoDialogAfterwards() {
        MainActivity main = main(); // a guest: every list comes back empty
        // Opens three lists in turn. executePendingTransactions commits each menu's fragment
        // change at once, so each list is left while its load may still be running.
        for (int item : new int[]{R.id.menu_movements, R.id.menu_plates, R.id.menu_top}) {
            shadowOf(main).clickMenuItem(item);
            main.getSupportFragmentManager().executePendingTransactions();
        }
        CountDownLatch held = holdTasks();
        // Between holdTasks and countDown, the transaction screen goes through its whole lifecycle
        // to destroy, so its load can only finish after the activity is gone.
        Robolectric.buildActivity(TransactionActivity.class, TransactionActivity.newIntent(context)).setup().pause().stop().destroy();
        held.countDown();
        // Passes once no shown dialog is still showing. After that, no empty-list AlertDialog may
        // be the latest dialog.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
