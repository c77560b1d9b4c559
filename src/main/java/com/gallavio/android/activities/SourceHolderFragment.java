/*
 * A support-library fragment that shows one item full screen: a zoomable image, a details panel
 * built lazily from metadata passed in its argument bundle, an info bar for family items, and an
 * action bar menu for sharing, family hub actions and details. Arguments are parsed in both
 * setArguments and onCreate into tablet and zoom flags, a resource number and a metadata array
 * unwrapped from ParcelableMetadataInfo. setResource stores the representation's remote version
 * and may redraw at once. onViewCreated starts a RemoteVersionUpdater task on a shared static
 * executor; its result comes back through setResourceInternal. For family items the fragment
 * listens on Bus for action bar visibility messages to slide the info bar, and it unregisters in
 * onDestroyView.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.AndroidInfoBarStateFactory;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.android.activities.view.InfoBarView;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.android.services.ExternalServiceUtils;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.ShareDialogController;
import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory.MetadataInfo;
import com.gallavio.client.ui.ActionBarVisibilityChangedMessage;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemRepresentation.RemoteNeaterVersion;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.SerializedExecutor;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.telus.cloudapp.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Vector;

/**
 * Contains the actual image(View) open screen functionality: draw the image, menu
 * items, etc
 *
 */
public class SourceHolderFragment extends Fragment implements BusMessageHandler {

    /**
     * Bundle key for the displayed resource: onSaveInstanceState writes it as an int or a string,
     * and onViewStateRestored reads it back only as a string.
     */
    public static final String RESOURCE = "resource";
    public static final String SET_RESOURCE_NUMBER = "setResourceNumber";
    public static final String SET_ZOOMABLE = "setZoomable";
    public static final String IS_FAMILY = "is_family";
    public static final String ITEM_ID = "itemid";
    public static final String SOURCE_PLUGIN_ID = "source_plugin_id";
    public static final String SET_TABLET_MODE = "setTabletMode";
    private static final String TAG_LOG = SourceHolderFragment.class.getSimpleName();
    public static final String METADATA_INFOS = "metadata_infos";
    /**
     * Sentinel used when the argument or saved bundle has no SET_RESOURCE_NUMBER entry.
     */
    public static final int DEFAULT_RESOURCE_NUMBER = -1;

    /**
     * Used to retrieve resource
     */
    private RemoteVersionUpdater remoteVersionUpdater;
    /**
     * Static, so all instances share it. RemoteVersionUpdater sets it in onPreExecute and clears
     * it in onPostExecute, and only while its fragment is still reachable.
     */
    private static boolean isNeaterVersionDownloading = false;
    /**
     * Stays null below Honeycomb, where onViewCreated falls back to plain execute() and never
     * touches this executor.
     */
    private static SerializedExecutor serializedExecutor = null;

    private Controller controller;
    protected Drawable icon_action_info;
    protected View infoPanel;
    protected InfoBarView infoBar;
    private TextView debugTextView;
    private ProgressBar progressBar;
    private GallavioSubsamplingScaleImageView zoomableImageView;
    /**
     * Holds either a Box whose content is an Integer drawable id, or a String file path; these are
     * the two types drawBitmap can draw. Null until setResourceInternal receives a non-null value.
     */
    private Object resource = null;
    /**
     * Captured by setResource; onViewCreated downloads it only when it is non-null at the time the
     * view is created.
     */
    private RemoteNeaterVersion remoteNeaterVersion = null;
    private int resourceNumber = DEFAULT_RESOURCE_NUMBER;
    private boolean bitmapRecyclable = false;

    //View that contains this fragment
    private ViewGroup container;

    /** indicate if the displayed image is of a full screen image on tablets */
    private boolean isTablet;

    /** indicate if the image is zoomable */
    private boolean isZoomable;

    /**
     * Rebuilt each time the share menu is opened and then searched when a share submenu entry is
     * chosen, so entry ids must come from the latest build.
     */
    private ShareDialogOption[] shareOptions;

    /**
     * Filled by parseArguments; stays null if no bundle carried a METADATA_INFOS array.
     */
    private MetadataInfo[] metadataInfos;

