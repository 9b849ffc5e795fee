/*
 * Shows the details of one auction lot, named by the LOT_ID extra, and lets the user bid on it or
 * toggle it as a favourite. Every load runs LoadLotTask: at start, by swipe, from the 20-second
 * timer, at countdown end, or after a bid or favourite action. Its result fills the views through
 * populateViews and updateFavoriteIcon. The timer is a Handler runnable that reposts itself while
 * autoRefreshing is true; onResume sets the flag and restarts the loop, while onPause and onStop
 * clear it. progressDialog is shared: showProgress and FavoriteTask replace it, and a finishing
 * task dismisses whatever it holds.
 */
package uz.uzex.gosnomer.gosnomer.Activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import carbon.widget.FloatingActionButton;

import cn.iwgang.countdownview.CountdownView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AmountFormatter;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.PlateFormatter;
import uz.uzex.gosnomer.gosnomer.Service.RegionCodes;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.InspectionRecord;

public class FullLotActivity extends AppCompatActivity {
    /**
     * The lot id is the only extra; everything else is fetched from the server.
     */
    public static Intent newIntent(Context context, String lotId) {
        Intent intent = new Intent(context, FullLotActivity.class);
        intent.putExtra("LOT_ID", lotId);
        return intent;
    }

    private AppSession appSession;
    private TextView titleText, startPrice, nowPrice, nextPrice, statusText, regionNumber, lotRegion, districtText, finishTimeText, lotNumber, commissionText, beginTimeText, collateralText, commissionCollateralText;
    private FloatingActionButton myLotFab, favFab;
    private SwipeRefreshLayout swipeRefresh;
    private CountdownView countdown;
    /**
     * Null until the first successful load. Click handlers return early while it is null, and a
     * failed reload keeps the previous value.
     */
    private InspectionRecord lot;
    private ProgressDialog progressDialog;
    /**
     * accountType is read once in onCreate; a null value hides both action buttons.
     */
    private String lotId, accountType;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * Each screen has its own, so pausing one screen leaves the refresh loop of another alone.
     */
    private Boolean autoRefreshing = false;

