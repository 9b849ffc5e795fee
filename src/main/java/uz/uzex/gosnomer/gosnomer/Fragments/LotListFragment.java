/*
 * Shows a pull-to-refresh list of lots in one of several modes: all, filtered, completed, top or
 * favourites. The mode depends on which argument key the fragment was created with. onCreateView
 * picks a layout manager by screen size, turns the argument keys into flags and starts
 * LoadLotsTask. The task calls UzexApiClient off the main thread with the request for that mode,
 * then stores the result in the shared lots list and attaches a fresh LotAdapter. The scroll
 * listener and the task share the loading flag and currentPage, so a next-page request starts only
 * while no load is running.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import carbon.widget.ExpandableRecyclerView;
import carbon.widget.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.Activities.FullLotActivity;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.ExpandableLotAdapter;
import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AmountFormatter;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.PlateFormatter;
import uz.uzex.gosnomer.gosnomer.Service.RegionCodes;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.ReceiptRecord;

public class LotListFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private LotAdapter lotAdapter;
    private TextView titleView;
    private AppSession session;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * lastPage and currentPage gate paging: the scroll listener advances currentPage only while
     * currentPage <= lastPage, and the paged requests send currentPage to getLots.
     */
    private int lastPage = 0;
    private int currentPage = 1;
    private RecyclerView.LayoutManager layoutManager;
    private FloatingActionButton fab;
    private RecyclerView.SmoothScroller smoothScroller;

    /**
     * Mode flags set from argument keys in onCreateView. doInBackground tests them in the order
     * favourite, complete, top, filter, so the first set flag in that order picks the request.
     */
    private boolean isFilter;
    private String filterUrl;
    private ExpandableRecyclerView distributorList;
    private boolean isFavorite = false;
    private boolean isComplete;
    private boolean isTop;
    /**
     * Shared by the task, which replaces it with each result, and by LotAdapter and the
     * distributor adapter, which read it. It starts empty so the adapter counts zero before the
     * first load.
     */
    private List<ReceiptRecord> lots = new ArrayList<>();

    /**
     * Only the presence of the FAVORITE key matters, because onCreateView tests containsKey and
     * never reads the stored boolean.
     */
    public static Fragment newFavoriteInstance(boolean isFavourite) {
        Fragment lotListFragment = new LotListFragment();
        Bundle args = new Bundle();
        args.putBoolean("FAVORITE", true);
        lotListFragment.setArguments(args);
        return lotListFragment;
    }

    /**
     * The url is later handed to getLots as its first argument, where the unfiltered modes pass
     * null.
     */
    public static Fragment newFilterInstance(String url, boolean isFilter) {
        Fragment lotListFragment = new LotListFragment();
        Bundle args = new Bundle();
        args.putString("Filter_URL", url);
        args.putBoolean("IS_FILTER", true);
        lotListFragment.setArguments(args);
        return lotListFragment;
    }


    public static Fragment newTopInstance(boolean isTop) {
        Fragment lotListFragment = new LotListFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_TOP", true);
        lotListFragment.setArguments(args);
        return lotListFragment;
    }

    /**
     * With no arguments every mode flag stays false, so the fragment requests the plain paged list
     * for the user's account type.
     */
    public static LotListFragment newInstance() {
        return new LotListFragment();
    }

    /**
     * progressDialog is null until showProgress first runs, so calling this before any load does
     * nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void setupAdapter() {
        lotAdapter = new LotAdapter();
        recyclerView.setAdapter(lotAdapter);
    }

    /**
     * Each call builds a new dialog and overwrites the field, so dismissProgress reaches only the
     * most recent one.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Выполняется запрос...");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Set in onPreExecute and cleared in onPostExecute. While it is true the scroll listener
     * starts no further page loads.
     */
    private boolean loading = false;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            // The cast holds for both managers onCreateView installs, because GridLayoutManager
            // extends LinearLayoutManager.
            int pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

            // The scroll-to-top button appears once the first visible item is at position 2 or
            // later.
            if (pastVisibleItems < 2) {
                fab.setVisibility(View.GONE);
            } else {
                fab.setVisibility(View.VISIBLE);
            }
            if (!loading) {
                // True when the last item is on screen. For example, 5 visible children starting
                // at position 15 of 20 gives 5 + 15 = 20 >= 20.
                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when
                    // nothing is laid out, and this check excludes that case.
                    if (pastVisibleItems >= 0) {
                        if (currentPage <= lastPage) {
                            // currentPage is raised before the task starts, and doInBackground
                            // reads the field rather than its argument, so the raised value is the
                            // page requested.
                            currentPage++;
                            Log.d("LotNotification","Now page - " + currentPage);
                            new LoadLotsTask().execute(currentPage);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_lotsall_title, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        session = AppSession.getInstance(getContext());

        layoutManager = new LinearLayoutManager(getActivity());

        titleView = (TextView) v.findViewById(R.id.textViewLotTitle);

        // Large screens get a two-column grid. Every other size, including unrecognised ones, gets
        // a single column.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                layoutManager = new GridLayoutManager(getActivity(), 2);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                layoutManager = new LinearLayoutManager(getActivity());
                break;

            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                layoutManager = new LinearLayoutManager(getActivity());
                break;
            default:
                layoutManager = new LinearLayoutManager(getActivity());
        }

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setOnScrollListener(scrollListener);

        // SNAP_TO_START makes the fab's scroll stop with item 0 aligned to the top edge instead of
        // just scrolled into view.
        smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };


        // Each key found sets its flag and the title. The checks run in this order, so the last
        // matching key wins the title, while doInBackground's own order picks the request.
        if (getArguments() != null && getArguments().containsKey("Filter_URL")) {
            isFilter = true;
            filterUrl = getArguments().getString("Filter_URL");
            titleView.setText("Отфильтрованные");
        }

        if (getArguments() != null && getArguments().containsKey("IS_COMPLETE")) {
            isComplete = true;
            titleView.setText("Реализованные");
        }

        if (getArguments() != null && getArguments().containsKey("IS_TOP")) {
            isTop = true;
            titleView.setText("Топ 10");
        }

        if (getArguments() != null && getArguments().containsKey("FAVORITE")) {
            isFavorite = true;
            titleView.setText("Избранные");
        }

        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutManager != null) {
                   smoothScroller.setTargetPosition(0);
                   layoutManager.startSmoothScroll(smoothScroller);
                }
            }
        });

        progressBar = (ProgressBar) v.findViewById(R.id.progressBarOff);
        // The bar stays hidden. Elsewhere it is only tested for null, which gates the progress
        // dialog and the work done after a load.
        progressBar.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorWhite, R.color.colorUzExS);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                    // A refresh reuses the current value of currentPage; it does not reset to the
                    // first page.
                    new LoadLotsTask().execute();
            }
        });

        distributorList = (ExpandableRecyclerView) v.findViewById(R.id.recyclerViewDist);
        distributorList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // Tapping the title hides the distributor list until a later load shows it again.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distributorList.setVisibility(View.GONE);
            }
        });
        // The first load runs every time the view is created, not only on the first creation of
        // the fragment.
        new LoadLotsTask().execute();

        return v;
    }


    private class LoadLotsTask extends AsyncTask<Integer, Integer, List<ReceiptRecord>> {

        @Override
        protected void onPreExecute() {
            // Set first so the scroll listener cannot start a second task while this one runs.
            loading = true;
            if (progressBar != null) {
                showProgress();
            }
        }

        @Override
        protected List<ReceiptRecord> doInBackground(Integer... params) {
            // The page argument is read but the request uses currentPage
            if (params.length != 0) {
                params[0].intValue();
            }

            String typeId;
            // Falls back to account type "2" when the profile has none. Each request below
            // receives this value except the favourites request.
            if (session.getUserProfile().getAccountType() != null)
              typeId = session.getUserProfile().getAccountType();
            else typeId = "2";



            // Favourites and top lots are fetched without a page number. Completed, plain and
            // filtered lists pass currentPage, and only the completed request sets the last
            // argument to true.
            if (isFavorite) {
                return new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId()).getFavourites(session.getUserProfile().getUserId());
            } else if (isComplete) {
                return new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId()).getLots(null, currentPage, false, typeId, true);
            } else if (isTop) {
                return new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId()).getTopLots(typeId);
            } else if (!isFilter) {
                return new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId()).getLots(null, currentPage, false, typeId, false);
            } else {
                return new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId()).getLots(filterUrl, currentPage, false, typeId,false);
            }
        }

        @Override
        protected void onPostExecute(List<ReceiptRecord> result) {
            // The result replaces the list rather than being appended, so after a page load only
            // that page's lots are listed.
            lots = result;
            dismissProgress();
            // Stops the swipe spinner and releases the loading flag before the list is rebuilt.
            if (progressBar != null && swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
                loading = false;
                // Once the user has left the list there is no screen to show the dialog on.
                if (lots.size() == 0 && isAdded()) {
                    showEmptyDialog();
                }
                // A new adapter is attached for every result so the RecyclerView rebinds against
                // the newly stored list.
                setupAdapter();
                // Completed and plain modes also fill the grouped distributor view from the same
                // list.
                if (!isFilter && !isFavorite && !isTop) {
                    showDistributorList();
                }
            }
        }
    }

    /**
     * The OK button has no action of its own; AlertDialog dismisses itself when a button is
     * pressed.
     */
    private void showEmptyDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Информация");
        alertDialogBuilder.setMessage("К сожалению в данный момент нет лотов для отображения. Попробуйте позже.");
        alertDialogBuilder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
    }

    private void showDistributorList() {
        // The adapter is given the lots list as it stands now, together with this fragment and its
        // context.
        ExpandableLotAdapter adapter = new ExpandableLotAdapter(lots, this, getContext());
        distributorList.setAdapter(adapter);
        distributorList.setVisibility(View.VISIBLE);
    }

    /**
     * Each call reads the fragment's lots field, so the adapter shows whatever list the last task
     * stored.
     */
    private class LotAdapter extends RecyclerView.Adapter<LotViewHolder> {
        @Override
        public void onBindViewHolder(LotViewHolder holder, int position) {
            ReceiptRecord lot = lots.get(position);
            holder.bind(lot);
        }

        @NonNull
        @Override
        public LotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_number, parent, false);
            return new LotViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return lots.size();
        }
    }

    private class LotViewHolder extends RecyclerView.ViewHolder {
        private TextView lotNumber;
        private TextView bidSum;

        private TextView startPrice;
        private TextView nowPrice;

        private TextView regionNumber;
        private TextView mainNumber;

        private ReceiptRecord lot;

        public LotViewHolder(View itemView) {
            super(itemView);
            lotNumber = itemView.findViewById(R.id.lot_numberMain);
            bidSum = itemView.findViewById(R.id.bid_sum);

            startPrice = itemView.findViewById(R.id.lot_start_price);
            nowPrice = itemView.findViewById(R.id.lot_now_price);

            regionNumber = itemView.findViewById(R.id.region_number);
            mainNumber = itemView.findViewById(R.id.main_number);

            // The listener is attached once per holder and reads the lot field that bind last
            // stored. A recycled holder therefore opens the lot it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = FullLotActivity.newIntent(getContext(), lot.getLotId());
                    startActivity(intent);
                }
            });
        }

        public void bind(ReceiptRecord lot) {
            this.lot = lot;
            lotNumber.setText(this.lot.getLotId());

            // bidSum shows the lot's formatted end date.
            bidSum.setText(this.lot.getFormattedEndDate());

            // These raw values are overwritten below by the formatted amount or the placeholder.
            startPrice.setText(this.lot.getStartPrice());
            nowPrice.setText(this.lot.getCurrentPrice());

            String startAmount = AmountFormatter.formatAmount(this.lot.getStartPrice());
            AmountFormatter.identity(startAmount);
            startPrice.setText(startAmount);
            // "Не подана" is shown when the current price is "0", empty, the text "null", or equal
            // to the start price. For example, start "500000" with current "500000" shows the
            // placeholder.
            if (lot.getCurrentPrice().equals("0") || lot.getCurrentPrice().equals("") || lot.getCurrentPrice().equals("null") ||lot.getCurrentPrice().equals(lot.getStartPrice())) {
                nowPrice.setText("Не подана");
            } else {
                String nowAmount = AmountFormatter.formatAmount(lot.getCurrentPrice());
                AmountFormatter.identity(nowAmount);
                nowPrice.setText(nowAmount);
            }

            // The region code and plate text come from the formatters, and PlateFormatter receives
            // the whole record.
            regionNumber.setText(RegionCodes.formatRegionCode(this.lot.getRegionId()));
            mainNumber.setText(PlateFormatter.formatPlate(lot));
        }
    }

}
