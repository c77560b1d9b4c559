/*
 * Runs the subscription-choice screen: it fetches the plans on worker threads, drives a small
 * state machine of dialogs (terms, purchase confirmation, renewal, cancellation), and sends plan
 * changes to the server. Actions enter through setStatus, whose status codes pick the next dialog,
 * and each dialog's buttons call setStatus again or start a worker thread. The worker threads
 * share the available list, currentPlanInfo and the static progress-dialog id with the UI methods.
 * The fetch thread must fill the available list before any lookup by plan name. Every success or
 * failure ends in an OK dialog, and a success leaves through exit.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.ui.ChooseSubscriptionScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Owns one screen instance and the plan data loaded for it; the nested thread classes write the
 * available list and currentPlanInfo that the dialog methods read later.
 */
public class ChooseSubscriptionScreenController {

    /**
     * Status codes read by setStatus; each one names the next step to run, and IDLE (-1) means no
     * step is pending.
     */
    public static final int SHOW_TERMS_DIALOG = 0;
    public static final int SHOW_PURCHASE_DIALOG = 1;
    public static final int PROCEED_TO_PURCHASE = 2;
    public static final int SHOW_TERMS_ACTIVITY = 3;
    public static final int CONTINUE = 4;
    public static final int EXIT = 5;
    public static final int CANCEL_RENEWAL = 6;
    public static final int RENEW = 7;
    
    public static final int IDLE = -1;
    
    /**
     * Key under which the chosen plan name is passed to the terms screen in the
     * SHOW_TERMS_ACTIVITY branch.
     */
    public static final String BUNDLE_PLAN = "plan";
    
    private static final String TAG_LOG = ChooseSubscriptionScreenController.class.getSimpleName();
    
    private ChooseSubscriptionScreen screen = null;
    private Localization localization = null;
	private DisplayManager displayManager = null;

    private SubscriptionHandler subscriptionHandler;
    
    // The subscription currently active on the user account, if any
    protected SubscriptionPlan currentPlan = null;
    // The info about the subscription currently active on the user account, if any
    protected SubscriptionInfo currentPlanInfo = null;
    
    /**
     * Plans the user can switch to, filled by InitSubscriptionsThread or
     * addAvailableSubscriptionPlan; the fetch thread takes the current plan out of this list.
     */
    private Vector<SubscriptionPlan> available;
    
    private Controller controller;
    
    private Configuration configuration;

    /**
     * Last status given to setStatus; it is stored here but never read back to pick a branch.
     */
    private int status;
    
    /**
     * Static, so one id is shared by every instance of this controller; -1 means no progress
     * dialog is open.
     */
    private static int pDialogId = -1;
    
    /**
     * When this equals "updatePlan", the terms check is skipped before purchase and a failed load
     * also closes the screen.
     */
    private String action;
    
    /**
     * Marker plan name for flows with no chosen plan; after accepting the terms it sends the flow
     * to EXIT rather than to the purchase dialog.
     */
    private final String NOT_SPECIFIED_PLAN = "notSpecifiedPlan";

    public ChooseSubscriptionScreenController(Controller controller, ChooseSubscriptionScreen screen, String action) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.screen = screen;
        
        // The handler is built from the same configuration, so server calls use this controller's
        // account settings.
        this.subscriptionHandler = new SubscriptionHandler(controller.getConfiguration());
        
        status = IDLE;
        
