/*
 * Activity that shows this device's protection state for three media rows and lets the user open
 * selective upload for each row. onCreate logs an entry analytics event, binds every view, creates
 * the screen controller with itself as the screen, fills the header and rows, registers with the
 * bus service and starts a scan. The controller then reports scan results through the set*
 * callbacks. Each callback posts its view work to the UI thread, picks a row by source id 16, 128
 * or 512, and ignores any other id. setSourceButtons also tracks a per-row secured flag and, once
 * all three rows have reported, rewrites the header and saves the result to the configuration.
 */
package com.gallavio.android.activities;

import android.graphics.ColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ColorFilters;
import com.gallavio.android.controller.AndroidThisDeviceScreenController;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ThisDeviceScreen;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

/**
 * Implements ThisDeviceScreen so the controller can drive the view only through the set*
 * callbacks, getUiScreen and getScreenId, and report uploads through reportUploadToAnalytics.
 */
public class AndroidThisDeviceScreen extends BasicActivity implements ThisDeviceScreen {

    private static final String TAG_LOG = AndroidThisDeviceScreen.class.getSimpleName();
    /**
     * Created in onCreate only after every view field is bound, because the controller's callbacks
     * and startScan can reach views that must already exist.
     */
    private AndroidThisDeviceScreenController thisDeviceScreenController;
    /**
     * Shared application controller taken from AppInitializer; it supplies localization,
     * configuration and the source plugin manager used by the click handlers.
     */
    private Controller controller;
    /**
     * Configuration read for the checkbox's initial state and written by setSourceButtons when the
     * overall header state is decided.
     */
    private Configuration configuration;

    private ImageView header_icon;
    private TextView  header_title;
    private TextView  header_message;

    /**
     * One button per row opens selective upload; setSourceButtons shows it only while that row has
     * unprotected items.
     */
    private ImageButton selective_upload_pictures, selective_upload_videos, selective_upload_music;
    private TextView    tag_pictures, tag_videos, tag_music;
    private TextView    message_pictures, message_videos, message_music;
    /**
     * Per-row counters; setSourceTitleCounter and setSourceSyncInProgress both change their
     * visibility, so the last of those calls wins.
     */
    private TextView    counter_pictures, counter_videos, counter_music;
    private ProgressBar scan_progress_bar_pictures, scan_progress_bar_videos,
                        scan_progress_bar_music;
    private ImageView   img_source_picture, img_source_videos, img_source_music;
    private ImageView   lock_pictures, lock_videos, lock_music;
    private CheckBox    sidemenu_alert;

    /**
     * Tri-state flags: null until setSourceButtons has reported that row, then true or false;
     * nothing resets them, so values from earlier reports remain after onResume reloads data.
     */
    private Boolean secured_picture, secured_videos, secured_music;
    /**
     * One tint built in onCreate and shared by the three status icons; setSourceIconBackground
     * reapplies it for secured rows and clears it for unsecured ones.
     */
    private ColorFilter filter;

    // TODO: Check how to have a specific parameter for the result name
    public static final String RESULT_SELECTIVE_UPLOAD_ACTIVATED = "RESULT_SELECTIVE_UPLOAD_ACTIVATED";

