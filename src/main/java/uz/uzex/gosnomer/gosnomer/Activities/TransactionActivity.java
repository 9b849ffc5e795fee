/*
 * Opens the list of account movements by placing a BidNewFragment in the container of the
 * activity_card_bid layout, the same layout the registration screen uses.
 */
package uz.uzex.gosnomer.gosnomer.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import uz.uzex.gosnomer.gosnomer.Fragments.BidNewFragment;
import uz.uzex.gosnomer.gosnomer.R;

/**
 * Hosts a BidNewFragment: the movements of money on the user's account.
 */
public class TransactionActivity extends AppCompatActivity {
    public static Intent newIntent(Context context) {
        // The intent has no extras, so the fragment gets no arguments from here.
        return new Intent(context, TransactionActivity.class);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_bid);
        // This runs only on a first creation. On recreation the fragment manager restores the
        // fragment, and adding it again would show two lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_new, new BidNewFragment()).commit();
        }
    }
}
