/*
 * Shows the registration form by putting a NewRegistrationFragment into the container of the
 * shared activity_card_bid layout, with ViewPump wrapping the context.
 */
package uz.uzex.gosnomer.gosnomer.Activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import uz.uzex.gosnomer.gosnomer.Fragments.NewRegistrationFragment;
import uz.uzex.gosnomer.gosnomer.R;

/**
 * Hosts the registration form; finishing it returns to the screen that opened it.
 */
public class RegistrationActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_bid);
        // After a recreation the fragment manager restores the fragment itself, and adding it
        // again would stack a second form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_new, NewRegistrationFragment.newInstance()).commit();
        }
    }
}
