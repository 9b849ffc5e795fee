/*
 * Hosts a single BidCardFragment built from bid parameters passed as intent extras. Callers build
 * the intent with one of the two factories. onCreate reads the five extras back, and the fragment
 * is added to fragment_container_new only on a fresh start.
 */
package uz.uzex.gosnomer.gosnomer.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import uz.uzex.gosnomer.gosnomer.Fragments.BidCardFragment;
import uz.uzex.gosnomer.gosnomer.R;

public class CardBidActivity extends AppCompatActivity {
    private String nextPrice, lotId, priceFor;
    /**
     * onCreate replaces this with the IS_FULL extra, so the default holds only until then; a
     * missing extra leaves it null.
     */
    private String isFull = "0";
    private Boolean isAddBalance = false;

    /**
     * Takes priceFor before nextPrice, unlike the fragment factory. IS_ADD_BALANCE is always false
     * here, which is the only difference from newIntentWithBalance.
     */
    public static Intent newIntent(Context context, String priceFor, String nextPrice, String lotId, String isFull) {
        Intent intent = new Intent(context, CardBidActivity.class);
        intent.putExtra("NEXT_PRICE", nextPrice);
        intent.putExtra("LOT_ID", lotId);
        intent.putExtra("PRICE_FOR", priceFor);
        intent.putExtra("IS_FULL", isFull);
        intent.putExtra("IS_ADD_BALANCE", false);
        return intent;
    }

    public static Intent newIntentWithBalance(Context context, String priceFor, String nextPrice, String lotId, String isFull, boolean isAdd) {
        Intent intent = new Intent(context, CardBidActivity.class);
        intent.putExtra("NEXT_PRICE", nextPrice);
        intent.putExtra("LOT_ID", lotId);
        intent.putExtra("PRICE_FOR", priceFor);
        intent.putExtra("IS_FULL", isFull);
        intent.putExtra("IS_ADD_BALANCE", isAdd);
        return intent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump interceptors, such as the Calligraphy font one,
        // act on the views this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_bid);
        nextPrice = getIntent().getStringExtra("NEXT_PRICE");
        lotId = getIntent().getStringExtra("LOT_ID");
        priceFor = getIntent().getStringExtra("PRICE_FOR");
        isFull = getIntent().getStringExtra("IS_FULL");
        // Defaults to false when the extra is absent, for example when the intent was not built by
        // either factory.
        isAddBalance = getIntent().getBooleanExtra("IS_ADD_BALANCE", false);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = BidCardFragment.newInstance(nextPrice, lotId, priceFor, isFull, isAddBalance);
        // After recreation the fragment manager has restored the fragment already.
        if (savedInstanceState == null)
            fm.beginTransaction().add(R.id.fragment_container_new, fragment).commit();
    }
}
