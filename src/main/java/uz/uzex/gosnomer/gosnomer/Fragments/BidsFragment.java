/*
 * Loads the signed-in user's transport records in the background and shows them as a list of
 * deals, each with its description, date, lot id and formatted sum. The session's token, device id
 * and user id feed the request, and a swipe-to-refresh gesture or a fresh view starts the same
 * load again. Each finished load replaces the shared bids list and builds a new adapter that reads
 * that list, and it shows an information dialog when the result is empty.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.AmountFormatter;
import uz.uzex.gosnomer.gosnomer.model.TransportRecord;

public class BidsFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TextView titleView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private AppSession session;

    private ProgressDialog progressDialog;
    /**
     * Read directly by the adapter for both count and binding. Each load replaces the whole list
     * rather than adding to it. It starts empty, so the list shows no rows until the first load
     * finishes.
     */
    private List<TransportRecord> bids = new ArrayList<>();
    private BidsAdapter adapter;

    /**
     * A new adapter is built after every load instead of notifying the old one, so it has to run
     * after bids has been replaced, or the rows would keep showing the earlier result.
     */
    private void setupAdapter() {
        adapter = new BidsAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Each call puts a new dialog in progressDialog. The dialog is not cancelled by a touch
     * outside it, so it stays until dismissProgress runs at the end of the load.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Выполняется запрос...");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * The null check covers a call made before any dialog has been shown.
     */
    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void showNoDealsDialog() {
       AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
       dialogBuilder.setTitle("Информация");
       dialogBuilder.setMessage("К сожалению в данный момент у вас нет связанных со счетом движений средств");
       // The OK handler does nothing. Pressing the positive button is enough to close the dialog.
       dialogBuilder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) { }
       });
       dialogBuilder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_lotsall_title, container, false);

        // The session has to be set before the first LoadBidsTask starts, because doInBackground
        // reads the token, device id and user id from it.
        session = AppSession.getInstance(getContext());

        recyclerView = (RecyclerView) viewRoot.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        titleView = (TextView) viewRoot.findViewById(R.id.textViewLotTitle);
        titleView.setText("Ваши сделки");

        progressBar = (ProgressBar) viewRoot.findViewById(R.id.progressBarOff);

        refreshLayout = (SwipeRefreshLayout) viewRoot.findViewById(R.id.swipe_refresh);

        refreshLayout.setColorSchemeResources(R.color.colorUzExP, R.color.colorUzExS);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The bar is shown here as well as in onPreExecute, so it is visible from the
                // moment of the swipe.
                progressBar.setVisibility(View.VISIBLE);
                new LoadBidsTask().execute();
            }
        });

        // Starts a load every time the view is created, so returning to this fragment fetches the
        // list again.
        new LoadBidsTask().execute();

        return viewRoot;
    }

    /**
     * Holds no data of its own. Every count and bind reads the fragment's current bids field.
     */
    private class BidsAdapter extends RecyclerView.Adapter<BidViewHolder> {

        @Override
        public void onBindViewHolder(BidViewHolder holder, int position) {
            holder.bind(bids.get(position));
        }

        @Override
        public int getItemCount() {
            return bids.size();
        }

        @Override
        public BidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater lot_inflater = LayoutInflater.from(getActivity());
            View view = lot_inflater.inflate(R.layout.list_item_bidtwo, parent, false);
            return new BidViewHolder(view);
        }
    }

    public static BidsFragment newInstance() {
        return new BidsFragment();
    }

    private class LoadBidsTask extends AsyncTask<Void, Void, List<TransportRecord>> {
        @Override
        protected List<TransportRecord> doInBackground(Void... p) {
            // The client is built with the session's token and device id, and the records are
            // requested for the profile's user id.
            UzexApiClient client = new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId());
            return client.getKls(session.getUserProfile().getUserId());
        }

        @Override
        protected void onPreExecute() {
            showProgress();
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<TransportRecord> bids_) {
            // The result takes the place of the old list, and its size is read at once, so an
            // empty list means no deals and brings up the dialog while the screen is still shown.
            bids = bids_;
            if(bids.size() == 0 && isAdded()){
                showNoDealsDialog();
            }
            dismissProgress();
            // The spinner is reset and the adapter attached only when the views were found,
            // because both are needed to show the result.
            if (progressBar != null && refreshLayout != null) {
                progressBar.setVisibility(View.INVISIBLE);
                refreshLayout.setRefreshing(false);
                setupAdapter();
            }
        }
    }

    private class BidViewHolder extends RecyclerView.ViewHolder{
        private TextView descriptionView;
        private TextView calView;
        private TextView sumView;
        private TextView lotIdView;

        private TransportRecord bid;

        public BidViewHolder(View itemView) {
            super(itemView);

            descriptionView = (TextView) itemView.findViewById(R.id.bid_description);
            calView = (TextView) itemView.findViewById(R.id.bid_cal);
            sumView = (TextView) itemView.findViewById(R.id.bid_sum);
            lotIdView = (TextView) itemView.findViewById(R.id.bid_lot_id);
        }

        public void bind(TransportRecord bid) {
            this.bid = bid;
            descriptionView.setText(this.bid.getDescription());
            calView.setText("  " + this.bid.getFormattedDate());
            lotIdView.setText("По лоту - " + this.bid.getLotId());
            // The sum is formatted by AmountFormatter and given a two-space lead and a currency
            // suffix. The date field gets the same two-space lead above.
            sumView.setText("  " + AmountFormatter.formatAmount(this.bid.getSum()) + " SUM");
        }
    }
}
