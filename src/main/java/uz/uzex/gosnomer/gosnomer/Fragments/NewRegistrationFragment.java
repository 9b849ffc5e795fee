/*
 * Runs a registration screen that collects account, personal, passport, region and phone data,
 * checks and formats the fields as the user types, and sends them through UzexApiClient on
 * background AsyncTasks. On creation it loads region filter data, which feeds two RecyclerViews
 * through RegionAdapter and RHolder: picking a region rebuilds the district list from that region,
 * and tapping the region or district field slides its list open or shut. The login button
 * validates a subset of fields, sends an SMS code and starts SmsActivity for a result; a
 * successful result stores the code, rebuilds the registration object and runs LoadUserTask, whose
 * answer refills the form. The second button validates the whole form and posts it through
 * RegisterTask. The tasks, clicks and callbacks share state through registration, regionData,
 * selectedRegion and selectedDistrict, so regionData must have loaded before the lists or fillForm
 * can run.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.Activities.SmsActivity;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.District;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.ExpandableDistAdapter;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.ExpandableFruitAdapter;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.FilterData;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.Region;
import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.RegistrationInfo;

/**
 * Both listener interfaces only record the chosen region or district in selectedRegion and
 * selectedDistrict. The RHolder click path does the same and also updates the field text and the
 * lists.
 */
public class NewRegistrationFragment extends Fragment implements ExpandableFruitAdapter.DistrictSelectListener, ExpandableDistAdapter.RegionSelectListener {

    /**
     * onRegionSelected collapses this expandable adapter. The local RegionAdapter variables named
     * distAdapter in showRegion and showRegionList shadow this field and do not assign it.
     */
    private ExpandableDistAdapter distAdapter;
    /**
     * showProgress replaces this with a new dialog on each call, so hideProgress can dismiss only
     * the most recently shown one.
     */
    private ProgressDialog progressDialog;
    /**
     * Hidden in onCreateView and made visible by LoadUserTask after the passport lookup, which
     * also hides cardView.
     */
    private CardView resultCard;
    private CardView cardView;
    /**
     * The value 2 selects the individual-person checks in validateForm and moves focus to the
     * passport field once the INN is complete. Any other value uses the legal-entity checks and
     * moves focus to the firm name instead.
     */
    private int registrationType = 2;
    /**
     * Set in onCreate, before onCreateView starts any task. Every task reads the device id from
     * it, and two of them also read the user profile token.
     */
    private AppSession appServices;
    /**
     * Rebuilt from the form by fillRegistrationData, replaced with the LoadUserTask result, and
     * read by fillForm and RegisterTask.
     */
    private RegistrationInfo registration;
    /**
     * Stays null until LoadRegionsTask finishes. getRegionsWithDistricts and fillForm dereference
     * it, so neither may run before the regions arrive.
     */
    private FilterData regionData;
    /**
     * Set by a region row click, by onRegionSelected or by fillForm. In district mode,
     * RegionAdapter reads its district list for both the item count and binding.
     */
    private Region selectedRegion;
    /**
     * Choosing a different region does not clear this, so a district picked under an earlier
     * region stays selected until another district is chosen.
     */
    private District selectedDistrict;
    /**
     * buildErrorText and LoadUserTask read this instance. Each getter that returns non-null here
     * counts as an error entry or a status flag.
     */
    private RegistrationInfo userInfo = new RegistrationInfo();

    private Button loginButton;
    private Button login2Button;
    private Button ofertaButton;
    private CheckBox checkBox;
    private EditText loginField;
    private EditText passwordField;
    private EditText secPasswordField;
    private EditText emailField;
    private EditText nameField;
    private EditText familyField;
    private EditText surnameField;
    private EditText innField;
    private EditText passNumField;
    private EditText firmNameField;
    private EditText passportDateField;
    private EditText guvdField;
    private EditText districtField;
    private EditText birthDateField;
    private EditText addressField;
    private EditText indexField;
    private EditText phoneField;
    private EditText regionField;
    private ImageView loginIcon;
    private ImageView passwordIcon;
    private ImageView secPasswordIcon;
    private ImageView emailIcon;
    private ImageView familyIcon;
    private ImageView nameIcon;
    private ImageView surnameIcon;
    private ImageView innIcon;
    private ImageView passNumIcon;
    private ImageView passportDateIcon;
    private ImageView guvdIcon;
    private ImageView birthDateIcon;
    private ImageView addressIcon;
    private ImageView indexIcon;
    private ImageView phoneIcon;
    private ImageView firmNameIcon;
    /**
     * Region list under regionField, shown in region mode by showRegionList and toggled by
     * toggleRegionList.
     */
    private RecyclerView distRecycler;
    /**
     * District list under districtField. showRegion refills it each time a region is shown.
     */
    private RecyclerView distRecycler2;
    /**
     * Both flags are cleared when their hide animation ends. No branch here reads them; visibility
     * is decided with isShown().
     */
    private boolean distShown;
    private boolean dist2Shown;
    /**
     * Stays empty until SmsActivity returns a CODE extra. fillRegistrationData then copies it into
     * the registration.
     */
    private String smsCode = "";

    public NewRegistrationFragment() {
    }

