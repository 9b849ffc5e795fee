/*
 * Runs a two-step card-binding form. The user types a card number, expiry, phone and holder name,
 * and watchers space or slash the text while mirroring it onto a CreditCardView preview. A palette
 * choice sets colorIndex and the card's back image. submitCard packs the inputs into a TaskRecord,
 * and AddCardTask sends it through UzexApiClient.addCard, which returns a card token. The token
 * opens an SMS dialog, and BindCardTask sends the entered code with that token to approveCard. On
 * success the host activity, which must implement CardBoundListener, is told through onCardBound.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import carbon.widget.Button;

import com.thebluealliance.spectrum.SpectrumPalette;

import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.model.TaskRecord;
import uz.uzex.gosnomer.gosnomer.creditcardview.CreditCardView;

public class AddCardFragment extends Fragment implements SpectrumPalette.OnColorSelectedListener {

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so it is only usable while
     * the fragment is added.
     */
    private CardBoundListener listener;
    /**
     * Each task's onPreExecute creates a new dialog here, and dismissProgress closes whichever one
     * was created last.
     */
    private ProgressDialog progressDialog;

    private EditText cardNumberInput, expiryInput, nameInput, phoneInput;
    private Button colorButton;
    private SpectrumPalette colorPalette;

    CreditCardView cardView;

    private AppSession session;
    /**
     * Text length seen on the previous card-number watcher pass. Comparing it with the current
     * length tells typing apart from deleting.
     */
    int cardNumberLength = 0;
    /**
     * Previous phone-field length, used the same way as cardNumberLength.
     */
    int phoneLength = 0;
    /**
     * Starts at 1, the index of the first palette colour, so a user who never picks a colour
     * submits 1.
     */
    int colorIndex = 1;
    /**
     * Filled from the SMS dialog just before BindCardTask reads it on its worker thread.
     */
    public String smsCode;
    /**
     * Card token returned by AddCardTask. BindCardTask sends this field rather than the token
     * argument passed to bindCard.
     */
    private String cardToken;

    private TaskRecord cardInfo;
    private EditText smsInput;
    /**
     * Marks that the expiry watcher just appended "/" at two characters. This keeps a backspace
     * over the slash from re-adding it at once.
     */
    boolean slashInserted=false;


    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * OK copies the typed code into smsCode and then starts binding. Cancel and back only close
     * the dialog, and no approval request is sent.
     */
    private void showSmsDialog(final String token) {
        LayoutInflater inflater;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.sms_dialog, null);

        smsInput = (EditText) v.findViewById(R.id.edit_sms);

        builder.setView(v);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Toast.makeText(getActivity(), "Проверка...", Toast.LENGTH_LONG).show();
                smsCode = smsInput.getText().toString();
                bindCard(token);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    public static AddCardFragment newInstance() {
        AddCardFragment fragment = new AddCardFragment();
        return fragment;
    }

    /**
     * Uses the fragment's context, so it is only called from task callbacks that run while the
     * fragment is attached.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Выполняется запрос...");
        progressDialog.show();
    }

    /**
     * Spaces are stripped from the card number and phone before sending. For example, "8600 1234
     * 5678 9012" becomes "8600123456789012".
     */
    public void submitCard() {

        TaskRecord record = new TaskRecord();
        record.setNumber(cardNumberInput.getText().toString().replace(" ", ""));
        // The expiry is split on "/". "12/25" gives month "12" and year "25". Input without a
        // slash, such as "12", leaves month and year unset on the record.
        String[] expiry = expiryInput.getText().toString().split("/");
        if (expiry.length > 1) {
            record.setExpiryMonth(expiry[0]);
            record.setExpiryYear(expiry[1]);
        }
        // The phone value has its spaces removed before it is handed to noOpString.
        record.noOpString(phoneInput.getText().toString().replace(" ", ""));
        record.setHolder(nameInput.getText().toString());
        record.setColorIndex(colorIndex);

        // Stored in a field because AddCardTask takes no parameters and reads cardInfo in
        // doInBackground.
        cardInfo = record;

        (new AddCardTask()).execute();

    }

    @Override
    public void onColorSelected(@ColorInt int rgb) {
        Integer.toHexString(rgb);
        // The ARGB value is formatted as eight hex digits and uppercased, then compared with five
        // fixed palette values. Each match sets colorIndex 1 to 5 and the matching back drawable.
        // Any other colour leaves both unchanged.
        if (Integer.toHexString(rgb).toUpperCase().equals("FFF082DF")) {
            colorIndex = 1;
            cardView.setCardBackBackground(R.drawable.red);
        }
        if (Integer.toHexString(rgb).toUpperCase().equals("FFC082F0")) {
            colorIndex = 2;
            cardView.setCardBackBackground(R.drawable.violet);
        }
        if (Integer.toHexString(rgb).toUpperCase().equals("FF82C8F0")) {
            colorIndex = 3;
            cardView.setCardBackBackground(R.drawable.cardbackground_world);
        }
        if (Integer.toHexString(rgb).toUpperCase().equals("FFD0BF07")) {
            colorIndex = 4;
            cardView.setCardBackBackground(R.drawable.yellow);
        }
        if (Integer.toHexString(rgb).toUpperCase().equals("FF82F0B6")) {
            colorIndex = 5;
            cardView.setCardBackBackground(R.drawable.green);
        }
    }

    private class AddCardTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            UzexApiClient api = new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId());
            // A non-null result is the token for the new card. Null means the server refused it.
            return api.addCard(session.getUserProfile().getToken(), cardInfo);
        }

        @Override
        protected void onPostExecute(final String result) {
            dismissProgress();
            // The dialog is dismissed first, so a reply that arrives after the form is left still
            // closes it. The UI work is then skipped.
            if (!isAdded()) return;
            if (result != null) {

                cardToken = result;
                // The token is kept in cardToken for BindCardTask and also passed to the dialog.
                showSmsDialog(result);

            } else {
                Toast.makeText(getContext(), "Произошла ошибка добавления. Пожалуйста перепроверьте данные и затем попробуйте еще раз. Убедитесь, что данная карта еще не добавлена.",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    public void bindCard(String token) {
        (new BindCardTask()).execute();
    }

    private class BindCardTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            UzexApiClient api = new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId());
            // Sends the SMS code and card token from the fields, both set on the main thread
            // before this task starts.
            return api.approveCard(session.getUserProfile().getToken(), smsCode, cardToken);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            dismissProgress();
            // false shows nothing, and neither does a reply that comes once the form is left.
            if (!isAdded()) return;
            if (result) {
                Toast.makeText(getContext(), "Карта привязана успешно", Toast.LENGTH_SHORT).show();

                // listener is non-null here because isAdded was checked above and it is only
                // cleared in onDetach.
                listener.onCardBound();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host activity must implement CardBoundListener, or this cast throws
        // ClassCastException when the fragment attaches.
        this.listener = (CardBoundListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_card, container, false);

        cardView = (CreditCardView) v.findViewById(R.id.card2);

        colorPalette = (SpectrumPalette) v.findViewById(R.id.palette);
        // The palette reports picks to onColorSelected on this fragment.
        colorPalette.setOnColorSelectedListener(this);

        // Assigned before any task can start, since every task reads the session on a background
        // thread.
        session = AppSession.getInstance(getContext());

        cardNumberInput = (EditText) v.findViewById(R.id.editCardNumber);
        phoneInput = (EditText) v.findViewById(R.id.editCardPhone);
        expiryInput = (EditText) v.findViewById(R.id.editCardDate);
        nameInput = (EditText) v.findViewById(R.id.editCardName);

        colorButton = (Button) v.findViewById(R.id.button_color);

        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCard();
            }
        });

        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //удаление и вставка пробелов при изменении длины
                //удаление пробелов (при изменении строки)
                if ((cardNumberLength <= cardNumberInput.getText().toString().length()) && ((cardNumberInput.getText().toString().length() == 4) || (cardNumberInput.getText().toString().length() == 9) || (cardNumberInput.getText().toString().length() == 14))) {
                    cardNumberInput.setText(cardNumberInput.getText().toString() + " ");
                    int pos = cardNumberInput.getText().length();
                    cardNumberInput.setSelection(pos);
                } else if ((cardNumberLength >= cardNumberInput.getText().toString().length()) && ((cardNumberInput.getText().toString().length() == 4) || (cardNumberInput.getText().toString().length() == 9) || (cardNumberInput.getText().toString().length() == 14))) {
                    cardNumberInput.setText(cardNumberInput.getText().toString().substring(0, cardNumberInput.getText().toString().length() - 1));
                    int pos = cardNumberInput.getText().length();
                    cardNumberInput.setSelection(pos);
                }
                cardNumberLength = cardNumberInput.getText().toString().length();
                // Sixteen digits plus three spaces make 19 characters. Below that the text is red;
                // at 19 it turns green and focus moves to the expiry field.
                if (cardNumberLength < 19) {
                    cardNumberInput.setTextColor(getResources().getColor(R.color.exarid_red));
                } else {
                    cardNumberInput.setTextColor(getResources().getColor(R.color.exarid_green));
                    expiryInput.requestFocus();
                }
                // Every change is mirrored onto the card preview, spaces included.
                cardView.setCardNumber(cardNumberInput.getText().toString());
            }
        });

        expiryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //вставка косой черты после двух символов
                if (!(expiryInput.length() == 2)) {

                } else if (!slashInserted) {
                    String str = expiryInput.getText().toString();
                    expiryInput.setText(str + "/");
                    slashInserted = true;
                    expiryInput.setSelection(3);
                }

                //сброс метки
                if (!(expiryInput.length() == 2)) {

                } else if (slashInserted) {
                    slashInserted = false;
                }
                // "MM/YY" is five characters; at five the field turns green and focus moves to the
                // name field.
                if (expiryInput.length() < 5) {
                    expiryInput.setTextColor(getResources().getColor(R.color.exarid_red));
                } else {
                    expiryInput.setTextColor(getResources().getColor(R.color.exarid_green));
                    nameInput.requestFocus();
                }
                cardView.setExpiryDate(expiryInput.getText().toString());
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The phone is grouped 3-2-3-2-2, with a space added at lengths 3, 6, 10 and 13
                // while typing. Twelve digits and four spaces give 16 characters.
                if (
                        (phoneLength <= phoneInput.getText().toString().length()) &&
                                (
                                        (phoneInput.getText().toString().length() == 3) ||
                                                (phoneInput.getText().toString().length() == 6) ||
                                                (phoneInput.getText().toString().length() == 10) ||
                                                (phoneInput.getText().toString().length() == 13))) {
                    phoneInput.setText(phoneInput.getText().toString() + " ");
                    int pos = phoneInput.getText().length();
                    phoneInput.setSelection(pos);
                } else if
                        (
                        (phoneLength >= phoneInput.getText().toString().length()) &&
                                (
                                        (phoneInput.getText().toString().length() == 3) ||
                                                (phoneInput.getText().toString().length() == 6) ||
                                                (phoneInput.getText().toString().length() == 10) ||
                                                (phoneInput.getText().toString().length() == 13))) {
                    // When the text shrinks to a grouping length, the last character is removed,
                    // the same as in the card-number watcher.
                    phoneInput.setText(phoneInput.getText().toString().substring(0, phoneInput.getText().toString().length() - 1));
                    int pos = phoneInput.getText().length();
                    phoneInput.setSelection(pos);
                }
                phoneLength = phoneInput.getText().toString().length();
                // At the full 16 characters the field turns green and focus jumps to the name
                // field.
                if (phoneLength < 16) {
                    phoneInput.setTextColor(getResources().getColor(R.color.exarid_red));
                } else {
                    phoneInput.setTextColor(getResources().getColor(R.color.exarid_green));
                    nameInput.requestFocus();
                }
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The holder name has no formatting or validation; it is only copied to the
                // preview.
                cardView.setCardName(nameInput.getText().toString());
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches an activity the fragment has left; the isAdded checks in
        // the tasks rely on this.
        this.listener = null;
    }

    /**
     * Implemented by the host activity, which gets onCardBound only after approveCard returns
     * true.
     */
    public interface CardBoundListener {
        void onCardBound();
    }
}
