package uz.uzex.gosnomer.gosnomer.creditcardview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import uz.uzex.gosnomer.gosnomer.R;

/**
 * A bank card drawn from credit_card_view.xml: a name line, the number, the holder and the expiry
 * date over the card's background.
 */
public class CreditCardView extends FrameLayout {
    /**
     * The holder line.
     */
    public TextView inputField;
    /**
     * The view that carries the card's background.
     */
    public View cardLayout;

    private final TextView nameView, numberView, expiryView;
    private String cardNumber = "";
    private int numberFormat;

    public CreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view before the lookups, so credit_card_view must hold
        // all five ids.
        inflate(context, R.layout.credit_card_view, this);
        cardLayout = findViewById(R.id.card_layout);
        nameView = findViewById(R.id.card_name);
        numberView = findViewById(R.id.card_number);
        expiryView = findViewById(R.id.card_expiry);
        inputField = findViewById(R.id.card_holder);
    }

    public void setCardName(String name) {
        nameView.setText(name);
    }

    public void setCardNumber(String number) {
        // Null becomes "", so showNumber can strip spaces without a null check.
        cardNumber = number == null ? "" : number;
        showNumber();
    }

    /**
     * 1 shows only the last four digits, as "**** **** **** 1234"; any other value shows the number
     * as given.
     */
    public void setCardNumberFormat(int format) {
        numberFormat = format;
        // Both setters redraw, so the number and the format may be set in either order.
        showNumber();
    }

    private void showNumber() {
        // Spaces are dropped only to count the digits: "4111 1111 1111 1234" has 16 and shows
        // "**** **** **** 1234". Four digits or fewer are shown as given, even with format 1.
        String digits = cardNumber.replace(" ", "");
        if (numberFormat == 1 && digits.length() > 4) {
            numberView.setText("**** **** **** " + digits.substring(digits.length() - 4));
        } else {
            numberView.setText(cardNumber);
        }
    }

    public void setExpiryDate(String date) {
        expiryView.setText(date);
    }

    public void setCardNameTextColor(int color) {
        nameView.setTextColor(color);
    }

    public void setCardNumberTextColor(int color) {
        numberView.setTextColor(color);
    }

    public void setValidTillTextColor(int color) {
        expiryView.setTextColor(color);
    }

    public void setCardBackBackground(@DrawableRes int drawable) {
        cardLayout.setBackgroundResource(drawable);
    }

    /**
     * The card's texts are shown, never typed into, so there is nothing to switch.
     */
    public void setIsEditable(boolean editable) {
    }
}
