/*
 * Shows one tab of the user's deals, limited to the state chosen when the fragment is built with
 * newInstance. onCreateView reads that state into dealType, sets a count title and starts
 * LoadBidsTask. The task fetches all deals off the main thread and keeps those whose state equals
 * dealType. It then stores them in bids, rebuilds the adapter and refreshes the title. BidAdapter
 * reads bids directly, and BidViewHolder fills one card per TransportRecord, opening payment only
 * for state 1. Pull-to-refresh repeats the same load.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import carbon.widget.Button;

import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.Activities.CardBidActivity;
import uz.uzex.gosnomer.gosnomer.Activities.DealActivity;
import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AmountFormatter;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.PlateFormatter;
import uz.uzex.gosnomer.gosnomer.Service.RegionCodes;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.TransportRecord;

public class BidDealNextFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private BidAdapter adapter;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private AppSession service;

    private List<TransportRecord> bids = new ArrayList<>();

    private TextView titleView;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Bundle key under which newInstance stores the deal state and onCreateView reads it back.
     */
    public static String ARG_DEAL_TYPE = "TYPE_OF_DEAL";

    /**
     * The state this tab shows: 1, 2 and 3 each get their own title, and the loader keeps only
     * deals with exactly this state. Stays 0 until onCreateView reads the arguments.
     */
    private int dealType;


    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Puts the state in the fragment's arguments so the framework can restore it after recreation.
     * onCreateView reads it through getArguments, so a fragment built without this factory has no
     * state to read.
     */
    public static BidDealNextFragment newInstance( int acts_type ) {
        BidDealNextFragment fragment = new BidDealNextFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_DEAL_TYPE, acts_type);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The title shows the tab name and the number of loaded deals. For example, dealType 2 with
     * three matching deals gives "Оплаченые - 3", and any value other than 1 to 3 falls back to
     * "Ваши номера".
     */
    private void updateTitle() {

        switch (dealType){
            case 1 : titleView.setText("Новые - " + bids.size()); break;
            case 2 : titleView.setText("Оплаченые - " + bids.size());break;
            case 3 : titleView.setText("Оформленные - " + bids.size());break;
            default: titleView.setText("Ваши номера - " + bids.size());
        }
    }

    /**
     * A new adapter per load rebinds every card from the current bids, which must be assigned
     * first.
     */
    private void initAdapter() {
        adapter = new BidAdapter();

        recyclerView.setAdapter(adapter);
    }

    /**
     * Each call makes a new dialog and overwrites progressDialog, which hideProgress later
     * dismisses.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Выполняется запрос...");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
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
        service = AppSession.getInstance(getContext());
        DealActivity  dealActivity = (DealActivity) getActivity();
        // Requires the arguments set by newInstance. dealType must be read before updateTitle and
        // before LoadBidsTask filters on it.
        dealType = getArguments().getInt(ARG_DEAL_TYPE);
        recyclerView.setLayoutManager(layoutManager);

        titleView = layout.findViewById(R.id.textViewLotTitle);
        // Called before any load, so the first title shows a count of 0; onPostExecute calls it
        // again with the real count.
        updateTitle();
        progressBar = layout.findViewById(R.id.progressBarOff);

        swipeRefresh = layout.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorUzExP, R.color.colorUzExS);
        // Pull-to-refresh fetches the whole list again and filters it again for this tab.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                progressBar.setVisibility(View.VISIBLE);
                new LoadBidsTask().execute();
            }
        });

        new LoadBidsTask().execute();

        return layout;
    }

    /**
     * Both the whole card and its pay button send clicks to onClick.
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
            LinearLayout linearLayout = itemView.findViewById(R.id.linear_bid);

            itemView.setOnClickListener(this);
            payButton.setOnClickListener(this);

        }

        /**
         * The loader keeps only deals whose state equals dealType, so every card in one tab takes
         * the same branch below. A reused holder is therefore rebound under the same state it had
         * before.
         */
        public void bind(TransportRecord bid) {
            this.bid = bid;


            dateView.setText("  " + this.bid.getFormattedDate());
            // For state 1 the button is only made visible; its label and enabled state stay as
            // they were.
            if(this.bid.getState() == 1) payButton.setVisibility(View.VISIBLE);
            else if(this.bid.getState() == 2) {
                payButton.setVisibility(View.VISIBLE);
                payButton.setText("Оплачен");
                payButton.setEnabled(false);
            }
            else payButton.setVisibility(View.GONE);

            // Each of states 1 to 3 gets its own button tint colour; any other state leaves the
            // tint unchanged.
            if (this.bid.getState() == 1) payButton.setBackgroundTint(getResources().getColor(R.color.xarid_first));
            if (this.bid.getState() == 2) payButton.setBackgroundTint(getResources().getColor(R.color.xarid_second));
            if (this.bid.getState() == 3) payButton.setBackgroundTint(getResources().getColor(R.color.color_green));

            regionView.setText(RegionCodes.formatRegionCode(RegionCodes.parseRegionCode(this.bid.getRegionCode())));
            numberView.setText(PlateFormatter.formatPlate(this.bid));
            regionNameView.setText(this.bid.getRegionName());
            gdiView.setText("");
            contractView.setText(this.bid.getContractNumber());
            lotIdView.setText(this.bid.getLotId());
            // The amount is formatted by AmountFormatter, padded with two spaces and followed by a
            // lowercase unit.
            sumView.setText("  " + AmountFormatter.formatAmount(this.bid.getSum()) + " sum");


        }

        /**
         * Taps anywhere on a card land here, but only a state 1 deal opens CardBidActivity with
         * its sum and lot id. In tabs for other states a tap does nothing.
         */
        @Override
        public void onClick(View view) {
            if(bid.getState() == 1){
                Intent bidIntent = CardBidActivity.newIntent(getContext(), bid.getSum(), bid.getSum(), bid.getLotId(), "1");

                startActivity(bidIntent);
            }

        }
    }

    /**
     * Has no list of its own; every call reads the fragment's current bids.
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

    private class LoadBidsTask extends AsyncTask<Void, Void, List<TransportRecord>> {
        @Override
        protected List<TransportRecord> doInBackground(Void... params) {

            // A new client is built for each load from the session's token and device id.
            UzexApiClient api = new UzexApiClient(
                    service.getUserProfile().getToken(),
                    service.getDeviceId()
            );
            // Every deal is fetched and filtered on the client, keeping only those whose getState
            // equals this tab's state. A null result would throw in the loop.
            List<TransportRecord> marks = api.getDeals(service.getUserProfile().getUserId());
            List<TransportRecord> sort = new ArrayList<>();
            // Keeps the server's order among matching deals. For example, with dealType 1, deals
            // in states 1, 2, 1 leave two entries.
            for (TransportRecord m:
                 marks) {
               if( m.getState() == dealType) sort.add(m);
            }

            return sort;
        }

        @Override
        protected void onPostExecute(List<TransportRecord> result) {
            bids = result;
            int count =  bids.size();
            initAdapter();
            hideProgress();
            // Refreshes the title now that bids holds the filtered count.
            updateTitle();

            // Both views are assigned in onCreateView; the check skips them if they were never
            // created.
            if (progressBar != null && swipeRefresh != null) {
                progressBar.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(false);
            }

        }

        @Override
        protected void onPreExecute() {


            // The dialog is shown only once the progress bar exists, alongside the bar itself.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                showProgress();
            }
        }
    }
}
