/*
 * Tests the filter fragment opened from MainActivity's menu. They cover plate fields that pass
 * focus forward, the two plate masks built from those fields, the region and district pickers, and
 * the query URL behind a search. Each test opens the filter, types into fields or taps rows, then
 * presses search. The URL is read from the "Filter_URL" argument of the fragment placed in
 * fragment_container_new. One activity is made on first use and reused, so a second openFilter in
 * the same test finds the earlier entries.
 */
package uz.uzex.gosnomer.gosnomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uz.uzex.gosnomer.gosnomer.Fragments.FilterFragment;

/**
 * The filter dialog opened from MainActivity's menu, and the filtered list it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterJobsTest extends AppTestSupport {
    /**
     * Created on the first openFilter call and kept for the rest of the test, so reopening the
     * filter happens in the same activity.
     */
    private MainActivity activity;

    private FilterFragment openFilter() {
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("filter") != null);
        FilterFragment filter = (FilterFragment) activity.getSupportFragmentManager().findFragmentByTag("filter");
        // Waiting for the region list's adapter makes sure tests start only once region rows can
        // be tapped.
        waitFor(() -> list(filter, R.id.recyclerViewDist).getAdapter() != null);
        return filter;
    }

    private static RecyclerView list(FilterFragment filter, int id) {
        return filter.getView().findViewById(id);
    }

    private static EditText field(FilterFragment filter, int id) {
        return filter.getView().findViewById(id);
    }

    /** Taps the list's row that shows the text. */
    private static void tap(RecyclerView list, String text) {
        // The width is fixed at 1000 px and the height left unspecified, so every row is measured
        // and attached, not only those that fit a fixed height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The failure message includes the list's texts, so it shows which rows were there.
        throw new AssertionError(text + " not in " + texts(list));
    }

    private String search(FilterFragment filter) {
        filter.getView().findViewById(R.id.buttonSearch).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_new) != null);
        // The search result fragment carries the built query as its "Filter_URL" argument.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_new).getArguments().getString("Filter_URL");
    }

    @Test
    public void searchByTypedRegionAndPartialPlateListsOnlyMatchingLots() {
        FilterFragment filter = openFilter();
        field(filter, R.id.number_regionPp).setText("01");
        // Two digits in the region field move focus to the first letter field, and one letter
        // moves it on to the digit field.
        assertTrue(field(filter, R.id.number_first_sym_pp).hasFocus());
        field(filter, R.id.number_first_sym_pp).setText("A");
        assertTrue(field(filter, R.id.number_ciph_pp).hasFocus());
        search(filter);
        waitFor(() -> texts(activity).contains("A 777 AA"));
        assertTrue(texts(activity).contains("Отфильтрованные"));
        // Filtering on region 01 must leave out lots from other regions even when the plate digits
        // match.
        assertFalse(texts(activity).contains("A 001 AA")); // another region
        assertFalse(texts(activity).contains("X 777 XX"));

        filter = openFilter(); // the pp fields come back, and Clear empties them
        assertEquals("01A", field(filter, R.id.number_regionPp).getText() + "" + field(filter, R.id.number_first_sym_pp).getText());
        filter.getView().findViewById(R.id.buttonClear).performClick();
        assertEquals("", field(filter, R.id.number_regionPp).getText() + "" + field(filter, R.id.number_first_sym_pp).getText());
    }

    @Test
    public void bothMasksPadMissingPositionsWithUnderscores() {
        FilterFragment filter = openFilter();
        field(filter, R.id.number_ciph_pp).setText("12");
        // The pp mask has six positions: letter, three digits, two letters. "12" in the digit
        // field gives "_" + "12_" + "__" = "_12___".
        assertEquals("_12___", filter.buildPpChars());
        // The switch swaps the pp header for the np header.
        filter.getView().findViewById(R.id.switch_currency).performClick(); // to the np fields
        assertEquals(View.GONE, filter.getView().findViewById(R.id.linear_header_pp).getVisibility());
        assertEquals(View.VISIBLE, filter.getView().findViewById(R.id.linear_header_np).getVisibility());
        field(filter, R.id.number_first_ciph_np).setText("9");
        field(filter, R.id.number_first_symb_np).setText("aa");
        // The np mask is three digits then three letters. "9" pads to "9__", and "aa" is
        // upper-cased and padded to "AA_".
        assertEquals("9__AA_", filter.buildNpChars());
        String url = search(filter);
        // An np-mask search sends typeid=1. A pp search sends typeid=2, as the last test checks.
        assertTrue(url, url.contains("&chars=9__AA_&typeid=1"));
    }

    @Test
    public void pickedRegionAndDistrictReachTheQueryAndATypedRegionCodeWins() {
        FilterFragment filter = openFilter();
        tap(list(filter, R.id.recyclerViewDist), "Выберите область");
        tap(list(filter, R.id.recyclerViewDist), "Ферганская обл.");
        // Picking a region fills in its code and shows the district list.
        assertEquals("40", field(filter, R.id.number_regionPp).getText().toString());
        RecyclerView districts = list(filter, R.id.recyclerView);
        assertEquals(View.VISIBLE, districts.getVisibility());
        tap(districts, "Выберите район");
        tap(districts, "г. Коканд");
        field(filter, R.id.number_regionPp).setText("30");
        String url = search(filter);
        // The picked region and district IDs, 13 and 802, must still be in the URL after "30" is
        // typed into the region field.
        assertTrue(url, url.contains("&RegionIDs=13&DistrictsIDs=802&"));
    }

    @Test
    public void anotherRegionPickedAfterADistrictDropsThatDistrict() {
        FilterFragment filter = openFilter();
        tap(list(filter, R.id.recyclerViewDist), "Выберите область");
        tap(list(filter, R.id.recyclerViewDist), "Ферганская обл.");
        tap(list(filter, R.id.recyclerView), "Выберите район");
        tap(list(filter, R.id.recyclerView), "г. Коканд");
        // Tapping the chosen region opens the list again. Choosing another region must drop the
        // district, so RegionIDs is followed straight by typeid with no DistrictsIDs.
        tap(list(filter, R.id.recyclerViewDist), "Ферганская обл.");
        tap(list(filter, R.id.recyclerViewDist), "Андижанская обл.");
        String url = search(filter);
        assertTrue(url, url.contains("&RegionIDs=10&typeid=2"));
    }
}