        this.action = action;
    }

    public void initScreen() {
        // Always loads the plans from the server on a worker thread; the screen gets them once the
        // fetch ends.
        new InitSubscriptionsThread().start();
    }

    public void initScreen(SubscriptionInfo info, Vector subscriptions) {
        // Reuses data the caller already has only when both parts are present; if either is null,
        // everything is fetched again.
        if(info != null && subscriptions != null) {
            screen.setSubscriptions(subscriptions, info);
        } else {
            new InitSubscriptionsThread().start();
        }
    }

    private void showProgressDialog(Runnable onCancelCallback) {
        String msg = localization.getLanguage("message_please_wait");
        // Keeps the returned id so hideProgressDialog can close exactly this dialog later.
        pDialogId = displayManager.showProgressDialog(screen, msg, onCancelCallback);
    }

    private void hideProgressDialog() {
        // Makes closing idempotent: a second call, or a call when nothing was shown, does nothing
        // because the id has been reset to -1.
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
        	pDialogId = -1;
        }
    }

    /**
     * If 'avoidMessage' is set to 'true' the plan is updated even when it is
     * not activatable, without showing the explanation message.
     * @param plan
     * @param avoidMessage
     */
    public void updateSubscriptionPlan(SubscriptionPlan plan, boolean avoidMessage) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateSubscription: " + plan.getName());
        }
        
        // With avoidMessage false, a plan that cannot be activated only gets an explanation dialog
        // and no server call is made. The renewal flow passes true so the current plan is saved
        // again without this check.
        if(!avoidMessage && !plan.isActivatable()) {
        	
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "The selected subscription is not activatable: " + plan.getDisplayName());
            }
        	
            // If plan is not activatable show a message to the user explaining why
            // and don't perform the update
            String message = getErrorMessageFromPlanMessage(plan.getMessageCode());
        	displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));

        } else {
        	new UpdateSubscriptionThread(plan).start();
        }
    }

    /**
     * Builds the "not activatable" text. With a null or empty code the generic error is used.
     * Otherwise the localized text for the code goes into ${DETAILS}; the first assignment is only
     * a default that both branches replace.
     */
    private String getErrorMessageFromPlanMessage(String messageCode) {

    	String message = "";

    	message = localization.getLanguage("choosesubscription_msgNotActivatable");
        if(StringUtil.isNullOrEmpty(messageCode)) {
        	message = localization.getLanguage("status_generic_error");
        } else {
        	String details = localization.getLanguageWithErrorCode(messageCode);
        	message = StringUtil.replaceAll(message, "${DETAILS}", details);
        }

        return message;
    }
    
    /**
     * Exit from the screen.
     */
    public void exit() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "exit");
        }
        // 18 is the id of the choose subscription screen
        int nextScreenId = controller.getAppFlowNavigator().getNextScreenInFlow(18);
        // The finally block marks the screen as shown and saves, even when showing the next screen
        // throws and the catch returns early.
        try {
            displayManager.showScreen(nextScreenId);
            displayManager.hideScreen(screen);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot instantiate next screen", e);
            return;
        } finally {
            configuration.setSubscriptionScreenAlreadyShown(true);
            configuration.save();
        }
    }

    /**
     * && binds tighter than ||, so the purchase dialog comes first when action is "updatePlan" or
     * the terms are already accepted. Example: action null and terms not accepted gives
     * SHOW_TERMS_DIALOG.
     */
    public void startPurchaseProcess(SubscriptionPlan plan){
        setStatus((action!= null && action.equals("updatePlan") || configuration.getTermsAndConditionsAccepted()) ? 
        		SHOW_PURCHASE_DIALOG : SHOW_TERMS_DIALOG, plan.getName()); 
    }
    
    /**
     * Used for steps with no plan; passes NOT_SPECIFIED_PLAN so the terms dialog knows to exit
     * instead of buying after acceptance.
     */
    public void setStatus(int status) 
    {
        this.status = status;
        setStatus(status, NOT_SPECIFIED_PLAN);
    }
    
    /**
     * Central dispatcher: each dialog callback re-enters here, so the flow is a chain of setStatus
     * calls, not a loop. Unknown codes, IDLE among them, only record the status.
     */
    public void setStatus(int status, String planName)
    {
        this.status = status;
        
        switch (status)
        {
            // The terms dialog is shown only when the customization asks for terms at login and
            // they are not yet accepted; otherwise control falls into the purchase dialog for the
            // same plan.
            case SHOW_TERMS_DIALOG: {
            	if (controller.getCustomization().isTermsAndConditionsShownAtLogin() && !configuration.getTermsAndConditionsAccepted()) {
            		showTermsAndConditionsDialog(planName);
            		break;
            	}
            	/* Fall through to SHOW_PURCHASE_DIALOG
            	 * when the terms are not required
            	 */
            }
            case SHOW_PURCHASE_DIALOG: 
            {
                showAcceptPlanDialog(planName);
                break;
            }
            case PROCEED_TO_PURCHASE:
            {
                // The plan name is resolved against the available list, so the list must be
                // loaded; the false flag keeps the activatable check.
                updateSubscriptionPlan(getCorrectPlanByName(planName), false);
                break;
            }
            case SHOW_TERMS_ACTIVITY: {
            	Hashtable<String, String> data = new Hashtable<String, String>();
            	data.put(BUNDLE_PLAN, planName);

            	// The current screen is hidden before the terms screen opens, and the plan name
            	// travels in the data map so the purchase can continue after it.
            	displayManager.hideScreen(screen);
            	// 25 is the id of the terms and conditions screen
            	displayManager.showScreen(25, data);
            	break;
            }
            case CONTINUE: {
            	// With terms pending this goes back through SHOW_TERMS_DIALOG with
            	// NOT_SPECIFIED_PLAN, so accepting them leads to EXIT. Otherwise it exits at once.
            	if (controller.getCustomization().isTermsAndConditionsShownAtLogin() && !configuration.getTermsAndConditionsAccepted()) {
            		setStatus(SHOW_TERMS_DIALOG);
            	} else {
            		setStatus(EXIT);
            	}
            	break;
            }
            case EXIT: {
            	exit();
            	break;
            }
            case CANCEL_RENEWAL: {
                showCancelSubscription();
            	break;
            }
            case RENEW: {
            	showRenewSubscription();
            	break;
            }
            default: 
            {
                break;
            }
        }

    }
    
    /**
     * Needs both currentPlan and currentPlanInfo to be set, because the message is built from the
     * plan's display name and the info's next renewal date.
     */
    protected void showCancelSubscription() {
    	Runnable onContinue = new Runnable() {
            public void run() {
            	// Continue runs the cancellation on a worker thread; Cancel only returns the state
            	// to IDLE.
            	new CancelSubscriptionThread().start();
            }
        };
        Runnable onCancel = new Runnable() {
            public void run() {
            	setStatus(IDLE);
            }
        };
        
        String message = localization.getLanguage("dialog_cancel_renewal");
        message = StringUtil.replaceAll(message, "${CURRENT_PLAN}", currentPlan.getDisplayName());

        Calendar cal = DateUtil.parseDateTime(currentPlanInfo.getNextRenewal());
		String date = localization.getDateFormattedLikeOSSettings(cal.getTime().getTime());
        
        // The same formatted renewal date fills both placeholders, so either one can appear in the
        // localized text.
        message = StringUtil.replaceAll(message, "${EXPIRATION_DATE}", date);
        message = StringUtil.replaceAll(message, "${NEXT_RENEWAL}", date);

        displayManager.askGeneralTwoAnswersQuestion(
        		screen,
        		message,
        		onContinue, localization.getLanguage("dialog_continue"), 
        		onCancel, localization.getLanguage("dialog_cancel"),
        		0L);
    }

    /**
     * Fills the current plan's name, price and currency into the given template, with the same
     * price padding as the renewal dialog; currentPlan must be set.
     */
    public String managePaymentRequiredMethod(String dialog_content){
        
    	String dialogContent = dialog_content;
        
        dialogContent = StringUtil.replaceAll(dialogContent, "${CURRENT_PLAN}",currentPlan.getDisplayName());
        
        String price = String.valueOf(currentPlan.getPrice());
        
        // Pads a single decimal digit to two. Example: 9.9 becomes "9.9", the part from the dot is
        // ".9" (length 2), so it turns into "9.90"; 9.99 gives ".99" (length 3) and stays as it
        // is.
        if(price.contains(".") && price.substring(price.indexOf(".")).length() == 2) {
			price = price + "0";
		}
        
        dialogContent = StringUtil.replaceAll(dialogContent, "${PRICE}", price);
        dialogContent = StringUtil.replaceAll(dialogContent, "${CURRENCY}",currentPlan.getCurrency());
        
        return dialogContent;
    	
    }
   
    /**
     * Continue saves the current plan again with avoidMessage true, so it goes straight to
     * UpdateSubscriptionThread even if it is marked not activatable.
     */
    protected void showRenewSubscription() {
    	Runnable onContinue = new Runnable() {
            public void run() {
            	updateSubscriptionPlan(currentPlan, true);
            }
        };
        Runnable onCancel = new Runnable() {
            public void run() {
            	setStatus(IDLE);
            }
        };
        
        String message = localization.getLanguage("dialog_enable_renewal");
        message = StringUtil.replaceAll(message, "${CURRENT_PLAN}", currentPlan.getDisplayName());

        String price = String.valueOf(currentPlan.getPrice());
        // Same padding as managePaymentRequiredMethod: 10.0 becomes "10.00".
        if(price.contains(".") && price.substring(price.indexOf(".")).length() == 2) {
			price = price + "0";
		}
        message = StringUtil.replaceAll(message, "${PRICE}", price);
        message = StringUtil.replaceAll(message, "${CURRENCY}",currentPlan.getCurrency());

        // Needs currentPlanInfo with a parseable next-renewal value.
        Calendar cal = DateUtil.parseDateTime(currentPlanInfo.getNextRenewal());
		String renewalDate = localization.getDateFormattedLikeOSSettings(cal.getTime().getTime());
        message = StringUtil.replaceAll(message, "${RENEWAL_DATE}", renewalDate);

        displayManager.askGeneralTwoAnswersQuestion(screen,message,onContinue,localization.getLanguage("dialog_continue"),onCancel,localization.getLanguage("dialog_cancel"),0L);
    }
    
    /**
     * Show a dialog to ask for the acceptance of the Terms and Conditions.
     * @param planName the name of the plan the user wants to purchase after accepting the Terms and Conditions.
     */
    private void showTermsAndConditionsDialog(String planName) {

        String message = localization.getLanguage("accept_terms");

        // Replace the placeholder with the localized Terms and Conditions label
        String linkText = localization.getLanguage("common_lblTermsAndConditions");
        message = StringUtil.replaceAll(message, "${TERMS_AND_CONDITIONS}",linkText);
        
        String okLabel = localization.getLanguage("accept_button");
        
        // Define the Yes command
        Runnable okCommand = new Runnable() {
            public void run() {
            	
            	// Save the acceptance status
            	new TermsAndConditionsHandler(controller).saveAcceptanceStatus(true);
            	
            	configuration.setTermsAndConditionsAccepted(true);
            	configuration.save();

        		// The marker name means the terms were asked for with no plan chosen, so the flow
        		// leaves the screen; a real name goes on to the purchase confirmation.
        		if (NOT_SPECIFIED_PLAN.equals(planName)) {
        			setStatus(EXIT);
        		} else {
        			setStatus(SHOW_PURCHASE_DIALOG, planName);
        		}
            }
        };

        // Define the Cancel command
        String cancelLabel = localization.getLanguage("cancel_button");
        Runnable cancelCommand = new Runnable() {
            public void run() {
            	setStatus(IDLE);
            }
        };
        
        // The link button opens the full terms screen and carries the plan name along.
        Runnable otherCommand = new Runnable() {
            public void run() {
            	setStatus(SHOW_TERMS_ACTIVITY, planName);
            }
        };
        
        // The terms link opens the terms screen, OK accepts and continues, and Cancel returns to
        // IDLE.
        displayManager.askGeneralThreeAnswersQuestion(
        		screen,
        		message,
        		otherCommand, linkText,
        		okCommand, okLabel, 
        		cancelCommand, cancelLabel,
        		0L);
        
    }

    /**
     * Show a dialog asking the user if he wants to update this subscription
     * @param planName
     */
    protected void showAcceptPlanDialog(final String planName) {
        String message = "";
        // The wording depends on whether a plan is already active, so the text can name the plan
        // being replaced.
        if(currentPlan != null) {
            message = localization.getLanguage("dialog_subscribe_with_current_plan");
            message = StringUtil.replaceAll(message, "${CURRENT_SUBSCRIPTION}", currentPlan.getDisplayName());
        } else {
            message = localization.getLanguage("dialog_subscribe");
        }
         

        SubscriptionPlan plan = getCorrectPlanByName(planName);

        // If the name is not in the available list, no dialog is shown and the status is left as
        // set.
        if(plan != null) {
        	message = StringUtil.replaceAll(message, "${SUBSCRIPTION}", plan.getDisplayName());
	        Runnable yesCommand = new Runnable() {
	            public void run() {
	                // Yes moves to PROCEED_TO_PURCHASE, where updateSubscriptionPlan does the
	                // activatable check and the server call.
	                setStatus(PROCEED_TO_PURCHASE, planName);
	            }
	        };
	        Runnable noCommand = new Runnable() {
	            public void run() {
	                setStatus(IDLE);
	            }
	        };
	        String confirmation = localization.getLanguage("choosesubscription_unsubscription_confirmation_alert_message_2");
	        displayManager.askYesNoQuestion(screen, message, yesCommand, noCommand, confirmation, 0L);
        }
    }

    /**
     * Linear search by internal name that returns the first match, or null when no plan matches;
     * available must already be loaded.
     */
    protected SubscriptionPlan getCorrectPlanByName(String planName)
    {
        SubscriptionPlan plan;
        for (int i=0; i<available.size(); i++)
        {
            if (available.get(i).getName().equals(planName))
            {
                plan = available.get(i);
                return plan;
            }
        }
        return null;
    }

    public SubscriptionPlan getCurrentPlan() {
        return currentPlan;
    }

    public void setCurrentPlan(SubscriptionPlan currentPlan) {
        this.currentPlan = currentPlan;
    }

    public String getMessageFromSaveSubscriptionPlanResponse(SubscriptionHandler.SaveSubscriptionPlanResponse response) {
        String message = localization.getLanguage("choosesubscription_msgUpdateSucceeded");

        // A migration target wins over the plain plan name. Its display name is looked up in the
        // available list, where the last match wins, and the raw name is used when none matches.
        if(StringUtil.isNotNullNorEmpty(response.getMigrateToPlan())) {
            String migrateToPlan = response.getMigrateToPlan();
            String planNameToShow = null;
            for(SubscriptionPlan subsPlan : available){
        	if(subsPlan.getName().equals(migrateToPlan)){
        	   planNameToShow = subsPlan.getDisplayName();
        	}
            }
        
            if(planNameToShow == null ){
                planNameToShow = migrateToPlan;
            }
            
            message = localization.getLanguage("choosesubscription_msgUpdateSucceeded_migratetoplan").replace("${MIGRATETOPLAN}", planNameToShow);
        } else {
            // Without a migration, the response's plan name goes in unchanged; with neither, the
            // generic success text remains.
            if(StringUtil.isNotNullNorEmpty(response.getPlan())) {
                String plan = response.getPlan();
                message = localization.getLanguage("choosesubscription_msgUpdateSucceeded_plan").replace("${PLAN}", plan);
            }
        }
        // A renewal value that cannot be parsed only logs an error, and the text keeps its
        // ${EXPIRATION_DATE} placeholder instead of failing the whole success message.
        try {

        	Calendar cal = DateUtil.parseDateTime(response.getNextRenewal());
			String date = localization.getDateFormattedLikeOSSettings(cal.getTime().getTime());
        	message = message.replace("${EXPIRATION_DATE}", date);
        	
        } catch (Exception e){
            Log.error(TAG_LOG, "Error trying to parse and write next renewal in message. Next renewal value: " + response.getNextRenewal(), e);
        }
        return message;
    }

    private void updateFailed(Exception ex) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Subscription update failed");
        }
        String message = getMessageFromException(ex);

        displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
    }

    /**
     * Payment-required and I/O errors are wrapped in the "update failed" template through
     * ${MESSAGE}; any other exception shows the localized message alone.
     */
    private String getMessageFromException(Exception ex) {
        String message = LocalizationUtils.getMessageFromException(ex, localization);
        if (ex instanceof PaymentRequiredException || ex instanceof IOException) {
            String tmp = localization.getLanguage("choosesubscription_msgUpdateFailed");
            message = StringUtil.replaceAll(tmp, "${MESSAGE}", message);
        }
        return message;
    }

    /**
     * Creates the list on first use, so plans can be added before any fetch has run.
     */
    protected void addAvailableSubscriptionPlan(SubscriptionPlan plan) {
        if (available == null) {
            available = new Vector<SubscriptionPlan>();
        }
        available.add(plan);
    }

    /**
     * Loads the plans and the current subscription off the UI thread, then hands the screen the
     * available list with the current plan taken out.
     */
    private class InitSubscriptionsThread extends Thread {

        public InitSubscriptionsThread() {
        }

        public void run() {
            try {
                // Replaces the whole available list, dropping any plans added earlier through
                // addAvailableSubscriptionPlan.
                available = subscriptionHandler.getAvailableSubscriptionPlans(true);

                try {
                	currentPlanInfo = subscriptionHandler.getCurrentSubscriptionInfo();
                } catch (SapiException ex){
                	// User has no plan
                	if(!ex.getCode().equals("SUB-1002")){
                		// Any other server error is rethrown, reaches the outer catch and ends in
                		// initFailed; a user with no plan keeps currentPlanInfo unchanged.
                		throw ex;
                	}
                }

                if(currentPlanInfo != null) {
                	String currentPlanName = currentPlanInfo.getPlan();
                	int i = 0;
                	
                	// First search the current plan in the list of available plans
                	while(i < available.size()){
                        SubscriptionPlan plan = available.elementAt(i);
                        // The match is attached to currentPlanInfo and taken out of the list, so
                        // the screen never offers the active plan as a choice.
                        if (currentPlanInfo != null && currentPlanName.equals(plan.getName())) {
                        	currentPlanInfo.setSubscriptionPlan(plan);
                            available.remove(plan);
                        	break;
                        }
                    	i++;
                    }
                	
                	// If we found it we're done, otherwise the current plan is not in
                	// the available list, so we retrieve the corresponding subscription plan.
                    if(currentPlanInfo.getSubscriptionPlan() == null) {
                    	// The current plan is not among the choices, so its details are fetched by
                    	// name from the server.
                    	SubscriptionPlan plan = subscriptionHandler.getCurrentSubscriptionByPlan(currentPlanName);
                    	currentPlanInfo.setSubscriptionPlan(plan);
                        if(available.contains(plan)){
                            available.remove(plan);                        	
                        } else {
                        	// Remove any available plan with the same name or the same
                        	// display name as the current one, to avoid duplicates
                        	i = 0;
                        	while(i < available.size()){
	                            SubscriptionPlan auxPlan = available.elementAt(i);
	                            // Matching by name or by display name catches a copy of the
	                            // current plan that is not equal to the fetched object.
	                            if (plan.getName().equals(auxPlan.getName()) || plan.getDisplayName().equals(auxPlan.getDisplayName())) {
	                            	available.remove(i);
	                            }
	                        	i++;
                        	}
                        }
                    }
                }

                // Runs only if all the steps above succeed; currentPlanInfo may still be null when
                // the user has no plan.
                screen.setSubscriptions(available, currentPlanInfo);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve subscriptions", ex);
                initFailed(ex);
                return;
            }
        }

        /**
         * Shows a failure message; when the screen was opened to update a plan it is also closed.
         */
        private void initFailed(Exception ex) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscriptions init failed");
            }

            String message = localization.getLanguage("choosesubscription_msgGetSubscriptionFailed");

            displayManager.showMessage(screen, message);
            if(action != null && action.equals("updatePlan")){
            	displayManager.hideScreen(screen);
            }
        }
    }

    /**
     * Saves one plan on a worker thread while a progress dialog with no cancel callback is open.
     */
    protected class UpdateSubscriptionThread extends Thread {

        private SubscriptionPlan plan;

        public UpdateSubscriptionThread(SubscriptionPlan plan) {
            this.plan = plan;
        }

        public void run() {
            try {
                // Passing null gives no cancel action, so the dialog stays until the finally block
                // closes it.
                showProgressDialog(null);

                SubscriptionHandler.SaveSubscriptionPlanResponse response = 
                		subscriptionHandler.saveSubscriptionPlan(plan);

                updateSucceeded(response);
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to change subscription", ex);
                updateFailed(ex);
                return;
            } finally {
            	// The finally block runs after the success or failure dialog has been requested,
            	// so the progress dialog is closed on both paths.
            	hideProgressDialog();
            }
        }

        /**
         * Overridable success step: may log in again, then shows the result message, and exit runs
         * when the user presses OK.
         */
        protected void updateSucceeded(SubscriptionHandler.SaveSubscriptionPlanResponse response) {
            // Update succeeded

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscription update succeeded");
            }

            // After successfully buying a plan, log in again if a credentials check is pending
            if(configuration.getCredentialsCheckPending()){
            	AuthenticationController authenticationController = PlatformFactory.createAuthenticationController(screen, controller);
            	authenticationController.login();
            }

            String message = getMessageFromSaveSubscriptionPlanResponse(response);

            // OK leaves the screen through exit, which also marks the subscription screen as
            // shown.
            displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"), new Runnable() {
                public void run() {
                    exit();
                }
            }, false);

        }

    }

    /**
     * Cancels renewal on a worker thread, with the same progress and error handling as
     * UpdateSubscriptionThread.
     */
    protected class CancelSubscriptionThread extends Thread {

    	public CancelSubscriptionThread() {
        }

        public void run() {
            try {
                showProgressDialog(null);

                subscriptionHandler.cancelSubscriptionPlan();

                updateSucceeded();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to change subscription", ex);
                updateFailed(ex);
                return;
            } finally{
            	hideProgressDialog();
            }
        }

        /**
         * Unlike the plan update, this shows only the generic success text and never triggers a
         * login.
         */
        protected void updateSucceeded() {
            // Update succeeded

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Subscription update succeeded");
            }

            String message = localization.getLanguage("choosesubscription_msgUpdateSucceeded");

            // OK leaves the screen through exit, as after a plan update.
            displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"), new Runnable() {
                public void run() {
                    exit();
                }
            }, false);

        }

    }

}
