/*
 * Shows the user's deals in a tabbed, swipeable pager. onCreate sets the toolbar title and a
 * subtitle of either the username or a guest label, looks up the views, then starts LoadDealsTask.
 * That task fetches deals off the main thread using the session token, device id and user id. When
 * the fetch finishes, the result is stored in lots, and showPager swaps the fragment container for
 * the ViewPager and its tabs.
 */
package uz.uzex.gosnomer.gosnomer.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.RotateUpTransformer;
import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.Fragments.DealFragmentPagerAdapter;
import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.TransportRecord;
import uz.uzex.gosnomer.gosnomer.model.VehicleDetails;

public class DealActivity extends AppCompatActivity {
    public static Intent newIntent(Context context) {
        return new Intent(context, DealActivity.class);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }


    private ViewPager viewPager;
    private TabLayout tabLayout;
    private DealFragmentPagerAdapter pagerAdapter;
    private FrameLayout fragmentContainer;
    private AppSession appSession;
    private List<TransportRecord> lots = new ArrayList<>();
    private VehicleDetails session = new VehicleDetails();
    private boolean isGuest;

    /**
     * Creates the adapter only once and reuses it on later calls. It needs tabLayout and
     * fragmentContainer, which onCreate assigns before it starts the task that calls this method.
     */
    public void showPager() {
        if (pagerAdapter == null) {
            pagerAdapter = new DealFragmentPagerAdapter(getSupportFragmentManager(), this);
        }
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.VISIBLE);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.VISIBLE);
        fragmentContainer.setVisibility(View.GONE);
        // Asks for the options menu to be rebuilt now that the pager is showing.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal);
        appSession = AppSession.getInstance(this);
        viewPager = findViewById(R.id.viewpager);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        session = appSession.getUserProfile();
        if (session.getUsername() == null) {
            isGuest = true;

        }
        // The flag now holds whether no user is signed in, so the subtitle shows "Гость" to a
        // guest.
        isGuest = !appSession.isLoggedIn();

        if (toolbar != null) {
            toolbar.setTitle("Avtoraqam");
            toolbar.setSubtitle(isGuest ? "Гость" : session.getUsername());
        }

        // RotateUpTransformer animates page changes, and the true argument makes the pager draw
        // its pages in reverse order.
        viewPager.setPageTransformer(true, new RotateUpTransformer());
        tabLayout = findViewById(R.id.sliding_tabs);
        fragmentContainer = findViewById(R.id.fragment_container_new);
        // Started last, so the views that showPager uses are already looked up when its result
        // arrives.
        new LoadDealsTask().execute();
    }

    /**
     * The inner task keeps a reference to this activity, which the lint suppression acknowledges.
     * It has no progress UI and is never cancelled.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadDealsTask extends AsyncTask<Void, Void, List<TransportRecord>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<TransportRecord> doInBackground(Void... params) {
            // A new client is built for each fetch from the current session token and device id.
            UzexApiClient client = new UzexApiClient(appSession.getUserProfile().getToken(), appSession.getDeviceId());
            return client.getDeals(appSession.getUserProfile().getUserId());
        }

        @Override
        protected void onPostExecute(List<TransportRecord> response) {
            lots = response;
            showPager();
        }
    }
}