    static {
        // executeOnExecutor and THREAD_POOL_EXECUTOR exist only from API 11, hence the version
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            serializedExecutor = new SerializedExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Arguments given through setArguments are parsed there by parseArguments, independently of
     * this constructor.
     */
    public SourceHolderFragment() {
        Bundle extras = getArguments();
        if (extras != null) {
            isTablet = extras.getBoolean(SET_TABLET_MODE);
            isZoomable = extras.getBoolean(SET_ZOOMABLE);
            resourceNumber = extras.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "New " + this + " with resourceNumber=" + resourceNumber);
        }
        // Starts empty so the share-id lookup in onOptionsItemSelected has an array to search
        // before the share submenu has ever been built.
        shareOptions = new ShareDialogOption[]{};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a re-creation the saved state holds the keys that onSaveInstanceState wrote, so the
        // flags and resource number are restored. On a fresh create the bundle is null,
        // parseArguments ignores it, and the values from setArguments stay.
        parseArguments(savedInstanceState);

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "(Re)created " + this + " with resourceNumber="+resourceNumber);
        }

        setHasOptionsMenu(true); //to tell the fragment to inject menu options into the action bar.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreateView() " + this);
        } 
        this.container = container;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Subclasses may swap the layout, but it must still contain the ids that onViewCreated looks
     * up and the stub_infopanel ViewStub used by the details action.
     */
    protected int getLayoutId() {
        return R.layout.view_page_open_item;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_sourceholderfragment, menu);

        // Family items get the family-specific menu added on top of the base one;
        // onPrepareOptionsMenu then decides which family entry is visible.
        if (getArguments().getBoolean(IS_FAMILY)) {
            inflater.inflate(R.menu.menu_singleitem_family, menu);
        }

        //Place icon at the menuitem that toggles the infobar
        icon_action_info = getResources().getDrawable(R.drawable.ic_action_info);
        AndroidUtils.setIconColorFilter(icon_action_info);
        menu.findItem(R.id.menuid_fragment_info).setIcon(icon_action_info);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // For family items, the actions that work on the user's own library are hidden, and
        // exactly one family action is shown depending on ownership. hideMenuItem and showMenuItem
        // skip ids absent from the menu. Non-family items keep the visibility defined in the menu
        // resources.
        if (getArguments().getBoolean(IS_FAMILY)) {
            hideMenuItem(menu, R.id.menuid_share);
            hideMenuItem(menu, R.id.menuid_delete);
            hideMenuItem(menu, R.id.menuid_addtolabel);
            hideMenuItem(menu, R.id.menuid_removefromlabel);
            hideMenuItem(menu, R.id.menuid_savetogallery);

            if (isMyFamilyItem()) {
                showMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
            } else {
                showMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
            }
        }
    }

    /**
     * Compares the item id from the arguments with the configured user id through a new
     * FamilyItemsMetadata instance.
     */
    private boolean isMyFamilyItem() {
        Configuration configuration = AppInitializer.i(getActivity().getApplicationContext()).getConfiguration();
        FamilyItemsMetadata familyItemsMetadata = new FamilyItemsMetadata();
        String me = configuration.getUserId();
        return familyItemsMetadata.isOwnedBy(getItemId(), me);
    }

    protected void hideMenuItem(Menu menu, int menuId) {
        MenuItem item = menu.findItem(menuId);
        if (item != null) {
            item.setVisible(false);
        }
    }

    protected void showMenuItem(Menu menu, int menuId) {
        MenuItem item = menu.findItem(menuId);
        if (item != null) {
            item.setVisible(true);
        }
    }

    private Localization getLocalization() {
        return getController().getLocalization();
    }

    private Controller getController() {
        return Controller.getInstance();
    }

    private SourcePlugin getSourcePlugin() {
        return getController().getSourcePluginManager().getSource(getItemSourcePluginId());
    }

    /**
     * Bundle.getLong yields 0 for a missing key, and autoboxing then gives a non-null Long holding
     * 0.
     */
    private Long getItemId() {
        return getArguments().getLong(ITEM_ID);
    }

    private String getItemSourcePluginId() {
        return getArguments().getString(SOURCE_PLUGIN_ID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Becomes true for every handled id, even when the action is skipped for lack of a
        // connection, so the click is still consumed; unknown ids return false and fall through to
        // other handlers.
        boolean ret = false;
        Long itemId = getItemId();
        switch (item.getItemId()) {
            case R.id.menuid_post_to_family:
                // isConnectionAvailableOrDisplayMessage gets the localized no_connection_toast
                // text; the post and the monitor report run only when it returns true.
                if(itemId != null && isConnectionAvailableOrDisplayMessage()) {
                    SourcePlugin sourcePlugin = getSourcePlugin();
                    FamilyHubActionHandler familyHubActionHandler = new FamilyHubActionHandler(getController());
                    Vector<Long> itemIds = new Vector<Long>();
                    itemIds.add(itemId);
                    familyHubActionHandler.postItemsToFamilyHub(itemIds, sourcePlugin.getMetadataTable(), sourcePlugin, (Screen) getActivity());
                    reportPostToFamilyToMonitor();
                }
                ret = true;
            break;
            case R.id.menuid_singleitem_importToMyAccount:
                if (itemId != null && isConnectionAvailableOrDisplayMessage()) {
                    Vector<Long> itemsIds = new Vector<Long>();
                    itemsIds.add(itemId);
                    FamilyHubActionHandler familyHubActionHandler = new FamilyHubActionHandler(getController());
                    familyHubActionHandler.importItemsToMyAccount(itemsIds, (Screen) getActivity());
                }
                ret = true;
                break;
            case R.id.menuid_singleitem_removeFromFamilyHub:
                if(itemId != null && isConnectionAvailableOrDisplayMessage()) {
                    FamilyHubActionHandler familyHubActionHandler = new FamilyHubActionHandler(getController());
                    familyHubActionHandler.removeFromFamilyHub(itemId, (Screen) getActivity());
                    reportRemoveFromFamilyToMonitor();
                }
                ret = true;
                break;
            // All seven share ids resolve through the option list built when the share menu was
            // last opened; handleShareOption ignores a null match.
            case R.id.menuid_sent_to_facebook:
            case R.id.menuid_sent_to_flickr:
            case R.id.menuid_sent_to_picasa:
            case R.id.menuid_sent_to_twitter:
            case R.id.menuid_sent_to_youtube:
            case R.id.menuid_share_via_email:
            case R.id.menuid_share_via_mms:
                ShareDialogOption shareOption = ShareSubmenuHelper.findShareOptionFromMenuId(shareOptions, item.getItemId());
                handleShareOption(shareOption);
                ret = true;
                break;
            case R.id.menuid_fragment_info:
                // ViewStub.inflate can run only once because the stub replaces itself in the
                // hierarchy, so the inflated panel is cached in infoPanel. Its details are filled
                // only on that first inflate.
                if (infoPanel != null) {
                    toggleInfoPanel(infoPanel);
                } else {
                    ViewStub stub = (ViewStub) getView().findViewById(R.id.stub_infopanel);
                    infoPanel = stub.inflate();
                    setDetailsOnView(infoPanel);
                    toggleInfoPanel(infoPanel);
                }
                ret = true;
            break;
            case R.id.menuid_share:
                final MenuItem shareMenu = item;
                // The submenu is rebuilt on every open. It is cleared first so entries do not pile
                // up, then an optional post-to-family entry is added, then one entry per share
                // option with its service icon.
                item.getSubMenu().clear();
                menuAppendPostToFamily(item.getSubMenu());
                // Replacing the field here keeps it in step with the ids just added, which the
                // share cases above look up.
                shareOptions = shareButtonDropdownOptions();
                for (ShareDialogOption shareOpt : shareOptions) {
                    int id = ShareSubmenuHelper.getMenuId(shareOpt.getService());
                    String service = shareOpt.getService().getServiceName();
                    shareMenu.getSubMenu().addSubMenu(Menu.NONE, id, Menu.NONE, shareOpt.getDescription()).setIcon(getServiceDrawableId(service));
                }
                ret = true;
            break;
            default:
                break;
        }
        return ret;
    }

    public ShareDialogOption[] shareButtonDropdownOptions() {
        ShareDialogOption[] shareOptions;
        if (getSourcePlugin() == null) {
            shareOptions = new ShareDialogOption[]{};
        } else {
            Vector<Long> items = new Vector<Long>();
            items.addElement(getItemId());
            final Screen screen = (Screen) getActivity();

            Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getSourcePlugin().getMetadataTable());
            
            ShareDialogController shareDialogController = new ShareDialogController(items, getSourcePlugin(), screen, getController(),MediaMetadataUtils.isCopyrighted(item));
            shareOptions = shareDialogController.getDropdownShareOptions();
        }
        return shareOptions;
    }

    /**
     * Runs only when a controller exists and monitoring is enabled and allowed. An open details
     * panel is reported as a separately tagged activity resume; closing it reports a plain resume
     * of the host activity.
     */
    protected void reportSessionToMonitor(boolean isInfoVisible) {
        AppInitializer appInitializer = AppInitializer.i(getActivity());
        Controller controller = appInitializer.getController();
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            Monitor monitor = new MonitorHelper(appInitializer.getCustomization()).getMonitor();
            if (isInfoVisible) {
                String lang = controller.getLocalization().getLanguage("monitor_tag_activity_androidinfopage");
                monitor.onActivityResumed(getActivity(), lang, null);
            } else {
                monitor.onActivityResumed(getActivity());
            }
        }
    }

    /**
     * Adds the post-to-family entry only when a family exists, so users without one never see it.
     */
    private void menuAppendPostToFamily(SubMenu menu) {
        if (FamilyHelper.getInstance().familyExists()) {
            menu.addSubMenu(Menu.NONE, R.id.menuid_post_to_family, Menu.NONE,
                     getPostToFamilyHubMenuItemTitle())
                     .setIcon(R.drawable.ic_action_menu_pin);
        }

    }

    protected String getPostToFamilyHubMenuItemTitle() {
        return Controller.getInstance().getLocalization().getLanguage("family_btnPostToFamilyHub");
    }

    private int getServiceDrawableId(String service) {
        return ExternalServiceUtils.getServiceIconId(service);
    }

    /**
     * The share is reported before the option's own click handler runs.
     */
    private void handleShareOption(ShareDialogOption shareOption) {
        if (shareOption != null) {
            reportShareToMonitor();
            shareOption.onClick();
        }
    }

    private void reportRemoveFromFamilyToMonitor() {
        Bundle bundle = createBundleWithSourceAndAction(getLocalization().getLanguage("monitor_tag_family_remove"));
        MonitorReporter.reportEvent(getActivity(), getLocalization().getLanguage("monitor_tag_family_hub"), bundle);
    }

    private void reportPostToFamilyToMonitor() {
        Bundle bundle = createBundleWithSourceAndAction(getLocalization().getLanguage("monitor_tag_family_post"));
        addFaceDetected(bundle);
        MonitorReporter.reportEvent(getActivity(), getLocalization().getLanguage("monitor_tag_family_hub"), bundle);
    }
    private void reportShareToMonitor() {
        Bundle bundle = getBundleWithItemSourceAndCloud();
        addFaceDetected(bundle);
        MonitorReporter.reportEvent(getActivity(), MonitorReporter.Event.SHARE.toString(), bundle);
    }

    /**
     * Adds the face-hint flag only when it is true; otherwise the key is absent rather than false.
     */
    private Bundle addFaceDetected(Bundle extras) {
        Vector<Long> thisItem = new Vector<Long>(Arrays.asList(new Long[] { getItemId() }));
        if (PlatformFactory.createMediaUtils().isFaceHintHasBeenDisplayedForAnyOf(thisItem)) {
            extras.putBoolean(MonitorReporter.Extra.FACE_DETECTED_HINT_DISPLAYED.toString(), true);
        }
        return extras;
    }

    private Bundle addCloud(Bundle extras) {
        extras.putString(MonitorReporter.Extra.CLOUD.toString(), getItemCloud());
        return extras;
    }

    private Bundle addSource(Bundle extras) {
        extras.putString(MonitorReporter.Extra.ITEM.toString(), getItemSourcePluginId());
        return extras;
    }

    /**
     * The action key itself is a localized string, so the bundle key depends on the active
     * localization.
     */
    private Bundle createBundleWithSourceAndAction(String action) {
        Bundle extras = new Bundle();
        extras.putString(getLocalization().getLanguage("monitor_tag_action"), action);
        return addSource(extras);
    }

    private Bundle getBundleWithItemSourceAndCloud() {
        Bundle extras =  new Bundle();
        addSource(extras);
        addCloud(extras);
        return extras;
    }

    /**
     * Reads the origin column of the item's metadata tuple. A missing plugin, a missing tuple or
     * any exception while reading leaves null, which goes into the CLOUD extra as is.
     */
    private String getItemCloud() {
        String cloud = null;
        SourcePlugin sourcePlugin = getSourcePlugin();
        if (sourcePlugin != null) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(getItemId(), getSourcePlugin().getMetadataTable());
            if (item != null) {
                try {
                    cloud = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin"));
                } catch (Exception e) {
                }
            }
        }
        return cloud;
    }

    private boolean isConnectionAvailableOrDisplayMessage() {
        return getController().getDisplayManager().isConnectionAvailableOrDisplayMessage(
                (Screen) getActivity(), getController().getLocalization().getLanguage("no_connection_toast"));
    }

    /**
     * The monitor report goes out before the visibility change. Listeners are set again on every
     * show; each setter replaces the earlier listener, so they do not stack.
     */
    private void toggleInfoPanel(final View v) {
        if (v.getVisibility() == View.VISIBLE) {
            reportSessionToMonitor(false);
            v.setVisibility(View.GONE);
        } else {
            reportSessionToMonitor(true);
            v.setVisibility(View.VISIBLE);

            // The panel takes the focus so that BACK and clicks close it
            v.setClickable(true);
            v.setFocusableInTouchMode(true);
            // The panel must hold focus for its key listener to receive the BACK key.
            v.requestFocus();
            v.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // This v is the panel itself (the listener parameter); calling toggle
                            // on a visible panel hides it. Keys other than BACK return false so
                            // they propagate.
                            toggleInfoPanel(v);
                            return true;
                        }

                        return false;
                    }
                });

            v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toggleInfoPanel(v);
                    }
                });
        }
    }

    /**
     * Sets the layout that contains the details of the object beeen viewed through properties fields
     */
    private void setDetailsOnView(final View panel) {
        LinearLayout layItems = (LinearLayout) panel.findViewById(R.id.openitem_layitemdetails);

        // Remove all items holding the past details
        layItems.removeViews(1, layItems.getChildCount()-1);

        for (MetadataInfo info: metadataInfos) {
            if (!StringUtil.isNullOrEmpty(info.value)) {
                // Check is it is the "name" propertyview
                if (info.column.equals("name")) {
                    TextView edtName = (TextView)layItems.findViewById(R.id.openitem_lblname);
                    edtName.setText(info.value);
                }
                else {
                    View view;
                    if (info.column.equals("exported")) {
                        view = createPublishedToView(info.key, info.value);
                    }
                    else if (info.column.equals("upload_content_status")) {
                        view = createCopyView(info.key, info.value);
                    }
                    else {
                        view = createMetadataView(info.key, info.value);
                    }

                    if(view != null) {
                        layItems.addView(view);
                    }
                }
            }
        }
    }

    /**
     * Creates the view to show a common metadata (key and value)
     * @param metadataKey
     * @param metadataValue
     */
    private View createMetadataView(String metadataKey, String metadataValue) {
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the XML root's layout params, so addView later gives
        // the row the LinearLayout's default params.
        View itemView = mInflater.inflate(R.layout.vwopenitemdetail, null);

        TextView labelLabel = (TextView)itemView.findViewById(R.id.openitemdetail_lblLabel);
        TextView labelValue = (TextView)itemView.findViewById(R.id.openitemdetail_lblValue);
        labelLabel.setText(metadataKey);
        labelLabel.setTextColor(getResources().getColor(R.color.common_info_text_key_color));
        labelValue.setText(metadataValue);
        labelValue.setTextColor(getResources().getColor(R.color.common_info_text_value_color));

        return itemView;
    }

    /**
     * Creates the view that shows that the image being viewed is cpyrighted
     * @param detailLabel
     * @param detailValue
     * @param c
     */
    public static View createCopyView(String detailLabel, String detailValue, Context c) {
        LayoutInflater mInflater = LayoutInflater.from(c);
        View itemView = mInflater.inflate(R.layout.vwopenitemcopyrighted, null);

        TextView labelLabel = (TextView)itemView.findViewById(R.id.openitemcopyrighted_lbllabel);
        TextView labelValue = (TextView)itemView.findViewById(R.id.openitemcopyrighted_lblvalue);
        labelLabel.setText(detailLabel);
        labelValue.setText(detailValue);

        return itemView;
    }

    /**
     * Creates the view to show the copyright metadata
     * @param metadataKey
     * @param metadataValue
     * @return the view, or null if the item is not copyrighted
     */
    private View createCopyView(String metadataKey, String metadataValue) {
        String copyrightedValue = AppInitializer.i(getActivity()).getLocalization().getLanguage("open_item_copyrighted_value");
        
        if (metadataValue.equals(copyrightedValue)) {
            return createCopyView(metadataKey, metadataValue, getActivity());
        }
            
        return null;
    }

    /**
     * Creates a view to show the "pusblished to" metadata
     * @param detailLabel
     * @param detailValue
     * @return the view, or null if there are no services
     */
    private View createPublishedToView(String detailLabel, String detailValue) {
        if (StringUtil.isNullOrEmpty(detailValue)){
            return null;
        }

        // String.split drops trailing empty strings, so an input such as ",," gives a zero-length
        // array and the null return below. Input "a,b" gives two icons.
        String[] publishedTo = detailValue.split(",");
        if(publishedTo == null || publishedTo.length == 0) {
            return null;
        }
        Context c = getActivity();
        LayoutInflater mInflater = LayoutInflater.from(c);
        View itemView = mInflater.inflate(R.layout.vwopenitempublished, null);

        TextView labelLabel = (TextView)itemView.findViewById(R.id.openitempublished_lblLabel);
        labelLabel.setTextColor(getResources().getColor(R.color.common_info_text_key_color));

        LinearLayout layIcons = (LinearLayout)itemView.findViewById(R.id.openitempublished_layIcons);

        labelLabel.setText(detailLabel);
        
        for(int i=0;i<publishedTo.length;i++) {
            String externalService = publishedTo[i];
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Parsed exported service: " + externalService);
            }
            ImageView imgIcon = new ImageView(getActivity());
            imgIcon.setImageResource(ExternalServiceUtils.getServiceIconId(externalService));
            // Each icon gets 2dp of padding on both sides and is capped at 20dp square;
            // adjustViewBounds keeps its aspect ratio within that cap.
            imgIcon.setPadding(AndroidUtils.dipToPx(2, c), 0, AndroidUtils.dipToPx(2, c), 0);
            
            imgIcon.setAdjustViewBounds(true);
            imgIcon.setMaxHeight(AndroidUtils.dipToPx(20, c));
            imgIcon.setMaxWidth(AndroidUtils.dipToPx(20, c));
            
            layIcons.addView(imgIcon);
        }

        return itemView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onViewCreated() " + this);
        }
        zoomableImageView =  (GallavioSubsamplingScaleImageView) view.findViewById(R.id.openitem_image);
        // The zoom flag comes from the parsed arguments or the saved state.
        zoomableImageView.setZoomable(isZoomable);
        infoBar = (InfoBarView) view.findViewById(R.id.info_bar_view_layout);
        debugTextView = (TextView) view.findViewById(R.id.openitem_debugtext);
        progressBar = (ProgressBar) view.findViewById(R.id.openitem_progress);

        if (infoBar != null) {
            // Family items start in FAMILY_ITEM state and follow action bar visibility through the
            // bus. If the bar is already hidden, the info bar hides immediately without animating.
            if (getArguments().getBoolean(IS_FAMILY)) {
                setInfoBarState(OpenItemScreen.OpenItemState.FAMILY_ITEM);

                Bus.getInstance().registerMessageHandler(ActionBarVisibilityChangedMessage.class, this);

                AppCompatActivity activity = (AppCompatActivity)getActivity();
                if (!activity.getSupportActionBar().isShowing()) {
                    showInfoBar(false, true);
                }

            } else {
                // Non-family items hide the info bar, and no bus handler is registered for them.
                infoBar.setVisibility(View.GONE);
            }
        }

        // The download runs for whatever remote version setResource stored before the view
        // existed. Its result reaches setResourceInternal in onPostExecute.
        if (remoteNeaterVersion != null) {
            remoteVersionUpdater = new RemoteVersionUpdater(this, remoteNeaterVersion);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                remoteVersionUpdater.executeOnExecutor(serializedExecutor, new Void[0]);
            } else {
                remoteVersionUpdater.execute(new Void[0]);
            }
        }

        // The current resource is drawn right away, so it stays on screen while any remote version
        // downloads.
        drawBitmap();
    }

    /**
     * Reads the static flag, so the answer reflects downloads started by any instance.
     */
    public boolean isNeaterVersionDownloading() {
        return isNeaterVersionDownloading;
    }

    /**
     * Shows or hides the infobar, animated where supported
     * @param show
     */
    public void showInfoBar(final boolean show) {
        // Delegates with immediate set to false, so the change is animated on API 13 and above.
        showInfoBar(show, false);
    }

    /**
     * Shows or hides the infobar
     * @param immediate if true, the visibility change is immediate
     * @param show
     */
    public void showInfoBar(final boolean show, final boolean immediate) {

        // Both guards are needed: the info bar is null when the layout lacks it, and a detached
        // fragment has no activity to post to.
        if (infoBar == null || getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Immediate changes, and all changes below API 13, just toggle visibility.
                if (immediate || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    infoBar.setVisibility(show ? View.VISIBLE : View.GONE);
                }

                // Before an animated show, the bar is made visible. A hide fades it to alpha 0 and
                // slides it down by its own height while it stays VISIBLE. For example, a 48px bar
                // moves 48px down, and showing it brings it back to 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    boolean visible = infoBar.getVisibility() == View.VISIBLE;
                    if (!visible && show) {
                        infoBar.setVisibility(View.VISIBLE);
                    }
                    ViewPropertyAnimator propertyAnimator = infoBar.animate();
                    propertyAnimator.alpha(show ? 1.0f : 0.0f)
                        .translationY(show ? 0 : infoBar.getHeight());
                }
            }
        });



    }



    @Override
    public void onDestroyView() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onDestroyView() " + this);
        }
        super.onDestroyView();
        // Unregistering runs for non-family items too, even though only family items register.
        Bus.getInstance().unregisterMessageHandler(ActionBarVisibilityChangedMessage.class, this);
        freeBitmap();

        if (remoteVersionUpdater != null) {
            // Cancelling with interrupt means AsyncTask calls onCancelled instead of
            // onPostExecute, so the result never reaches this destroyed view.
            remoteVersionUpdater.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onSaveInstanceState() " + this);
        }
        super.onSaveInstanceState(outState);

        // Written under the same keys parseArguments reads, so onCreate restores them. The
        // metadata array is not saved here.
        outState.putBoolean(SET_TABLET_MODE, isTablet);

        outState.putBoolean(SET_ZOOMABLE, isZoomable);
        serializeResource(outState);
        outState.putInt(SET_RESOURCE_NUMBER, resourceNumber);
    }

    private void serializeResource(Bundle outState) {
       // Only Integer and String resources are saved; a Box resource or null writes nothing.
       if (resource instanceof Integer) {
           outState.putInt(RESOURCE, (Integer)resource);
       } else if (resource instanceof String) {
           outState.putString(RESOURCE, (String)resource);
       }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Bundle.getString returns null when the key is missing or holds an int, so in those
            // cases the resource is reset to null. This callback runs after onViewCreated, so
            // nothing is drawn here.
            resource = savedInstanceState.getString(RESOURCE);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    public GallavioSubsamplingScaleImageView getZoomableImageView() {
        return zoomableImageView;
    }

    public void setZoomableImageView(GallavioSubsamplingScaleImageView zoomableImageView) {
        this.zoomableImageView = zoomableImageView;
    }

    public Object getResource() {
        return resource;
    }

    /**
     * The remote version is replaced on every call, even when no redraw follows. The suggested
     * version is applied only when isTheSameOrBetterThan returns false for the current resource.
     */
    public void setResource(OpenItemRepresentation representation) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResource " + representation + "(was: " + resource + ")");
        }
        remoteNeaterVersion = representation.getRemoteNeaterVersion();
        //only update resource if neater
        boolean isSameOrBetter = representation.isTheSameOrBetterThan(resource);
        if(!isSameOrBetter) {
            setResourceInternal(representation.getSuggestedVersion());
        } else {
            Log.debug(TAG_LOG, "It is the same resource or a neater version, no need to redraw");
        }
    }

    protected void setResourceInternal(Object resource) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setResourceInternal: " + resource);
        }
        // A null resource is ignored, so the previous image stays. If the fragment's view is not
        // yet bound, the image view is looked up in the activity; drawing happens only if one is
        // found.
        if (resource != null) {
            this.resource = resource;
            if (zoomableImageView == null && getActivity() != null)  {
                zoomableImageView = (GallavioSubsamplingScaleImageView) getActivity().findViewById(R.id.openitem_image);
            }
            if (zoomableImageView != null) {
                drawBitmap();
            }
        }

    }

    protected void setInfoBarState(final OpenItemScreen.OpenItemState state) {
        // Returns early unless this is a family item with an info bar. The state is built and
        // applied on the UI thread.
        if (infoBar == null || !getArguments().getBoolean(IS_FAMILY)) {
            Log.debug(TAG_LOG, "infobar is null or not family item, ignoring  set state " + state);
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Localization localization = AppInitializer.i(getActivity()).getLocalization();
                InfoBarView.AndroidInfoBarState infoBarState = AndroidInfoBarStateFactory.buildState(state, localization);
                if (state == OpenItemScreen.OpenItemState.FAMILY_ITEM) {
                    String posterMessagePart = localization.getLanguage("open_item_infobar_posted_by");
                    // The localized text's ${USERNAME} placeholder is replaced with the poster's
                    // name looked up by the item id.
                    String posterMessage = posterMessagePart.replace("${USERNAME}", getUsernameFromFamilyItem(getArguments().getLong(ITEM_ID)));
                    infoBarState.withMessage(posterMessage);
                }
                infoBar.setState(infoBarState);
            }
        });
    }

    private CharSequence getUsernameFromFamilyItem(long id) {
        FamilyPlugin familyPlugin = AppInitializer.i(getActivity()).getSourcePluginManager().getFamilyPlugin();
        return familyPlugin.getUsernameFromFamilyItem(id);
    }



    /**
     * Messages of other types are ignored. Visibility changes are animated to follow the action
     * bar.
     */
    public void receiveMessage(BusMessage message) {
        if (message instanceof ActionBarVisibilityChangedMessage) {
             ActionBarVisibilityChangedMessage m = (ActionBarVisibilityChangedMessage) message;
             boolean visible = m.isVisible();
             if (Log.isLoggable(Log.DEBUG)) {
                 Log.debug(TAG_LOG, "actionbarvisibilitychangedmessage: " + visible);
             }
             showInfoBar(visible);
        }
    }

    public boolean runOnSeparateThread() {
        // Returns false; showInfoBar already posts its view work to the UI thread.
        return false;
    }


    private boolean compareResources(Object first, Object second) {
        if (first == null || second == null) {
            return false;
        }
        String firstType = first.getClass().getSimpleName();
        String secondType = second.getClass().getSimpleName();
        if (!firstType.equals(secondType)) {
            return false;
        }

        if (first instanceof Integer && second instanceof Integer
                && ((Integer) first).intValue() != ((Integer) second).intValue()) {
            return false;
        }
        if (first instanceof String && second instanceof String) {
            String firstString = (String) first;
            String secondString = (String) second;
            if (!firstString.equals(secondString)) {
                return false;
            }
        }
        return true;
    }

    public boolean isTablet() {
        return isTablet;
    }

    public void setTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    /**
     * INVISIBLE rather than GONE, so the hidden bar keeps its layout space.
     */
    protected void setProgressBarVisible(boolean visible) {
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Displays the placeholder image.
     */
    protected void displayPlaceholder() {
        // Only when nothing has been drawn yet. The placeholder is set as the view's background,
        // using setBackground from API 16 and the older setter before that, and then the overlay
        // hook is called.
        if (zoomableImageView != null && resource == null && getActivity() != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                zoomableImageView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_placeholder));
            } else {
                zoomableImageView.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_placeholder));
            }
            displayOverlay(true);
        }
    }


    /**
     * Displays an overlay on the image if needed; does nothing here
     * @param video true to display the overlay
     */
    protected void displayOverlay(boolean video) {
    }

    @Override
    public void setArguments(Bundle args) {
        // super runs first so getArguments returns the new bundle. Parsing here fills the fields
        // before onCreate runs.
        super.setArguments(args);
        parseArguments(args);
    }

    /**
     * Missing keys give false for both flags and DEFAULT_RESOURCE_NUMBER for the number.
     * metadataInfos is replaced only when an array is present, and each element must be a
     * ParcelableMetadataInfo or the cast fails.
     */
    private void parseArguments(Bundle args) {
        if (args != null) {
            isTablet = args.getBoolean(SET_TABLET_MODE);

            isZoomable = args.getBoolean(SET_ZOOMABLE);

            resourceNumber = args.getInt(SET_RESOURCE_NUMBER, DEFAULT_RESOURCE_NUMBER);

            Parcelable[] parcelables = args.getParcelableArray(METADATA_INFOS);

            if (parcelables != null) {
                metadataInfos = new MetadataInfo[parcelables.length];
                for (int i = 0; i < parcelables.length; i++) {
                    metadataInfos[i] = ((ParcelableMetadataInfo) parcelables[i]).getMetadataInfo();
                }
            }
        }
    }

    /**
     * A Box must wrap an Integer drawable id, and a String is read as a file path. Any other type,
     * including a bare Integer, leaves the image unchanged. Callers check that zoomableImageView
     * is non-null first.
     */
    private void drawBitmap() {
        if (resource instanceof Box) {
            zoomableImageView.setImageResource((Integer) ((Box) resource).getContent());
        } else if (resource instanceof String) {
            String file = (String) resource;
            if (file != null) {
                try {
                    zoomableImageView.setImageFile(file);
                    bitmapRecyclable = true;
                } catch (IOException ex) {
                    // On a read failure the previous image stays and bitmapRecyclable keeps its
                    // old value.
                    Log.error("Could not attach resource to image view! " + ex.getMessage());
                }
            }
        }
        if (debugTextView != null) {
            debugTextView.setText("resource: " + resource);
        }
    }

    private Bitmap rotateBitmap(Bitmap bitmap, ExifInterface exif) {
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        if ((orientation == ExifInterface.ORIENTATION_UNDEFINED)
                || (orientation == ExifInterface.ORIENTATION_NORMAL)) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            matrix.postRotate(90);
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.postRotate(180);
            break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            matrix.postRotate(180);
            break;

        case ExifInterface.ORIENTATION_ROTATE_270:
            matrix.postRotate(-90);
            break;
        default:
            return bitmap;
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    public void freeBitmap() {
    }

    public void setResourceNumber(int number) {
        resourceNumber = number;
    }

    public int getResourceNumber() {
        return resourceNumber;
    }


    public boolean isImageZoomed() {
        return zoomableImageView != null && zoomableImageView.isZoomed();
    }

    public void fitScreen() {
        if (zoomableImageView != null) {
            zoomableImageView.resetImageScaleAndPosition();
        }
    }

    public void zoom(float x, float y) {
        if (zoomableImageView != null) {
            // The new scale is double the current one, and the centre is the touch point divided
            // by the current scale; both are computed before the call. For example, at scale 1.5 a
            // touch at (300, 150) gives scale 3.0 centred on (200, 100).
            zoomableImageView.setScaleAndCenter(zoomableImageView.getScale() * 2.0f,
                 new PointF(x / zoomableImageView.getScale(), y / zoomableImageView.getScale()));
        }
    }

    @Override
    public String toString() {
        // "-1" marks a fragment without arguments; with arguments but no ITEM_ID key, getLong
        // gives 0.
        String itemId = "-1";
        if (getArguments() != null) {
            itemId = String.valueOf(getArguments().getLong(ITEM_ID));
        }
        return "sourceholderfragment: item id " + itemId;
    }

    /**
     * Static with only a weak reference, so a pending download does not keep a destroyed fragment
     * alive. The fragment is checked on each UI-thread callback.
     */
    private static class RemoteVersionUpdater extends AsyncTask<Void, Void, Object> {
        private WeakReference<SourceHolderFragment> fragmentWeakRef;
        private RemoteNeaterVersion remoteNeaterVersion;

        private RemoteVersionUpdater(SourceHolderFragment fragment, RemoteNeaterVersion r) {
            fragmentWeakRef = new WeakReference<SourceHolderFragment>(fragment);
            remoteNeaterVersion = r;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentWeakRef.get() != null) {
                isNeaterVersionDownloading = true;
                fragmentWeakRef.get().setProgressBarVisible(true);
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Runs on a worker thread; whatever get returns, including null, is handed to
            // onPostExecute.
            return remoteNeaterVersion.get();
        }

        @Override
        protected void onPostExecute(Object resource) {
            super.onPostExecute(resource);
            if (fragmentWeakRef.get() != null) {
                isNeaterVersionDownloading = false;
                fragmentWeakRef.get().setProgressBarVisible(false);
                fragmentWeakRef.get().setResourceInternal(resource);
                // A null result leaves the resource unchanged, so the placeholder appears only if
                // nothing was ever drawn.
                if (resource == null) {
                    fragmentWeakRef.get().displayPlaceholder();
                }
            }
        }
    }

    /**
     * Necessary as a Parcelable implementation is needed in order to pass an array of MetadataInfo to the
     * arguments Bundle of the source holder fragment.
     */
    public static class ParcelableMetadataInfo implements Parcelable {
        /**
         * Android requires this public static field named CREATOR to rebuild instances from a
         * Parcel.
         */
        public static final Parcelable.Creator CREATOR = new PMCreator();

        protected MetadataInfo metadataInfo;

        public ParcelableMetadataInfo(MetadataInfo metadataInfo) {
            this.metadataInfo = metadataInfo;
        }

        /**
         * Reads column, key and value in the order writeToParcel writes them; the two methods must
         * keep the same order.
         */
        public ParcelableMetadataInfo(Parcel source) {
            String column = source.readString();
            String key = source.readString();
            String value = source.readString();
            metadataInfo = new MetadataInfo(column, key, value);
        }

        public MetadataInfo getMetadataInfo() {
            return metadataInfo;
        }

        public int describeContents() {
            // Zero because only strings are written, with no file descriptors.
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(metadataInfo.column);
            dest.writeString(metadataInfo.key);
            dest.writeString(metadataInfo.value);
        }

        public static class PMCreator implements Creator<ParcelableMetadataInfo> {

            public ParcelableMetadataInfo createFromParcel(Parcel source) {
                return new ParcelableMetadataInfo(source);
            }

            public ParcelableMetadataInfo[] newArray(int size) {
                return new ParcelableMetadataInfo[size];
            }

        }
    }
}
