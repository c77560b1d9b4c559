/*
 * Supplies the app's configuration to the client library by implementing Customization, mostly by
 * reading Android resources through the application context each time a getter is called. One-time
 * setup in the constructor fills keyed tables: per-source URIs, enabled flags and icons, plus
 * file-extension groups mapped to preview icons and colors. getSourcesOrder, getAvailableSources,
 * isSourceActive and the icon getters answer from those tables. The lookups that map extensions to
 * icons and colors scan them instead. URL getters either return raw resource strings or go through
 * composeUrlFromUrlOrPath, which expands a bare path against the configured server scheme, host
 * and port.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.ui.Box;
import com.gallavio.sync.client.PercentageStorageLimit;
import com.gallavio.sync.client.StorageLimit;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AndroidCustomization implements Customization {
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG_LOG = AndroidCustomization.class.getSimpleName();

    /**
     * All resource reads go through this context, so it must be set before initSourcesInfo runs.
     */
    private final Context appContext;

    // XXX: probably these could be part of the res values.xml
    private final Hashtable<Integer, String  > SOURCES_URI           = new Hashtable<Integer, String  >();
    /**
     * Source id to enabled flag; its key set is what getAvailableSources exposes, so a source
     * counts as available even when its flag is false.
     */
    private final Hashtable<Integer, Boolean > SOURCES_ENABLE_STATE  = new Hashtable<Integer, Boolean >();
    /**
     * Source id to main icon, filled for every source that initSourcesInfo registers.
     */
    private final Hashtable<Integer, Box > SOURCES_ICON           = new Hashtable<Integer, Box >();


    /**
     * Raw table of source id to placeholder Box, read back with a cast in
     * getSourcePlaceHolderIcon; contacts and calendar get no entry here, so they have no
     * placeholder.
     */
    private final Hashtable SOURCES_PLACEHOLDER_ICON = new Hashtable();


    /**
     * Keyed by the String[] returned from a resource array; arrays hash by identity, so get(list)
     * only works with the same array instance found while iterating the key set.
     */
    private final Map<String[], Box> FILE_TYPE_ICONS     = new Hashtable<String[], Box>();
    /**
     * Same identity-keyed layout as FILE_TYPE_ICONS, but the values are color resource ids rather
     * than resolved colors.
     */
    private final Map<String[], Integer> FILE_TYPE_COLORS = new Hashtable<String[], Integer>();

    /**
     * Fixed at true; isNativeDataSyncEnable returns it unchanged.
     */
    private static final boolean isNativeDataSyncEnable = true;

    public AndroidCustomization(Context serviceContext) {
        // Keeps the application context of whatever context is passed in, not the passed context
        // itself.
        this.appContext = serviceContext.getApplicationContext();
        // Must come after appContext is assigned because the setup reads resources; the field
        // initializers have already created the empty tables by this point.
        initSourcesInfo();
    }

    /**
     * Builds the sync URL from four resource strings via composeUrl, so the port "80" is dropped
     * from the result.
     */
    public String getServerUriDefault() {
        String scheme  = readString(R.string.app_server_scheme);
        String host    = readString(R.string.app_server_host);
        String port    = readString(R.string.app_server_port);
        String path    = readString(R.string.app_server_path_sync);

        // XXX: where should be this done? Maybe in the transport layer?
        return composeUrl(scheme, host, port, path);
    }

    public String getGallavioSQLiteDbName() {
        return readString(R.string.sqlite_db_name);
    }


    public String getUserAgentName() {
        return readString(R.string.app_user_agent_prefix);
    }


    public String getDBDirectory() {
        return null;
    }


    /**
     * Returns source ids in the order given by the sources_ui_order array, mapping each URI back
     * to its id through SOURCES_URI.
     */
    public int[] getSourcesOrder() {
        String[] uris = readStringArray(R.array.sources_ui_order);
        List<String> availableUris = new ArrayList<String>();

        // Keep only the ordered uris that belong to a known source
        int[] ids;
        // The size comparison is only a shortcut: when the counts differ, URIs that are not values
        // of SOURCES_URI are dropped first. When they match, every URI goes straight to
        // findSourceId, which throws for any unknown one.
        if (SOURCES_URI.size() != uris.length) {
            for (int i = 0; i < uris.length; i++){
                // Hashtable.contains tests values, not keys, so this checks whether some
                // registered source uses this URI.
                if (SOURCES_URI.contains(uris[i])) {
                    availableUris.add(uris[i]);
                }
            }
            // Sized after filtering, so for example 6 ordered URIs with 5 known give an array of
            // 5.
            ids = new int[availableUris.size()];

            for (int i = 0; i < ids.length; i++) {
                ids[i] = findSourceId(availableUris.get(i));
            }
        } else {
            ids = new int[uris.length];

            for (int i = 0; i < ids.length; i++) {
                ids[i] = findSourceId(uris[i]);
            }
        }
        return ids;
    }

    /**
     * Reverse lookup by linear scan of the URI table; if two ids share a URI, the one returned
     * depends on Hashtable iteration order.
     */
    private int findSourceId(String uri) {
        Set<Integer> sourceIds = SOURCES_URI.keySet();
        for(Integer sourceId : sourceIds) {
            String sourceUri = SOURCES_URI.get(sourceId);
            if (sourceUri.equals(uri)) {
                return sourceId;
            }
        }
        // Reached when no registered source has this URI, including the case where the order array
        // names a source that was not registered.
        throw new IllegalArgumentException("Can't find source with uri: " + uri);
    }


    public boolean isSourceActive(int i) {
        // Ids that were never registered, such as the family source, which has only a URI, report
        // false instead of failing on unboxing null.
        return SOURCES_ENABLE_STATE.containsKey(i) ? SOURCES_ENABLE_STATE.get(i) : false;
    }


    public String getDeviceIdPrefix() {
        return readString(R.string.app_device_id_prefix);
    }


    public String getDefaultFilesSDCardDir() {
        return readString(R.string.files_sdcard_directory);
    }


    public boolean useBandwidthSaverContacts() {
        return readBoolean(R.bool.bandwidth_saver_for_contacts);
    }


    public boolean useBandwidthSaverEvents() {
        return readBoolean(R.bool.bandwidth_saver_for_calendar);
    }


    public boolean useBandwidthSaverMedia() {
        return readBoolean(R.bool.bandwidth_saver_for_media);
    }


    public boolean isDisplayNameSupported() {
        return readBoolean(R.bool.contacts_sync_supports_display_name);
    }


    public String getDefaultSourceUri(int source) {
        // Null for an id that initSourcesInfo did not register, for example calendar when
        // is_calendar_enabled is false.
        return SOURCES_URI.get(source);
    }


    public boolean forceTraceLog() {
        return readBoolean(R.bool.force_trace_log);
    }


    public boolean isLogEnabledInSettingsScreen() {
        return readBoolean(R.bool.log_section_enabled);
    }


    public int getBandwidthSaverStatus() {
        return readInteger(R.integer.bandwidth_saver_status_default_value);
    }


    public boolean getThisdeviceSidemenuAlertCheckBoxDefault() {
        return readBoolean(R.bool.thisdevice_sidemenu_alert_checkbox_default);
    }


    public boolean getFamilyCreateSidemenuAlertCheckBoxDefault() {
        return readBoolean(R.bool.familycreate_sidemenu_alert_checkbox_default);
    }


    public boolean getMyConnectionsCheckBoxDefault() {
        return readBoolean(R.bool.my_connections_checkbox_default);
    }


    public int getRoamingSaverStatus() {
        return readInteger(R.integer.roaming_saver_status_default);
    }


    public boolean sendLogEnabled() {
        return readBoolean(R.bool.send_log_enabled);
    }


    public String getUserDefault() {
        return readString(R.string.app_default_username);
    }


    public String getFirstName() {
        return readString(R.string.app_default_firstname);
    }


    public String getLastName() {
        return readString(R.string.app_default_lastName);
    }


    public String getPhoneNumber() {
        return readString(R.string.app_default_phone_number);
    }


    public String getActiveDeviceId() {
        return readString(R.string.app_default_active_device_id);
    }


    public String getPasswordDefault() {
        return readString(R.string.app_default_password);
    }


    public String getCredentialsInfoDefault() {
        return readString(R.string.app_default_credinfo);
    }


    public boolean isPhoneNumberAsUsername() {
        return readBoolean(R.bool.use_phone_number_as_username);
    }


    public String getCopyright() {
        // Read outside the try, so a missing resource still throws. Only a failure during the
        // placeholder replacement is swallowed, and the unreplaced text is returned.
        String copyright = readString(R.string.app_copyright);
        try {
            // Every occurrence of the literal placeholder is replaced with the current year from
            // the device calendar; text without the placeholder is returned unchanged.
            copyright = copyright.replace(
                    "${CURRENT_YEAR}",
                    String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        }
        catch (Exception ex) {
        }

        return copyright;
    }


    public boolean enableResetCommand() {
        return readBoolean(R.bool.reset_pim_command_enabled);
    }


    /**
     * The resource holds seconds, so a value of 5 yields 5000 milliseconds.
     */
    public int getC2SPushDelay() {
        // the delay in ms
        return readInteger(R.integer.c2s_push_delay) * 1000;
    }


    public boolean getTriggerC2SPushForAllSources() {
        return readBoolean(R.bool.trigger_c2s_push_for_all_sources);
    }


    public int getMonitorStatus() {
        return readInteger(R.integer.analytics_saver_status_default);
    }


    public int getAutoSyncPeriod() {
        return readInteger(R.integer.scheduled_sync_period);
    }

    public int getS2CPushSmsPort() {
        return readInteger(R.integer.s2c_push_sms_port);
    }

    public int getDefaultSyncMode() {
        return readInteger(R.integer.sync_mode_default);
    }


    public int getDefaultSourceSyncMode(int source) {
        // The same constant for every source; the argument is not read.
        return 200;
    }
    
    public String getOAuth2ClientId() {
    	return readString(R.string.oauth2_client_id);
    }

    public String getOAuth2ClientSecret() {
    	return readString(R.string.oauth2_client_secret);
    }

    public String getOAuth2RedirectUri() {
    	return readString(R.string.oauth2_redirect_uri);
    }

    public String getOAuth2Scope() {
    	return readString(R.string.oauth2_scope);
    }

    public String getOAuth2AuthTokenUri() {
    	return readString(R.string.oauth2_auth_token_uri);
    }

    public String getOAuth2AccessTokenUri() {
    	return readString(R.string.oauth2_access_token_uri);
    }

    public String getOAuth2LoggedOutUrl() {
    	return readString(R.string.oauth2_logged_out_url);
    }

    public String getOAuth2RevokeTokenUrl() {
    	return readString(R.string.oauth2_revoke_token_url);
    }

    public String getOAuth2ExtraParameters() {
    	return readString(R.string.oauth2_extra_parameters);
    }

    // Private helper methods -------------------------------------------------
    private String readString(int resId) {
        // Every read helper goes through getResources, so an id missing from the resources throws
        // Resources.NotFoundException, and values are read again on each call rather than cached.
        return getResources().getString(resId);
    }

    private int readInteger(int resId) {
        return getResources().getInteger(resId);
    }

    private boolean readBoolean(int resId) {
        return getResources().getBoolean(resId);
    }

    private String[] readStringArray(int resId) {
        return getResources().getStringArray(resId);
    }

    private Resources getResources() {
        return appContext.getResources();
    }

    /**
     * Builds a complete url by using a url or a path.
     *
     * @param urlOrPath complete url or path (i.e.: http://my-service-endpoint.example/path/to/service
     * or /path/to/service)
     * @return a complete url or null is the parameter is null or empty.
     */
    private String composeUrlFromUrlOrPath(String urlOrPath) {
        // Null or empty input yields null; callers such as isExternalUpgradeLinkUrl and
        // isSignupFromExternalUrlAvailable rely on this to mean "not configured".
        if (StringUtil.isNullOrEmpty(urlOrPath)) {
            return null;
        }
        // The prefix test is case-sensitive and covers only http and https; any other string is
        // treated as a path.
        if ((urlOrPath.startsWith("http://")) || urlOrPath.startsWith("https://")) {
            return urlOrPath;
        }

        String scheme  = readString(R.string.app_server_scheme);
        String host    = readString(R.string.app_server_host);
        String port    = readString(R.string.app_server_port);
        // Appended as is after host and port with no separator added, so it needs its own leading
        // slash; "/terms" becomes scheme, "://", host, optional ":port", then "/terms".
        String path    = urlOrPath;

        return composeUrl(scheme, host, port, path);
    }

    private String composeUrl(String scheme, String host, String port, String path) {
        StringBuffer buf = new StringBuffer("");
        buf.append(scheme);
        buf.append("://");
        buf.append(host);
        // Only the exact string "80" suppresses the port: "8080" gives ":8080" and "443" gives
        // ":443". port must not be null because equals is called on it.
        buf.append(port.equals("80") ? "" : (":" + port));
        buf.append(path);

        return buf.toString();
    }

    public String getExternalUpgradeLinkUrl() {
    	return composeUrlFromUrlOrPath(readString(R.string.external_upgrade_url));
    }

    // XXX: probably we need a new subscription cutomization
    public boolean isShowInactiveSubscriptionsEnabled() {
        // Reads the resource directly, with the same result as readBoolean.
        return getResources().getBoolean(R.bool.show_inactive_subscriptions);
    }

    // XXX: probably we need a new subscription cutomization
    public boolean isExternalUpgradeLinkUrl() {
    	// True whenever the upgrade resource is non-empty, whether it holds a full URL or a path.
    	return getExternalUpgradeLinkUrl() != null;
    }

    public boolean externalUpgradeLinkButtonForcedToShown() {
    	return readBoolean(R.bool.external_upgrade_button_forced_to_shown);
    }

    public boolean externalUpgradeLinkWithSSOIntegration() {
    	return readBoolean(R.bool.external_upgrade_with_sso_integration);
    }

    public String externalUpgradeLinkWithSSOIntegrationCallback() {
    	return readString(R.string.external_upgrade_with_sso_integration_callback);
    }

    public boolean externalUpgradeLinkWithSSOIntegrationMenuButton() {
    	return readBoolean(R.bool.external_upgrade_with_sso_integration_menu_button);
    }

    public boolean getUseWbxml() {
    	return readBoolean(R.bool.use_wbxml);
    }

    public boolean getContactsImportEnabled() {
    	return readBoolean(R.bool.contacts_import_enabled);
    }

    public boolean getMobileSignupEnabled() {
    	return readBoolean(R.bool.mobile_signup_enabled);
    }

    public boolean getCheckServerAuthType() {
    	return readBoolean(R.bool.check_server_auth_type);
    }

    public int getAuthTypeDefault() {
    	return readInteger(R.integer.auth_type_default);
    }

    public int getDefaultMSUValidationMode() {
    	return readInteger(R.integer.mobile_signup_validation_mode_default);
    }

    public boolean getAddShowPasswordField() {
    	return readBoolean(R.bool.mobile_signup_add_show_password_field);
    }

    public String getTermsAndConditionsUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.terms_and_conditions_url));
    }

    public String getPrivacyPolicyUrl() {
    	return composeUrlFromUrlOrPath(readString(R.string.privacy_policy_url));
    }

    public boolean getPrefillPhoneNumber() {
    	return readBoolean(R.bool.mobile_signup_prefill_phone_number);
    }

    public Set<Integer> getAvailableSources() {
        // Returns the table's live key set, not a copy; it holds every registered source id,
        // whether enabled or not.
        return SOURCES_ENABLE_STATE.keySet();
    }

    public Box getSourceIcon(int sourceId) {
        return SOURCES_ICON.get(sourceId);
    }

    public Box getSourcePlaceHolderIcon(int sourceId) {
        // Null for sources without a placeholder, which here means contacts and calendar.
        return (Box)SOURCES_PLACEHOLDER_ICON.get(sourceId);
    }

    public String getVersion() {
        // Hard-coded rather than read from resources or package info.
        return "2.0.2";
    }

    public StorageLimit getStorageLimit() {
        // The resource value goes unchanged into PercentageStorageLimit; no range check is made
        // here.
        int percentage = readInteger(R.integer.local_storage_safety_threshold);
        return new PercentageStorageLimit(percentage);
    }

    /**
     * Returns the max allowed size (in bytes) for each item in the local PIM
     * storage.
     */
    public long getMaxAllowedFileSizeForItems() {
        String maxFileSize = readString(R.string.max_file_size_for_local_items);
        // The size is stored as a string resource and parsed here; text that is not a decimal long
        // throws NumberFormatException, and the Long is unboxed on return.
        return Long.valueOf(maxFileSize);
    }

    /**
     * Returns the threshold of the media files size behond which it is not considered as large any longer.
     */
    public long getMaxAllowedFileSizeThresholdForBWS() {
        String maxFileSize = readString(R.string.bandwidth_saver_large_items_max_file_size);
        // Parsed the same way as getMaxAllowedFileSizeForItems, with the same failure on
        // non-numeric text.
        return Long.valueOf(maxFileSize);

    }


    public int getUploadPermanentErrorsLimit() {
        return readInteger(R.integer.upload_permanent_error_limit);
    }


    public String getPortalURL() {
        // Returned raw, without composeUrlFromUrlOrPath, so a bare path is not expanded.
        return readString(R.string.portal_url);
    }


    public String getDataPlanUrl() {
        return readString(R.string.app_data_plan_url);
    }


    public int getMaxThumbnailsCountInMainScreen() {
        return readInteger(R.integer.max_thumbnails_count_in_main_screen);
    }


    /**
     * Returns the icon corresponding to the file having the given extension.
     * If no icon corresponds to the extension, then the 'unplayable' icon
     * is returned.
     */
    public Box getFilePreviewIcon(String extension) {
        // A null extension skips the scan and gets the fallback icon.
        if (extension != null) {
            // Linear scan over every extension group, comparing without regard to case; if an
            // extension appears in two groups, which icon wins depends on Hashtable iteration
            // order.
            java.util.Set<String[]> keys = FILE_TYPE_ICONS.keySet();
            String[] list;
            Iterator<String[]> i = keys.iterator();
            while (i.hasNext()) {
                list = i.next();
                String o = null;
                Iterator<String> ii = Arrays.asList(list).iterator();
                while (ii.hasNext()) {
                    o = ii.next();

                    // evaluate when a match is found
                    if (extension.equalsIgnoreCase(o)) {
                        // Uses the exact array instance from the key set, which is the only way an
                        // identity-keyed String[] lookup can hit.
                        return FILE_TYPE_ICONS.get(list); // found
                    }
                }
            }
        }

        // A new fallback Box is built on each miss.
        return new Box(R.drawable.openitem_imgfile_unplayable);
    }

    /**
     * Returns the color resource for the file having the given extension,
     * or the 'unknown' color if no color corresponds to the extension.
     */
    public int getFileThumbnailIconColor(String extension) {
        // Fallback when the extension is null or not found in any group.
        int color = R.color.files_color_unknown;
        if (extension != null) {
            java.util.Set<String[]> keys = FILE_TYPE_COLORS.keySet();
            String[] list;
            Iterator<String[]> i = keys.iterator();
            while (i.hasNext()) {
                list = i.next();
                String o = null;
                Iterator<String> ii = Arrays.asList(list).iterator();
                while (ii.hasNext()) {
                    o = ii.next();

                    // evaluate when a match is found
                    if (extension.equalsIgnoreCase(o)) {
                        // The stored Integer is unboxed, giving a color resource id that the
                        // caller must still resolve.
                        return FILE_TYPE_COLORS.get(list); // found
                    }
                }
            }
        }
        return color;
    }

    /**
     * Returns <true> if the given file extension identifies a file which
     * can be read by the AudioPlayer widget.
     * <false> otherwise.
     */
    public boolean isAudio(String extension) {
        boolean audio = false;

        // check if the extension is supported
        java.util.List<String> extensions = Arrays.asList(readStringArray(R.array.extensions_music));
        for (String supportedExtension: extensions ) {
            if (supportedExtension.equalsIgnoreCase(extension)) {
                audio = true;
                break;
            }
        }

        return audio;
    }

    public boolean isInteractiveSetupEnabled() {
        return readBoolean(R.bool.interactive_setup_enabled);
    }

    public boolean isPIMOnlyAvailable() {
        boolean picturesEnabled = readBoolean(R.bool.pictures_enabled);
        boolean videoEnabled = readBoolean(R.bool.videos_enabled);
        boolean musicEnabled = readBoolean(R.bool.music_enabled);
        boolean filesEnabled = readBoolean(R.bool.files_enabled);

        // True only when all four media flags are false; any one enabled media source makes this
        // false.
        return !picturesEnabled && !videoEnabled && !musicEnabled && !filesEnabled;
    }

    public boolean getUseLowerCaseForUILabels() {
        return readBoolean(R.bool.use_lower_case_for_ui_labels);
    }

    public int getMinSummaryThumbnailPadding() {
        return readInteger(R.integer.min_thumbnail_padding_in_summary_page);
    }

    public boolean showUsernameInsteadOfFirstnameAndSecondname() {
        return readBoolean(R.bool.show_username_in_account_screen);
    }

    public boolean isSubscriptionShownAtLogin() {
        return readBoolean(R.bool.subscriptions_button_in_login_screen_enabled);
    }

    public boolean isSubscriptionCancelShown() {
        return readBoolean(R.bool.cancel_subscription_button_enabled);
    }

    public boolean isSubscriptionButtonAvailable() {
        return readBoolean(R.bool.subscriptions_button_in_account_screen_enabled);
    }

    public boolean isTermsAndConditionsShownAtLogin() {
        return readBoolean(R.bool.terms_and_conditions_in_login_screen_enabled);
    }

    public boolean isSslCertificateSkipped() {
        return readBoolean(R.bool.ssl_certificate_skipped);
    }

    public boolean isSslCertificateCustomized() {
        return readBoolean(R.bool.ssl_certificate_customized);
    }

    public boolean getUseRoundedCornersInSourceDetailedView() {
        return readBoolean(R.bool.use_rounded_corners_in_source_detailed_view);
    }

    public boolean isSignupFromExternalUrlAvailable() {
        // Depends on getSignupUrl returning null for an empty resource, which isNotNullNorEmpty
        // then treats as unavailable.
        return StringUtil.isNotNullNorEmpty(getSignupUrl());
    }

    public String getSignupUrl() {
        // Unlike getHelpFromUrl or getFirstRunAndLoginUrl, the signup, recovery and password URLs
        // go through composeUrlFromUrlOrPath, so a bare path is expanded against the server.
        return composeUrlFromUrlOrPath(readString(R.string.signup_web_view_url));
    }

    public String getSignupCallback() {
        return readString(R.string.signup_web_view_callback);
    }

    public boolean isCredentialsRecoveryFromUrlAvailable() {
        return readBoolean(R.bool.credentials_recovery_from_url);
    }

    public String getCredentialsRecoveryUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.credentials_recovery_url));
    }

    public boolean isPasswordChangeFromUrlAvailable() {
        return readBoolean(R.bool.change_password_from_url);
    }

    public String getPasswordChangeUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.change_password_url));
    }

    public int getInvitationToRateMinLaunchesUntilPrompt() {
        return readInteger(R.integer.invitation_to_rate_min_launches_until_prompt);
    }

    public int getInvitationToRateMinDaysUntilPrompt() {
        return readInteger(R.integer.invitation_to_rate_min_days_until_prompt);
    }

    public boolean isEmailRequestScreenEnabled() {
        return readBoolean(R.bool.email_request_screen_enabled);
    }

    public boolean isNativeShareAllowed() {
        return readBoolean(R.bool.is_native_share_allowed);
    }

    /**
     * Runs once from the constructor and fills the source tables and the two extension tables.
     * Each source gets a URI, an enabled flag and an icon, and the media and file sources also get
     * a placeholder. Calendar is registered only when is_calendar_enabled is true. The family
     * source gets a URI alone, so it appears in SOURCES_URI but not in the enable or icon tables.
     */
    private void initSourcesInfo() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Initializing sources info");
        }
        int sourceId;

        // Contacts
        sourceId = 1;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Initializing source: " + sourceId);
        }
        // The contacts URI becomes the value that getSourcesOrder and findSourceId match against.
        SOURCES_URI.put(sourceId, readString(R.string.contacts_remote_uri));
        SOURCES_ENABLE_STATE.put(sourceId, readBoolean(R.bool.contacts_enabled));
        SOURCES_ICON.put(sourceId, new Box(R.drawable.common_imgcontact));

        // Events
        if (isCalendarEnabled()) {
            sourceId = 2;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Initializing source: " + sourceId);
            }
            // Registration is gated by is_calendar_enabled, while calendar_enabled only sets the
            // flag read by isSourceActive.
            SOURCES_URI.put(sourceId, readString(R.string.calendar_remote_uri));
            SOURCES_ENABLE_STATE.put(sourceId, readBoolean(R.bool.calendar_enabled));
            SOURCES_ICON.put(sourceId, new Box(R.drawable.common_imgcalendar));
        }

        // Pictures
        sourceId = 16;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Initializing source: " + sourceId);
        }
        SOURCES_URI.put(sourceId, readString(R.string.pictures_remote_uri));
        SOURCES_ENABLE_STATE.put(sourceId, readBoolean(R.bool.pictures_enabled));
        SOURCES_ICON.put(
                sourceId,
                new Box(R.drawable.common_imgpicture));
        // The placeholder reuses the same drawable as the main icon, but as a separate Box.
        SOURCES_PLACEHOLDER_ICON.put(
                sourceId,
                new Box(R.drawable.common_imgpicture));

        // Videos
        sourceId = 128;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Initializing source: " + sourceId);
        }
        SOURCES_URI.put(sourceId, readString(R.string.videos_remote_uri));
        SOURCES_ENABLE_STATE.put(sourceId, readBoolean(R.bool.videos_enabled));
        SOURCES_ICON.put(
                sourceId,
                new Box(R.drawable.common_imgvideo));
        SOURCES_PLACEHOLDER_ICON.put(
                sourceId,
                new Box(R.drawable.common_imgvideo));

        // Music
        sourceId = 512;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Initializing source: " + sourceId);
        }
        SOURCES_URI.put(sourceId, readString(R.string.music_remote_uri));
        SOURCES_ENABLE_STATE.put(sourceId, readBoolean(R.bool.music_enabled));
        SOURCES_ICON.put(
                sourceId,
                new Box(R.drawable.common_imgmusic));
        SOURCES_PLACEHOLDER_ICON.put(
                sourceId,
                new Box(R.drawable.common_imgmusic));


        // Each readStringArray call returns a new array, so each put adds a distinct key even if
        // two resource arrays hold the same extensions.
        FILE_TYPE_ICONS.put(
                readStringArray(R.array.extensions_archive),
                new Box(R.drawable.openitem_imgfile_zip));
        FILE_TYPE_ICONS.put(
                readStringArray(R.array.extensions_document),
                new Box(R.drawable.openitem_imgfile_pdf));
        // The document and pdf groups both map to the pdf preview icon, while the color table
        // below gives them different colors.
        FILE_TYPE_ICONS.put(
                readStringArray(R.array.extensions_pdf),
                new Box(R.drawable.openitem_imgfile_pdf));
        FILE_TYPE_ICONS.put(
                readStringArray(R.array.extensions_image),
                new Box(R.drawable.openitem_imgfile_image));
        FILE_TYPE_ICONS.put(
                readStringArray(R.array.extensions_music),
                new Box(R.drawable.openitem_imgfile_music));
        FILE_TYPE_ICONS.put(
                readStringArray(R.array.extensions_presentation),
                new Box(R.drawable.openitem_imgfile_presentation));
        FILE_TYPE_ICONS.put(
                readStringArray(R.array.extensions_spreadsheet),
                new Box(R.drawable.openitem_imgfile_spreadsheet));
        FILE_TYPE_ICONS.put(
                readStringArray(R.array.extensions_text),
                new Box(R.drawable.openitem_imgfile_txt));
        FILE_TYPE_ICONS.put(
                readStringArray(R.array.extensions_video),
                new Box(R.drawable.openitem_imgfile_video));
        FILE_TYPE_ICONS.put(
                readStringArray(R.array.extensions_webpage),
                new Box(R.drawable.openitem_imgfile_html));

	// Same groups as the icon table, but keyed by arrays read again here, so the keys are not the
	// same instances as in FILE_TYPE_ICONS.
	FILE_TYPE_COLORS.put(
				readStringArray(R.array.extensions_document),
				R.color.files_color_document);
	FILE_TYPE_COLORS.put(
				readStringArray(R.array.extensions_pdf),
				R.color.files_color_pdf_document);
        FILE_TYPE_COLORS.put(
                readStringArray(R.array.extensions_spreadsheet),
                R.color.files_color_spreadsheet);
	FILE_TYPE_COLORS.put(
				readStringArray(R.array.extensions_image),
				R.color.files_color_image);
	FILE_TYPE_COLORS.put(
				readStringArray(R.array.extensions_text),
				R.color.files_color_text);
        FILE_TYPE_COLORS.put(
                readStringArray(R.array.extensions_video),
                R.color.files_color_video);
	FILE_TYPE_COLORS.put(
				readStringArray(R.array.extensions_archive),
                R.color.files_color_archive);
        FILE_TYPE_COLORS.put(
                readStringArray(R.array.extensions_webpage),
                R.color.files_color_webpage);
	FILE_TYPE_COLORS.put(
				readStringArray(R.array.extensions_music),
				R.color.files_color_music);
    FILE_TYPE_COLORS.put(
                readStringArray(R.array.extensions_presentation),
                R.color.files_color_presentation);

        // Files
        sourceId = 256;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Initializing source: " + sourceId);
        }
        // The files source is registered after the extension tables are filled; the order has no
        // effect since nothing here reads back from the tables.
        SOURCES_URI.put(sourceId, readString(R.string.files_remote_uri));
        SOURCES_ENABLE_STATE.put(sourceId, readBoolean(R.bool.files_enabled));
        SOURCES_ICON.put(
                sourceId,
                new Box(R.drawable.common_imgfile));
        SOURCES_PLACEHOLDER_ICON.put(
                sourceId,
                new Box(R.drawable.common_imgfile));

        // FAMILY
        SOURCES_URI.put(
                FamilyPlugin.ID,
                readString(R.string.family_remote_uri));
    }

    public boolean isWakeLockEnabled() {
        return readBoolean(R.bool.use_wake_lock);
    }

    public boolean isMonitorFrameworkEnabled() {
       return StringUtil.isNotNullNorEmpty(getMonitorFramework());
    }

    public String getMonitorFramework() {
        return readString(R.string.monitor_framework);
    }
    
    public boolean isSimpleSetup() {
    	return readBoolean(R.bool.simple_setup_enabled);
    }

    public String getHelpFromUrl() {
        // Returned raw, without composeUrlFromUrlOrPath, so a relative path stays relative.
        return readString(R.string.help_web_view_url);
    }

    public String getHelpCallback() {
        return readString(R.string.help_web_view_callback);
    }

    public String getFirstRunAndLoginUrl() {
    	return readString(R.string.first_run_and_login_web_view_url);
    }

    public String getFirstRunAndLoginCallbackUrl() {
    	return readString(R.string.first_run_and_login_web_view_callback_url);
    }

    public int pickColorForTrackIcon(long value) {
        final TypedArray colors =
                getResources().obtainTypedArray(R.array.track_icon_colors_rgb);
        // The cast applies before the modulo, so the long is first narrowed to int; with 5 colors
        // a value of 7 picks index 2. The default 0 is used when the entry is not a color.
        return colors.getColor((int) value % (colors.length()), 0);
    }

    public boolean isCalendarEnabled() {
        // Read by initSourcesInfo to decide whether the calendar source is registered at all.
        return readBoolean(R.bool.is_calendar_enabled);
    }

    public boolean isNativeDataSyncEnable() {
        // Returns the fixed constant; no resource is read.
        return isNativeDataSyncEnable;
    }

    public String[] getSupportedNativeAccounts() {
        // Reads the resource directly, with the same result as readStringArray.
        return getResources().getStringArray(R.array.nativeaddressbook);
    }

    @Override
    public int getAutoServiceAlarmPeriod() {
        return readInteger(R.integer.scheduled_service_alarm_period);
    }

    @Override
    public boolean isAutomaticImportItemsIntoDigitalLife() {
        return readBoolean(R.bool.automatic_import_items_into_digital_life);
    }

    @Override
    public boolean isEditProfileAllowed() {
        return readBoolean(R.bool.is_edit_profile_allowed);
    }

    @Override
    public int getUserNameVisibility() {
        return readInteger(R.integer.profile_username_visibility);
    }

    @Override
    public int getPhoneNumberVisibility() {
        return readInteger(R.integer.profile_phonenumber_visibility);
    }

    @Override
    public int getEmailVisibility() {
        return readInteger(R.integer.profile_email_visibility);
    }

    @Override
    public int getFirstNameVisibility(){
        return readInteger(R.integer.profile_firstname_visibility);
    }

    @Override
    public int getLastNameVisibility() {
        return readInteger(R.integer.profile_lastname_visibility);
    }

    @Override
    public int getFaceDetectionMinimalFaceNumber() {
        return readInteger(R.integer.face_detection_minimal_face_number);
    }

    @Override
    public boolean isFaceDetectionEnabled() {
        return readBoolean(R.bool.face_detection_enabled);
    }

    @Override
    public String getCastApiId () {
        return readString(R.string.cast_api_id);
    }
    public String getAzureEndpoint () {
        return readString(R.string.azure_endpoint);
    }
    public boolean isOauthWithAuthInBody () {
        return readBoolean(R.bool.oauth2_authentication_in_body);
    }
    public String getCastFramework () {
        return readString(R.string.cast_framework);
    }

}
