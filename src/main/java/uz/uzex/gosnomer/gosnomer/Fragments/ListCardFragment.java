/*
 * Shows the signed-in user's cards in a list that can be swiped and dragged, and lets the user
 * confirm a card with an SMS code or delete it. Each network call runs in an AsyncTask. Its
 * onPreExecute shows the shared progress dialog. Its doInBackground builds a UzexApiClient from
 * the AppSession token and device id. Its onPostExecute updates views on the UI thread.
 * LoadCardsTask fills cards and the three amount labels, and BindCardTask and DeleteCardTask
 * reload through it on success. The fields selectedCardId, smsCode and cardToDelete carry the
 * user's choice from the dialogs to the tasks, so they must be set before a task starts.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.MainActivity;
import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AmountFormatter;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.ItemTouchListener;
import uz.uzex.gosnomer.gosnomer.Service.ItemTouchViewHolder;
import uz.uzex.gosnomer.gosnomer.Service.SimpleItemTouchHelperCallback;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.creditcardview.CreditCardView;
import uz.uzex.gosnomer.gosnomer.model.TaskRecord;
import uz.uzex.gosnomer.gosnomer.model.VehicleInfo;

public class ListCardFragment extends Fragment   {
    /**
     * Replaced outright by each load result; the adapter reads and edits this same field rather
     * than anything passed to it.
     */
    private List<TaskRecord> cards = new ArrayList<>();
    private RecyclerView recyclerView;
    private CardAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private LinearLayoutManager layoutManager;
    private FloatingActionButton fab;
    private EditText smsEditText;
    private TextView balanceText,depositText,totalText;
    private VehicleInfo account;
    /**
     * selectedCardId holds the token of the card tapped for SMS entry and cardToDelete the id of
     * the swiped card; the background tasks read both from here.
     */
    private String selectedCardId = "",cardToDelete = "";
    /**
     * Written by the SMS dialog's OK handler just before BindCardTask starts and sends it.
     */
    public String smsCode;
    private AppSession session;


    private void showProgress() {
        // Each call creates a new dialog and overwrites the field, so dismissProgress closes only
        // the most recent one.
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Выполняется запрос...");
        progressDialog.show();
    }private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    public static Fragment newInstance() {
        return new ListCardFragment();
    }


    private void showSmsDialog(final String cardId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customContent = inflater.inflate(R.layout.sms_dialog, null);
        // Kept in a field so the OK handler can read the typed code when it runs.
        smsEditText = (EditText) customContent.findViewById(R.id.edit_sms);
        builder.setView(customContent);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Toast.makeText(getActivity(), "Проверка...", Toast.LENGTH_LONG).show();
                smsCode = smsEditText.getText().toString();            //SMS Code to verify
                bindCard(cardId);
            }
        });
        // Cancel only closes the dialog; no request is sent and the card stays unconfirmed.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * This rebuilds the adapter and attaches a new ItemTouchHelper on every load, in place of the
     * last load's. Swipe and drag events go to the adapter through SimpleItemTouchHelperCallback.
     */
    private void setupRecycler() {
         adapter = new CardAdapter(cards);
        recyclerView.setAdapter(adapter);
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adapter);
        if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

    }



    /**
     * BindCardTask reads the card token from selectedCardId and the code from smsCode, not from
     * cardId; both are set by the time the SMS dialog's OK handler calls this.
     */
    public void bindCard(String cardId) {
        new BindCardTask().execute();
    }

    /**
     * Swiping a row starts the delete confirmation, and dragging reorders the list in memory only.
     */
    private class CardAdapter extends RecyclerView.Adapter<CardViewHolder> implements ItemTouchListener{

        /**
         * The adapter works on the outer cards field rather than on items.
         */
        public CardAdapter(List<TaskRecord> items) {
        }
        /**
         * The button labels are swapped relative to the roles. "Нет" sits in the positive slot and
         * reloads the list, which restores the swiped card, as closing the dialog does. "Да" sits
         * in the negative slot and deletes it.
         */
        private void showDeleteDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Удаление карты");
            builder.setMessage("Вы действительно хотите удалить карту?");
            builder.setPositiveButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new LoadCardsTask().execute();
                    }
                });
            builder.setNegativeButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                                new DeleteCardTask().execute();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    new LoadCardsTask().execute();
                }
            });
            builder.show();
        }
        @Override
        public void onItemDismiss(int position) {
            // The id is captured before removal, because after cards.remove the position points to
            // another card or past the end.
            cardToDelete = cards.get(position).getCardId();
            showDeleteDialog();
            // The dialog does not block, so the card leaves the list at once; "Да" then deletes it
            // on the server, while "Нет" or cancelling reloads and brings it back.
            cards.remove(position);
            notifyItemRemoved(position);

        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Example: with [A, B, C], moving 0 to 2 removes A to give [B, C], then inserts it at
            // index 2 to give [B, C, A].
            TaskRecord prev = cards.remove(fromPosition);
            // The card lands at the target position, where the adapter shows it.
            cards.add(toPosition, prev);
            // Nothing is sent to the server, so the next load replaces this order with the list
            // from getCards.
            notifyItemMoved(fromPosition, toPosition);
        }
        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {
            TaskRecord card = cards.get(position);
            holder.bind(card);
        }
        @Override
        public int getItemCount() {
            return cards.size();
        }
        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View cardIntem = inflater.inflate(R.layout.list_item_card_simple, parent, false);
            return new CardViewHolder(cardIntem);
        }
    }
    /**
     * Holds one row's card view and the record it currently shows; the selected and clear
     * callbacks highlight the row while it is dragged or swiped.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        private CreditCardView cardView;
        private TaskRecord boundCard;

        public CardViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            cardView = (CreditCardView) view.findViewById(R.id.card5);
        }
        @Override
        public void onItemSelected() {
            // Light grey marks the row being dragged or swiped until onItemClear resets it.
            itemView.setBackgroundColor(Color.LTGRAY);
        }
        /**
         * Holders are reused, so every view property is set on each bind. The click listener is
         * set inside the branch below and cleared for a confirmed card.
         */
        public void bind(TaskRecord card) {
            boundCard = card;
            // The balance fills the name slot; for an unconfirmed card the branch below overwrites
            // it with the SMS prompt.
            cardView.setCardName((AmountFormatter.formatAmount(String.valueOf(boundCard.getBalance())) + " SUM"));
            cardView.setCardNumber((boundCard.getNumber()));
            cardView.setExpiryDate(boundCard.getExpiry());
            cardView.setCardNameTextColor(getResources().getColor(R.color.colorWhite));
            cardView.setCardNumberTextColor(getResources().getColor(R.color.colorWhite));
            cardView.setValidTillTextColor(getResources().getColor(R.color.colorWhite));

            // The back drawable is picked by exact, case-sensitive string match against five hex
            // colors; a color matching none of them makes no background call here.
            if(boundCard.getColor().equals("#F082DF")) {
                cardView.setCardBackBackground(R.drawable.red);
            }
            if(boundCard.getColor().equals("#C082F0")) {
                cardView.setCardBackBackground(R.drawable.violet);
            }
            if(boundCard.getColor().equals("#82C8F0")) {
                cardView.setCardBackBackground(R.drawable.cardbackground_world);
            }
            if(boundCard.getColor().equals("#D0BF07")) {
                cardView.setCardBackBackground(R.drawable.yellow);
            }
            if(boundCard.getColor().equals("#82F0B6") ) {
                cardView.setCardBackBackground(R.drawable.green);
            }

            // inputField may be null, so the holder name is set only when the field exists.
            if(cardView.inputField != null)
                cardView.inputField.setText(boundCard.getHolder());
            cardView.setCardNumberFormat(1);

            // Card not yet confirmed: ask for the SMS code on tap
            if (boundCard.getConfirmed() != 1) {
                // Any confirmed value other than 1 lands here; the grey layout and red prompt
                // replace the white styling set above.
                cardView.setCardName("ВВЕДИТЕ СМС");
                cardView.cardLayout.setBackgroundColor(getResources().getColor(R.color.carbon_grey_200));
                cardView.setCardNameTextColor(getResources().getColor(R.color.exarid_red));
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The token is stored on the fragment first because BindCardTask later
                        // reads it from selectedCardId.
                        outerFragment().selectedCardId = boundCard.getToken();
                        showSmsDialog(selectedCardId);
                    }
                });
            } else {
                // Clearing the listener keeps a reused holder from opening the SMS dialog for a
                // confirmed card.
                cardView.setOnClickListener(null);
            }
        }
        /**
         * Gives the inner listener explicit access to the enclosing fragment's fields.
         */
        final ListCardFragment outerFragment() {
            return ListCardFragment.this;
        }


        @Override
        public void onItemClear() {
            // Zero is a fully transparent color, which removes the highlight set in
            // onItemSelected.
            itemView.setBackgroundColor(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once; it later supplies the token, user id and device id to every task.
        session = AppSession.getInstance(getContext());
    }
    private ProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceStace) {
        View view = layoutInflater.inflate(R.layout.fragment_card_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        fab = (FloatingActionButton) view.findViewById(R.id.fab2);
        fab.bringToFront();
        ProgressBar pb_off_lotfull = (ProgressBar) view.findViewById(R.id.progressBarOff);
        this.balanceText = (TextView) view.findViewById(R.id.lot_com);
        this.depositText = (TextView) view.findViewById(R.id.lot_zalog);
        this.totalText = (TextView) view.findViewById(R.id.lot_comzalog);
        ImageView tt = (ImageView) view.findViewById(R.id.image_lot_torg_type7);

        // The cast requires MainActivity as host; any other activity would throw
        // ClassCastException here.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
           public void onClick(View v){

                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.showAddCardFragment();

            }
        });
        // A load starts each time the view is created, so coming back to this fragment fetches the
        // profile and cards again.
        new ListCardFragment.LoadCardsTask().execute();

        return view;
    }

    /**
     * Fetches the profile and the card list, then rebuilds the adapter and fills the amount
     * labels.
     */
    private class LoadCardsTask extends AsyncTask<Void, Void, List<TaskRecord>> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected List<TaskRecord> doInBackground(Void... params) {
            // Two separate clients make two sequential calls on the worker thread. account is
            // written here and read in onPostExecute on the UI thread.
            account = new UzexApiClient(session.getUserProfile().getToken(),session.getDeviceId()).getProfile(session.getUserProfile().getToken());
            return new UzexApiClient(session.getUserProfile().getToken(),session.getDeviceId()).getCards(session.getUserProfile().getUserId());
        }

        @Override
        protected void onPostExecute( List<TaskRecord> cards) {
            // This replaces the list outright and builds a new adapter.
            ListCardFragment.this.cards = cards;
            // Create the cards list adapter
            setupRecycler();
            dismissProgress();
            dismissProgress();
            // If the profile call returned null, the three labels keep their previous text.
            if (account != null){
                // Year, brand and engine are shown as the balance, deposit and total amounts in UZS.
                balanceText.setText(AmountFormatter.formatAmount(account.getBalance())+ " UZS ");
                depositText.setText(AmountFormatter.formatAmount(account.getDeposit())+ " UZS ");
                totalText.setText(AmountFormatter.formatAmount(account.getTotal())+ " UZS ");
            }
        }
    }

    /**
     * Sends the SMS code for the selected card token to approveCard.
     */
    private class BindCardTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {

            showProgress();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return new UzexApiClient(session.getUserProfile().getToken(),session.getDeviceId()).approveCard(session.getUserProfile().getToken(), smsCode, selectedCardId);
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // On failure, no message is shown and the list is not reloaded; once the list is left
            // there is nothing to reload.
            if (status && isAdded()) {

                // A success is acted on only while the fragment is still attached, since the toast
                // and the reload need its context.
                Toast.makeText(getContext(),"Карта привязана успешно",Toast.LENGTH_SHORT).show();
                dismissProgress();
                // The dialog is closed before the reload because LoadCardsTask opens its own.
                new LoadCardsTask().execute();
            }
            // Runs on every outcome and closes whichever dialog is current.
            dismissProgress();
        }

    }  private class DeleteCardTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
           showProgress();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Deletes the card whose id was saved in cardToDelete when it was swiped away.
            return new UzexApiClient(session.getUserProfile().getToken(),session.getDeviceId()).deleteCard(session.getUserProfile().getToken(), cardToDelete);
        }
        @Override
        protected void onPostExecute(Boolean status) {
            dismissProgress();
            // Only a successful delete reloads; otherwise the swiped card stays out of the list
            // until the next load.
            if (status) {
                new LoadCardsTask().execute();
            }
        }
    }

}