    /**
     * Order matters: analytics first, then inflate and bind views, then create the controller,
     * fill the widgets, register with the bus service, and finally start the scan whose callbacks
     * write into the bound views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        // Get the AppInitializer instance
        final AppInitializer appInitializer = AppInitializer.i(getApplicationContext());
        controller = appInitializer.getController();
        configuration = controller.getConfiguration();
        // With no extras no entry event is sent. With an origin value other than the two checked
        // below, the event is sent with an action but no origin property.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String origin = extras.getString("THIS_DEVICE");
            Bundle properties = new Bundle();
            properties.putString("action", controller.getLocalization().getLanguage(
                    "monitor_tag_this_device_goto"));
            // Constant-first equals keeps a missing THIS_DEVICE extra, which yields null, from
            // throwing.
            if ("FROM_NOTIFICATION".equals(origin)) {
                properties
                .putString(
                        "origin",
                        controller
                        .getLocalization()
                        .getLanguage("monitor_tag_this_device_goto_native_notification"));
            } else if ("FROM_SIDEMENU".equals(origin)) {
                properties.putString("origin", controller.getLocalization().getLanguage(
                        "monitor_tag_this_device_goto_side_menu"));
            }
            reportAnalytics(controller.getLocalization().getLanguage("monitor_tag_this_device"),
                    properties);
        }

        // Set Layout Content View
        setContentView(R.layout.actthisdevice);

        // Get Reference to Header Views
        header_icon = (ImageView) findViewById(R.id.thisdevice_unprotecteditem_header_icon);
        header_title = (TextView) findViewById(R.id.thisdevice_header_title);
        header_message = (TextView) findViewById(R.id.thisdevice_header_message);

        // Get reference to Widget View on Source Row
        selective_upload_pictures = (ImageButton) findViewById(R.id.thisdevice_selective_upload_pictures);
        selective_upload_videos = (ImageButton) findViewById(R.id.thisdevice_selective_upload_videos);
        selective_upload_music = (ImageButton) findViewById(R.id.thisdevice_selective_upload_music);
        tag_pictures = (TextView) findViewById(R.id.thisdevice_row_lbltag_pictures);
        tag_videos = (TextView) findViewById(R.id.thisdevice_row_lbltag_video);
        tag_music = (TextView) findViewById(R.id.thisdevice_row_lbltag_music);
        message_pictures = (TextView) findViewById(R.id.thisdevice_row_lblmessage_pictures);
        message_videos = (TextView) findViewById(R.id.thisdevice_row_lblmessage_video);
        message_music = (TextView) findViewById(R.id.thisdevice_row_lblmessage_music);
        scan_progress_bar_pictures = (ProgressBar) findViewById(R.id.thisdevice_row_scan_progress_pictures);
        counter_pictures = (TextView) findViewById(R.id.thisdevice_row_lblcounter_pictures);
        scan_progress_bar_videos = (ProgressBar) findViewById(R.id.thisdevice_row_scan_progress_videos);
        counter_videos = (TextView) findViewById(R.id.thisdevice_row_lblcounter_video);
        scan_progress_bar_music = (ProgressBar) findViewById(R.id.thisdevice_row_scan_progress_music);
        counter_music = (TextView) findViewById(R.id.thisdevice_row_lblcounter_music);

        // Built before the icon lookups below because each icon gets the tint as soon as it is
        // found; rows start drawn as secured until setSourceIconBackground says otherwise.
        filter = ColorFilters.getColorFilter(getResources().getColor(R.color.thisdevice_sources_color));

        // Source Row Status Icon
        img_source_picture = (ImageView) findViewById(R.id.thisdevice_row_unprotected_items_imgstatusiconpicture);
        img_source_picture.setColorFilter(filter);
        img_source_videos = (ImageView) findViewById(R.id.thisdevice_row_imgstatusiconvideo);
        img_source_videos.setColorFilter(filter);
        img_source_music = (ImageView) findViewById(R.id.thisdevice_row_imgstatusiconmusic);
        img_source_music.setColorFilter(filter);

        // Source Row Security Lock
        lock_pictures = (ImageView) findViewById(R.id.thisdevice_pictures_secured_lock);
        lock_videos = (ImageView) findViewById(R.id.thisdevice_videos_secured_lock);
        lock_music = (ImageView) findViewById(R.id.thisdevice_music_secured_lock);

        // SideMenu Alert Checkbox
        sidemenu_alert = (CheckBox) findViewById(R.id.thisdevice_sidemenu_alert_checkbox);

        // Create an instance of the controller for this screen
        thisDeviceScreenController = new AndroidThisDeviceScreenController(this, controller);

        // Initialize the header widget of the activity on "This Device Screen"
        initHeader();

        // Initialize source row widgets
        initSourcesRowWidget();

        // Initialize Checkbox Widget
        initCheckboxWidget();

        // Enable Home Button Back (Option Back On Header ActionBar)
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Init the header title of This Device Screen
        getSupportActionBar().setTitle(thisDeviceScreenController.getScreenTitle());

        // Register Activity to Bus Service
        thisDeviceScreenController.registerToBusService();;

        // Start search file to upload
        thisDeviceScreenController.startScan();

    }

    /**
     * Initialize header widget
     */
    private void initHeader() {
        // Before any scan result arrives, the header shows whatever state the controller reports
        // as stored; setSourceButtons may overwrite it once all three rows have reported.
        if (thisDeviceScreenController.thisDeviceHaveUnprotectedItemStateStored()) {
            header_icon.setImageResource(R.drawable.thisdevice_unsecure);
            header_title.setText(thisDeviceScreenController.thisDeviceHeaderTitleUnsecuredText());
            header_message
            .setText(thisDeviceScreenController.thisDeviceHeaderMessageUnsecuredText());
        } else {
            // SECURED
            header_icon.setImageResource(R.drawable.thisdevice_secure);
            header_title.setText(thisDeviceScreenController.thisDeviceHeaderTitleSecuredText());
            header_message.setText(thisDeviceScreenController.thisDeviceHeaderMessageSecuredText());
        }
    }
    