    /**
     * Copies the server-filled registration back into the form. Passport issue and birth dates
     * have '-' replaced by '.', so "YYYY-MM-DD" is shown as "YYYY.MM.DD". It then selects the
     * region and district whose ids match.
     */
    private void fillForm() {
        nameField.setText(registration.getFirstName());
        familyField.setText(registration.getFamilyName());
        surnameField.setText(registration.getSurname());
        innField.setText(registration.getInn());
        passportDateField.setText(registration.getIssueDate().replaceAll("-", "."));
        guvdField.setText(registration.getIssuer());
        birthDateField.setText(registration.getBirthDate().replaceAll("-", "."));
        addressField.setText(registration.getAddress());
        Region currentRegion = null;
        District currentDistrict = null;
        List<Region> regions = regionData.getRegions();

        // This loop does not break, so if several regions share the id the last one wins, and
        // showRegion runs once for each match.
        for (Region region : regions) {
            if (region.getId() == registration.getRegionId()) {
                showRegion(region);
                currentRegion = region;
                selectedRegion = region;
            }
        }

        // With no matching region, the method stops here and selectedRegion and selectedDistrict
        // keep their earlier values.
        if (currentRegion == null) return;

        // Is populated at this point because the showRegion call above runs
        // getRegionsWithDistricts, which attaches districts to every region in regionData.
        List<District> districts = currentRegion.getDistricts();

        // Takes the first district whose id equals the registration's districtId. If none matches,
        // the method returns before changing selectedDistrict.
        for (District district : districts) {
            if (district.getId() == registration.getDistrictId()) {
                currentDistrict = district;
                break;
            }
        }

        if (currentDistrict == null) return;

        selectedDistrict = currentDistrict;

        showDistrict(currentDistrict);
    }

    /**
     * Shows a long toast on a red card with a close icon. It needs an attached activity, because
     * it calls getActivity().getApplicationContext().
     */
    private void showError(String error) { //toast
        Toast toast = new Toast(getActivity().getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        // Inflated without a parent because the toast owns the view. R.id.message, icon and
        // parent_view must exist in toast_icon_text.
        View view = getLayoutInflater().inflate(R.layout.toast_icon_text, null);
        ((TextView) view.findViewById(R.id.message)).setText(error);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_close);
        ((CardView) view.findViewById(R.id.parent_view)).setCardBackgroundColor(getResources().getColor(R.color.red_600));
        toast.setView(view);
        toast.show();
    }

