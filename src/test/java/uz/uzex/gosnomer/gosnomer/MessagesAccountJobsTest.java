/*
 * Drives MainActivity under Robolectric through two screens: the messages list, opened from the
 * options menu, and the third ViewPager page, which holds AccountFragment. It checks what a guest
 * sees and what the signed-in legal account sees. openMessages and accountTab share the activity
 * field. openMessages reuses an existing activity, so a test can open the list twice and see state
 * carried over, while accountTab always builds a new one. Lists are measured and laid out by hand
 * because RecyclerView has no child rows until it is laid out.
 */
package uz.uzex.gosnomer.gosnomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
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

import java.text.SimpleDateFormat;
import java.util.Arrays;

import uz.uzex.gosnomer.gosnomer.Fragments.AccountFragment;

/**
 * Messages, and the Подписка tab with the account, from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesAccountJobsTest extends AppTestSupport {
    /**
     * Null until a helper or test builds it; signIn can run before that, so openMessages builds
     * the activity lazily.
     */
    private MainActivity activity;

    /** The rows of the messages list, opened anew from the menu. */
    private RecyclerView openMessages() {
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Remembered so the wait below can tell the newly opened messages fragment from one
        // already in the container, as on the second call in the read-flag test.
        Fragment old = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_new);
        shadowOf(activity).clickMenuItem(R.id.menu_messages);
        waitFor(() -> {
            Fragment now = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_new);
            // The wait ends only when a different, non-null fragment has a list whose adapter is
            // set, so the rows can then be laid out.
            return now != old && now != null && ((RecyclerView) now.getView().findViewById(R.id.recyclerView)).getAdapter() != null;
        });
        RecyclerView list = activity.findViewById(R.id.fragment_container_new).findViewById(R.id.recyclerView);
        // Width is fixed at 1000 px and height left unspecified, so every row is measured and
        // placed at once; without this layout, getChildCount would stay 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        return list;
    }

    /**
     * Returns the drawable resource the row's message icon was created from, which lets the tests
     * tell the closed icon from the open one.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ic_message)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void messagesListWithHeaderAndDateAndTappingOneShowsItInADialog() throws Exception {
        signIn(LEGAL, LEGAL_PASSWORD);
        RecyclerView list = openMessages();
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Сделка по лоту 1101", ((TextView) row.findViewById(R.id.message_header)).getText().toString());
        String date = ((TextView) row.findViewById(R.id.message_date)).getText().toString();
        // The first message is expected to have been sent 199 hours before now, that is
        // 716,400,000 ms earlier. The shown date, parsed as dd.MM.yyyy HH:mm, must lie within
        // 120,000 ms (two minutes) of that, which covers truncation to the minute and the time the
        // test runs.
        long sent = System.currentTimeMillis() - 199 * 3600000L;
        assertTrue(date, Math.abs(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(date).getTime() - sent) < 120000);

        row.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Вы выиграли лот 1101. Оплатите сделку в течение 5 дней.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Сделка по лоту 1101"));
    }

    @Test
    public void theIconShowsTheReadFlagAndAnOpenedMessageStaysReadOnTheNextLoad() {
        signIn(LEGAL, LEGAL_PASSWORD);
        RecyclerView list = openMessages();
        // Before it is opened, the first message shows the closed icon and the second the open
        // one; opening the first and reloading the list must turn its icon to open.
        assertEquals(R.drawable.ic_message_close, icon(list.getChildAt(0)));
        assertEquals(R.drawable.ic_message_open, icon(list.getChildAt(1)));
        list.getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(R.drawable.ic_message_open, icon(openMessages().getChildAt(0)));
    }

    @Test
    public void noMessagesShowsTheEmptyDialog() {
        // A guest gets an empty list, and the dialog checked next is the one raised for that empty
        // result.
        assertEquals(0, openMessages().getChildCount()); // a guest has none
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("К сожалению в данный момент у вас нет сообщений",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Always builds a fresh activity, so a profile loaded after signIn is fetched anew, and then
     * switches the pager to the third page.
     */
    private View accountTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // The wait ends once the second text, the balance line, ends in " SUM".
                if (f instanceof AccountFragment) return texts(f.getView()).get(1).endsWith(" SUM");
            }
            return false;
        });
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) return f.getView();
        }
        return null;
    }

    @Test
    public void accountTabShowsTheProfileAndAGuestSeesAnEmptyOne() {
        // For a guest only the labels and a zero balance are expected; once signed in, each label
        // is followed by its value and the balance is grouped in threes.
        assertEquals(Arrays.asList("Баланс", "0 SUM", "ФИО", "Паспорт", "Регион", "Район", "Адрес", "Индекс", "Телефон", "E-mail"),
                texts(accountTab()));
        signIn(LEGAL, LEGAL_PASSWORD);
        assertEquals(Arrays.asList("Баланс", "60'000'000 SUM", "ФИО", "ООО «Авто Плюс»", "Паспорт", "AB1234567",
                "Регион", "г. Ташкент", "Район", "Юнусабадский", "Адрес", "ул. Амира Темура, 15", "Индекс", "100084",
                "Телефон", "998901112233", "E-mail", "info@avtoplus.uz"), texts(accountTab()));
    }

    /**
     * Leaves the screen through AppTestSupport and then requires that the latest dialog is not an
     * AlertDialog, so no result dialog appeared after leaving.
     */
    private void leave() {
        leaveForTopList(activity);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void messagesLeftBeforeTheirLoadEndsShowNoDialogAfterwards() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the pending transactions makes the messages fragment exist before leave(), so
        // its empty load ends only after the screen is gone.
        shadowOf(activity).clickMenuItem(R.id.menu_messages); // a guest has none
        activity.getSupportFragmentManager().executePendingTransactions();
        leave();
        signIn(LEGAL, LEGAL_PASSWORD);
        // Tapping the first message and leaving at once checks the same thing for the dialog that
        // shows a single message.
        openMessages().getChildAt(0).performClick();
        leave();
    }
}
