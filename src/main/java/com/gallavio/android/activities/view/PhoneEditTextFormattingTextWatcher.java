/*
 * Phone number input watcher that keeps the platform formatting, caps the text at MAX_DIGITS
 * characters and checks the leading three-digit prefix against the server's country list. Each
 * edit with a prefix starts a VerifyCountryCodeThread, which queries the server through
 * SapiHandler and posts a localized valid, not-valid or error message to the result label on the
 * UI thread. isCorrectNumber offers a separate, purely local format check.
 */
package com.gallavio.android.activities.view;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.widget.TextView;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneEditTextFormattingTextWatcher extends PhoneNumberFormattingTextWatcher{

    private final Configuration configuration;
    private final TextView countryCodeResultView;
    // maximum number of characters allowed in the field
    private static final int MAX_DIGITS = 20;

    public PhoneEditTextFormattingTextWatcher(Configuration configuration, TextView countryCodeResultView) {
        super();
        this.configuration = configuration;
        this.countryCodeResultView = countryCodeResultView;
    }

    /**
     * Synchronized because a new verification thread is started on every edit that yields a
     * prefix; nothing cancels earlier threads, so their results may reach the label in any order.
     */
    @Override
    public synchronized void afterTextChanged(Editable editable) {
        super.afterTextChanged(editable);
        String countryCode = getCountryCodeFromString(editable.toString());
        if (!countryCode.isEmpty()) {
            new VerifyCountryCodeThread(countryCode, countryCodeResultView, new SapiHandler(configuration, configuration.getCredentialsProvider())).start();
        }
        if(editable.length() > MAX_DIGITS) {
            // Deleting from the Editable runs the watchers again, and the second pass finds the
            // text within the limit.
            editable.delete(MAX_DIGITS, editable.length());
            countryCodeResultView.setText("Digits limit reached");
        }
    }

    /**
     * Two steps: first an optional '+' and '(' followed by three digits and an optional ')' at the
     * start, then the three digits inside that match. For example "+(123) 456" gives "+(123)" and
     * then "123", while "12 34" gives an empty string.
     */
    public String getCountryCodeFromString(CharSequence text) {
        String withCountryCode = "";
        String code = "";
        Pattern pattern = Pattern.compile("^\\+?\\(?\\d{3}\\)?");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            withCountryCode = matcher.group(0);
        }
        Pattern getCodePattern = Pattern.compile("\\d{3}");
        Matcher codeMatcher = getCodePattern.matcher(withCountryCode);
        if (codeMatcher.find()) {
            code = codeMatcher.group(0);
        }
        return code;
    }

    /**
     * Spaces are removed, a prefix must be present, and then the whole string must match: prefix,
     * three digits, an optional '-', then 4 to 10 digits. For example "+123 456-7890" becomes
     * "+123456-7890" and matches, while "+123456-789" fails because only 3 digits follow the dash.
     */
    public boolean isCorrectNumber(CharSequence number) {
        boolean isCorrect = false;
        String formattedNumber = number.toString().replace(" ", "");
        if (!getCountryCodeFromString(formattedNumber).isEmpty()) {
            Pattern pattern = Pattern.compile("\\+?\\(?\\d{3}\\)?\\d{3}-?\\d{4,10}$");
            Matcher matcher = pattern.matcher(formattedNumber);
            isCorrect = matcher.matches();
        }
        return isCorrect;
    }

    /**
     * Runs one request per instance on its own thread; the label is only touched through
     * showResult.
     */
    public static class VerifyCountryCodeThread extends Thread {
        private final String countryCode;
        private final TextView label;
        private final SapiHandler sapiHandler;

        public VerifyCountryCodeThread(String countryCode, TextView label, SapiHandler sapiHandler) {
            this.countryCode = countryCode;
            this.label = label;
            this.sapiHandler = sapiHandler;
        }

        @Override
        public void run() {
            try {
                // A response with an "error" key counts as a failed check, not as an invalid code.
                JSONObject response = sapiHandler.query("system/country", "get", null, null, null, "GET");
                if (!response.has("error")) {
                    JSONArray countries = response.getJSONObject("data").getJSONArray("countries");
                    // Stops at the first country whose phoneprefix equals the code exactly; the
                    // not-valid message is shown only when no entry matches.
                    for (int i = 0; i < countries.length(); i++) {
                        JSONObject country = countries.getJSONObject(i);
                        if (countryCode.equals(country.getString("phoneprefix"))) {
                            showResult(R.string.phone_edit_text_watcher_country_code_valid);
                            return;
                        }
                    }
                    showResult(R.string.phone_edit_text_watcher_country_code_not_valid);
                } else {
                    showResult(R.string.phone_edit_text_watcher_country_code_verify_error);
                }
            } catch (Throwable e) {
                Log.trace(e.getMessage());
            }
        }

        /** The label belongs to the UI thread, so the result is set there. */
        private void showResult(final int resId) {
            label.post(new Runnable() {
                public void run() {
                    label.setText(label.getContext().getResources().getString(resId));
                }
            });
        }
    }
}