    /**
     * Every non-null field in userInfo is appended as its own line, and the related icon or label
     * is colored red. getPassport is checked twice, so its text appears twice.
     */
    private String buildErrorText() {
        // Icons are recolored red here but never reset to green, so a later call with fewer errors
        // leaves earlier red icons in place.
        StringBuilder sb = new StringBuilder();
        if (userInfo != null) {
            if (userInfo.getLogin() != null) {
                loginIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getLogin());
                // Below API 19 no separator is added, so the entries run together on a single
                // line.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getPassport() != null) {
                passNumIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                // A passport error also reddens the password-confirmation icon, so both passport
                // and secPassword icons turn red.
                secPasswordIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getPassport());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getEmail() != null) {
                emailIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getEmail());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getFamilyName() != null) {
                familyIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getFamilyName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getFirstName() != null) {
                nameIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getFirstName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getSurname() != null) {
                surnameIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getSurname());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getInn() != null) {
                innIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getInn());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getPassport() != null) {
                passNumIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getPassport());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getIssueDate() != null) {
                passportDateIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getIssueDate());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getIssuer() != null) {
                guvdIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getIssuer());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getBirthDate() != null) {
                birthDateIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getBirthDate());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            // District and region have no icon, so their field text is reddened instead, the same
            // way validateForm marks them.
            if (userInfo.getDistrictError() != null) {
                districtField.setTextColor(getResources().getColor(R.color.red_800));
                sb.append(userInfo.getDistrictError());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getRegionError() != null) {
                regionField.setTextColor(getResources().getColor(R.color.red_800));
                sb.append(userInfo.getRegionError());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getAddress() != null) {
                addressIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getAddress());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }

            if (userInfo.getPhone() != null) {
                phoneIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                sb.append(userInfo.getPhone());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    sb.append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    /**
     * Same custom toast as showError, but on a blue card with an outline icon, used for neutral
     * notices.
     */
    private void showInfo(String message) { //toast
        Toast toast = new Toast(getActivity().getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        View view = getLayoutInflater().inflate(R.layout.toast_icon_text, null);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_error_outline);
        ((CardView) view.findViewById(R.id.parent_view)).setCardBackgroundColor(getResources().getColor(R.color.blue_500));
        toast.setView(view);
        toast.show();
    }

    /**
     * Updates only the visible text; callers set selectedDistrict themselves.
     */
    private void showDistrict(District district) {
        districtField.setText(district.getName());
    }

    /**
     * Writes the region name, then installs a district-mode adapter on distRecycler2, so opening
     * the district list afterwards shows this region's districts.
     */
    private void showRegion(Region region) {
        regionField.setText(region.getName());

        // In district mode the adapter ignores this list and reads selectedRegion.getDistricts().
        // The call still matters because getRegionsWithDistricts sets the district list on each
        // region.
        RegionAdapter distAdapter =
                new NewRegistrationFragment.RegionAdapter(getRegionsWithDistricts(), false);
        distRecycler2.setAdapter(distAdapter);

    }

    /**
     * Plays slide_down on the view, used when opening the region list after it has been made
     * VISIBLE.
     */
    public void slideDown(Context context, View view) {

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_down);

        if (animation != null) {

            // reset followed by clearAnimation restarts the slide from its first frame, even if
            // the previous one was still running.
            animation.reset();

            if (view != null) {

                view.clearAnimation();

                view.startAnimation(animation);

            }

        }

    }

    /**
     * The null check covers calls made before any showProgress.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The view argument is not read; this always toggles distRecycler.
     */
    public void toggleRegionList(View view) {
        // isShown() is true only while the list and all its ancestors are visible. During a
        // slide-up it is still VISIBLE, so a second tap starts another slide-up rather than an
        // opening.
        if (distRecycler.isShown()) {

            slideUpHideRegions(getContext(), distRecycler);


        } else {
            // Visibility is set before the animation starts, because an animation on a GONE view
            // would not be drawn.
            distRecycler.setVisibility(View.VISIBLE);
            slideDown(getContext(), distRecycler);
        }
    }

    /**
     * Checks the fields needed before the SMS step. Each failed field gets a red icon, but passing
     * fields are not turned green.
     */
    private boolean validateFirstStep() { //проверка формы

        boolean isValid = true;

        // Login must be exactly 14 characters here, while validateForm accepts any login of 3 or
        // more.
        if (loginField.getText().length() != 14) {
            loginIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
            isValid = false;
        }

        // Passwords only have to match; an empty pair passes this check.
        if (!passwordField.getText().toString().equals(secPasswordField.getText().toString())) {
            passwordIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
            secPasswordIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
            isValid = false;
        }

        // Fails only when the email has neither '@' nor '.', so "a@b" or "a.b" passes.
        if (!emailField.getText().toString().contains("@") && !emailField.getText().toString().contains(".")) {
            emailIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
            isValid = false;
        }

        // 16 characters is the formatted phone: "998 90 123 45 67" is 3+1+2+1+3+1+2+1+2 = 16.
        if (phoneField.getText().toString().length() != 16) {
            phoneIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
            isValid = false;
        }

        // An unchecked box returns at once, before the passport check below runs or colors its
        // icon.
        if (!checkBox.isChecked())
            return false;

        // Ten characters matches the passport format built by the passNum watcher: two letters, a
        // space and seven more characters, as in "AB 1234567".
        if (passNumField.getText().toString().length() != 10) {
            passNumIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
            isValid = false;
        }
        return isValid;
    }

    /**
     * Sets each region's district list to the districts regionData holds for that region id, then
     * returns the region list from regionData.
     */
    private List<Region> getRegionsWithDistricts() {

        List<Region> list = regionData.getRegions();

        for (Region region : list) {
            List<District> districts = regionData.getDistrictsByRegion(region.getId());
            region.setDistricts(districts);
        }

        return list;
    }

    /**
     * Builds a fresh RegistrationInfo from the current field text each time. Anything a previous
     * LoadUserTask filled into the old object is dropped.
     */
    private void fillRegistrationData() {

        registration = new RegistrationInfo();

        registration.setLogin(loginField.getText().toString());
        registration.setPassword(passwordField.getText().toString());

        registration.setEmail(emailField.getText().toString());
        registration.setFamilyName(familyField.getText().toString());
        registration.setFirstName(nameField.getText().toString());
        registration.setSurname(surnameField.getText().toString());


        registration.setInn(innField.getText().toString());
        registration.setPassport(passNumField.getText().toString());
        registration.setIssueDate(passportDateField.getText().toString());
        registration.setIssuer(guvdField.getText().toString());
        registration.setAddress(addressField.getText().toString());
        registration.setBirthDate(birthDateField.getText().toString());
        // The certificate is a fixed literal, not taken from any field.
        registration.setCertificate("123456");
        // The phone is stored as typed, with the "998" prefix and spaces, unlike SendSmsTask,
        // which strips both before sending.
        registration.setPhone(phoneField.getText().toString());
        // Holds the last code SmsActivity returned, or the empty string if none has come back yet.
        registration.setSmsCode(smsCode);


        registration.noOpString(loginField.getText().toString());

        // The ids are set only when something has been selected; otherwise they keep whatever
        // default RegistrationInfo gives them.
        if (selectedRegion != null) {
            registration.setRegionId(selectedRegion.getId());
        }

        if (selectedDistrict != null) {
            registration.setDistrictId(selectedDistrict.getId());
        }


    }

    /**
     * Takes no arguments, so a new fragment gets no Bundle and starts from its field defaults.
     */
    public static NewRegistrationFragment newInstance() {

        NewRegistrationFragment fragment = new NewRegistrationFragment();

        return fragment;
    }

    /**
     * Finishing the host activity also removes this fragment.
     */
    private void finishActivity() {
        getActivity().finish();
    }

    /**
     * Shows a dialog_info dialog sized to its content. Its close button dismisses it and then
     * finishes the activity, ending the registration flow.
     */
    private void showInfoDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info);
        dialog.setCancelable(true);

        // Starts from a copy of the window's current attributes, so only the width and height set
        // below differ.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // bt_close must exist in dialog_info; findViewById returns null otherwise.
        AppCompatButton close = dialog.findViewById(R.id.bt_close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishActivity();
            }
        });
        dialog.show();
        // The attributes are applied after show(), once the dialog window has been created and
        // laid out, so the WRAP_CONTENT size takes effect.
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Each call creates and shows a new indeterminate dialog and overwrites the field.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(getContext(), R.style.AppTheme_Dark_Dialog_Two);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Выполняется запрос...");
        progressDialog.show();
    }

    /**
     * Request code 0 is the one SendSmsTask uses to start SmsActivity, so this branch handles its
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {

            if (resultCode == RESULT_OK) {
                // A missing CODE extra keeps the earlier smsCode, which may still be the empty
                // string.
                String code = data.getStringExtra("CODE");
                if (code != null)
                    smsCode = code;
                // The registration must be rebuilt before LoadUserTask starts, because
                // doInBackground reads the registration field.
                fillRegistrationData();
                new LoadUserTask().execute();

            }
            // Any result other than OK or CANCELED is ignored.
            if (resultCode == RESULT_CANCELED) {
                showInfo("СМС не активировано");
            }
        }
    }

    /**
     * Sends the current registration to the passport lookup and, back on the UI thread, refills
     * the form and picks the next screen from userInfo's flags.
     */
    private class LoadUserTask extends AsyncTask<Void, Void, RegistrationInfo> {

        /**
         * Passes the registration object itself to fetchPassportInfo and returns that same
         * reference, so any data the client writes into it reaches onPostExecute.
         */
        @Override
        protected RegistrationInfo doInBackground(Void... voids) {
            UzexApiClient apiClient = new UzexApiClient(appServices.getDeviceId());
            RegistrationInfo result = registration;
            apiClient.fetchPassportInfo(result);
            return result;
        }

        /**
         * Refills the form from the result before hiding the progress dialog. A verified status
         * opens the info dialog and returns early; otherwise a blocked status shows the error
         * toast, and the result card replaces the input card.
         */
        @Override
        protected void onPostExecute(RegistrationInfo result) {

            registration = result;

            fillForm();
            hideProgress();

            if (userInfo != null & userInfo.getVerified()) {
                showInfoDialog();
                return;
            }
            if (userInfo != null && userInfo.getBlocked()) {
                String errorMessage = buildErrorText();
                showError(errorMessage);
            }

            resultCard.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Sends a registration code to the typed phone number and, on success, opens SmsActivity. Its
     * result comes back through onActivityResult.
     */
    private class SendSmsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Drops the first three characters and all spaces: "998 90 123 45 67" becomes
            // "901234567".
            String phone = phoneField.getEditableText().toString().substring(3).replaceAll(" ", "");
            UzexApiClient apiClient =
                    new UzexApiClient(appServices.getUserProfile().getToken(), appServices.getDeviceId());

            return apiClient.sendRegisterCode(phone);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();
            // Skips the UI work if the fragment has been detached while the request ran, since
            // getContext and startActivityForResult need a host.
            if (!isAdded()) return;
            if (result) {
                // Unlike the number sent above, this keeps the spaces after the "998" prefix, so
                // SmsActivity receives " 90 123 45 67".
                String phone = phoneField.getEditableText().toString().substring(3);
                Intent intent = SmsActivity.newIntent(getContext(), phone, "");
                // Request code 0 matches the check in onActivityResult.
                startActivityForResult(intent, 0);
            } else {
                showError("Произошла ошибка. Проверьте введенный номер телефона");
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Posts the current registration. A non-null reply string is shown in a dialog whose OK button
     * finishes the activity; null counts as failure.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Only the device id is passed here, unlike SendSmsTask and LoadRegionsTask, which
            // also pass the profile token.
            UzexApiClient apiClient = new UzexApiClient(appServices.getDeviceId());

            String result = apiClient.register(registration);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            hideProgress();
            if (!isAdded()) return;

            // Any non-null string, including an empty one, is treated as success and shown as the
            // dialog message.
            if (result != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("Информация");
                alert.setMessage(result);
                alert.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (getActivity() != null)
                            getActivity().finish();
                    }
                });
                alert.show();
            } else {
                Toast.makeText(getContext(), "Произошла ошибка регистрации. Пожалуйста перепроверьте данные и затем попробуйте еще раз.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Loads the region filter data once per onCreateView. Its empty onPreExecute shows no progress
     * dialog while it runs.
     */
    private class LoadRegionsTask extends AsyncTask<Integer, Integer, FilterData> {

        @Override
        protected void onPreExecute() {

        }

        /**
         * getContext() is read on the background thread, so the fragment must still be attached
         * when loadFilterParams is called.
         */
        @Override
        protected FilterData doInBackground(Integer... ints) {
            UzexApiClient apiClient = new UzexApiClient(appServices.getUserProfile().getToken(),
                    appServices.getDeviceId());
            FilterData result = apiClient.loadFilterParams(getContext());
            return result;
        }

        @Override
        protected void onPostExecute(FilterData result) {

            // Stored even when the fragment has been detached, so a later view can build its lists
            // from it.
            regionData = result;

            // The list is built only while the fragment is attached, because building the adapter
            // needs the views created in onCreateView.
            if (isAdded()) {
                showRegionList();
            }

        }

        /**
         * doInBackground never calls publishProgress, so this callback does not run.
         */
        @Override
        public void onProgressUpdate(Integer... values) {
            int progress = values[0].intValue();
        }
    }

    /**
     * Installs a region-mode adapter on distRecycler. Before it runs, the region list stays empty
     * when opened.
     */
    private void showRegionList() {

        RegionAdapter distAdapter =
                new RegionAdapter(getRegionsWithDistricts(), true);
        distRecycler.setAdapter(distAdapter);

    }

    /**
     * Plays slide_up on the region list and makes it GONE only when the animation ends, so the
     * list stays laid out while it slides.
     */
    public void slideUpHideRegions(Context context, View view) {

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);

        if (animation != null) {
            animation.reset();
            if (view != null) {
                view.clearAnimation();
                view.startAnimation(animation);
            }
        }

        // The listener is attached after startAnimation, but the end callback still fires, because
        // the animation runs on later frames.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Making the list GONE here, rather than before the animation, is what keeps the
                // slide visible.
                distRecycler.setVisibility(View.GONE);
                distShown = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Records the district only; the district field text is left unchanged.
     */
    @Override
    public void onDistrictSelected(District district) {
        this.selectedDistrict = district;
    }

    /**
     * Records the region and collapses the first group of the expandable adapter. Unlike a row
     * click, it does not rebuild the district list or update the field text.
     */
    @Override
    public void onRegionSelected(Region region) {

        this.selectedRegion = region;

        distAdapter.collapse(0);
        List<Region> regions = new ArrayList<>();
        regions.add(region);
    }

    /**
     * Same slide_down animation as slideDown, used for the district list.
     */
    public void slideDownAlt(Context context, View view) {

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_down);

        if (animation != null) {

            animation.reset();

            if (view != null) {

                view.clearAnimation();

                view.startAnimation(animation);

            }

        }

    }

    /**
     * The view argument is not read; this always toggles distRecycler2, with the same isShown()
     * behaviour as toggleRegionList.
     */
    public void toggleDistrictList(View view) {
        if (distRecycler2.isShown()) {

            slideUpHideDistricts(getContext(), distRecycler2);


        } else {
            distRecycler2.setVisibility(View.VISIBLE);
            slideDownAlt(getContext(), distRecycler2);
        }
    }

    /**
     * District-list counterpart of slideUpHideRegions: it slides up, then makes distRecycler2 GONE
     * and clears dist2Shown when the animation ends.
     */
    public void slideUpHideDistricts(Context context, View view) {

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_up);

        if (animation != null) {
            animation.reset();
            if (view != null) {
                view.clearAnimation();
                view.startAnimation(animation);
            }
        }

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                distRecycler2.setVisibility(View.GONE);
                dist2Shown = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Serves either the region list or the district list of selectedRegion, depending on
     * regionMode. In district mode the list passed in is ignored.
     */
    private class RegionAdapter extends RecyclerView.Adapter<RHolder> {

        private List<Region> regions;
        /**
         * true lists regions and binds rows with bindRegion; false lists districts and binds rows
         * with bindDistrict.
         */
        private boolean regionMode = false;

        public RegionAdapter(List<Region> regions, boolean regionMode) {
            this.regions = regions;
            this.regionMode = regionMode;
        }

        /**
         * Every row uses list_item_small, and RHolder finds its label by R.id.textroutetransfer.
         */
        @Override
        public RHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.list_item_small, parent, false);


            return new NewRegistrationFragment.RHolder(view);
        }

        @Override
        public void onBindViewHolder(RHolder holder, int position) {

            // In district mode, selectedRegion must be non-null and carry a district list, as set
            // by getRegionsWithDistricts.
            if (regionMode) {
                holder.bindRegion(regions.get(position), regionMode);
            } else {
                holder.bindDistrict(selectedRegion.getDistricts().get(position), regionMode);
            }

        }

        /**
         * Reads the same source as onBindViewHolder, so the count and the bound items stay
         * consistent for each mode.
         */
        @Override
        public int getItemCount() {
            return regionMode ? regions.size() : selectedRegion.getDistricts().size();
        }

    }

    /**
     * A row that holds either a region or a district. Its click updates the matching selection,
     * hides the list and shows the choice.
     */
    public class RHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Region region;
        private District district;
        /**
         * Copied from the adapter's regionMode on every bind, since a recycled holder may switch
         * modes.
         */
        private boolean isRegion = false;

        private TextView label;

        public RHolder(View itemView) {
            super(itemView);

            // The whole row is clickable, not just the label.
            label = itemView.findViewById(R.id.textroutetransfer);

            itemView.setOnClickListener(this);
        }

        public void bindDistrict(District district, boolean isRegion) {
            this.district = district;
            this.isRegion = isRegion;

            label.setText(district.getName());
        }

        public void bindRegion(Region region, boolean isRegion) {
            this.region = region;
            this.isRegion = isRegion;

            label.setText(region.getName());

        }

        /**
         * A region click must set selectedRegion before showRegion, because the new district
         * adapter reads it. A district click also moves focus to the address field.
         */
        @Override
        public void onClick(View v) {

            if (isRegion) {
                selectedRegion = region;
                toggleRegionList(distRecycler);
                showRegion(selectedRegion);
            } else {
                // Picking a district this way does not check that it belongs to selectedRegion; it
                // only comes from the current district list.
                selectedDistrict = district;
                toggleDistrictList(distRecycler2);
                showDistrict(district);
                addressField.requestFocus();
            }
        }

    }

    /**
     * The session is fetched here so that it exists before onCreateView starts LoadRegionsTask.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appServices = AppSession.getInstance(getContext());
    }

    /**
     * Lengths from each formatting watcher's last run. Comparing them with the new length tells
     * typing from deleting, which decides whether a separator is added or removed.
     */
    int prevPassportLength = 0;
    int prevBirthLength = 0;
    int prevPhoneLength = 0;
    int prevPassNumLength = 0;

    /**
     * Inflates the form, binds every view, hides both lists and the result card, prefills the
     * phone prefix, starts loading regions, and attaches the field watchers and button handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_fragment_registration_first_step,
                container, false);


        distRecycler = (RecyclerView) v.findViewById(R.id.recyclerViewDist);

        distRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL,
                false));
        // Both lists start GONE, so the first toggle takes the opening branch.
        distRecycler.setVisibility(View.GONE);

        regionField = (EditText) v.findViewById(R.id.station_name);

        districtField = (EditText) v.findViewById(R.id.station_name2);
        distRecycler2 = (RecyclerView) v.findViewById(R.id.recyclerViewDist2);

        distRecycler2.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL,
                false));
        distRecycler2.setVisibility(View.GONE);

        loginField = (EditText) v.findViewById(R.id.reg_login);
        passwordField = (EditText) v.findViewById(R.id.reg_password);
        secPasswordField = (EditText) v.findViewById(R.id.reg_secpassword);
        emailField = (EditText) v.findViewById(R.id.reg_email);
        familyField = (EditText) v.findViewById(R.id.reg_fam);
        nameField = (EditText) v.findViewById(R.id.reg_name);
        surnameField = (EditText) v.findViewById(R.id.reg_surname);
        innField = (EditText) v.findViewById(R.id.reg_inn);

        passNumField = (EditText) v.findViewById(R.id.reg_passnum);
        passportDateField = (EditText) v.findViewById(R.id.reg_passport_startdate);
        guvdField = (EditText) v.findViewById(R.id.reg_guvd);
        birthDateField = (EditText) v.findViewById(R.id.reg_birth_date);
        addressField = (EditText) v.findViewById(R.id.reg_address);
        indexField = (EditText) v.findViewById(R.id.reg_index);
        phoneField = (EditText) v.findViewById(R.id.reg_phone);
        firmNameField = (EditText) v.findViewById(R.id.reg_namefirm);
        resultCard = (CardView) v.findViewById(R.id.card_view10);
        cardView = (CardView) v.findViewById(R.id.card_view);
        checkBox = (CheckBox) v.findViewById(R.id.checkBox);

        // The result card stays hidden until LoadUserTask finishes.
        resultCard.setVisibility(View.GONE);

        loginIcon = (ImageView) v.findViewById(R.id.ic_reg_login);
        passwordIcon = (ImageView) v.findViewById(R.id.ic_reg_password);
        secPasswordIcon = (ImageView) v.findViewById(R.id.ic_reg_secpass);
        emailIcon = (ImageView) v.findViewById(R.id.ic_reg_email);
        familyIcon = (ImageView) v.findViewById(R.id.ic_reg_fam);
        nameIcon = (ImageView) v.findViewById(R.id.ic_reg_name);
        surnameIcon = (ImageView) v.findViewById(R.id.ic_reg_surname);
        innIcon = (ImageView) v.findViewById(R.id.ic_reg_inn);
        firmNameIcon = (ImageView) v.findViewById(R.id.ic_name_firm);
        passNumIcon = (ImageView) v.findViewById(R.id.ic_reg_pass);
        passportDateIcon = (ImageView) v.findViewById(R.id.ic_reg_passport_startdate);
        guvdIcon = (ImageView) v.findViewById(R.id.ic_reg_guvd);
        birthDateIcon = (ImageView) v.findViewById(R.id.ic_reg_birth_date);
        addressIcon = (ImageView) v.findViewById(R.id.ic_reg_address);
        indexIcon = (ImageView) v.findViewById(R.id.ic_reg_index);
        phoneIcon = (ImageView) v.findViewById(R.id.ic_reg_phone);

        LinearLayout nameFirm = (LinearLayout) v.findViewById(R.id.name_firm);
        LinearLayout namePhys = (LinearLayout) v.findViewById(R.id.name_phys);
        LinearLayout namePhys2 = (LinearLayout) v.findViewById(R.id.name_phys_2);

        loginButton = (Button) v.findViewById(R.id.login_button);
        login2Button = (Button) v.findViewById(R.id.login2_button);
        ofertaButton = (Button) v.findViewById(R.id.oferta_button);

        // This is set before the phone watchers are attached, so no watcher runs for it and
        // prevPhoneLength stays 0. The first typed digit then gives length 5, which adds no space.
        phoneField.setText("998 ");

        //listeners
        regionField.setOnClickListener(new View.OnClickListener() {
            // Tapping the region field opens or closes the region list. If regions have not loaded
            // yet, the list is empty.
            @Override
            public void onClick(View v) {
                toggleRegionList(distRecycler);
            }
        });

        districtField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDistrictList(distRecycler2);
            }
        });

//TASK

        LoadRegionsTask loadRegionsTask = new LoadRegionsTask();
        // Started on every onCreateView, so a recreated view reloads the regions.
        loadRegionsTask.execute();

//КАРТОЧКА С LOGIN_FIELD

        loginField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Turns login text and icon green only at exactly 14 characters, matching the rule in
            // validateFirstStep.
            @Override
            public void afterTextChanged(Editable s) {

                if (NewRegistrationFragment.this.loginField.getText().toString().length() != 14) {
                    loginField.setTextColor(getResources().getColor(R.color.red_800));
                    loginIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                } else {
                    loginField.setTextColor(getResources().getColor(R.color.green_600));
                    loginIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
                }
            }
        });

//ПОЛЕ PASSWORD_FIELD

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Has an empty body. Only the confirmation watcher compares the passwords, so editing
            // the password later does not recolor them.
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

//ПОЛЕ SECPASSWORD_FIELD

        secPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Compares both password fields on every change to the confirmation and colors the
            // text and icons of both green or red.
            @Override
            public void afterTextChanged(Editable s) {

                if (passwordField.getText().toString().equals(secPasswordField.getText().toString())) {
                    passwordField.setTextColor(getResources().getColor(R.color.green_600));
                    secPasswordField.setTextColor(getResources().getColor(R.color.green_600));
                    passwordIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
                    secPasswordIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
                } else {
                    passwordField.setTextColor(getResources().getColor(R.color.red_800));
                    secPasswordField.setTextColor(getResources().getColor(R.color.red_800));
                    passwordIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                    secPasswordIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                }
            }
        });

//ПОЛЕ EMAIL_FIELD

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Colors the email text green only when it has both '@' and '.'. A second email
            // watcher below colors the icon green when it has either.
            @Override
            public void afterTextChanged(Editable s) {

                if (emailField.getText().toString().contains("@") && emailField.getText().toString().contains(".")) {
                    emailField.setTextColor(getResources().getColor(R.color.green_600));
                } else {
                    emailField.setTextColor(getResources().getColor(R.color.red_800));
                }
            }
        });

//ПОЛЕ INN_FIELD

        innField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Nine characters turn the INN green and move focus to the next field, which depends
            // on registrationType.
            @Override
            public void afterTextChanged(Editable s) {

                if (innField.getText().toString().length() == 9) {
                    innField.setTextColor(getResources().getColor(R.color.green_600));
                    innIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
                    if (registrationType == 2)
                        passNumField.requestFocus();
                    else
                        firmNameField.requestFocus();
                } else {
                    innField.setTextColor(getResources().getColor(R.color.red_800));
                    innIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                }
            }
        });
//ПОЛЕ FIRM_NAME_FIELD

        firmNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Any change, including clearing the field, turns the icon green.
            @Override
            public void afterTextChanged(Editable s) {

               firmNameIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
            }
        });

//ПОЛЕ PASS_NUM_FIELD

        passNumField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Uppercases and adds a space after two characters. Typing "a" then "b" gives "AB ".
            // Backspacing from "AB " to "AB" trims it to "A", so the letter goes with the space.
            @Override
            public void afterTextChanged(Editable s) {
                // setText above runs this watcher again with length 3. Since prevPassNumLength is
                // updated only afterwards, that inner run finds no length of 2 and makes no
                // change.
                if (prevPassNumLength <= passNumField.getText().toString().length()) {
                    if (passNumField.getText().toString().length() == 2) {
                        passNumField.setText(passNumField.getText().toString().toUpperCase() + " ");
                        passNumField.setSelection(passNumField.getText().length());
                    }

                } else if (prevPassNumLength >= passNumField.getText().toString().length()) {
                    if (passNumField.getText().toString().length() == 2) {
                        passNumField.setText(passNumField.getText().toString().substring(0, passNumField.getText().toString().length() - 1));
                        passNumField.setSelection(passNumField.getText().length());
                    }

                }
                // Written after any setText, so the next run compares with the reformatted length.
                prevPassNumLength = passNumField.getText().toString().length();

                // At 10 characters, for example "AB 1234567", the field turns green and focus
                // jumps to the login field.
                if (passNumField.length() < 10) {
                    passNumIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                    passNumField.setTextColor(getResources().getColor(R.color.red_800));
                } else {
                    passNumIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
                    passNumField.setTextColor(getResources().getColor(R.color.green_600));
                    loginField.requestFocus();
                }
            }
        });

//ПОЛЕ PASSPORT_DATE

        passportDateField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Adds a '.' after the day and month as the user types: two characters become "DD.",
            // five become "DD.MM.", and ten, "DD.MM.YYYY", count as complete.
            @Override
            public void afterTextChanged(Editable s) {

                if (prevPassportLength <= passportDateField.getText().toString().length()) {
                    if (passportDateField.getText().toString().length() == 2 || passportDateField.getText().toString().length() == 5) {
                        passportDateField.setText(passportDateField.getText().toString() + ".");
                        passportDateField.setSelection(passportDateField.getText().length());
                    }

                } else if (prevPassportLength >= passportDateField.getText().toString().length()) {
                    // Deleting back to length 2 or 5 also removes the character before the dot:
                    // "DD.M" becomes "DD." and then "D".
                    if (passportDateField.getText().toString().length() == 2 || passportDateField.getText().toString().length() == 5) {
                        passportDateField.setText(passportDateField.getText().toString().substring(0, passportDateField.getText().toString().length() - 1));
                        passportDateField.setSelection(passportDateField.getText().length());
                    }

                }
                prevPassportLength = passportDateField.getText().toString().length();

                // prevPassportLength now holds the current length. At 10 the field turns green and
                // focus moves to the issuer field.
                if (prevPassportLength < 10) {
                    passportDateIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                    passportDateField.setTextColor(getResources().getColor(R.color.red_800));
                } else {
                    passportDateIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
                    passportDateField.setTextColor(getResources().getColor(R.color.green_600));
                    guvdField.requestFocus();
                }
            }
        });

//ПОЛЕ BIRTH_DATE

        birthDateField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Same dot formatting and ten-character rule as the passport date, but no focus move
            // when complete.
            @Override
            public void afterTextChanged(Editable s) {

                if (prevBirthLength <= birthDateField.getText().toString().length()) {
                    if (birthDateField.getText().toString().length() == 2 || birthDateField.getText().toString().length() == 5) {
                        birthDateField.setText(birthDateField.getText().toString() + ".");
                        birthDateField.setSelection(birthDateField.getText().length());
                    }

                } else if (prevBirthLength >= birthDateField.getText().toString().length()) {
                    if (birthDateField.getText().toString().length() == 2 || birthDateField.getText().toString().length() == 5) {
                        birthDateField.setText(birthDateField.getText().toString().substring(0, birthDateField.getText().toString().length() - 1));
                        birthDateField.setSelection(birthDateField.getText().length());
                    }

                }
                prevBirthLength = birthDateField.getText().toString().length();

                if (prevBirthLength < 10) {
                    birthDateIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                    birthDateField.setTextColor(getResources().getColor(R.color.red_800));
                } else {
                    birthDateIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
                    birthDateField.setTextColor(getResources().getColor(R.color.green_600));
                }
            }
        });

//ПОЛЕ REG_INDEX

        indexField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Six or more characters turn the index green and move focus to the phone field.
            @Override
            public void afterTextChanged(Editable s) {
                if (NewRegistrationFragment.this.indexField.getText().length() < 6) {
                    indexIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                    indexField.setTextColor(getResources().getColor(R.color.red_800));
                } else {
                    indexIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
                    indexField.setTextColor(getResources().getColor(R.color.green_600));

                    phoneField.requestFocus();
                }
            }
        });

//ПОЛЕ REG PHONE

            phoneField.addTextChangedListener(new TextWatcher() {
                // Has an empty body; only the watcher added below formats the phone.
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            phoneField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Adds a space after the country code and each group, reaching "998 90 123 45 67",
                // which is 16 characters.
                @Override
                public void afterTextChanged(Editable s) {

                    if (prevPhoneLength <= phoneField.getText().toString().length()) {
                        // Lengths 3, 6, 10 and 13 are where a group ends: "998", "998 90", "998 90
                        // 123" and "998 90 123 45" each get a trailing space.
                        if (phoneField.getText().toString().length() == 3 || phoneField.getText().toString().length() == 6 || phoneField.getText().toString().length() == 10 || phoneField.getText().toString().length() == 13) {
                            phoneField.setText(phoneField.getText().toString() + " ");
                            phoneField.setSelection(phoneField.getText().length());
                        }

                    } else if (prevPhoneLength >= phoneField.getText().toString().length()) {
                        // Deleting back to a group end removes one more character: "998 90 "
                        // becomes "998 90" and then "998 9".
                        if (phoneField.getText().toString().length() == 3 || phoneField.getText().toString().length() == 6 || phoneField.getText().toString().length() == 10 || phoneField.getText().toString().length() == 13) {
                            phoneField.setText(phoneField.getText().toString().substring(0, phoneField.getText().toString().length() - 1));
                            phoneField.setSelection(phoneField.getText().length());
                        }

                    }
                    prevPhoneLength = phoneField.getText().toString().length();

                    // Sixteen characters mark the number complete; the field turns green and focus
                    // moves to the password field.
                    if (prevPhoneLength < 16) {
                        phoneIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                        phoneField.setTextColor(getResources().getColor(R.color.red_800));
                    } else {
                        phoneIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
                        phoneField.setTextColor(getResources().getColor(R.color.green_600));
                        passwordField.requestFocus();
                    }
                }
            });

//ПОЛЕ REG_EMAIL

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs after the first email watcher on each change. It greens the icon if either '@'
            // or '.' is present, a looser test than the text-color one.
            @Override
            public void afterTextChanged(Editable s) {

                if (emailField.getText().toString().contains("@") || emailField.getText().toString().contains(".")) {
                    emailIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
                } else {
                    emailIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                }
            }
        });

//ПОЛЕ REG_NAME

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Any change, including clearing the field, turns the name icon green; only
            // validateForm reddens it.
            @Override
            public void afterTextChanged(Editable s) {

                    nameIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
            }
        });

//ПОЛЕ REG_FAMILY

        familyField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Same as the name field: any change turns the icon green.
            @Override
            public void afterTextChanged(Editable s) {

                familyIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
            }
        });

//ПОЛЕ REG_SURNAME

        surnameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Same as the name field: any change turns the icon green.
            @Override
            public void afterTextChanged(Editable s) {

                surnameIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
            }
        });

//ПОЛЕ REG_GUVD

        guvdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Same as the name field: any change turns the icon green.
            @Override
            public void afterTextChanged(Editable s) {

                guvdIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
            }
        });

//ПОЛЕ REG_ADDRESS

        addressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Same as the name field: any change turns the icon green.
            @Override
            public void afterTextChanged(Editable s) {

                addressIcon.setColorFilter(getResources().getColor(R.color.green_600), PorterDuff.Mode.SRC_IN);
            }
        });

        // Opens a fixed document URI with an ACTION_VIEW intent from the host activity.
        ofertaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://docs.example/assets/docs/Offer2.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
            }
        });

        // First step: a valid subset of fields triggers SendSmsTask, and the rest of the flow
        // continues in onActivityResult.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateFirstStep()) {
                    SendSmsTask task = new SendSmsTask();
                    task.execute();
                } else {
                    showInfo("Вы неправильно заполнили или не заполнили одно или несколько полей");
                }

            }
        });

        // Registers directly with the full form, without the SMS step. smsCode is whatever an
        // earlier SMS result left, possibly the empty string.
        login2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // fillRegistrationData must run after validation and before the task, because
                // RegisterTask posts the registration field.
                if (validateForm()) {
                    fillRegistrationData();
                    RegisterTask task = new RegisterTask();
                    task.execute();
                } else {
                    showInfo("Вы неправильно заполнили или не заполнили одно или несколько полей");
                }
            }
        });

        return v;
    }

    /**
     * Checks the whole form for the registration type and marks each failure red. Every check
     * runs, so all bad fields are flagged in one pass.
     */
    private boolean validateForm() {

        boolean isValid = true;

        // The individual branch requires names, passport number, issue and birth dates, issuer and
        // the agreement checkbox, on top of the shared fields.
        if (registrationType == 2) { //Проверка формы на физика

            // A minimum of 3 characters here, unlike the exact 14 that validateFirstStep requires.
            if (loginField.getText().length() < 3) {
                loginIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (!passwordField.getText().toString().equals(secPasswordField.getText().toString())) {
                passwordIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                secPasswordIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            // As in validateFirstStep, this fails only when both '@' and '.' are missing.
            if (!emailField.getText().toString().contains("@") && !emailField.getText().toString().contains(".")) {
                emailIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (familyField.getText().toString().length() < 1) {
                familyIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (nameField.getText().toString().length() < 1) {
                nameIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }
            if (surnameField.getText().toString().length() < 1) {
                surnameIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (innField.getText().toString().length() != 9) {
                innIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (passNumField.getText().toString().length() != 10) {
                passNumIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (passportDateField.getText().toString().length() != 10) {
                passportDateIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (guvdField.getText().toString().length() < 1) {
                guvdIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (birthDateField.getText().toString().length() != 10) {
                birthDateIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            // Region and district have no icon, so their field text is reddened. A later selection
            // does not turn it back.
            if (selectedDistrict == null) {
                districtField.setTextColor(getResources().getColor(R.color.red_800));
                isValid = false;
            }


            if (selectedRegion == null) {
                regionField.setTextColor(getResources().getColor(R.color.red_800));
                isValid = false;
            }

            if (addressField.getText().toString().length() < 1) {
                addressIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (phoneField.getText().toString().length() != 16) {
                phoneIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }
            // The checkbox is tested after every other check, so all field errors are colored
            // before this returns.
            if (!checkBox.isChecked())
                return false;

        } else { //Проверка формы на юр лицо


            // The legal-entity branch skips names, passport, dates, issuer and the checkbox, and
            // adds the firm name requirement.
            if (loginField.getText().length() < 3) {
                loginIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (!passwordField.getText().toString().equals(secPasswordField.getText().toString())) {
                passwordIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                secPasswordIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (!emailField.getText().toString().contains("@") && !emailField.getText().toString().contains(".")) {
                emailIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (innField.getText().toString().length() != 9) {
                innIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }


            if (selectedDistrict == null) {
                districtField.setTextColor(getResources().getColor(R.color.red_800));
                isValid = false;
            }


            if (selectedRegion == null) {
                regionField.setTextColor(getResources().getColor(R.color.red_800));
                isValid = false;
            }

            if (addressField.getText().toString().length() < 1) {
                addressIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

            if (phoneField.getText().toString().length() != 16) {
                phoneIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }
            // Any non-empty firm name passes.
            if (firmNameField.getText().toString().length() < 1) {
                firmNameIcon.setColorFilter(getResources().getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
                isValid = false;
            }

        }
        // True only if no check in the chosen branch set isValid to false.
        return isValid;
    }

}
