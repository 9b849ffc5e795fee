/*
 * Runs the app's main screen: a tab pager of lot lists, and an options menu that leads to the
 * other lists, forms and activities. Screens opened from the menu replace one another in a
 * fragment container and go on the back stack. A back stack listener shows either the container or
 * the tabs, depending on the stack's depth. Sign-in goes through a dialog and a background task
 * that calls the API, stores the user in SessionPrefs and the shared AppSession, and then rebuilds
 * the tabs; sign-out clears the session and also rebuilds them.
 */
package uz.uzex.gosnomer.gosnomer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import uz.uzex.gosnomer.gosnomer.Activities.CardBidActivity;
import uz.uzex.gosnomer.gosnomer.Activities.DealActivity;
import uz.uzex.gosnomer.gosnomer.Activities.RegistrationActivity;
import uz.uzex.gosnomer.gosnomer.Activities.TransactionActivity;
import uz.uzex.gosnomer.gosnomer.Fragments.AddCardFragment;
import uz.uzex.gosnomer.gosnomer.Fragments.BidDealFragment;
import uz.uzex.gosnomer.gosnomer.Fragments.BidsFragment;
import uz.uzex.gosnomer.gosnomer.Fragments.FilterFragment;
import uz.uzex.gosnomer.gosnomer.Fragments.ListCardFragment;
import uz.uzex.gosnomer.gosnomer.Fragments.LotListFragment;
import uz.uzex.gosnomer.gosnomer.Fragments.MessageFragment;
import uz.uzex.gosnomer.gosnomer.Fragments.SampleFragmentPagerAdapter;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.HashUtils;
import uz.uzex.gosnomer.gosnomer.Service.SessionPrefs;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.VehicleDetails;

/**
 * The start: the lot tabs, and a menu that opens every other screen. Other screens open over the
 * tabs in the fragment container, and back returns to the tabs.
 */