    /**
     * Registers again and reloads source data from the database each time the screen returns to
     * the foreground. On first start this runs after onCreate, which has already registered and
     * started a scan.
     */
    @Override
    protected void onResume(){
        super.onResume();
        // Register Activity to Bus Service
        thisDeviceScreenController.registerToBusService();;
        thisDeviceScreenController.loadDataFromDb();
    }

    /**
     * Called by the controller when an upload starts; sends the localized this-device tag with the
     * given source name as item and a fixed upload action.
     */
    @Override
    public void reportUploadToAnalytics(String sourceName) {
        Bundle properties = new Bundle();
        properties.putString("item", sourceName);
        properties.putString("action", "upload");
        // Passes through reportAnalytics, so nothing is sent unless the monitor framework is
        // enabled and the user allows it.
        reportAnalytics(controller.getLocalization().getLanguage("monitor_tag_this_device"),
                properties);
    }

    /**
     * Initialize widget contained in the source row (e.g, buttons)
     */
    private void initSourcesRowWidget() {

        // init widget text label
        tag_pictures.setText(thisDeviceScreenController.getThisDeviceSourcesRowWidgetTagPictures());
        tag_videos.setText(thisDeviceScreenController.getThisDeviceSourcesRowWidgetTagVideos());
        tag_music.setText(thisDeviceScreenController.getThisDeviceSourcesRowWidgetTagMusic());

        // The plugin is looked up at click time with the same id the callbacks switch on, so row
        // 16's button opens the plugin registered under 16.
        selective_upload_pictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the manager has no plugin under this id, whatever getSourcePlugin returns,
                // possibly null, is handed straight to showSelectiveUploadScreen.
                thisDeviceScreenController.showSelectiveUploadScreen(controller.getSourcePluginManager().getSourcePlugin(16));
            }
        });

        selective_upload_videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisDeviceScreenController.showSelectiveUploadScreen(controller.getSourcePluginManager().getSourcePlugin(128));
            }
        });
      
        selective_upload_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisDeviceScreenController.showSelectiveUploadScreen(controller.getSourcePluginManager().getSourcePlugin(512));
            }
        });


    }

    /**
     * Initialize Checkbox on This Device Screen
     */
    private void initCheckboxWidget() {

        // Add extra left padding to the checkbox below API 17
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            float scale = getResources().getDisplayMetrics().density;
            // Converts 30 dp to pixels, rounded to nearest: at density 1.5 it gives 30*1.5+0.5 =
            // 45.5, cast to 45 px; at density 2 it gives 60.5, cast to 60 px.
            int left = (int) (30*scale+0.5f);
            sidemenu_alert.setPadding(sidemenu_alert.getPaddingLeft()+left, sidemenu_alert.getPaddingTop(), sidemenu_alert.getPaddingRight(), sidemenu_alert.getPaddingBottom());
        }

        // The initial checked state comes from the configuration, so the box reflects the saved
        // choice rather than the layout default.
        sidemenu_alert.setChecked(configuration.isThisDeviceSidemenuAlertCheckBoxStatusEnabled());
        sidemenu_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time a click listener runs, the CheckBox has already toggled itself, so
                // isChecked is the new state the user chose.
                boolean checked = ((CheckBox) v).isChecked();
                thisDeviceScreenController.setCheckboxStatus(checked);
                Bundle properties = new Bundle();
                // Builds the localization key from the boolean, giving either
                // monitor_tag_this_device_notification_true or
                // monitor_tag_this_device_notification_false.
                properties.putString("action", controller.getLocalization().getLanguage(
                        "monitor_tag_this_device_notification_" + checked));
                reportAnalytics(
                        controller.getLocalization().getLanguage("monitor_tag_this_device"),
                        properties);
            }
        });
    }

    /**
     * Report the monitor event given in input for this screen
     * 
     * @param eventType the type of event
     */
    public void reportAnalytics(String eventType, Bundle bundle) {
        // Fetches the controller again instead of using the field, so this method also works
        // before onCreate has set it, and silently does nothing if none is available.
        Controller controller = AppInitializer.i(getApplicationContext()).getController();
        if (controller != null) {
            // Sending needs both the monitor framework to be on and user consent; if either is
            // missing the event is dropped without logging.
            if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {

            if (Log.isLoggable(Log.TRACE)) {
                // bundle.toString is called only when trace logging is on, but a null bundle would
                // still throw here; every caller in this class passes a fresh Bundle.
                Log.trace(TAG_LOG, "Monitor enabled: " + eventType + ", parameters: "
                        + bundle.toString());
            }

            // A new MonitorHelper is built from the customization on each call, and its monitor
            // sends the event with the application context.
            Monitor monitor = (new MonitorHelper(controller.getCustomization())).getMonitor();
            monitor.sendEvent(getApplicationContext(), eventType, bundle);
            }
        }
    }

    @Override
    public Object getUiScreen() {
        // Return thisDeviceScreen
        return this;
    }

    @Override
    public int getScreenId() {
        // Return screen id for thisDeviceScreen
        return 31;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the home case reports the item as handled; every other item defers to
        // the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
        
        case android.R.id.home:
            // The action bar up arrow behaves like the back key instead of navigating to a parent
            // activity.
            onBackPressed();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void setSourceIconBackground(final int sourceId, final boolean itemUnprotected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId) {
                case 16:
                    if (itemUnprotected) {
                        // UnSecure
                        img_source_picture
                        .setBackgroundResource(R.drawable.thisdevice_sources_unsecured_bg);
                        // An unsecured row drops the tint so the icon shows its own colors on the
                        // unsecured background.
                        img_source_picture.clearColorFilter();
                    } else {
                        // Secure
                        img_source_picture
                        .setBackgroundResource(R.drawable.thisdevice_sources_secured_bg);
                        // A secured row gets the shared tint back, matching the state set up in
                        // onCreate.
                        img_source_picture.setColorFilter(filter);
                    }
                    break;
                case 128:
                    if (itemUnprotected) {
                        // UnSecure
                        img_source_videos
                        .setBackgroundResource(R.drawable.thisdevice_sources_unsecured_bg);
                        img_source_videos.clearColorFilter();
                    } else {
                        // Secure
                        img_source_videos
                        .setBackgroundResource(R.drawable.thisdevice_sources_secured_bg);
                        img_source_videos.setColorFilter(filter);
                    }
                    break;
                case 512:
                    if (itemUnprotected) {
                        // UnSecure
                        img_source_music.setBackgroundResource(R.drawable.thisdevice_sources_unsecured_bg);
                        img_source_music.clearColorFilter();
                    } else {
                        // Secure
                        img_source_music
                        .setBackgroundResource(R.drawable.thisdevice_sources_secured_bg);
                        img_source_music.setColorFilter(filter);
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void setSourceTitleCounter(final int sourceId, final int unprotectedItemsCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId) {
                case 16:
                    if (unprotectedItemsCount > 0) {
                        counter_pictures
                        .setText(thisDeviceScreenController.getThisDeviceSourcesTitleCounter(unprotectedItemsCount));
                        counter_pictures.setVisibility(View.VISIBLE);
                    } else {
                        counter_pictures.setVisibility(View.GONE);
                    }
                    break;
                case 128:
                    if (unprotectedItemsCount > 0) {
                        counter_videos
                        .setText(thisDeviceScreenController.getThisDeviceSourcesTitleCounter(unprotectedItemsCount));
                        counter_videos.setVisibility(View.VISIBLE);
                    } else {
                        counter_videos.setVisibility(View.GONE);
                    }
                    break;
                case 512:
                    if (unprotectedItemsCount > 0) {
                        counter_music
                        .setText(thisDeviceScreenController.getThisDeviceSourcesTitleCounter(unprotectedItemsCount));
                        counter_music.setVisibility(View.VISIBLE);
                    } else {
                        counter_music.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void setSourceMessage(final int sourceId, final int securedItemsCount,
            final int unsecuredItemsCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId) {
                case 16:
                    message_pictures.setText(thisDeviceScreenController
                            .getThisDeviceSourcesMessage(sourceId, securedItemsCount,
                                    unsecuredItemsCount));
                    message_pictures.setVisibility(View.VISIBLE);
                    break;
                case 128:
                    message_videos.setText(thisDeviceScreenController
                            .getThisDeviceSourcesMessage(sourceId, securedItemsCount,
                                    unsecuredItemsCount));
                    message_videos.setVisibility(View.VISIBLE);
                    break;
                    case 512:
                    message_music.setText(thisDeviceScreenController.getThisDeviceSourcesMessage(
                            sourceId, securedItemsCount, unsecuredItemsCount));
                    message_music.setVisibility(View.VISIBLE);
                    break;
                }
            }
        });
    }

    @Override
    public void setSourceButtons(final int sourceId, final boolean itemsProtected,
            final boolean itemsUnprotected) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId) {

                case 16:
                    if (itemsUnprotected) {
                        selective_upload_pictures.setVisibility(View.VISIBLE);
                        lock_pictures.setVisibility(View.GONE);
                        // Records this row as unsecured, so the overall header check below cannot
                        // come out secured.
                        secured_picture = false;
                    } else {
                        // Set even when there are no protected items, so an empty row still counts
                        // as secured for the header.
                        secured_picture = true;
                        if (itemsProtected) {
                            lock_pictures.setVisibility(View.VISIBLE);
                            selective_upload_pictures.setVisibility(View.GONE);
                        } else {
                            lock_pictures.setVisibility(View.GONE);
                            selective_upload_pictures.setVisibility(View.GONE);
                        }
                    }
                    break;

                case 128:
                    if (itemsUnprotected) {
                        selective_upload_videos.setVisibility(View.VISIBLE);
                        lock_videos.setVisibility(View.GONE);
                        secured_videos = false;
                    } else {
                        secured_videos= true;
                        if (itemsProtected) {
                            lock_videos.setVisibility(View.VISIBLE);
                            selective_upload_videos.setVisibility(View.GONE);
                        } else {
                            lock_videos.setVisibility(View.GONE);
                            selective_upload_videos.setVisibility(View.GONE);
                        }
                    }
                    break;

                case 512:
                    if (itemsUnprotected) {
                        selective_upload_music.setVisibility(View.VISIBLE);
                        lock_music.setVisibility(View.GONE);
                        secured_music=false;
                    } else {
                        secured_music = true;
                        if (itemsProtected) {
                            lock_music.setVisibility(View.VISIBLE);
                            selective_upload_music.setVisibility(View.GONE);
                        } else {
                            lock_music.setVisibility(View.GONE);
                            selective_upload_music.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                
                // The header is recomputed only after all three rows have reported. For example,
                // pictures and videos true with music still null skips this; a later music report
                // of false then switches the header to unsecured.
                if ( (secured_picture != null) &&
                     (secured_videos != null) &&
                     (secured_music != null) ) {
                    // Secured only if every row is secured; any single false row makes the whole
                    // device unsecured.
                    if (secured_picture && secured_videos && secured_music) {
                        Log.trace(TAG_LOG, "Settings header of this device with secure asserts");
                        header_icon.setImageResource(R.drawable.thisdevice_secure);
                        header_title.setText(thisDeviceScreenController.thisDeviceHeaderTitleSecuredText());
                        header_message.setText(thisDeviceScreenController.thisDeviceHeaderMessageSecuredText());
                        // Stores the computed overall state in the configuration, which is
                        // separate from the header the user just saw change.
                        configuration.setThisDeviceHaveUnprotectedItem(false);
                    } else {
                        Log.trace(TAG_LOG, "Settings header of this device with unsecure asserts");
                        header_icon.setImageResource(R.drawable.thisdevice_unsecure);
                        header_title.setText(thisDeviceScreenController.thisDeviceHeaderTitleUnsecuredText());
                        header_message.setText(thisDeviceScreenController.thisDeviceHeaderMessageUnsecuredText());
                        configuration.setThisDeviceHaveUnprotectedItem(true);
                    }                
                    // Persists the flag written just above. It runs on every button report once
                    // all three flags exist, not only when the state changes.
                    configuration.save();
                }
                
            }
        });
    }

    @Override
    public void setSourceSyncInProgress(final int sourceId, final boolean showSpinningWheel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (sourceId) {
                case 16:
                    if (showSpinningWheel) {
                        scan_progress_bar_pictures.setVisibility(View.VISIBLE);
                    } else {
                        // Hiding the spinner always shows the counter, even if
                        // setSourceTitleCounter hid it for a zero count. Callers must send the
                        // counter update after this call for a zero count to stay hidden.
                        scan_progress_bar_pictures.setVisibility(View.GONE);
                        counter_pictures.setVisibility(View.VISIBLE);
                    }
                    break;
                case 128:
                    if (showSpinningWheel) {
                        scan_progress_bar_videos.setVisibility(View.VISIBLE);
                    } else {
                        scan_progress_bar_videos.setVisibility(View.GONE);
                        counter_videos.setVisibility(View.VISIBLE);
                    }
                    break;
                case 512:
                    if (showSpinningWheel) {
                        scan_progress_bar_music.setVisibility(View.VISIBLE);
                    } else {
                        scan_progress_bar_music.setVisibility(View.GONE);
                        counter_music.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        });
    }

}