    /**
     * Each call makes a new handler and runnable and overwrites both fields, so any runnable still
     * pending must be removed first, as onResume does. The runnable is posted at once. On each
     * tick it starts a load and reposts itself, but only while autoRefreshing is true; once the
     * flag is false, the next tick does nothing and the loop ends.
     */
    private void startAutoRefresh(String regionCode, String vehicleId) {
        refreshHandler = new Handler();
        refreshRunnable = new Runnable() {
            public void run() {
                if (autoRefreshing) {
                    Log.i("Info", "Started");
                    new LoadLotTask().execute();
                    // Reposted 20000 ms (20 seconds) after each tick, whether or not the load just
                    // started has finished, so slow loads can overlap.
                    refreshHandler.postDelayed(this, 20000);
                }
            }
        };
        refreshHandler.post(refreshRunnable);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the fade-in and fade-out animations for the transition into this screen.
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        super.onCreate(savedInstanceState);
        ViewPump.Builder builder = ViewPump.builder();
        // Configures Calligraphy with EuroPlate.ttf as the default font and the fontPath attribute
        // for per-view fonts. ViewPump.init installs this as the library's global configuration
        // before the layout is inflated.
        builder.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/EuroPlate.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()));
        ViewPump.init(builder.build());

        appSession = AppSession.getInstance(getApplicationContext());
        accountType = appSession.getUserProfile().getAccountType();
        lotId = getIntent().getStringExtra("LOT_ID");
        setContentView(R.layout.fragment_lot_full);
        countdown = findViewById(R.id.countview);
        startPrice = findViewById(R.id.lot_startprice);
        nowPrice = findViewById(R.id.lot_nowprice);
        nextPrice = findViewById(R.id.lot_nextprice);
        titleText = findViewById(R.id.textViewFullLotTitle);
        statusText = findViewById(R.id.lot_full_status);
        lotRegion = findViewById(R.id.lot_full_lot_region);
        districtText = findViewById(R.id.bid_gdi);
        beginTimeText = findViewById(R.id.lot_torg_type);
        finishTimeText = findViewById(R.id.bid_contract_number);
        lotNumber = findViewById(R.id.lot_number);
        regionNumber = findViewById(R.id.lot_region_number);
        countdown = findViewById(R.id.countview);
        commissionText = findViewById(R.id.lot_com);
        collateralText = findViewById(R.id.lot_zalog);
        commissionCollateralText = findViewById(R.id.lot_comzalog);
        myLotFab = findViewById(R.id.fab_my);
        favFab = findViewById(R.id.fab_fav);
        myLotFab.bringToFront();
        favFab.bringToFront();
        // With no account type both buttons are hidden. populateViews makes the bid button visible
        // again only when accountType is non-null.
        if (accountType == null) {
            myLotFab.setVisibility(View.GONE);
            favFab.setVisibility(View.GONE);
        }
        myLotFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (lot == null) return;
                // Account type "2" with an unlocked lot goes straight to the card bid screen and
                // skips the dialog. Because newIntent takes priceFor before nextPrice, priceFor
                // receives the lot's next price and nextPrice receives its commission deposit;
                // isFull is "0".
                if (accountType.equals("2") && !lot.getLocked()) {
                    Intent intent = CardBidActivity.newIntent(getBaseContext(), lot.getNextPrice(), lot.getCommissionDeposit(), lot.getLotId(), "0");
                    startActivity(intent);
                    return;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullLotActivity.this);
                alertDialogBuilder.setTitle("Лот № - " + lot.getLotId());
                StringBuilder builder = new StringBuilder();
                builder.append("Вы действительно хотите отправить заявку на лот?");
                builder.append("<br>");
                builder.append("Торги проводятся в электронной системе путем пошагового повышения стартовой цены.");
                builder.append("<br>");
                // The amount line is added only when the next price exists and is not the text
                // "null".
                if (!(lot.getNextPrice() == null || lot.getNextPrice().equals("null"))) {
                    builder.append("<br> ");
                    builder.append("<br> ");
                    builder.append("<br> ");
                    builder.append("Сумма - <b>");
                    builder.append(AmountFormatter.formatAmount(lot.getNextPrice()));
                    builder.append("</b>");
                }
                // Html.fromHtml renders the line-break and bold tags built above.
                alertDialogBuilder.setMessage(Html.fromHtml(builder.toString()));
                // The positive button, labelled "Нет", only closes the dialog; the negative
                // button, labelled "Да", is the one that sends the bid.
                alertDialogBuilder
                        .setPositiveButton("Нет", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setNegativeButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog shown here is dismissed in
                                // SubmitBidTask.onPostExecute.
                                showProgress();
                                submitBid();
                            }
                        });
                alertDialogBuilder.show();
            }
        });

        favFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lot == null) return;
                // The server decides whether this adds or removes the favourite, and FavoriteTask
                // reports which one from its response.
                new FullLotActivity.FavoriteTask().execute();
            }
        });

        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorUzExP, R.color.colorUzExS);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // LoadLotTask.onPostExecute clears the spinner started by the swipe, together with
                // this dialog.
                showProgress();
                new FullLotActivity.LoadLotTask().execute();
            }
        });

        // The first load shows a progress dialog; the timer's loads run without one.
        showProgress();
        new LoadLotTask().execute();
        // autoRefreshing is still false here, so onResume removes this runnable if it is still
        // pending, posts a fresh one, and then sets the flag.
        startAutoRefresh("", "");

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag stops the loop at its next tick; the pending runnable stays queued
        // until then.
        autoRefreshing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only when the flag is false, that is, on the first resume or after a pause or
        // stop. The old runnable is removed first, so only the new loop stays pending.
        if (!autoRefreshing) {
            if (refreshHandler != null && refreshRunnable != null) {
                refreshHandler.removeCallbacks(refreshRunnable);
            }
            startAutoRefresh("", "");
        }
        autoRefreshing = true;
    }

    @Override
    protected void onStart() {
        System.out.println("On start called for = " + lotId);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Besides clearing the flag, removes the pending runnable so that no tick runs while the
        // screen is stopped.
        autoRefreshing = false;
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        System.out.println("On stop called for = " + lotId);
        super.onStop();
    }


    /**
     * Builds a one-element JSON array holding the next price with commas turned into points; for
     * example, a next price of "1500,50" gives [{"Price":"1500.50"}]. A null price puts no key and
     * gives [{}], and a JSON error returns an empty string. It reads lot, so it needs a loaded
     * lot.
     */
    private String buildPriceJson() {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject postObj = new JSONObject();
            String price = lot.getNextPrice();
            if (price != null && price.contains(","))
                price = price.replace(",", ".");
            postObj.put("Price", price);
            jsonArray.put(postObj);
            return jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Dismisses only the dialog currently held in progressDialog; each showProgress call and
     * FavoriteTask replace that field.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    private void submitBid() {
        new SubmitBidTask().execute();
    }


    @SuppressLint("StaticFieldLeak")
    private class SubmitBidTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // The current device time in milliseconds since the epoch, sent with the bid.
            Calendar calendar = Calendar.getInstance();
            long time = calendar.getTime().getTime();

            // A locked lot takes the deposit-bid call and an unlocked one the plain bid call. Both
            // get the same lot id, user id, account type as text, price JSON and time.
            if (!lot.getLocked()) {
                UzexApiClient client = new UzexApiClient(appSession.getUserProfile().getToken(), appSession.getDeviceId());
                return client.placeBid(lotId, appSession.getUserProfile().getUserId(), String.valueOf(appSession.getUserProfile().getAccountType()), buildPriceJson(), time, "YOUR_API_SIGNATURE");
            } else {
                UzexApiClient client = new UzexApiClient(appSession.getUserProfile().getToken(), appSession.getDeviceId());
                return client.placeDepositBid(lotId, appSession.getUserProfile().getUserId(), String.valueOf(appSession.getUserProfile().getAccountType()), buildPriceJson(), time, "YOUR_API_SIGNATURE");
            }
        }


        @Override
        protected void onPostExecute(String bidResponse) {
            dismissProgress();

            // The server's response text is shown as it is.
            Toast toast = Toast.makeText(getBaseContext(), bidResponse, Toast.LENGTH_SHORT);
            toast.show();

            // Reloads the lot so the new prices appear; this load shows no dialog of its own.
            new FullLotActivity.LoadLotTask().execute();
        }
    }

    //    Favorite
    @SuppressLint("StaticFieldLeak")
    private class FavoriteTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected void onPreExecute() {
            // Replaces the shared progressDialog field, which onPostExecute then dismisses.
            progressDialog = new ProgressDialog(FullLotActivity.this, R.style.AppTheme_Dark_Dialog_Two);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Добавляем в избранное...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            UzexApiClient client = new UzexApiClient(appSession.getUserProfile().getToken(), appSession.getDeviceId());
            return client.addFavourite(appSession.getUserProfile().getUserId(), lot.getLotId());
        }

        @Override
        protected void onPostExecute(String response) {
            progressDialog.dismiss();
            // On a null response the dialog is closed but the lot is not reloaded.
            if (response == null) {
                return;
            }
            // "2" means the lot was removed from favourites and "1" that it was added. Any other
            // response shows no message but still reloads.
            if (response.equals("2")) {
                Toast.makeText(getBaseContext(), "Лот успешно удален из избранного", Toast.LENGTH_SHORT).show();
            } else if (response.equals("1")) {
                Toast.makeText(getBaseContext(), "Лот успешно добавлен в избранное", Toast.LENGTH_SHORT).show();
            }
            new FullLotActivity.LoadLotTask().execute();
        }
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(FullLotActivity.this, R.style.AppTheme_Dark_Dialog_Two);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Выполняется запрос...");
        progressDialog.show();
    }

    private void updateFavoriteIcon() {
        // The filled icon shows only when the lot is loaded and getFavourite is true.
        if (lot != null && lot.getFavourite()) {
            favFab.setImageResource(R.drawable.ic_fav);
        } else {
            favFab.setImageResource(R.drawable.ic_fav_not);
        }

    }

    /**
     * Requires lot to be non-null; LoadLotTask calls it only once a lot has loaded.
     */
    private void populateViews() {
        regionNumber.setText(RegionCodes.formatRegionCode(lot.getRegionId()));
        lotNumber.setText(PlateFormatter.formatPlate(lot));
        // Each amount is formatted with cents, any apostrophe separators become spaces, and " uzs
        // " is appended.
        startPrice.setText((AmountFormatter.formatAmountWithCents(lot.getStartPrice()).replace("\'", " ")) + " uzs ");
        nowPrice.setText(AmountFormatter.formatAmountWithCents(lot.getCurrentPrice()).replace("\'", " ") + " uzs ");
        nextPrice.setText(AmountFormatter.formatAmountWithCents(lot.getNextPrice()).replace("\'", " ") + " uzs ");
        statusText.setText(RegionCodes.statusText(lot.getStatus()));
        lotRegion.setText((lot.getRegionName()));
        districtText.setText((lot.getDistrict()));
        commissionText.setText(AmountFormatter.formatAmountWithCents(lot.getCommission()).replace("\'", " ") + " uzs ");
        collateralText.setText(AmountFormatter.formatAmountWithCents(lot.getDeposit()).replace("\'", " ") + " uzs ");
        commissionCollateralText.setText(AmountFormatter.formatAmountWithCents(lot.getCommissionDeposit()).replace("\'", " ") + " uzs ");
        titleText.setText("Информация о лоте - " + lot.getLotId());
        beginTimeText.setText(lot.getFormattedBeginTime());
        finishTimeText.setText(lot.getFormattedFinishTime());
        // The countdown and bid button are set only when the lot has a finish time; otherwise they
        // keep their previous state.
        if (lot.getFinishTime() != null) {
            Date endDate = lot.getFinishTime();
            // The time left is measured from the server's time, not from the device clock.
            long now = lot.getServerTime().getTime();

            // Milliseconds left; for example, a finish at 12:00:30 with a server time of 12:00:00
            // gives 30000. A negative value means the auction has ended.
            long deference = endDate.getTime() - now;
            if (deference < 0) {
                if (myLotFab != null) {
                    myLotFab.setVisibility(View.GONE);
                }
                countdown.setVisibility(View.GONE);
            } else {
                // The bid button reappears only when accountType is non-null.
                if (accountType != null) {
                    myLotFab.setVisibility(View.VISIBLE);
                }
                countdown.setVisibility(View.VISIBLE);
            }

            // When the countdown reaches zero, the bid button is hidden and the lot is reloaded.
            // After that reload, the negative difference hides the countdown as well.
            countdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                @Override
                public void onEnd(CountdownView countdownView) {
                    // finish count down
                    if (myLotFab != null) {
                        myLotFab.setVisibility(View.GONE);
                    }

                    new FullLotActivity.LoadLotTask().execute();
                }
            });
            countdown.start(deference);
            // Whatever was decided above, the bid button is hidden when the account type differs
            // from the lot's plate type as text; for example, account "1" against plate type 2.
            if (appSession.getUserProfile().getAccountType() != null && appSession.getUserProfile() != null && !appSession.getUserProfile().getAccountType().equals(String.valueOf(lot.getPlateType()))) {
                myLotFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the lot's details for this user off the main thread, building a new client for each
     * load from the session token and device id.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadLotTask extends AsyncTask<Integer, Void, InspectionRecord> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected InspectionRecord doInBackground(Integer... params) {
            UzexApiClient client = new UzexApiClient(appSession.getUserProfile().getToken(), appSession.getDeviceId());
            return client.getLotDetails(lotId, appSession.getUserProfile().getUserId());
        }

        @Override
        protected void onPostExecute(InspectionRecord response) {
            // Every load, whether manual, automatic or after an action, ends here, so views are
            // updated from the newest response; a failed load (null) keeps the lot shown last.
            if (response != null) lot = response;
            dismissProgress();
            if (lot != null) populateViews();
            updateFavoriteIcon();
            // Guards the swipe spinner before clearing it.
            if (swipeRefresh == null) {
                return;
            }
            swipeRefresh.setRefreshing(false);
        }
    }
}