public class MainActivity extends AppCompatActivity implements FilterFragment.FilterListener, AddCardFragment.CardBoundListener {
    /**
     * The shared session that holds the user profile and the logged-in flag; the menu, the toolbar
     * subtitle and the sign-in task all read or write it.
     */
    private AppSession session;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View fragmentContainer;
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        session = AppSession.getInstance(this);
        // The flag follows whatever profile AppSession returns here: a profile that has a token
        // counts as signed in.
        session.setLoggedIn(session.getUserProfile().getToken() != null);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.sliding_tabs);
        fragmentContainer = findViewById(R.id.fragment_container_new);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // With an empty back stack only the tabs show, and with one or more entries only
                // the container shows. So each showFragment call hides the tabs, and popping the
                // last entry brings them back.
                boolean tabs = getSupportFragmentManager().getBackStackEntryCount() == 0;
                fragmentContainer.setVisibility(tabs ? View.GONE : View.VISIBLE);
                viewPager.setVisibility(tabs ? View.VISIBLE : View.GONE);
                tabLayout.setVisibility(tabs ? View.VISIBLE : View.GONE);
            }
        });
        showTabs();
    }

    /**
     * Builds the tabs anew, so that their lists load again for the current user.
     */
    private void showTabs() {
        // Popping with a null name and the inclusive flag removes every entry, so the listener
        // shows the tabs again before they are rebuilt.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        viewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager(), this));
        tabLayout.setupWithViewPager(viewPager);
        toolbar.setSubtitle(session.isLoggedIn() ? session.getUserProfile().getUsername() : "Гость");
        // Rebuilds the options menu so that onCreateOptionsMenu switches the sign-in and sign-out
        // items to the new state.
        invalidateOptionsMenu();
    }

    /**
     * Each call replaces the container's fragment and adds a back stack entry, so back returns to
     * the previous screen and, from the first screen, to the tabs.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container_new, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Puts the card form over the current screen; once the card is bound, onCardBound pops it off.
     */
    public void showAddCardFragment() {
        showFragment(AddCardFragment.newInstance());
    }

    @Override
    public void onCardBound() {
        // Pops only the card form's entry, which returns to the screen under it.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onFilterApplied(String filterQuery) {
        // The filtered list opens as a new back stack entry, so back returns from it to the screen
        // that was showing.
        showFragment(LotListFragment.newFilterInstance(filterQuery, true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Exactly one of the two items shows, following the session flag at the time the menu is
        // built; showTabs invalidates the menu so this runs again after each sign-in or sign-out.
        menu.findItem(R.id.menu_sign_in).setVisible(!session.isLoggedIn());
        menu.findItem(R.id.menu_sign_out).setVisible(session.isLoggedIn());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_sign_in) {
            showSignInDialog();
        } else if (id == R.id.menu_sign_out) {
            // The session is cleared and the flag dropped before showTabs, so the subtitle reads
            // as a guest and the menu offers sign-in again.
            session.clear();
            session.setLoggedIn(false);
            showTabs();
        } else if (id == R.id.menu_filter) {
            FilterFragment.newInstance().show(getSupportFragmentManager(), "filter");
        } else if (id == R.id.menu_favourites) {
            showFragment(LotListFragment.newFavoriteInstance(true));
        } else if (id == R.id.menu_top) {
            showFragment(LotListFragment.newTopInstance(true));
        } else if (id == R.id.menu_complete) {
            // The list of completed lots is a plain instance whose arguments are set here to a
            // bundle holding only IS_COMPLETE set to true.
            Fragment fragment = LotListFragment.newInstance();
            Bundle args = new Bundle();
            args.putBoolean("IS_COMPLETE", true);
            fragment.setArguments(args);
            showFragment(fragment);
        } else if (id == R.id.menu_deals) {
            // Deals, transactions, top-up and registration open as separate activities, so back
            // from them returns here without touching the back stack.
            startActivity(DealActivity.newIntent(this));
        } else if (id == R.id.menu_plates) {
            showFragment(new BidDealFragment());
        } else if (id == R.id.menu_movements) {
            showFragment(BidsFragment.newInstance());
        } else if (id == R.id.menu_transactions) {
            startActivity(TransactionActivity.newIntent(this));
        } else if (id == R.id.menu_cards) {
            showFragment(ListCardFragment.newInstance());
        } else if (id == R.id.menu_top_up) {
            startActivity(CardBidActivity.newIntentWithBalance(this, "0", "0", "", "0", true));
        } else if (id == R.id.menu_messages) {
            showFragment(MessageFragment.newInstance());
        } else if (id == R.id.menu_registration) {
            startActivity(new Intent(this, RegistrationActivity.class));
        } else {
            // Items not handled here go to the superclass, and its result tells the system whether
            // the item was handled.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showSignInDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_login, null);
        final EditText login = v.findViewById(R.id.login_field);
        final EditText password = v.findViewById(R.id.password_field);
        new AlertDialog.Builder(this)
                .setTitle("Вход")
                .setView(v)
                .setPositiveButton("Войти", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read when the button is pressed and passed to the task,
                        // which makes the network call off the main thread.
                        new SignInTask().execute(login.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * The inner task holds the activity so it can use the session and rebuild the tabs when done;
     * the annotation silences the lint warning about that reference.
     */
    @SuppressLint("StaticFieldLeak")
    private class SignInTask extends AsyncTask<String, Void, VehicleDetails> {
        private String login, password;

        @Override
        protected VehicleDetails doInBackground(String... params) {
            // The fields keep the login and password for onPostExecute, which needs the raw login
            // to hash the password again.
            login = params[0];
            password = params[1];
            return new UzexApiClient(session.getDeviceId()).login(login, password);
        }

        @Override
        protected void onPostExecute(VehicleDetails user) {
            // A null user covers a non-numeric login, a refusal and an unreachable server alike,
            // so all three show the same message.
            if (user == null) {
                Toast.makeText(MainActivity.this, "Неверный логин или пароль", Toast.LENGTH_SHORT).show();
                return;
            }
            SessionPrefs.setUsername(MainActivity.this, user.getUsername());
            // Long.parseLong can't fail here, because login returns non-null only after the same
            // parse succeeded in its password hash. The stored password is that hash, not the
            // typed text.
            SessionPrefs.setPassword(MainActivity.this, HashUtils.sha256Hex(Long.parseLong(login), password));
            SessionPrefs.setUserId(MainActivity.this, user.getUserId());
            SessionPrefs.setKey(MainActivity.this, user.getToken());
            SessionPrefs.setUserType(MainActivity.this, user.getAccountType());
            // The session gets the profile only after the prefs are written, and then showTabs
            // rebuilds the lists and the menu for the signed-in user.
            session.setUserProfile(user);
            session.setLoggedIn(true);
            showTabs();
        }
    }
}
