/*
 * Lets the user check or type the SMS code and hands it back to the caller. A caller builds the
 * intent with newIntent, starts it for a result and reads the code from the result intent.
 */
package uz.uzex.gosnomer.gosnomer.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import uz.uzex.gosnomer.gosnomer.R;

/**
 * Asks for the SMS code sent to a phone. Returns RESULT_OK with the code in the extra "CODE", or
 * RESULT_CANCELED when the user goes back.
 */
public class SmsActivity extends AppCompatActivity {
    /**
     * Both extras are read in onCreate. The phone goes into the prompt after the +998 prefix, and
     * the code prefills the field, so a null code leaves the field empty.
     */
    public static Intent newIntent(Context context, String phone, String code) {
        Intent intent = new Intent(context, SmsActivity.class);
        intent.putExtra("PHONE", phone);
        intent.putExtra("CODE", code);
        return intent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        final EditText codeField = findViewById(R.id.sms_code);
        codeField.setText(getIntent().getStringExtra("CODE"));
        ((TextView) findViewById(R.id.sms_phone)).setText("Код отправлен на номер +998" + getIntent().getStringExtra("PHONE"));
        findViewById(R.id.sms_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field's current text is returned, so any edit by the user replaces the code
                // passed in.
                setResult(RESULT_OK, new Intent().putExtra("CODE", codeField.getText().toString()));
                finish();
            }
        });
    }
}
