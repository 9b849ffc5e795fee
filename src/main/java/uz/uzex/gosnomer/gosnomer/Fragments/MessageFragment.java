/*
 * Lists the user's messages and opens one in a dialog when it is tapped. onCreateView starts
 * LoadMessagesTask, which fetches the list through UzexApiClient, stores it in messages and
 * attaches a fresh MessageAdapter. A tap stores the message's id in selectedMessageId and runs
 * LoadMessageTask. That task fetches the single message by that id and shows it in an AlertDialog
 * if the fragment is still attached. Both tasks show the progress dialog first and dismiss it when
 * they finish.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.ServiceRecord;

public class MessageFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private AppSession session;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Written by a tap and read by LoadMessageTask on its background thread; only the id from the
     * latest tap is held.
     */
    private int selectedMessageId;
    /**
     * Starts empty so the adapter counts zero before the first load. Each list result replaces it.
     */
    private List<ServiceRecord> messages = new ArrayList<>();
    private MessageAdapter messageAdapter;
    private TextView titleView;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showMessageDialog(ServiceRecord message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(message.getHeader());
        // The concatenation always yields a String, so a null text appears as "null".
        alertDialogBuilder.setMessage(message.getText() + "");
        alertDialogBuilder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
    }

    private void setupAdapter() {
        messageAdapter = new MessageAdapter();
        recyclerView.setAdapter(messageAdapter);
    }

    private void showProgress() {
        // Each call builds a new dialog and overwrites the field, so dismissProgress reaches only
        // the most recent one.
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Выполняется запрос...");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void showEmptyDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Информация");
        alertDialogBuilder.setMessage("К сожалению в данный момент у вас нет сообщений");
        alertDialogBuilder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
    }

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

        session = AppSession.getInstance(getContext());

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        titleView = (TextView) v.findViewById(R.id.textViewLotTitle);
        // The lot list layout is reused here with a different title.
        titleView.setText("Ваши сообщения");

        progressBar = (ProgressBar) v.findViewById(R.id.progressBarOff);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorUzExP, R.color.colorUzExS);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The bar is made visible here and again in onPreExecute; onPostExecute sets it to
                // INVISIBLE.
                progressBar.setVisibility(View.VISIBLE);
                new LoadMessagesTask().execute();
            }
        });

        // The list loads every time the view is created.
        new LoadMessagesTask().execute();
        return v;
    }

    private class LoadMessagesTask extends AsyncTask<Void, Void, List<ServiceRecord>> {

        @Override
        protected void onPreExecute() {
            showProgress();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<ServiceRecord> doInBackground(Void... params) {
            // Runs off the main thread with a client built from the session's token and device id.
            return new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId()).getMessages();
        }

        @Override
        protected void onPostExecute(List<ServiceRecord> result) {
            messages = result;
            // The empty dialog is shown before the progress dialog is dismissed, while the screen
            // is still shown. A null result throws here.
            if (messages.size() == 0 && isAdded()) {
                showEmptyDialog();
            }
            dismissProgress();
            // Stops both indicators and attaches a new adapter over the list just stored.
            if (progressBar != null && swipeRefresh != null) {
                progressBar.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(false);
                setupAdapter();
            }
        }
    }


    private class LoadMessageTask extends AsyncTask<Void, Void, ServiceRecord> {

        @Override
        protected void onPreExecute() {
            showProgress();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ServiceRecord doInBackground(Void... params) {
            // The id travels as text, so String.valueOf converts the int from getId.
            return new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId()).getMessage(String.valueOf(selectedMessageId));
        }

        @Override
        protected void onPostExecute(ServiceRecord result) {
            // The list is not reloaded afterwards, so the opened icon set on tap stays until the
            // next refresh.
            dismissProgress();
            if (progressBar != null && swipeRefresh != null) {
              progressBar.setVisibility(View.INVISIBLE);
              swipeRefresh.setRefreshing(false);
              // Skipped when the fragment is detached, because the dialog is built from the
              // fragment's context.
              if (isAdded()) showMessageDialog(result);
            }
        }
    }

    private class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView text;
        private ImageView icon;
        private ServiceRecord message;
        private TextView header;
        private TextView date;

        public MessageViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            text = (TextView) itemView.findViewById(R.id.message_text_id);
            icon = (ImageView) itemView.findViewById(R.id.ic_message);
            header = (TextView) itemView.findViewById(R.id.message_header);
            date = (TextView) itemView.findViewById(R.id.message_date);
        }

        public void bind(ServiceRecord message) {
            this.message = message;
            // This text view shows the message id, not its body.
            this.text.setText(message.getId() + "");
            // Only read values 1 and 0 change the icon. Any other value keeps whatever icon a
            // recycled holder had before.
            if (message.getRead() == 1) {
                icon.setImageResource(R.drawable.ic_message_open);
            }
            if (message.getRead() == 0) {
                icon.setImageResource(R.drawable.ic_message_close);
            }

            header.setText(message.getHeader());
            date.setText(message.getFormattedDate());
        }

        @Override
        public void onClick(View view) {
            // The message's id is kept. The icon switches to opened
            // immediately, before the server responds.
            selectedMessageId = message.getId();
            icon.setImageResource(R.drawable.ic_message_open);
            new LoadMessageTask().execute();
        }
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            // Each bind reads the current messages field.
            ServiceRecord message = messages.get(position);
            holder.bind(message);
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_message, parent, false);
            return new MessageViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
