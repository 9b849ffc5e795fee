package uz.uzex.gosnomer.gosnomer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.inflationx.viewpump.ViewPump;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.SessionPrefs;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.VehicleDetails;
import uz.uzex.gosnomer.stub.AuctionServer;

/**
 * Runs each test against a fresh server stand-in, with no user signed in.
 */
public abstract class AppTestSupport {
    public static final String LEGAL = "31203851230011", LEGAL_PASSWORD = "legal123";
    public static final String PERSON = "40506901230022", PERSON_PASSWORD = "person123";

    protected AuctionServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the URL below is built from the port
        // actually bound.
        server = AuctionServer.start(0);
        // Each test has its own port, so this must be set anew before each test and before any
        // request is made.
        System.setProperty("uzex.api.url", "http://127.0.0.1:" + server.port() + "/");
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, unlike apply, so no login from an earlier test is still on
        // disk when the test starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        // Reset before each test as well as after, so a test never starts with a session built on
        // another application object.
        resetSession();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        resetSession();
    }

    /**
     * AppSession is a singleton that outlives a test, holding that test's application: other test
     * classes must not get it.
     */
    private static void resetSession() throws Exception {
        // Found by name, so renaming the private field in AppSession breaks every test at setup.
        Field instance = AppSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FullLotActivity sets ViewPump's static instance, which would outlive a test as well
        ViewPump.init(null);
    }

    /**
     * Signs in as MainActivity does, without its dialog.
     */
    protected VehicleDetails signIn(String login, String password) {
        // A client of its own, not the app's session: only the preferences and session below make
        // the user signed in.
        VehicleDetails user = new UzexApiClient("device").login(login, password);
        SessionPrefs.setUsername(context, user.getUsername());
        SessionPrefs.setUserId(context, user.getUserId());
        SessionPrefs.setKey(context, user.getToken());
        SessionPrefs.setUserType(context, user.getAccountType());
        AppSession.getInstance(context).setUserProfile(user);
        AppSession.getInstance(context).setLoggedIn(true);
        return user;
    }

    /**
     * Runs the main looper until the condition holds, while the app's background tasks work.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds in all, then the test fails rather than hanging.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs what background tasks have posted back to the main thread before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The pause lets the background threads get on between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Moves on to the top list at once, before the request that is running answers, then waits for
     * the answers.
     */
    public static void leaveForTopList(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_top);
        main.getSupportFragmentManager().executePendingTransactions();
        // Done once no shown dialog is still open, i.e. every progress dialog of the old screen
        // has closed.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /**
     * Holds back the app's background tasks, which run one at a time, until the latch is counted
     * down: what the user does meanwhile comes before any of their answers.
     */
    public static CountDownLatch holdTasks() {
        CountDownLatch latch = new CountDownLatch(1);
        // This blocking task occupies the single task thread, so every task queued after it waits.
        // If a test never counts the latch down, every later task waits and waitFor times out.
        AsyncTask.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return latch;
    }

    /**
     * The texts of the visible text views under the view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view adds nothing, and neither does any view under it. Empty texts are skipped
        // too.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first, children in index order, so a row's texts come out in the order
                // they are laid out.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
