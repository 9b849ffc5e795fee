/*
 * Lists the user's transfer records as read-only cards showing a description, date, lot and
 * amount. onCreateView sets the title, wires pull-to-refresh and starts LoadBidsTask. The task
 * fetches the records off the main thread using the session's token and device id, stores them in
 * bids and rebuilds the adapter. BidAdapter reads bids directly, and BidViewHolder fills one card
 * per ProductRecord. An empty result opens an information dialog.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AmountFormatter;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.ProductRecord;

public class BidNewFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private BidAdapter adapter;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private AppSession service;

    /**
     * Replaced as a whole by each load; starts empty so the adapter reports no items before the
     * first result.
     */
    private List<ProductRecord> bids = new ArrayList<>();

    private TextView titleView;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Dismisses only the latest dialog from showProgress, if there is one.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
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
     * Creates and shows a new dialog on each call. onPreExecute calls this every time, so every
     * load, including pull-to-refresh, shows it.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Выполняется запрос...");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Called only from onPostExecute, when the result is empty and the fragment is attached. The
     * OK handler is empty, and pressing the button just closes the dialog.
     */
    private void showEmptyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Информация");
        builder.setMessage("К сожалению в данный момент у вас нет связанных со счетом движений средств");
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

        // The session is assigned before the first load starts, because the task reads the token
        // and device id from it.
        service = AppSession.getInstance(getContext());
        recyclerView = layout.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        titleView = layout.findViewById(R.id.textViewLotTitle);
        titleView.setText("Ваши сделки");
        progressBar = layout.findViewById(R.id.progressBarOff);

        swipeRefresh = layout.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorUzExP, R.color.colorUzExS);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                progressBar.setVisibility(View.VISIBLE);
                new LoadBidsTask().execute();
            }
        });


        // Initial load, started once the views and listener are ready.
        new LoadBidsTask().execute();

        return layout;
    }

    /**
     * A display-only card with no click handling.
     */
    private class BidViewHolder extends RecyclerView.ViewHolder {

        private TextView descriptionView;
        private TextView calView;
        private TextView sumView;
        private TextView lotIdView;

        private ProductRecord product;

        public BidViewHolder(View itemView) {
            super(itemView);

            descriptionView = itemView.findViewById(R.id.bid_description);
            calView = itemView.findViewById(R.id.bid_cal);
            sumView = itemView.findViewById(R.id.bid_sum);
            lotIdView = itemView.findViewById(R.id.bid_lot_id);

        }

        public void bind(ProductRecord product) {
            this.product = product;


            descriptionView.setText(this.product.getDescription());
            calView.setText("  " + this.product.getFormattedDate());
            // The lot id follows a fixed prefix, so a card reads "По лоту - " and then the id.
            lotIdView.setText("По лоту - " + this.product.getLotId());
            // The amount is formatted by AmountFormatter, padded with two spaces and followed by
            // the unit.
            sumView.setText("  " + AmountFormatter.formatAmount(this.product.getSum()) + " SUM");

        }
    }

    private class BidAdapter extends RecyclerView.Adapter<BidViewHolder> {

        public BidAdapter() {

        }

        /**
         * Reads the fragment's bids on every call, so a new list shows once the adapter is
         * rebuilt.
         */
        @Override
        public void onBindViewHolder(BidViewHolder holder, int position) {
            ProductRecord bid = bids.get(position);
            holder.bind(bid);
        }

        @Override
        public int getItemCount() {
            return bids.size();
        }

        @Override
        public BidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(
                    R.layout.list_item_new_bid, parent, false);
            return new BidViewHolder(view);
        }
    }

    private class LoadBidsTask extends AsyncTask<Void, Void, List<ProductRecord>> {
        @Override
        protected List<ProductRecord> doInBackground(Void... params) {

            UzexApiClient api = new UzexApiClient(
                    service.getUserProfile().getToken(),
                    service.getDeviceId()
            );
            // No user id is passed here; the client's token and device id are the only identifiers
            // sent with this request.
            List<ProductRecord> marks = api.getTransfers();
            return marks;
        }

        @Override
        protected void onPostExecute(List<ProductRecord> result) {
            bids = result;
            // The empty dialog is shown before the adapter is rebuilt, while the screen is still
            // shown; a null result would throw here.
            if(bids.size() == 0 && isAdded()) showEmptyDialog();
            hideProgress();
            // The adapter is rebuilt only inside this check, so the list refreshes only when both
            // views exist.
            if (progressBar != null && swipeRefresh != null) {
                progressBar.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(false);
                initAdapter();
            }

        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown on every load, while the bar is shown only if onCreateView has
            // assigned it.
            showProgress();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
