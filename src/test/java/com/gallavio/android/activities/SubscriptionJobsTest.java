/*
 * Tests the plan choice screen from start to end. setUp switches resource flags through
 * SwitchableApp before the controller is built, and then saves the intro and the terms as done.
 * Tests sign in as "demo", open the plans from the account screen, tap plan buttons by their label
 * and answer dialogs, then check both the screen text and the plan stored on the server. Dialog
 * messages are compared with localized strings whose ${MESSAGE} placeholder the app fills in, and
 * open-ended waits stop once a message with no placeholder left is showing. Helpers read the
 * server's subscription status and the current dialog's message.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCapsHandler;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.gallavio.test.SwitchableApp;
import com.telus.cloudapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * Plans (screen 18) from the account's storage tab, with the subscription button and the cancel
 * link turned on and no external upgrade link; billing stays unpaid unless the test pays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwitchableApp.class)
public class SubscriptionJobsTest {

    /**
     * Each setUp creates a new one; tests change its payment state and read plans from it.
     */
    private SyncServer server;
    private Controller controller;
    private Configuration configuration;

    @Before
    public void setUp() throws Exception {
        server = AppHost.freshServer();
        // The flags are set before AppHost.grantedApp, so they are in place before the controller
        // is built and before any screen reads them.
        SwitchableApp.setBoolean(R.bool.subscriptions_button_in_account_screen_enabled, true);
        SwitchableApp.setBoolean(R.bool.cancel_subscription_button_enabled, true);
        SwitchableApp.setString(R.string.external_upgrade_url, "");
        controller = AppHost.grantedApp();
        configuration = controller.getConfiguration();
        // Both flags are saved, so the screens opened later skip the intro and the terms unless a
        // test clears them again.
        configuration.setIntroAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.save();
    }

    /** A paid plan needs payment; once the user paid, buying it changes the plan on the server. */
    @Test
    public void buyPlanNeedsPaymentThenSucceeds() throws Exception {
        // Signs in first, because openPlans goes through the account screen of a signed-in user.
        signedIn();
        Activity plans = openPlans();
        // A new "demo" account starts on the free plan, and the label gives the plan name and its
        // storage on two lines.
        assertEquals("Free\n5 GB of storage", text(plans, R.id.choosesubscription_lblcurrentplan));
        choose(plans, "Plus");
        // The expected text puts the payment-required status text into the update-failed message's
        // ${MESSAGE} placeholder.
        String paymentRequired = controller.getLocalization().getLanguage("choosesubscription_msgUpdateFailed")
                .replace("${MESSAGE}", controller.getLocalization().getLanguage("status_payment_required"));
        // message() turns a missing dialog into an empty string, so the wait keeps polling until
        // this exact message appears.
        AppHost.idleUntil(() -> paymentRequired.equals(message()), 10000);
        // A refused purchase leaves the server's plan at "free".
        assertEquals("free", server.getPlan("demo"));
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Once the account is marked paid on the server, choosing the same plan again changes the
        // plan to "plus".
        server.setPaid("demo", true);
        choose(plans, "Plus");
        AppHost.idleUntil(() -> "plus".equals(server.getPlan("demo")), 10000);
        // The exact success text is not checked; the wait only needs a shown message with every
        // placeholder filled.
        AppHost.idleUntil(() -> message().length() > 0 && !message().contains("${"), 10000);
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog moves on to the main screen.
        assertEquals(AndroidMainScreen.class, AppHost.startNext(10000).getClass());
    }

    /**
     * An active paid plan offers to cancel the renewal; after that the plan stays and offers to
     * enable the renewal again, which makes it active on the server.
     */
    @Test
    public void cancelAndEnableRenewalOfPaidPlan() throws Exception {
        // The paid "premium" plan is saved on the server before sign-in, so the app finds an
        // active paid plan when it opens.
        server.setPaid("demo", true);
        server.call("demo", "subscription", "save", null, "{\"data\":{\"subscription\":{\"plan\":\"premium\"}}}");
        signedIn();
        Activity plans = openPlans();
        // While renewal is on, this label holds the cancel-renewal text.
        TextView cancel = plans.findViewById(R.id.choosesubscription_lblUnsubscribe);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(controller.getLocalization().getLanguage("choosesubscription_lblCancel_renewal"),
                cancel.getText().toString());
        cancel.performClick();
        AppHost.idle();
        // Confirms the cancel question, and then waits for the update-succeeded dialog.
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> controller.getLocalization().getLanguage("choosesubscription_msgUpdateSucceeded")
                .equals(message()), 10000);
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling the renewal keeps the plan on "premium".
        assertEquals("premium", server.getPlan("demo"));

        // Opening the plans again reads the new state, so the same label now offers to enable the
        // renewal.
        TextView enable = openPlans().findViewById(R.id.choosesubscription_lblUnsubscribe);
        assertEquals(controller.getLocalization().getLanguage("choosesubscription_lblEnable_renewal"),
                enable.getText().toString());
        enable.performClick();
        AppHost.idle();
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // serverStatus reads the subscription status from the server; enabling the renewal makes
        // it "active".
        AppHost.idleUntil(() -> "active".equals(serverStatus()), 10000);
        AppHost.idleUntil(() -> message().length() > 0 && !message().contains("${"), 10000);
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A third opening shows the cancel-renewal text again.
        assertEquals(controller.getLocalization().getLanguage("choosesubscription_lblCancel_renewal"),
                text(openPlans(), R.id.choosesubscription_lblUnsubscribe));
    }

    /**
     * A sign-in answered "payment required" opens the plan choice with its notice instead of
     * an error; choosing the free plan there, with the terms accepted once, signs the user in.
     */
    @Test
    public void paymentRequiredUserChoosesFreePlanAndSignsIn() throws Exception {
        // The terms are cleared again, so this route has to ask for them before the sign-in can
        // finish.
        configuration.setTermsAndConditionsAccepted(false);
        configuration.save();
        // As the assertions show, the server answers this sign-in with payment required, and the
        // app opens the plan choice instead of an error.
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("newcomer");
        ((EditText) login.findViewById(R.id.login_password)).setText("pay12345");
        login.findViewById(R.id.login_btnsignin).performClick();
        Activity plans = AppHost.startNext(10000);
        // This route opens the plans with the action "paymentRequired"; openPlans expects
        // "updatePlan".
        assertEquals("paymentRequired", plans.getIntent().getAction());
        assertTrue(login.isFinishing());
        // Three buttons appear here, against two in openPlans for "demo", whose current free plan
        // is left out.
        waitForPlans(plans, 3);
        assertEquals(View.VISIBLE, plans.findViewById(R.id.choosesubscription_paymentRequired).getVisibility());
        // The notice must show, with its placeholders already filled in.
        assertFalse(text(plans, R.id.choosesubscription_paymentRequired).contains("${"));
        tap(plans, "Free");
        // The first dialog after the tap asks for the terms, and its accept action is on the
        // negative button, as the label check confirms.
        Button accept = AppHost.latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(controller.getLocalization().getLanguage("accept_button"), accept.getText().toString());
        accept.performClick();
        AppHost.idle();
        // The next dialog is the purchase question; its positive button confirms the free plan.
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> "free".equals(server.getPlan("newcomer")), 10000);
        // The sign-in has finished once no credentials check is pending.
        AppHost.idleUntil(() -> !configuration.getCredentialsCheckPending(), 10000);
        assertEquals("newcomer", configuration.getUsername());
        assertEquals(AndroidMainScreen.class, AppHost.startNext(10000).getClass());
    }

    /**
     * Stores the "demo" sign-in through AppHost, then runs a server caps check with both arguments
     * false directly, before any screen opens.
     */
    private void signedIn() {
        AppHost.signedIn("demo", "demo1234");
        new ServerCapsHandler(controller).startServerCapsCheck(false, false);
    }

    /** Account › Storage › the subscription button. */
    private Activity openPlans() throws Exception {
        Activity account = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        ((ViewPager) account.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppHost.idle();
        Button button = account.findViewById(R.id.accountsettings_btnsubscription);
        // The button is shown because of the flag that setUp turns on.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Activity plans = AppHost.startNext(10000);
        // The plans opened from the account screen carry the action "updatePlan".
        assertEquals("updatePlan", plans.getIntent().getAction());
        waitForPlans(plans, 2);
        return plans;
    }

    /** Waits for the plan buttons: every plan on sale but the current one. */
    private static void waitForPlans(Activity plans, int count) {
        // Polls until the list holds exactly count buttons, within a limit of 10000.
        ViewGroup choices = plans.findViewById(R.id.choosesubscription_laychoices);
        AppHost.idleUntil(() -> choices.getChildCount() == count, 10000);
    }

    /** Taps the plan's button and confirms the purchase question. */
    private void choose(Activity plans, String displayName) {
        tap(plans, displayName);
        // The positive button of the dialog that follows a plan tap confirms the purchase.
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Taps the plan's button. */
    private static void tap(Activity plans, String displayName) {
        ViewGroup choices = plans.findViewById(R.id.choosesubscription_laychoices);
        // Clicks every child whose label equals displayName. With no match nothing is clicked, and
        // the test then fails on a later wait. Every child is cast to Button.
        for (int i = 0; i < choices.getChildCount(); i++) {
            Button b = (Button) choices.getChildAt(i);
            if (displayName.equals(b.getText().toString())) {
                b.performClick();
            }
        }
        AppHost.idle();
    }

    @SuppressWarnings("unchecked")
    private String serverStatus() {
        // The answer has the form data.subscription.status, and String.valueOf turns a missing
        // status into "null".
        Map<String, Object> answer = (Map<String, Object>) server.call("demo", "subscription", "get", null, null);
        return String.valueOf(((Map<String, Object>) ((Map<String, Object>) answer.get("data")).get("subscription")).get("status"));
    }

    private static String message() {
        // A dialog without a message gives an empty string instead of null, so callers can call
        // equals and contains on the result.
        String m = AppHost.dialogMessage();
        return m == null ? "" : m;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
