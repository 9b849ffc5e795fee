/*
 * Starts MainActivity under Robolectric, waits for the lot "A 777 AA" to appear, then checks that
 * the screen also shows the tab titles and the amount 15'500'000 with its apostrophe grouping.
 */
package uz.uzex.gosnomer.gosnomer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void startShowsTheTabsAndTheFirstTabListsTheStandInsLots() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> texts(activity).contains("A 777 AA"));
        assertTrue(texts(activity).containsAll(java.util.Arrays.asList("Гость", "Физические", "Юридические", "Подписка", "15'500'000")));
    }
}
