/*
 * Fetches the signed-in user's account profile and balance and shows them on a read-only screen.
 * Each time the view is created, onCreateView binds the text views, reads the shared AppSession
 * and starts a LoadAccountTask. That task calls UzexApiClient.getProfile off the main thread. Its
 * result is stored in account and copied into the views by showAccount.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AmountFormatter;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.model.VehicleInfo;

public class AccountFragment extends Fragment {

    /**
     * Bound in onCreateView before the task starts, so they exist when showAccount writes to them.
     */
    private TextView cardSum, accountName, passport, region, district, address, index, phone, email;

    /**
     * Holds the latest profile returned by LoadAccountTask; it is null until the first request
     * completes.
     */
    private VehicleInfo account;

    private AppSession session;

    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        return fragment;
    }

    private void showAccount() {
        // Called only from onPostExecute, on the main thread, after account is set.
        cardSum.setText(AmountFormatter.formatAmount(account.getBalance()) + " SUM");
        accountName.setText(account.getName());
        passport.setText(account.getPassport());
        region.setText(account.getRegion());
        district.setText(account.getDistrict());
        address.setText(account.getAddress());
        index.setText(account.getIndex());
        phone.setText(account.getPhone());
        email.setText(account.getEmail());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account, container, false);

        cardSum = (TextView) v.findViewById(R.id.card_sum);
        accountName = (TextView) v.findViewById(R.id.acc_name);
        passport = (TextView) v.findViewById(R.id.acc_passport);
        region = (TextView) v.findViewById(R.id.acc_region);
        district = (TextView) v.findViewById(R.id.acc_district);
        address = (TextView) v.findViewById(R.id.acc_address);
        index = (TextView) v.findViewById(R.id.acc_index);
        phone = (TextView) v.findViewById(R.id.acc_phone);
        email = (TextView) v.findViewById(R.id.acc_email);

        // The session has to be assigned before the task runs, because doInBackground reads it on
        // the worker thread.
        session = AppSession.getInstance(getContext());

        (new LoadAccountTask()).execute();

        return v;
    }

    /**
     * Runs the account request off the main thread. A refused request gives an empty account.
     */
    private class LoadAccountTask extends AsyncTask<Void, Void, VehicleInfo> {
        @Override
        protected VehicleInfo doInBackground(Void... params) {
            // The session is read on the background thread; without a signed-in user the token is
            // null and the server refuses.
            UzexApiClient api = new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId());
            // The same session token goes both to the client constructor and to getProfile, and a
            // new client is built for each load.
            return api.getProfile(session.getUserProfile().getToken());
        }

        @Override
        protected void onPostExecute(final VehicleInfo result) {
            // Stored first, because showAccount reads the field rather than taking the result as a
            // parameter.
            account = result;
            showAccount();
        }
    }
}
