/*
 * Activity that shows the current subscription plan and one button for each plan on sale, with the
 * decisions left to a ChooseSubscriptionScreenController. onCreate builds the controller and asks
 * it to set up the screen, either from plans restored from the saved Bundle or with the
 * no-argument initScreen. The controller answers through setSubscriptions, which stores the plans
 * in availablePlans and currentPlan and fills the views on the UI thread. onSaveInstanceState
 * writes those two fields through the nested Parcelable wrappers so a recreated activity can hand
 * them back to initScreen. The continue button, the renewal link and the plan buttons all report
 * back to the controller, as status codes or as a purchase request.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.ChooseSubscriptionScreen;
import com.gallavio.util.DateUtil;
import com.telus.cloudapp.R;

import java.util.Calendar;
import java.util.Vector;

public class AndroidChooseSubscriptionScreen extends BasicActivity
implements ChooseSubscriptionScreen {

    private static final String TAG_LOG = AndroidChooseSubscriptionScreen.class.getSimpleName();

    private Localization localization;
    private Customization customization;
    private ChooseSubscriptionScreenController chooseSubscriptionScreenController;
    /**
     * Intent action the screen was started with, possibly null; "updatePlan" and "paymentRequired"
     * hide the continue button, and "paymentRequired" also reveals the payment-required label.
     */
    private String action;

    /**
     * Last values passed to setSubscriptions; both stay null until the controller reports, and
     * they are what onSaveInstanceState saves.
     */
    private Vector<SubscriptionPlan> availablePlans = null;
    private SubscriptionInfo currentPlan = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        AppInitializer appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        customization = appInitializer.getCustomization();

        action = getIntent().getAction();

        setContentView(R.layout.actchoosesubscription);

        setTitle(localization.getLanguage("accountsettings_btnSubscription"));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Created only after setContentView, because the controller may call setSubscriptions,
        // whose findViewById lookups need this layout in place.
        chooseSubscriptionScreenController = new ChooseSubscriptionScreenController(appInitializer.getController(), this, action);

        // The restore path is taken only when both "current" and "available" were saved.
        // onSaveInstanceState skips an empty plan list and a null current plan, so in those cases
        // the screen falls back to initScreen().
        boolean initialized = false;
        if(icicle != null) {
            Parcelable current = icicle.getParcelable("current");
            Parcelable[] available = icicle.getParcelableArray("available");
            if(current != null && available != null) {
                // The casts depend on the bundle holding the wrapper types written by
                // onSaveInstanceState under these same keys.
                SubscriptionInfo currentSI = ((ParcelablePlanInfo)current).getSubscriptionInfo();
                Vector<SubscriptionPlan> availableSP = new Vector<SubscriptionPlan>();
                for(int i=0;i<available.length;++i) {
                    SubscriptionPlan sp = ((ParcelablePlan)available[i]).getPlan();
                    availableSP.add(sp);
                }

                chooseSubscriptionScreenController.initScreen(currentSI, availableSP);
                initialized = true;
            }
        }

        if(!initialized) {
            chooseSubscriptionScreenController.initScreen();
        }

        Button choosesubscription_btnContinue = (Button) findViewById(R.id.choosesubscription_btncontinue);
        choosesubscription_btnContinue.setOnClickListener(
           new View.OnClickListener() {
            public void onClick(View v) {
                // The button passes status 4 to the controller; it is hidden just below for the
                // update and payment-required flows.
                chooseSubscriptionScreenController.setStatus(4);
            }
         });

        if(action != null &&
               (action.equals("updatePlan")
                || action.equals("paymentRequired"))) {
            choosesubscription_btnContinue.setVisibility(View.GONE);
        }
        
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(availablePlans != null && availablePlans.size() > 0) {
            // Each plan is wrapped in a ParcelablePlan so the Bundle can carry it as an array;
            // onCreate unwraps them in the same order.
            ParcelablePlan[] parray = new ParcelablePlan[availablePlans.size()];
            for(int i=0;i<parray.length;++i) {
                parray[i] = new ParcelablePlan(availablePlans.elementAt(i));
            }
            outState.putParcelableArray("available", parray);
        }
        if(currentPlan != null) {
            // ParcelablePlanInfo carries both the plan fields and the renewal date and status, so
            // onCreate can rebuild a full SubscriptionInfo.
            outState.putParcelable("current", new ParcelablePlanInfo(currentPlan));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow behaves like the back button; any other item is left to the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Controller callback with the plans on sale, a raw Vector of SubscriptionPlan, and the
     * current subscription, which may be null. The work is posted with runOnUiThread so the caller
     * may be on any thread. It stores both values for state saving, fills the current-plan
     * section, adds the plan buttons and then swaps the progress area for the content.
     */
    public void setSubscriptions(final Vector available, final SubscriptionInfo current) {
        runOnUiThread(new Runnable() {
            public void run() {
                availablePlans = available;
                currentPlan = current;
                TextView choosesubscription_paymentRequired = (TextView) findViewById(R.id.choosesubscription_paymentRequired);
                // In the payment-required flow the label first gets the plain localized text; the
                // current-plan branch below may replace it with the controller's version.
                if(action != null && action.equals("paymentRequired")) {
                    choosesubscription_paymentRequired.setText(localization.getLanguage("choosesubscription_lblPaymentRequired"));
                    choosesubscription_paymentRequired.setVisibility(View.VISIBLE);
                }
                // First the current plan
                if (current != null && current.getSubscriptionPlan() != null) {
                    chooseSubscriptionScreenController.setCurrentPlan(current.getSubscriptionPlan());
                    // The controller receives the localized label and its result becomes the label
                    // text, even when the label stays hidden because the action is not
                    // "paymentRequired".
                    choosesubscription_paymentRequired.setText(chooseSubscriptionScreenController.managePaymentRequiredMethod(localization.getLanguage("choosesubscription_lblPaymentRequired")));

                    // Display name and description go on two lines of the current-plan label.
                    String currentSub = current.getSubscriptionPlan().getDisplayName() + "\n" +
                            current.getSubscriptionPlan().getDescription();
                    TextView currentSubscription = (TextView) findViewById(R.id.choosesubscription_lblcurrentplan);
                    currentSubscription.setText(currentSub);

                    String nextRenewal = current.getNextRenewal();
                    // nextRenewal is parsed by DateUtil.parseDateTime and shown in the system date
                    // format through its millisecond value.
                    if (nextRenewal != null && !current.getSubscriptionPlan().getPeriod().equals("forever")) {
                    	Calendar cal = DateUtil.parseDateTime(nextRenewal);
                    	String date = AndroidChooseSubscriptionScreen.this.localization.getDateFormattedLikeOSSettings(cal.getTime().getTime());
                        TextView expirationView = (TextView) findViewById(R.id.choosesubscription_lblexpiration);
                        expirationView.setText(date);
                        // When the customization allows it, a link is shown whose wording depends
                        // on the status: "active" offers to cancel the renewal, and any other
                        // status relabels the date as an expiration and offers to enable renewal
                        // again.
                        if (customization.isSubscriptionCancelShown()) {
                            TextView choosesubscription_lblUnsubscribe = (TextView) findViewById(R.id.choosesubscription_lblUnsubscribe);
                            String status;
                            if (current.getStatus().equals("active")) {
                                status = localization.getLanguage("choosesubscription_lblCancel_renewal");
                            } else {
                                TextView expirationText = (TextView) findViewById(R.id.choosesubscription_lblexpirationText);
                                expirationText.setText(localization.getLanguage("choosesubscription_lblExpiration"));
                                status = localization.getLanguage("choosesubscription_lblEnable_renewal");
                            }
                            
                            // For "payment_required" the date and its caption are hidden. The
                            // enable-renewal link is still shown, because that status is not
                            // "active".
                            if ("payment_required".equals(current.getStatus())) {
                                findViewById(R.id.choosesubscription_lblexpiration).setVisibility(View.GONE);
                                findViewById(R.id.choosesubscription_lblexpirationText).setVisibility(View.GONE);
                            }

                            SpannableString content = new SpannableString(status);
                            // Underlining the whole text makes the TextView read as a link.
                            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                            choosesubscription_lblUnsubscribe.setText(content);
                            choosesubscription_lblUnsubscribe.setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                        	// The status is read again at click time from the same
                                        	// SubscriptionInfo. "active" sends 6 to the controller
                                        	// and anything else sends 7, matching the wording
                                        	// chosen above.
                                        	int status ;
                                        	if (current.getStatus().equals("active")) {
                                        		status = 6;
                                        	} else {
                                        		status = 7;
                                        	}
                                            chooseSubscriptionScreenController.setStatus(status);
                                        }
                                    }
                                );

                            choosesubscription_lblUnsubscribe.setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.choosesubscription_lblUnsubscribe).setVisibility(View.GONE);
                        }
                    } else {
                        // In case next renewal is null or period is forever , the whole layout is hidden
                        View layExpiration = findViewById(R.id.choosesubscription_layexpiration);
                        layExpiration.setVisibility(View.GONE);
                    }
                } else {
                    // With no current plan, its label, the progress area, the plan text and the
                    // expiration area are all hidden.
                    findViewById(R.id.choosesubscription_lblcurrentLabel).setVisibility(View.GONE);
                    findViewById(R.id.choosesubscription_layprogress).setVisibility(View.GONE);
                    findViewById(R.id.choosesubscription_lblcurrentplan).setVisibility(View.GONE);
                    findViewById(R.id.choosesubscription_layexpiration).setVisibility(View.GONE);
                }

                // Then the list of plans on sale
                LayoutInflater layoutInflater
                    = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layChoices = (LinearLayout) findViewById(R.id.choosesubscription_laychoices);
                for (int i = 0; i < available.size(); ++i) {
                    // plan is final, so each listener keeps its own loop iteration's plan; a click
                    // starts the controller's purchase flow for that plan.
                    final SubscriptionPlan plan = (SubscriptionPlan) available.elementAt(i);

                    // Inflated with layChoices as parent but not attached, so the button gets its
                    // own layout params before addView.
                    Button b = (Button) layoutInflater.inflate(R.layout.vwdialogbuttonlight, layChoices, false);
                    b.setText(plan.getDisplayName());
                    b.setOnClickListener(
                       new View.OnClickListener() {
                        public void onClick(View view) {
                            chooseSubscriptionScreenController.startPurchaseProcess(plan);
                        }
                    });

                    LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Margins of 5 dp on the left and right, 0 on top and 10 dp below, converted
                    // to pixels for the current display.
                    layParam.setMargins(AndroidUtils.dipToPx(5, getApplicationContext()),
                                        AndroidUtils.dipToPx(0, getApplicationContext()), 
                                        AndroidUtils.dipToPx(5, getApplicationContext()),
                                        AndroidUtils.dipToPx(10, getApplicationContext()));
                    b.setLayoutParams(layParam);
                    layChoices.addView(b);
                }
                // Once the lists are filled, the progress area gives way to the subscription
                // container.
                LinearLayout progress = (LinearLayout) findViewById(R.id.choosesubscription_layprogress);
                progress.setVisibility(View.GONE);
                LinearLayout layContainer = (LinearLayout) findViewById(R.id.choosesubscription_laysubcontainer);
                layContainer.setVisibility(View.VISIBLE);

                // A "plan" extra in the launching intent goes to the controller with status 1,
                // after the buttons exist.
                if(getIntent().getExtras() != null) {
                    String plan = getIntent().getExtras().getString("plan");
                    if(plan != null) {
                        chooseSubscriptionScreenController.setStatus(1, plan);
                    }
                }
            }
        });

    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 18;
    }


    /**
     * Parcelable wrapper that flattens a SubscriptionPlan into ten values. The Parcel constructor
     * must read them in the order writeToParcel writes them: four strings, activatable, the price,
     * three strings, then defaultPlan.
     */
    private class ParcelablePlan implements Parcelable {

        protected SubscriptionPlan plan;

        /**
         * Creator that rebuilds wrappers through the Parcel constructor.
         */
        public class PPCreator implements Parcelable.Creator<ParcelablePlan> {

            public ParcelablePlan createFromParcel(Parcel source) {
                return new ParcelablePlan(source);
            }

            public ParcelablePlan[] newArray(int size) {
                return new ParcelablePlan[size];
            }

        }

        public ParcelablePlan(SubscriptionPlan plan) {
            this.plan = plan;
        }

        public ParcelablePlan(Parcel source) {
            String name = source.readString();
            String displayName = source.readString();
            String description = source.readString();
            String messageCode = source.readString();

            // Each boolean travels as a one-element array; readBooleanArray fills the given array,
            // whose length must match the written one.
            boolean[] activatable = new boolean[1];
            source.readBooleanArray(activatable);

            double price = source.readDouble();
            String currency = source.readString();
            String quota = source.readString();
            String period = source.readString();

            boolean[] defaultPlan = new boolean[1];
            source.readBooleanArray(defaultPlan);

            // The constructor's argument order differs from the read order, with price passed
            // before activatable.
            plan = new SubscriptionPlan(name, displayName, description, messageCode, price, activatable[0], currency, quota, period, defaultPlan[0]);
        }

        public SubscriptionPlan getPlan() {
            return plan;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(plan.getName());
            dest.writeString(plan.getDisplayName());
            dest.writeString(plan.getDescription());
            dest.writeString(plan.getMessageCode());
            dest.writeBooleanArray(new boolean[] { plan.isActivatable() });
            dest.writeDouble(plan.getPrice());
            dest.writeString(plan.getCurrency());
            dest.writeString(plan.getQuota());
            dest.writeString(plan.getPeriod());
            dest.writeBooleanArray(new boolean[] { plan.isDefaultPlan() });
        }

    }


    /**
     * Adds the current subscription's renewal date and status after the parent's plan fields, so a
     * Parcel holds the plan first and these two strings last.
     */
    private class ParcelablePlanInfo extends ParcelablePlan {

        private SubscriptionInfo subscriptionInfo;

        public class PPICreator implements Parcelable.Creator<ParcelablePlanInfo> {

            public ParcelablePlanInfo createFromParcel(Parcel source) {
                return new ParcelablePlanInfo(source);
            }

            public ParcelablePlanInfo[] newArray(int size) {
                return new ParcelablePlanInfo[size];
            }

        }

        public ParcelablePlanInfo(SubscriptionInfo subscriptionInfo) {
            super(subscriptionInfo.getSubscriptionPlan());
            this.subscriptionInfo = subscriptionInfo;
        }

        /**
         * super(source) reads the plan fields first, which leaves the renewal and status strings
         * next in the Parcel.
         */
        public ParcelablePlanInfo(Parcel source) {
            super(source);
            String renewal = source.readString();
            String status  = source.readString();

            // The rebuilt info uses the plan's name and is linked back to the same plan object.
            subscriptionInfo = new SubscriptionInfo(plan.getName(), renewal, status);

            subscriptionInfo.setSubscriptionPlan(plan);
        }

        public SubscriptionInfo getSubscriptionInfo() {
            return subscriptionInfo;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the plan fields to match the read order in the Parcel constructor.
            dest.writeString(subscriptionInfo.getNextRenewal());
            dest.writeString(subscriptionInfo.getStatus());
        }
    }

}
