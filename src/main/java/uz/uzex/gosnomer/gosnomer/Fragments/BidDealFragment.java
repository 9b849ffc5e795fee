/*
 * Shows the signed-in user's deals as a scrollable card list and lets the user open payment for a
 * deal that is still due. onCreateView builds the list, wires pull-to-refresh and starts
 * LoadBidsTask. The task fetches deals off the main thread with the session's token, device id and
 * user id, stores them in the shared bids field and rebuilds the adapter. BidAdapter reads bids
 * directly, and BidViewHolder fills one card per TransportRecord. During a load, progress shows
 * both as a modal dialog and as the layout's progress bar, and both are cleared when the load
 * ends.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import carbon.widget.Button;

import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.Activities.CardBidActivity;
import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AmountFormatter;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.PlateFormatter;
import uz.uzex.gosnomer.gosnomer.Service.RegionCodes;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.TransportRecord;

public class BidDealFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private BidAdapter adapter;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private AppSession service;

    /**
     * Starts empty so the adapter reports zero items before the first load. Each load replaces the
     * whole list rather than appending to it, and BidAdapter reads this field on every call.
     */
    private List<TransportRecord> bids = new ArrayList<>();

    private TextView titleView;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Dismisses only the dialog most recently created by showProgress, and does nothing if no load
     * has shown one yet.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A fresh adapter is set after each load instead of notifying the old one, so the whole list
     * is rebound from the new bids. bids must therefore be assigned before this is called.
     */
    private void initAdapter() {
        adapter = new BidAdapter();

        recyclerView.setAdapter(adapter);
    }

    /**
     * Creates a new modal dialog on each call and keeps it in progressDialog, so hideProgress can
     * close it later.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Выполняется запрос...");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The OK listener is empty; the builder's dialog closes itself when any button is pressed.
     */
    private void showEmptyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Информация");
        builder.setMessage("К сожалению в данный момент у вас нет сделок");
        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
            }


        });
        builder.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_lotsall_title, container, false);

        recyclerView = layout.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        // The session must be set before LoadBidsTask runs, because the task reads the token,
        // device id and user id from it.
        service = AppSession.getInstance(getContext());
        recyclerView.setLayoutManager(layoutManager);

        titleView = layout.findViewById(R.id.textViewLotTitle);
        titleView.setText("Ваши номера");
        progressBar = layout.findViewById(R.id.progressBarOff);

        // Pulling down shows the progress bar and starts a new load; onPostExecute then stops the
        // refresh spinner.
        swipeRefresh = layout.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorWhite, R.color.colorUzExS);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                progressBar.setVisibility(View.VISIBLE);
                new LoadBidsTask().execute();
            }
        });

        // Initial load. progressBar is already assigned at this point, so onPreExecute also shows
        // the modal dialog.
        new LoadBidsTask().execute();

        return layout;
    }

    /**
     * Holds one deal card, and its pay button is the only click target.
     */
    private class BidViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView regionView;
        private TextView numberView;
        private TextView sumView;
        private TextView lotIdView;
        private TextView regionNameView;
        private TextView gdiView;
        private TextView dateView;
        private TextView contractView;
        private Button payButton;

        /**
         * The record last bound, kept so onClick pays for the deal this card currently shows.
         */
        private TransportRecord bid;

        public BidViewHolder(View itemView) {
            super(itemView);

            regionView = itemView.findViewById(R.id.bid_region);
            numberView = itemView.findViewById(R.id.bid_number);
            sumView = itemView.findViewById(R.id.bid_sum);
            lotIdView = itemView.findViewById(R.id.bid_lotid);
            regionNameView = itemView.findViewById(R.id.bid_region_name);
            gdiView = itemView.findViewById(R.id.bid_gdi);
            dateView = itemView.findViewById(R.id.bid_date);
            contractView = itemView.findViewById(R.id.bid_contract_number);
            payButton = itemView.findViewById(R.id.oplata);

            payButton.setOnClickListener(this);

        }

        public void bind(TransportRecord bid) {
            this.bid = bid;

            dateView.setText("  " + this.bid.getFormattedDate());
            // The deal state: 1 shows the pay button, 2 shows it disabled with a
            // "paid" label, anything else hides it. Holders are reused, so state 1 puts the label
            // and the enabled state back.
            if(this.bid.getState() == 1) {
                payButton.setVisibility(View.VISIBLE);
                payButton.setText("Оплатить");
                payButton.setEnabled(true);
            }
            else if(this.bid.getState() == 2) {
                payButton.setVisibility(View.VISIBLE);
                payButton.setText("Оплачен");
                payButton.setEnabled(false);
            }
            else payButton.setVisibility(View.GONE);
            regionView.setText(RegionCodes.formatRegionCode(RegionCodes.parseRegionCode(this.bid.getRegionCode())));
            numberView.setText(PlateFormatter.formatPlate(this.bid));
            regionNameView.setText(this.bid.getRegionName());
            // Cleared on every bind, so a reused card never keeps old text in this field.
            gdiView.setText("");
            contractView.setText(this.bid.getContractNumber());
            lotIdView.setText(this.bid.getLotId());
            // The amount goes through AmountFormatter and gets two leading spaces, matching the
            // date line.
            sumView.setText("  " + AmountFormatter.formatAmount(this.bid.getSum()) + " SUM");

        }

        /**
         * Reached only from the pay button, which is visible and enabled just for state 1. Only
         * deals in that state therefore open CardBidActivity.
         */
        @Override
        public void onClick(View view) {
            // The sum is passed for both of the first two arguments; "1" is a fixed flag read
            // by CardBidActivity.
            Intent bidIntent = CardBidActivity.newIntent(getContext(), bid.getSum(), bid.getSum(), bid.getLotId(), "1");
            startActivity(bidIntent);
        }
    }

    /**
     * Has no list of its own; each call reads the fragment's bids, so getItemCount changes as soon
     * as bids is reassigned.
     */
    private class BidAdapter extends RecyclerView.Adapter<BidViewHolder> {

        public BidAdapter() {

        }

        @Override
        public void onBindViewHolder(BidViewHolder holder, int position) {
            TransportRecord bid = bids.get(position);
            holder.bind(bid);
        }

        @Override
        public int getItemCount() {
            return bids.size();
        }

        @Override
        public BidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.list_item_bids, parent, false);
            return new BidViewHolder(view);
        }
    }

    /**
     * The request runs on a background thread, while onPreExecute and onPostExecute run on the
     * main thread and touch the views.
     */
    private class LoadBidsTask extends AsyncTask<Void, Void, List<TransportRecord>> {
        @Override
        protected List<TransportRecord> doInBackground(Void... params) {

            // A new client is built for each load from the session's current token and device id.
            UzexApiClient api = new UzexApiClient(
                    service.getUserProfile().getToken(),
                    service.getDeviceId()
            );

            return api.getDeals(service.getUserProfile().getUserId());
        }

        @Override
        protected void onPostExecute(List<TransportRecord> result) {
            // The dialog only reports an empty list, while the screen is still shown; the adapter
            // is still rebuilt, so an old list is cleared. A null result would throw here.
            bids = result;
            if(bids.size() == 0 && isAdded()) showEmptyDialog();
            initAdapter();
            hideProgress();

            // Both views are assigned in onCreateView; this check keeps a result from touching
            // views that were never created.
            if (progressBar != null && swipeRefresh != null) {
                progressBar.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(false);
            }

        }

        @Override
        protected void onPreExecute() {


            // The modal dialog appears only once the layout's progress bar exists, so progress
            // shows in two places during a load.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                showProgress();
            }
        }
    }
}
