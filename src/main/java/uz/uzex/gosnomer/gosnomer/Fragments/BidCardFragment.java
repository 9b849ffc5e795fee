/*
 * Lets the user cover a lot price, or a balance top-up, from their payment cards and send the
 * split to the server. On view creation LotLoadTask fetches the user's cards and keeps those with
 * getConfirmed() equal to 1. distributeBids then fills them greedily in list order up to the whole
 * part of the price, and refreshTotals shows the total and the remaining amount. Dragging or
 * swiping a card reorders or removes it in the shared cards list and reruns the distribution,
 * while typing in a card's field changes that card's amount and calls updateSummary. The submit
 * button fab2 appears only when the displayed total text equals the displayed price text.
 * Confirming runs BidSubmitTask, which sends buildBidJson's payload and then opens the lot or
 * transaction screen.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uz.uzex.gosnomer.gosnomer.Activities.FullLotActivity;
import uz.uzex.gosnomer.gosnomer.Activities.TransactionActivity;
import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AmountFormatter;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.ItemTouchListener;
import uz.uzex.gosnomer.gosnomer.Service.ItemTouchViewHolder;
import uz.uzex.gosnomer.gosnomer.Service.SimpleItemTouchHelperCallback;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.creditcardview.CreditCardView;
import uz.uzex.gosnomer.gosnomer.model.TaskRecord;

public class BidCardFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private TextView textViewLotTitle;
    private TextView textViewLotTitleN;
    private TextView textViewLotTitle3;
    private ItemTouchHelper helper;
    private ProgressBar progressBar;
    /**
     * Lot price as passed in, possibly with a comma before the fraction, e.g. "1500000,50".
     * onCreateView splits it into maxPrice and decimals.
     */
    private String nextPrice;
    /**
     * Price with its comma turned into a dot by normalizeDecimal, used as the outer "Price" in
     * each JSON element of the request.
     */
    private String _priceFor;
    /**
     * Unchanged price string, shown only in the confirmation dialog.
     */
    private String _rawPriceFor;
    /**
     * When equal to "1", the confirmation dialog uses payment wording instead of bid wording.
     */
    private String isFull;
    private String _lotId;
    /**
     * Shared by showProgressDialog and LotLoadTask.onPreExecute; each call replaces it, and
     * hideProgressDialog dismisses whichever was created last.
     */
    private ProgressDialog prgDialog;
    private AppSession session;
    private TextView card_sum;
    private TextView card_count;
    private TextView card_count_to;
    /**
     * Bound to the same view id as textViewLotTitle3, so hiding either hides the same label.
     */
    private TextView card_count_to_word;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Top-up mode: hides the lot title details, sends topUpBalance instead of placeBid, and
     * relaxes the total check in updateSummary.
     */
    private boolean _isAddBalance=false;
    private FloatingActionButton fab2,fab3;
    /**
     * Reads the arguments that newInstance stores, so the fragment must be created with that
     * bundle; getArguments() would otherwise be null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        session = AppSession.getInstance(getContext());
        nextPrice = getArguments().getString("NEXT_PRICE");
        _lotId = getArguments().getString("LOT_ID");
        _priceFor = getArguments().getString("PRICE_FOR");
        isFull = getArguments().getString("IS_FULL");
        _priceFor=normalizeDecimal(_priceFor);
        _rawPriceFor = getArguments().getString("PRICE_FOR");
        _isAddBalance=getArguments().getBoolean("IS_ADD_BALANCE");
        super.onCreate(savedInstanceState);

    }

    /**
     * stringExtra becomes LOT_ID. The keys written here must match the ones onCreate reads.
     */
    public static Fragment newInstance(String nextPrice, String stringExtra, String priceFor,String isFull,boolean isAddBalance) {
        Fragment fragment = new BidCardFragment();
        Bundle bundle = new Bundle();
        bundle.putString("NEXT_PRICE", nextPrice);
        bundle.putString("LOT_ID", stringExtra);
        bundle.putString("PRICE_FOR",priceFor);
        bundle.putString("IS_FULL",isFull);
        bundle.putBoolean("IS_ADD_BALANCE",isAddBalance);
        fragment.setArguments(bundle);
        return fragment;
    }
    private CardAdapter adapter;
    /**
     * The single card list shared by the fragment, the adapter and both tasks. Its order is the
     * fill order used by distributeBids.
     */
    private List<TaskRecord> cards=new ArrayList();

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View inflate = layoutInflater.inflate(R.layout.fragment_card_bid, viewGroup, false);

        mRecyclerView=(RecyclerView) inflate.findViewById(R.id.recyclerView);

        linearLayoutManager=new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        textViewLotTitle=(TextView) inflate.findViewById(R.id.textViewLotTitle);
        textViewLotTitleN=(TextView) inflate.findViewById(R.id.textViewLotTitleN);
        card_sum=(TextView) inflate.findViewById(R.id.card_sum);
        textViewLotTitle3=(TextView) inflate.findViewById(R.id.textViewLotTitle3);
        card_count_to=(TextView) inflate.findViewById(R.id.card_count_to);
        // In top-up mode only the title stays visible; the price, lot number and remaining amount
        // views are hidden.
        if(_isAddBalance) {
            textViewLotTitle.setText("Пополнение счета");
            textViewLotTitleN.setVisibility(View.GONE);
            card_sum.setVisibility(View.GONE);
            textViewLotTitle3.setVisibility(View.GONE);
            card_count_to.setVisibility(View.GONE);
        }
        fab2=(FloatingActionButton) inflate.findViewById(R.id.fab2);
        // Hidden until refreshTotals or updateSummary finds that the total matches the price.
        fab2.setVisibility(View.GONE);
        fab3=(FloatingActionButton) inflate.findViewById(R.id.fab3);

        card_count=(TextView) inflate.findViewById(R.id.card_count);
        card_count_to_word=(TextView) inflate.findViewById(R.id.textViewLotTitle3);
        card_sum.setText(AmountFormatter.formatAmount(nextPrice) + " UZS");
        // Splits the whole part from the fraction, e.g. "1500000,50" gives maxPrice 1500000 and
        // decimals "50". Without a comma the string must parse entirely as a long, and decimals
        // stays empty.
        String[] split = nextPrice.split(",");
        if(split.length>1) {
            maxPrice = new Long(split[0]);
            decimals=split[1];
        }
        else
            maxPrice = Long.valueOf(nextPrice);


        card_sum.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        // Shown by LotLoadTask.onPreExecute and hidden when the cards arrive.
        progressBar=inflate.findViewById(R.id.progressBarOff);

        fab2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View _view) {

                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
                dlgAlert.setTitle("Подача заявки");
                StringBuilder sb=new StringBuilder();
                sb.append("Вы действительно хотите отправить заявку на лот?<br>Торги проводятся в электронной системе путем пошагового повышения стартовой цены.<br>");
                // The wording checks run in order, so top-up wording overrides payment wording,
                // and payment wording overrides the default bid text.
                if(isFull!=null && isFull.equals("1")) {
                    dlgAlert.setTitle("Оплата");
                    sb=new StringBuilder();
                    sb.append("Вы действительно хотите оплатить сделку ");
                }
                if(_isAddBalance){
                    dlgAlert.setTitle("Пополнение счета");
                    sb=new StringBuilder();
                    sb.append("Вы действительно хотите пополнить счет?");
                }
                // The amount line is added only for bids and payments, from the unnormalized price
                // string.
                if(!_isAddBalance)
                    sb.append("<br> <br> <br> На сумму - <b>"+AmountFormatter.formatAmount(String.valueOf(_rawPriceFor))+" UZS"+"</b>");
                dlgAlert.setMessage(Html.fromHtml(sb.toString()));
                // The positive button is labelled "Нет" and does nothing, so the dialog just
                // closes.
                dlgAlert.setPositiveButton("Нет",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // The negative button, labelled "Да", is the one that submits. The progress dialog
                // is shown first and hidden in BidSubmitTask.onPostExecute.
                dlgAlert.setNegativeButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    showProgressDialog();
                    new BidSubmitTask().execute();
                    }
                });
                dlgAlert.show();
            }
        });
        fab3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View _view) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+998700000000", null));
                startActivity(intent);
            }
        });

        // Loads the cards every time the view is created; its onPostExecute fills cards and runs
        // the first distribution.
        LotLoadTask loadStartTask=new LotLoadTask();
        loadStartTask.execute();

        return inflate;
    }



    /**
     * Builds one array element per card, e.g. a card with amount 500000 and fraction "50" gives
     * {"Price":"1500000.50","BidValue":{"CardID":…,"Price":"500000.50","Token":…}}. It uses
     * getAmount, so values the user typed are sent rather than the distributed ones. On a
     * JSONException it logs and returns "".
     */
    private String buildBidJson(){
        try {
            JSONArray jsonArray=new JSONArray();
            for(Iterator i=cards.iterator();i.hasNext();){
                TaskRecord val=(TaskRecord)i.next();
                JSONObject s = new JSONObject();
                s.put("CardID", val.getCardId());
                s.put("Price", String.valueOf(val.getAmount()));
                s.put("Token", val.getToken());
                    // Replaces the plain "Price" with amount.fraction on the single card that
                    // distributeBids marked as carrying the fraction.
                    if(val.getCarriesFraction())
                        s.put("Price",val.getAmount()+"."+val.getFraction());

                JSONObject s1 = new JSONObject();
                // Both branches put the same normalized lot price.
                if(decimals.length()>0)
                    s1.put("Price",_priceFor);
                else
                    s1.put("Price",_priceFor);
                s1.put("BidValue",s);
                jsonArray.put(s1);
            }
            return jsonArray.toString();
        } catch (JSONException exp) {
            Log.e("JSONException", "exp", exp);
        }

        return "";
    }

    /**
     * Converts a comma decimal separator to a dot, e.g. "1500000,50" to "1500000.50"; strings
     * without a comma come back unchanged.
     */
    private String normalizeDecimal(String numStr){
        if(numStr.contains(",")) {
            numStr = numStr.replace(",", ".");
        }
        return numStr;
    }

    /**
     * Safe to call before any dialog exists.
     */
    private void hideProgressDialog() {
        if (prgDialog != null) {
            prgDialog.dismiss();
        }
    }

    /**
     * Touches outside the dialog do not close it, so the user waits for BidSubmitTask to finish.
     */
    private void showProgressDialog() {
        prgDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
        prgDialog.setIndeterminate(true);
        prgDialog.setMessage("Выполняется запрос...");
        prgDialog.setCanceledOnTouchOutside(false);
        prgDialog.show();
    }

    /**
     * Submits the card split and shows the server's reply text in a dialog.
     */
    private class BidSubmitTask extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... voidArr) {
            // Current device time in milliseconds, passed to placeBid with the request.
            Long serverTime=Calendar.getInstance().getTime().getTime();
            if (!_isAddBalance) {
                UzexApiClient apiClient = new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId());
                // Bid or payment path: sends the lot id, user id, account type and card JSON.
                return apiClient.placeBid(_lotId, session.getUserProfile().getUserId(),String.valueOf(session.getUserProfile().getAccountType()),buildBidJson(),serverTime,"YOUR_API_SALT");

            } else {
                    UzexApiClient apiClient = new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId());
                    // Top-up path sends only the card JSON.
                    return apiClient.topUpBalance(buildBidJson());

            }
        }

        protected void onPostExecute(String s) {
            hideProgressDialog();
            // The fragment may have been detached while the request ran; getContext() would then
            // return null, so nothing more is shown.
            if (!isAdded()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Информация");
            builder.setMessage(s);
            builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                // After the user acknowledges the reply, either the lot screen or the transaction
                // list is opened, and the host activity is closed so this screen cannot be
                // returned to.
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent newIntent;
                    if (!_isAddBalance) {
                        newIntent = FullLotActivity.newIntent(getContext(), _lotId);
                    } else {
                        newIntent = TransactionActivity.newIntent(getContext());
                    }
                    startActivity(newIntent);
                    getActivity().finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Fetches the user's cards off the main thread; onPreExecute and onPostExecute run on the UI
     * thread around that fetch.
     */
    private class LotLoadTask extends AsyncTask<Void, Void, List<TaskRecord>> {
        protected List<TaskRecord> doInBackground(Void... voidArr) {
            List<TaskRecord> list = new ArrayList();
            UzexApiClient apiClient = new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId());
            list = apiClient.getCards(session.getUserProfile().getUserId());
            return list;
        }

        /**
         * The dialog was created in onPreExecute, so it is non-null here. Only cards whose rating
         * equals 1 are kept.
         */
        protected void onPostExecute(List<TaskRecord> list) {
            prgDialog.dismiss();
            if (!isAdded()) return;

            // Cards are appended to the existing list, which is not cleared first.
            for(Iterator<TaskRecord> i=list.iterator();i.hasNext();){
                TaskRecord card= i.next();
                if(card.getConfirmed()==1)
                    cards.add(card);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            // The adapter must exist before distributeBids, because refreshTotals notifies it to
            // show the new amounts.
            setupRecyclerView();
            distributeBids();
        }

        protected void onPreExecute() {
            prgDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
            prgDialog.setIndeterminate(true);
            prgDialog.setMessage("Выполняется запрос...");
            prgDialog.show();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Overwritten in onCreateView from nextPrice before any distribution runs.
     */
    private Long maxPrice=8000000L;
    private Long total=0L;
    /**
     * Fraction digits of the lot price; empty when the price has no comma.
     */
    private String decimals="";

    // Spreads the lot price over the cards in list order, filling each card up to its balance
    private void distributeBids(){
        // Remaining whole amount still to be covered, reduced card by card.
        Long maxTotal=maxPrice;

        for (Iterator i = cards.iterator(); i.hasNext(); ) {
            TaskRecord card=(TaskRecord)i.next();
            card.setCarriesFraction(false);
            // Whole part of the card balance, e.g. "250000,75" gives 250000.
            String[] arr=card.getBalance().split(",");
            if(arr.length>0)
                card.setWholeBalance(new Long(arr[0]));
            else
                card.setWholeBalance(Long.valueOf(card.getBalance()));
        }
        // Clears the previous split so cards after the stopping point end with 0.
        for (Iterator i=cards.iterator();i.hasNext();) {
            TaskRecord card=(TaskRecord)i.next();
            card.setDistributedAmount(0L);
            card.setAmount(0L);
        }

        // Greedy fill, e.g. price 1000000 with balances 400000, 300000 and 500000 gives 400000,
        // 300000 and 300000, and the loop then stops.
        for(Iterator i=cards.iterator();i.hasNext();) {
            TaskRecord card=(TaskRecord)i.next();

            // A card whose balance fits is used in full. If balances sum to less than the price,
            // every card is used in full and a remaining amount is left.
            if(card.getWholeBalance()<=maxTotal) {
                maxTotal-=card.getWholeBalance();
                card.setDistributedAmount(Long.valueOf(card.getWholeBalance()));
                card.setAmount(Long.valueOf(card.getWholeBalance()));
            }
            else
            {
                // The first card that does not fit takes only what is left. If earlier cards
                // covered the price exactly, that is 0.
                card.setDistributedAmount(Long.valueOf(maxTotal));
                card.setAmount(Long.valueOf(maxTotal));
                // Only this last-filled card carries the price's fraction into buildBidJson.
                if(decimals.length()>0){
                    card.setCarriesFraction(true);
                    card.setFraction(decimals);
                }
                break;
            }
        }
        // Updates the labels, the submit button and the list from the new split.
        refreshTotals();
    }

    /**
     * Used while the user types an amount. It sums the amounts, not the distributed amounts, so typed
     * amounts drive the total. It shows the remaining amount as maxPrice minus the total, which
     * can be negative when the cards are overfilled.
     */
    private void updateSummary(){
        // In top-up mode no totals are computed and the submit button is always shown.
        if (!_isAddBalance) {
            total = 0L;
            Iterator it = cards.iterator();
            while (it.hasNext())
                total += Long.valueOf(((TaskRecord) it.next()).getAmount());
            // The total label joins the whole total and the price fraction with a comma, in the
            // same form as nextPrice, so it can be compared with card_sum.
            card_count.setText(AmountFormatter.formatAmount(String.valueOf(new StringBuilder().append(total).append(",").append(decimals).toString())) + " UZS");
            card_count_to.setText(AmountFormatter.formatAmount(String.valueOf(Long.valueOf(maxPrice - total))) + " UZS");
            if (maxPrice - total == 0L) {
                card_count_to.setVisibility(View.GONE);
                card_count_to_word.setVisibility(View.GONE);
            } else {
                card_count_to.setVisibility(View.VISIBLE);
                card_count_to_word.setVisibility(View.VISIBLE);
            }

            // Compares the formatted texts, not numbers; any difference hides the submit button.
            if (!card_count.getText().toString().equals(card_sum.getText().toString())) {
                card_count.setTextColor(getResources().getColor(R.color.exarid_red));
                fab2.setVisibility(View.GONE);
                return;
            } else {
                card_count.setTextColor(getResources().getColor(R.color.exarid_green));
            }
        }
        fab2.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after automatic distribution. It sums the distributed amounts, which distributeBids sets equal
     * to the amounts.
     */
    private void refreshTotals(){
            // Same steps as updateSummary except the remaining label is also hidden in top-up
            // mode, and the button check applies in both modes.
            total = 0L;
            Iterator it = cards.iterator();
            while (it.hasNext())
                total += Long.valueOf(((TaskRecord) it.next()).getDistributedAmount());
            // e.g. total 1000000 and decimals "50" formats "1000000,50", which matches card_sum
            // for a nextPrice of "1000000,50".
            card_count.setText(AmountFormatter.formatAmount(String.valueOf(new StringBuilder().append(total).append(",").append(decimals).toString())) + " UZS");
            card_count_to.setText(AmountFormatter.formatAmount(String.valueOf(Long.valueOf(maxPrice - total))) + " UZS");
            // Remaining shows only the whole part, maxPrice minus total.
            if (maxPrice - total == 0L || _isAddBalance) {
                card_count_to.setVisibility(View.GONE);
                card_count_to_word.setVisibility(View.GONE);
            } else {
                card_count_to.setVisibility(View.VISIBLE);
                card_count_to_word.setVisibility(View.VISIBLE);
            }
            // The submit button appears only when the total text equals the price text.
            if (card_count.getText().toString().equals(card_sum.getText().toString())) {
                card_count.setTextColor(getResources().getColor(R.color.exarid_green));
                fab2.setVisibility(View.VISIBLE);
            } else {
                card_count.setTextColor(getResources().getColor(R.color.exarid_red));
                fab2.setVisibility(View.GONE);
            }
            // Rebinding every row rewrites each edit field with its new distributed amount.
            if(adapter!=null)
                adapter.notifyDataSetChanged();
    }

    /**
     * The touch helper reports swipes and drags to the adapter through its ItemTouchListener
     * methods.
     */
    private void setupRecyclerView () {
        adapter = new CardAdapter((List) this.cards);
        this.mRecyclerView.setAdapter(adapter);
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        this.helper = new ItemTouchHelper(callback);
        this.helper.attachToRecyclerView(this.mRecyclerView);
    }

    /**
     * Reads and changes the fragment's cards field directly; the constructor argument is not
     * stored.
     */
    private class CardAdapter extends RecyclerView.Adapter<CardViewHolder> implements ItemTouchListener {

        public CardAdapter(List<TaskRecord> list) {
            new ArrayList<TaskRecord>();
        }

        @Override
        public void onItemDismiss(int position) {
            // Removing the card from the shared list also removes it from the distribution that
            // follows.
            cards.remove(position);
            this.notifyItemRemoved(position);
            // Recomputes the split so the remaining cards try to cover the whole price.
            distributeBids();
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Remove-then-insert shifts the cards in between by one position.
            TaskRecord prev = cards.remove(fromPosition);
            // The card lands at the target position, where the adapter shows it.
            cards.add(toPosition,prev);
            notifyItemMoved(fromPosition, toPosition);

            // The new order changes which cards are filled first, e.g. moving a card to the top
            // makes it filled in full first.
            distributeBids();
        }

        /**
         * Each holder is rebound to whichever card is now at that position.
         */
        public void onBindViewHolder(CardViewHolder cardViewHolder, int i) {
            cardViewHolder.bind(cards.get(i));
        }

        public int getItemCount() {
            return cards.size();
        }

        public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new CardViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.list_item_card, viewGroup, false));
        }

    }

    /**
     * One row showing a card's details, its amount and an editable amount field.
     */
    private  class CardViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        /**
         * The card currently bound; the text watcher writes typed amounts into it.
         */
        private TaskRecord _dataTask;
        private TextView value;
        private EditText valueEdit;
        private CreditCardView cardView;

        /**
         * Highlights the row while it is being dragged or swiped; onItemClear resets it.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        public CardViewHolder(View itemView) {
            super(itemView);
            this.value=itemView.findViewById(R.id.card_sum);
            this.valueEdit = itemView.findViewById(R.id.editTextSum);
            this.cardView = itemView.findViewById(R.id.card5);
            // The watcher is added once per holder, but since it reads _dataTask it always updates
            // the card bound last.
            this.valueEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // bind's setText also triggers this watcher, so updates happen only while the
                    // field has focus, such as when the user types.
                    if (valueEdit.hasFocus()) {
                        long totalValue=0L;
                        // Spaces are stripped before parsing, e.g. "300 000" becomes 300000. An
                        // empty field counts as 0.
                        if(s.toString().length()>0)
                            totalValue=Long.parseLong(s.toString().replace(" ", ""));
                        // Only the amount changes; the distributed amount stays, and updateSummary
                        // sums amounts.
                        _dataTask.setAmount(Long.valueOf(totalValue));
                        updateSummary();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        /**
         * Color 0 is transparent, which removes the highlight set by onItemSelected.
         */
        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }

        /**
         * The card's color hex picks the background. Any other value leaves the view's
         * current background, which a recycled view may have kept from an earlier card.
         */
        public void bind(TaskRecord dataTask) {
            _dataTask = dataTask;
            // The card name slot shows the card's balance.
            this.cardView.setCardName(AmountFormatter.formatAmount(String.valueOf(_dataTask.getBalance())) + " SUM");
            this.cardView.setCardNumber(_dataTask.getNumber());
            this.cardView.setExpiryDate(_dataTask.getExpiry());
            this.cardView.setCardNameTextColor(getResources().getColor(R.color.colorWhite));
            this.cardView.setCardNumberTextColor(getResources().getColor(R.color.colorWhite));
            this.cardView.setValidTillTextColor(getResources().getColor(R.color.colorWhite));
            if(_dataTask.getColor().equals("#F082DF"))
                this.cardView.setCardBackBackground(R.drawable.red);
            if(_dataTask.getColor().equals("#C082F0"))
                this.cardView.setCardBackBackground(R.drawable.violet);
            if(_dataTask.getColor().equals("#82C8F0"))
                this.cardView.setCardBackBackground(R.drawable.cardbackground_world);
            if(_dataTask.getColor().equals("#D0BF07"))
                this.cardView.setCardBackBackground(R.drawable.yellow);
            if(_dataTask.getColor().equals("#82F0B6"))
                this.cardView.setCardBackBackground(R.drawable.green);

            // inputField is set only when the card view has created it.
            if (this.cardView.inputField != null) {
                this.cardView.inputField.setText(dataTask.getHolder());
            }
            this.cardView.setIsEditable(false);
            this.cardView.setCardNumberFormat(1);
            // Shows the amount, which typing updates only after the next rebind.
            this.value.setText(AmountFormatter.formatAmount(String.valueOf(dataTask.getAmount())) + " SUM");
            // The edit field shows the distributed amount, and the label above it shows the
            // amount, which typing changes.
            this.valueEdit.setText(String.valueOf(dataTask.getDistributedAmount()));
        }
    }
}
