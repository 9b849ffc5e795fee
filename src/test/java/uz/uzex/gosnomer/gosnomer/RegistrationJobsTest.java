/*
 * Walks RegistrationActivity, opened from MainActivity's menu, through both of its steps: the
 * first step's fields, the SMS check in SmsActivity, and the second step's details and region
 * choice. Activity results are passed by hand. sendSms stores the started intent in smsIntent, and
 * answerSms feeds SmsActivity's result code and intent back with receiveResult, so sendSms must
 * run before answerSms. Fields are typed one character at a time so any per-keystroke formatting
 * runs, as the spaced passport and phone values show. Refusals are checked through a red icon
 * filter, the toast text, and the absence of a started activity.
 */
package uz.uzex.gosnomer.gosnomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uz.uzex.gosnomer.gosnomer.Activities.RegistrationActivity;
import uz.uzex.gosnomer.gosnomer.Activities.SmsActivity;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.model.VehicleDetails;
import uz.uzex.gosnomer.stub.AuctionServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest extends AppTestSupport {
    /**
     * LOGIN is reused to sign in after registration; PHONE is shown with the 998 prefix and is
     * passed to AuctionServer.smsCode to get the code the server expects.
     */
    private static final String LOGIN = "55501011230033", PHONE = "901234567";
    /**
     * Set by sendSms and read by answerSms and the cancel test, which hand it to receiveResult as
     * the request intent.
     */
    private Intent smsIntent;
    /**
     * Kept so a test can drive the lifecycle past setup, as the left-form test does with pause,
     * stop and destroy.
     */
    private ActivityController<RegistrationActivity> screen;
    /**
     * Toast text expected whenever a step refuses its fields.
     */
    private static final String FILL = "Вы неправильно заполнили или не заполнили одно или несколько полей";

    @Test
    public void aNewUserRegistersWithSmsCodeAndPassportLookUpAndCanSignIn() {
        RegistrationActivity reg = open();
        fillFirstStep(reg, "secret1");
        // The typed "ac1112233" is expected upper-cased, with a space after the two-letter series.
        assertEquals("AC 1112233", field(reg, R.id.reg_passnum).getText().toString());
        // The nine typed digits are expected with the 998 prefix, grouped 2-3-2-2, and shown in
        // green.
        assertEquals("998 90 123 45 67", field(reg, R.id.reg_phone).getText().toString());
        assertEquals(reg.getColor(R.color.green_600), field(reg, R.id.reg_phone).getCurrentTextColor());
        SmsActivity sms = sendSms(reg);
        assertTrue(texts(sms).contains("Код отправлен на номер +998 90 123 45 67"));
        // With the correct code, the second step is expected to show the details looked up by
        // passport.
        answerSms(reg, sms, AuctionServer.smsCode(PHONE));
        assertTrue(texts(reg).containsAll(Arrays.asList("Юсупова", "Дилноза", "598765432",
                "20.09.2018", "11.01.1995", "г. Ташкент", "Юнусабадский")));

        // Each region list opens from its name field; each chosen text must then appear on the
        // form.
        reg.findViewById(R.id.station_name).performClick();
        click(reg, R.id.recyclerViewDist, "Ферганская обл.");
        reg.findViewById(R.id.station_name2).performClick();
        click(reg, R.id.recyclerViewDist2, "г. Коканд");
        assertTrue(texts(reg).containsAll(Arrays.asList("Ферганская обл.", "г. Коканд")));

        // Submitting the second step must raise a dialog naming the login, and its positive button
        // must finish the activity.
        reg.findViewById(R.id.login2_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(
                "Регистрация завершена. Войдите с логином " + LOGIN + " и вашим паролем."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(reg::isFinishing);

        // Signing in with the new login shows the account exists, and the profile's district shows
        // that the region choice was saved.
        VehicleDetails user = signIn(LOGIN, "secret1");
        assertEquals("г. Коканд", new UzexApiClient(user.getToken(), "d").getProfile(user.getToken()).getDistrict());
    }

    @Test
    public void firstStepMarksAPasswordChangedAfterItsRepeatAndSendsNoSms() {
        RegistrationActivity reg = open();
        fillFirstStep(reg, "secret1");
        // Changing the password after its repeat was typed makes the two fields differ, so the
        // first step must refuse.
        field(reg, R.id.reg_password).setText("secret2");
        reg.findViewById(R.id.login_button).performClick();
        assertEquals(red(reg), ((ImageView) reg.findViewById(R.id.ic_reg_password)).getColorFilter());
        assertEquals(FILL, toast());
        // The main looper is idled so that any start posted later would be recorded; none may be.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void secondStepMarksAWrongInnAndSaysSo() {
        RegistrationActivity reg = open();
        fillFirstStep(reg, "secret1");
        answerSms(reg, sendSms(reg), AuctionServer.smsCode(PHONE));
        // A seven-digit INN is entered, and the second step must refuse it with the red icon and
        // the fill toast.
        field(reg, R.id.reg_inn).setText("5987654");
        reg.findViewById(R.id.login2_button).performClick();
        assertEquals(red(reg), ((ImageView) reg.findViewById(R.id.ic_reg_inn)).getColorFilter());
        assertEquals(FILL, toast());
    }

    @Test
    public void aWrongSmsCodeIsRefusedAndNoUserIsCreated() {
        RegistrationActivity reg = open();
        fillFirstStep(reg, "secret1");
        // Appending a digit spoils the code. The second step still opens, so submitting it shows
        // the refusal toast, and logging in with the new login must then return null.
        answerSms(reg, sendSms(reg), AuctionServer.smsCode(PHONE) + "1");
        reg.findViewById(R.id.login2_button).performClick();
        String refused = "Произошла ошибка регистрации. Пожалуйста перепроверьте данные и затем попробуйте еще раз.";
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(new UzexApiClient("d").login(LOGIN, "secret1"));
    }

    @Test
    public void cancelledSmsScreenSaysSoAndLooksNothingUp() {
        RegistrationActivity reg = open();
        fillFirstStep(reg, "secret1");
        SmsActivity sms = sendSms(reg);
        // Back on SmsActivity must set RESULT_CANCELED; passing that result to the form must show
        // the toast and keep the second-step card hidden.
        sms.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sms).getResultCode());
        shadowOf(reg).receiveResult(smsIntent, Activity.RESULT_CANCELED, shadowOf(sms).getResultIntent());
        assertEquals("СМС не активировано", toast());
        assertEquals(View.GONE, reg.findViewById(R.id.card_view10).getVisibility());
    }

    private RegistrationActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_registration);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The controller is stored in screen for later lifecycle calls; the wait makes sure the
        // region list has its adapter before any test touches it.
        screen = Robolectric.buildActivity(RegistrationActivity.class, intent).setup();
        RegistrationActivity reg = screen.get();
        waitFor(() -> ((RecyclerView) reg.findViewById(R.id.recyclerViewDist)).getAdapter() != null);
        return reg;
    }

    /** Types the first step as a user would, key by key; the repeat is typed before the password. */
    private void fillFirstStep(Activity reg, String password) {
        type(reg, R.id.reg_login, LOGIN);
        type(reg, R.id.reg_passnum, "ac1112233");
        type(reg, R.id.reg_phone, PHONE);
        type(reg, R.id.reg_email, "d@mail.uz");
        // The password is typed before its repeat, so a later change to reg_password leaves the
        // repeat holding the old text.
        type(reg, R.id.reg_password, password);
        type(reg, R.id.reg_secpassword, password);
        ((CheckBox) reg.findViewById(R.id.checkBox)).setChecked(true);
    }

    private SmsActivity sendSms(RegistrationActivity reg) {
        reg.findViewById(R.id.login_button).performClick();
        // The start may come later, so the wait only peeks without taking the intent. The intent
        // is then taken, checked to target SmsActivity, and used to build that activity.
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        smsIntent = shadowOf(reg).getNextStartedActivity();
        assertEquals(SmsActivity.class.getName(), smsIntent.getComponent().getClassName());
        return Robolectric.buildActivity(SmsActivity.class, smsIntent).setup().get();
    }

    private void answerSms(RegistrationActivity reg, SmsActivity sms, String code) {
        field(sms, R.id.sms_code).setText(code);
        sms.findViewById(R.id.sms_ok).performClick();
        // The result is delivered to the form by hand with the same request intent; the wait ends
        // when the second-step card becomes visible.
        shadowOf(reg).receiveResult(smsIntent, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        waitFor(() -> reg.findViewById(R.id.card_view10).getVisibility() == View.VISIBLE);
    }

    private static void type(Activity activity, int id, String text) {
        // Appends one character per call, finding the field again each time, so text-change
        // handling sees each keystroke.
        for (char c : text.toCharArray()) field(activity, id).append(String.valueOf(c));
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void click(Activity activity, int list, String text) {
        RecyclerView view = activity.findViewById(list);
        // Lays the list out 480 px wide with unlimited height so its rows exist as children; a
        // text not among them fails with the texts that were found.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 480, view.getMeasuredHeight());
        for (int i = 0; i < view.getChildCount(); i++) {
            if (((TextView) view.getChildAt(i)).getText().toString().equals(text)) {
                view.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in " + texts(view));
    }

    private static PorterDuffColorFilter red(Activity activity) {
        // Red-800 applied with SRC_IN, the filter the form is expected to put on a refused field's
        // icon.
        return new PorterDuffColorFilter(activity.getColor(R.color.red_800), PorterDuff.Mode.SRC_IN);
    }

    /** The text of the latest toast, the app's own toast layout included. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast.getView();
        // A toast with its own view keeps its text in R.id.message; when there is no view, the
        // plain toast text is read.
        return view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void aFormLeftWhileItsSmsIsSentShowsNothingAfterwards() {
        RegistrationActivity reg = open();
        fillFirstStep(reg, "secret1");
        // holdTasks returns a latch. The form is destroyed between the click and countDown, so the
        // SMS request ends only after the activity is gone; the latest dialog must then stop
        // showing and SmsActivity must not start.
        CountDownLatch held = holdTasks();
        reg.findViewById(R.id.login_button).performClick();
        screen.pause().stop().destroy();
        held.countDown();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(reg).getNextStartedActivity());
    }
}
