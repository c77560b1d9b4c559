/*
 * Hosts a two-tab account screen, personal information and storage, on a ViewPager and adapts an
 * AccountSettingsScreenController to the fragments that draw each tab. The controller calls back
 * through the AccountSettingsScreen methods below, and each call is forwarded to the matching
 * fragment only while that fragment is attached, and for profile fields only while its tab is the
 * current page. Quota text and trash counts reported by the controller are remembered in fields,
 * so they can seed a storage tab that attaches later and feed the empty-trash request. Profile
 * edits and picture choices come back through onActivityResult, and a chosen picture is shown at
 * once and then uploaded on a background thread. The bus registration made in onCreate is undone
 * in onDestroy.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.SlidingTabLayout;
import com.gallavio.android.chart.PieGraph;
import com.gallavio.android.fragments.AndroidAccountPersonalInfo;
import com.gallavio.android.fragments.AndroidAccountSettingsStorage;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.client.account.AccountInformation;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.telus.cloudapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * This screen controls the view pager with the account tabs:
 * 1)  Shows the personal info fragment with all the information
 * 2)  Shows the storage info fragment with all the used space list
 */
public class AndroidAccountSettingsScreen  extends BasicActivity  implements ViewPager.OnPageChangeListener,TabHost.OnTabChangeListener,
                                                                     AccountSettingsScreen, BusMessageHandler {

    private static final String TAG_LOG = AndroidAccountSettingsScreen.class.getSimpleName();

    /**
     * The extra keys below are used both when sending current values to
     * AndroidEditAccountDetailsScreen and when reading edited values back in onActivityResult.
     */
    public static final String FIRST_NAME_EXTRA = "firstName";

    public static final String LAST_NAME_EXTRA = "lastName";

    public static final String EMAIL_ADDRESS_EXTRA = "emailAddress";

    public static final String PHONE_NUMBER_EXTRA = "phoneNumber";

    public static final String PICTURE_PROFILE_URL_EXTRA = "imageUrl";

    /**
     * Passed to setMargins, which takes pixels, so this top offset is 15 raw pixels rather than
     * density-independent units.
     */
    private static final int PIECHART_TOP_MARGIN = 15;

    /**
     * Lets onActivityResult tell a returning profile edit apart from the picture chooser, which
     * uses CHOOSE_PICTURE_PROFILE_RESULT.
     */
    public static final int UPDATE_PROFILE_REQUEST_CODE = 10;

    private Localization localization;
    private DisplayManager displayManager;

    /**
     * Holds one entry per tab in page order, and the tab colorizer reads it by position, so
     * entries must be added in the same order as the tab index constants.
     */
    private List<AccountPagerItem> mTabs = new ArrayList<>();

    private AccountSettingsScreenController accountSettingsScreenController;

    private AccountInformationHandler accountInformationHandler;

    private MenuItem editAccount;

    private MenuItem logoutAccount;

    private MenuItem emptyTrashStorage;

    private Customization customization;

    /**
     * The quota from the last endLoadingQuota call, as text. It is saved in onSaveInstanceState
     * and restored in onCreate so a recreated storage tab can be initialized without waiting for a
     * fresh value.
     */
    private String lastLabelQuota = null;

    /**
     * Page indices, shared by the adapter, the menu logic and every forwarding method; TAB_NUMBERS
     * must equal the number of cases the adapter handles.
     */
    private static final int TAB_ACCOUNT_PERSONAL_INFORMATION = 0;
    private static final int TAB_ACCOUNT_STORAGE = 1;
    private static final int TAB_NUMBERS = 2;

    private AppInitializer appInitializer;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    private SlidingTabLayout mSlidingTabLayout;

    /**
     * Trash item counts reported by the controller's trash threads, with -1 meaning no count has
     * been received yet; all four are passed unchanged to emptyTrash.
     */
    private int lastPicturesInTrash = -1;
    private int lastVideosInTrash = -1;
    private int lastAudioInTrash = -1;
    private int lastFileInTrash = -1;

    private AndroidAccountPersonalInfo personalInfoFragment;

    private AndroidAccountSettingsStorage storageFragment;

    /**
     * Static, so the last profile bitmap outlives this activity instance and is kept across
     * recreation and later visits to the screen.
     */
    protected static Bitmap cachedImage;


    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        setContentView(R.layout.actaccountsettings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        appInitializer = AppInitializer.i(this);

        localization = appInitializer.getLocalization();
        displayManager = appInitializer.getDisplayManager();
        customization = appInitializer.getCustomization();

        // The handler is built from the controller's configuration and is used only by
        // UploadPictureProfileThread to send a new profile picture.
        accountInformationHandler = new AccountInformationHandler(appInitializer.getController().getConfiguration());

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        // The tab strip must be bound to the pager after the adapter is set, since the tabs are
        // built from the adapter's page count and titles.
        mSlidingTabLayout.setViewPager(mViewPager);
        // Both colors come from mTabs by position, so the colorizer depends on mTabs being filled
        // a few lines below, before any tab is drawn.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return mTabs.get(position).getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return mTabs.get(position).getDividerColor();
            }

        });
        // Page changes are taken from the tab strip rather than from the pager itself, and reach
        // onPageSelected, which refreshes the tab and the menu.
        mSlidingTabLayout.setOnPageChangeListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }

        setTitle(localization.getLanguage("accountsettings_title"));

        String deviceName = Build.MANUFACTURER;

        // The controller receives this activity as its screen, so every callback below is driven
        // by calls it makes.
        this.accountSettingsScreenController = new AccountSettingsScreenController(appInitializer.getController(), this, deviceName);

        // These instances are not the ones the pager shows: the adapter creates its own, and
        // onAttachFragment replaces these fields with them. Until that happens, isAdded() on these
        // instances is false, so the forwarding methods skip them instead of failing on null.
        if (storageFragment == null) {
            storageFragment = new AndroidAccountSettingsStorage();
        }
        if (personalInfoFragment == null) {
            personalInfoFragment = new AndroidAccountPersonalInfo();
        }

        // Titles come from the adapter so the colorizer entries and the tab labels use the same
        // localized strings.
        mTabs.add(new AccountPagerItem(mSectionsPagerAdapter.getPageTitle(TAB_ACCOUNT_PERSONAL_INFORMATION).toString(),
                getResources().getColor(R.color.custom_accent),
                getResources().getColor(R.color.gray)));

        mTabs.add(new AccountPagerItem(mSectionsPagerAdapter.getPageTitle(TAB_ACCOUNT_STORAGE).toString(),
                getResources().getColor(R.color.custom_accent),
                getResources().getColor(R.color.gray)));

        // Starts loading the profile; its results arrive later through the setter and thread-end
        // callbacks, which drop anything that arrives before the fragments are attached.
        accountSettingsScreenController.loadProfile();

        // Restores the last quota label saved before the activity was recreated,
        // so the storage tab can be initialized with it
        if (icicle != null) {
            lastLabelQuota = icicle.getString("quota");
        }

        // Only ProfileUpdatedMessage is delivered here; receiveMessage turns it into the update
        // confirmation.
        BusService.registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the bus from calling a destroyed activity.
        BusService.unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // When the storage tab attaches, the field is switched to the instance actually shown and
        // the controller is asked to fill it. A restored quota label is passed when there is one,
        // so it can be used before a new load finishes.
        if (fragment instanceof AndroidAccountSettingsStorage) {
            storageFragment = (AndroidAccountSettingsStorage) fragment;
            if (accountSettingsScreenController != null) {
                // The controller is null only if a fragment attaches during super.onCreate, before
                // the controller is built at the end of onCreate.
                if (lastLabelQuota != null) {
                    accountSettingsScreenController.initQuotaSettingsTab(lastLabelQuota);
                } else {
                    accountSettingsScreenController.initQuotaSettingsTab();
                }
            }
        } else if (fragment instanceof AndroidAccountPersonalInfo) {
            personalInfoFragment = (AndroidAccountPersonalInfo) fragment;
            if (accountSettingsScreenController != null) {
            }
        }
        // it makes the menu is properly updated
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resizes the pie chart and the quota text to the configured pie graph height for the new
        // configuration. Both views live in the storage fragment, so either lookup may return null
        // when that tab has no view, and each is handled separately.
        int heightPixels = getResources().getDimensionPixelSize(R.dimen.account_storage_piegraph_size);
        PieGraph pieGraphLayout = (PieGraph) findViewById(R.id.piegraph);
        LinearLayout quotaText = (LinearLayout) findViewById(R.id.quota_text_layout);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPixels);
        param.setMargins(0, PIECHART_TOP_MARGIN, 0, 0);

        if (pieGraphLayout != null) {
            pieGraphLayout.setLayoutParams(param);
        }
        if (quotaText != null) {
            quotaText.setLayoutParams(param);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored until a quota has been received, so a restore without a quota leaves
        // lastLabelQuota null and the storage tab uses the no-argument initialization.
        if (lastLabelQuota != null) {
            outState.putString("quota", lastLabelQuota);
        }
    }

    @Override
    protected boolean showCrouton() {
        // Turns off the crouton notifications that BasicActivity can show, for this screen only.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_account, menu);
        editAccount = menu.findItem(R.id.menu_account_profile_edit);
        logoutAccount = menu.findItem(R.id.menu_account_profile_logout);
        emptyTrashStorage = menu.findItem(R.id.menu_account_storage_empty_trash);
        // Edit and logout belong to the personal tab and empty-trash to the storage tab. Any other
        // state, including a personal fragment that has not attached yet, shows the storage menu;
        // onAttachFragment and onTabChanged invalidate the menu so this is run again.
        if (personalInfoFragment != null && personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            // The edit item appears only when the customization allows profile editing, even on
            // the personal tab.
            editAccount.setVisible(customization.isEditProfileAllowed());
            logoutAccount.setVisible(true);
            emptyTrashStorage.setVisible(false);
        } else {
            editAccount.setVisible(false);
            logoutAccount.setVisible(false);
            emptyTrashStorage.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_account_profile_edit:
                displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_edit_info"));
                // Without a connection the edit screen is not opened; any message to the user is
                // left to the controller.
                if (accountSettingsScreenController.isInternetConnectionAvailable()) {
                    openEditScreen();
                }
                break;
            case R.id.menu_account_profile_logout:
                displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_logout"));
                logout();
                break;
            case R.id.menu_account_storage_empty_trash:
                displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_empty_trash"));
                emptyTrash();
                break;
            default:
                // Unhandled items go to the superclass, which supplies the returned value.
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;
    }

    // When the tab is changed, the personal info tab is initialized if selected
    // and the menu is updated
    @Override
    public void onTabChanged(String s) {

        if (mViewPager != null) {

            // The argument is ignored; the current page is always read from the pager, since
            // onPageSelected passes null.
            int pos = mViewPager.getCurrentItem();

            //Display Personal Account Settings
            if (pos == TAB_ACCOUNT_PERSONAL_INFORMATION) {
                // The controller refills the personal tab each time it is selected, since the
                // setters below drop values while another page is shown.
                accountSettingsScreenController.initPersonalAccountSettingsTab();
            }

            mViewPager.setCurrentItem(pos);
        }
        invalidateOptionsMenu();
    }

    /**
     * This method empties the trash folder of files, video, images, songs.
     */
    public void emptyTrash() {
        // Counts still at -1 are passed as is when the matching trash thread has not reported yet.
        accountSettingsScreenController.emptyTrash(lastPicturesInTrash, lastVideosInTrash, lastAudioInTrash, lastFileInTrash);
    }

    /**
     * This method allows the user to change the subscription plan
     */
    public void chooseSubscription() {
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_choose_plan"));
        accountSettingsScreenController.chooseSubscription();
    }

    /**
     * This method logouts the user from its account
     */
    public void logout() {
        accountSettingsScreenController.promptLogout();
    }

    /**
     * This method opens the screen to choose the profile picture
     */
    public void openChoosePictureProfileScreen() {
        Intent intent = new Intent(this, AndroidEditPictureAccountScreen.class);
        // The result comes back to onActivityResult under CHOOSE_PICTURE_PROFILE_RESULT with the
        // chosen path in the picture_selected_ok extra.
        startActivityForResult(intent, AndroidEditAccountDetailsScreen.CHOOSE_PICTURE_PROFILE_RESULT);
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public int getScreenId() {
        return 17;
    }

    public void changeUsernameWithAccountOwner(String accountOwner) {
        // Unlike the setters below, this checks only that the fragment is attached, not which page
        // is current, so it updates both fields even when the storage tab is shown.
        if (personalInfoFragment.isAdded()) {
            personalInfoFragment.setAccoutName(accountOwner);
            personalInfoFragment.setUsername(accountOwner);
        }
    }

    /**
     * Sets the user account name.
     *
     * @param name the account name
     */
    public void setAccountName(String name) {
        // Checking getView() avoids touching a fragment whose view is gone; checking the page
        // means values sent while the storage tab is shown are dropped until the personal tab is
        // filled again.
        if (personalInfoFragment.getView() != null && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            personalInfoFragment.setAccoutName(name);
        }
    }

    /**
     * Sets the account username.
     *
     * @param username the username
     */
    public void setUsername(String username) {
        if (personalInfoFragment.getView() != null && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            personalInfoFragment.setUsername(username);
        }
    }

    /**
     * Sets the account first name.
     *
     * @param firstName the first name
     */
    public void setFirstName(String firstName) {
        if (personalInfoFragment.getView() != null && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            personalInfoFragment.setFirstName(firstName);
        }
    }

    /**
     * Sets the account last name.
     *
     * @param lastName the last name
     */
    public void setLastName(String lastName) {
        if (personalInfoFragment.getView() != null && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            personalInfoFragment.setLastName(lastName);
        }
    }

    /**
     * Sets the account email address.
     *
     * @param emailAddress the email address
     */
    public void setEmailAddress(String emailAddress) {
        if (personalInfoFragment.getView() != null && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            personalInfoFragment.setEmailAddress(emailAddress);
        }
    }

    /**
     * Sets the account phone number.
     *
     * @param phoneNumber the phone number
     */
    public void setPhoneNumber(String phoneNumber) {
        if (personalInfoFragment.getView() != null && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            // The number is normalized by the controller before display; the getters return
            // whatever the fragment then shows.
            personalInfoFragment.setPhoneNumber(accountSettingsScreenController.normalizePhoneNumber(phoneNumber));
        }
    }

    @Override
    public void performExit() {
        // Not used here
    }


    @Override
    public void updateUserProfileChanges() {
        // Not used here
    }

    @Override
    public void profileUpdated(String first,String last, String email, String phone) {
        // Not used here
    }

    @Override
    public void profileFailedToUpdate() {
        // Not used here
    }

    /**
     * Notify that an account change occured.
     */
    public void notifyAccountChange(){
        // Sends an implicit broadcast with only the action set, so any receiver registered for
        // that action is notified and no data is carried.
        Intent connectivityIntent = new Intent();
        connectivityIntent.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        sendBroadcast(connectivityIntent);
    }

    /**
     * This method sets a new picture profile loaded from a local file
     *
     * @param url path url where the picture is located
     */
    public void setPictureProfile(final String url){
        // Does nothing for null or empty input, or when the personal tab is not both attached and
        // current.
        if (personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION && url != null && !url.isEmpty()) {
            String toSimplifyFilePath= url;
            if (url.startsWith("file://")) {
                toSimplifyFilePath = url.substring(7);
            }
            File file = new File(toSimplifyFilePath);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    // ARGB_8888 asks the decoder for full-color pixels. A missing file cannot
                    // normally reach this point because exists() was checked, but the stream
                    // constructor still declares FileNotFoundException.
                    Bitmap bitmapPictureProfile = BitmapFactory.decodeStream(new FileInputStream(file), null, options);
                    if (bitmapPictureProfile != null) {
                        // Center-crops to a square with the shorter side: an 800x600 image becomes
                        // a 600x600 thumbnail.
                        int size = Math.min(bitmapPictureProfile.getWidth(), bitmapPictureProfile.getHeight());
                        cachedImage = ThumbnailUtils.extractThumbnail(bitmapPictureProfile, size, size);
                    }
                } catch (FileNotFoundException e) {
                    Log.debug(TAG_LOG, "Error decode stream to bitmap.");
                }

                // If decoding returned null, cachedImage keeps its previous value, and that
                // earlier picture is what gets shown.
                if (cachedImage != null) {
                    personalInfoFragment.setPictureProfile(cachedImage);
                }
            }
        }
    }

    public String getAccountName() {
        String accountName = null;
        // Each getter returns null unless the personal tab is attached and current, so callers
        // must handle null.
        if (personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            accountName = personalInfoFragment.getAccountName();
        }

        return accountName;
    }

    public String getUserName() {
        String username = null;
        if (personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            username = personalInfoFragment.getUserName();
        }

        return username;
    }

    public String getFirstName() {
        String firstName = null;
        if (personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            firstName = personalInfoFragment.getFirstName();
        }

        return firstName;
    }

    public String getLastName() {
        String lastName = null;
        if (personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            lastName = personalInfoFragment.getLastName();
        }

        return lastName;
    }

    public String getEmailAddress() {
        String emailAddress = null;
        if (personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            emailAddress = personalInfoFragment.getEmailAddress();
        }
        return emailAddress;
    }

    public String getPhoneNumber() {
        String phoneNumber = null;
        if (personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
            phoneNumber = personalInfoFragment.getPhoneNumber();
        }
        return phoneNumber;
    }

    public void setQuota(String usedAmount, String quota, String trashSpace, String usedSpace, boolean isUnlimited) {
        // Quota values that arrive before the storage tab is attached are dropped;
        // onAttachFragment asks the controller to initialize the tab when it attaches.
        if (storageFragment.isAdded()) {
            storageFragment.setQuota(usedAmount, quota, trashSpace, usedSpace, isUnlimited);
        }
    }

    @Override
    public void disableQuota() {
        if (storageFragment.isAdded()) {
            storageFragment.disableQuota();
        }
    }


    @Override
    public void startLoadingQuota() {
        if (storageFragment.isAdded()) {
            storageFragment.startLoadingQuota();
        }
    }

    @Override
    public void endLoadingQuota(AccountQuota quota) {
        // The label is kept even when the storage tab is not attached, so it can be saved and
        // reused on attach or recreation.
        if (quota != null) {
            lastLabelQuota = String.valueOf(quota.getQuota());
        }

        if (storageFragment.isAdded()) {
            storageFragment.endLoadingQuota(quota);
        }
    }

    @Override
    public void endTrashPictureThread(int count){
        // Negative counts are ignored, so an earlier valid count, or the initial -1, is kept.
        if (count > -1){
            lastPicturesInTrash = count;
        }
    }

    @Override
    public void endTrashVideoThread(int count){
        if (count > -1) {
            lastVideosInTrash = count;
        }
    }

    @Override
    public void endTrashTracksThread(int count){
        if (count > -1) {
            lastAudioInTrash = count;
        }
    }

    @Override
    public void endTrashFileThread(int count){
        if (count > -1) {
            lastFileInTrash = count;
        }
    }

    public void endPictureProfileThread(byte[] picByte){
        try {
            // Any failure, including null bytes or bytes that do not decode to an image, is caught
            // below and only logged; cachedImage then keeps its previous value.
            Bitmap picture = BitmapFactory.decodeByteArray(picByte, 0, picByte.length);
            // The same square center crop as setPictureProfile; for example 1024x768 gives
            // 768x768.
            int size = Math.min(picture.getWidth(), picture.getHeight());
            Bitmap userImage = ThumbnailUtils.extractThumbnail(picture, size, size);
            cachedImage = userImage;

            // The cache is updated regardless; if the tab is not showing, loadCachedPictureProfile
            // can show the picture later.
            if (personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == TAB_ACCOUNT_PERSONAL_INFORMATION) {
                personalInfoFragment.setPictureProfile(userImage);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error decoding picture profile into bitmap " + e.getLocalizedMessage());
        }
    }

    @Override
    public void disconnectCast() {
        // Posts the disconnect request on the shared bus instead of calling a cast component
        // directly.
        Bus.getInstance().sendMessage(new Cast.DisconnectCastMessage());
    }

    public void onPageScrollStateChanged(int arg0) {
    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // The tab strip reports the selection, so the pager is moved to match before the menu and
        // the personal tab are refreshed.
        mViewPager.setCurrentItem(position);
        onTabChanged(null);
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment each time the pager asks for one. FragmentPagerAdapter asks
            // only when the fragment manager has no instance for the position, and positions
            // outside 0 and 1 return null.
            BasicFragment fragment = null;
            switch (position) {
                case TAB_ACCOUNT_PERSONAL_INFORMATION:
                    fragment = new AndroidAccountPersonalInfo();
                    break;
                case TAB_ACCOUNT_STORAGE:
                    fragment = new AndroidAccountSettingsStorage();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Fixes the page count at two, which must stay in step with the switch cases in
            // getItem and getPageTitle.
            return TAB_NUMBERS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than the two tabs give null; onCreate calls toString() on these
            // titles, so only valid indices may be passed there.
            CharSequence title = null;
            switch (position) {
                case TAB_ACCOUNT_PERSONAL_INFORMATION:
                    title = localization.getLanguage("personal_info_title_fragment");
                    break;
                case TAB_ACCOUNT_STORAGE:
                    title = localization.getLanguage("storage_title_fragment");
                    break;
            }

            return title;
        }
    }

    /**
     * Uploads a chosen profile picture and keeps the picture shown before it, so the screen can be
     * reverted if the upload fails.
     */
    private class UploadPictureProfileThread extends Thread {

        private File file;
        private Drawable shownPicture;
        private Bitmap shownImage;

        /** The picture and cached image shown before come back if the upload fails. */
        public UploadPictureProfileThread(File file, Drawable shownPicture, Bitmap shownImage) {
            this.file = file;
            this.shownPicture = shownPicture;
            this.shownImage = shownImage;
        }

        public void run() {
            try {
                startLoading();

                // Success means the returned account reports the picture as uploaded; a false flag
                // or an exception both continue to the revert code below.
                AccountInformation account = accountInformationHandler.uploadAccountProfilePicture(file);
                // Success
                if (account.isUploadPictureProfile()) {
                    endLoading(account);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reverts the static cache and the visible image to what was shown before the choice
            // and reports an error through the controller.
            cachedImage = shownImage;
            accountSettingsScreenController.displayMessage(localization.getLanguage("error_updating_profile_picture_error"));
            if (personalInfoFragment.getView() != null) {
                personalInfoFragment.setPictureProfile(shownPicture);
            }
        }

        private void startLoading() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Start uploading picture profile");
            }
        }

        private void endLoading(AccountInformation account) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "End uploading picture profile");
            }
        }
    }

    /**
     * Holds the title and the two tab-strip colors for one page; only the colors are read by the
     * colorizer.
     */
    static class AccountPagerItem {
        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;

        AccountPagerItem(CharSequence title, int indicatorColor, int dividerColor) {
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
        }

        CharSequence getTitle() {
            return mTitle;
        }

        int getIndicatorColor() {
            return mIndicatorColor;
        }

        int getDividerColor() {
            return mDividerColor;
        }
    }

    /**
     * Passes the current profile values to the edit screen, leaving out empty ones so that screen
     * receives no extra for them. The fragment getters are called without an attachment check, and
     * each must return non-null or isEmpty() throws.
     */
    private void openEditScreen(){
        Intent intent = new Intent(this, AndroidEditAccountDetailsScreen.class);
        if (!personalInfoFragment.getFirstName().isEmpty()) {
            intent.putExtra(FIRST_NAME_EXTRA, personalInfoFragment.getFirstName());
        }
        if (!personalInfoFragment.getLastName().isEmpty()) {
            intent.putExtra(LAST_NAME_EXTRA, personalInfoFragment.getLastName());
        }
        if (!personalInfoFragment.getEmailAddress().isEmpty()) {
            intent.putExtra(EMAIL_ADDRESS_EXTRA, personalInfoFragment.getEmailAddress());
        }
        if (!personalInfoFragment.getPhoneNumber().isEmpty()) {
            intent.putExtra(PHONE_NUMBER_EXTRA, personalInfoFragment.getPhoneNumber());
        }
        startActivityForResult(intent, UPDATE_PROFILE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Edited values come back as extras; one that was not returned falls back to the value
        // stored in the controller's configuration.
        if (requestCode == UPDATE_PROFILE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String firstName = data.getStringExtra(FIRST_NAME_EXTRA);
                String lastName = data.getStringExtra(LAST_NAME_EXTRA);
                String emailAddress = data.getStringExtra(EMAIL_ADDRESS_EXTRA);
                String phoneNumber = data.getStringExtra(PHONE_NUMBER_EXTRA);

                if (firstName == null) {
                    firstName = Controller.getInstance().getConfiguration().getFirstName();
                }
                if (lastName == null) {
                    lastName = Controller.getInstance().getConfiguration().getLastName();
                }
                if (emailAddress == null) {
                    emailAddress = Controller.getInstance().getConfiguration().getEmail();
                }
                if (phoneNumber == null) {
                    phoneNumber = Controller.getInstance().getConfiguration().getPhoneNumber();
                }

                // Builds the display name from whatever parts are non-empty: first "A" and last
                // "B" give "A B", only one gives that one. With neither, the current username is
                // used, which is null if the personal tab is not showing.
                if (StringUtil.isNotNullNorEmpty(firstName) && StringUtil.isNotNullNorEmpty(lastName)) {
                    String displayName = firstName + " " + lastName;
                    setAccountName(displayName);
                } else if (StringUtil.isNotNullNorEmpty(firstName)) {
                    setAccountName(firstName);
                } else if (StringUtil.isNotNullNorEmpty(lastName)) {
                    setAccountName(lastName);
                } else {
                    setAccountName(getUserName());
                }
                // Each setter applies its value only while the personal tab is attached and
                // current.
                setLastName(lastName);
                setFirstName(firstName);
                setEmailAddress(emailAddress);
                setPhoneNumber(phoneNumber);

                // A new picture path is applied only when the edit screen returned one.
                if (data.hasExtra(PICTURE_PROFILE_URL_EXTRA)){
                    setPictureProfile(data.getStringExtra(PICTURE_PROFILE_URL_EXTRA));
                }
            }
        } else if (requestCode == AndroidEditAccountDetailsScreen.CHOOSE_PICTURE_PROFILE_RESULT){
            if (data != null) {
                // An empty or missing path means no picture was chosen, so nothing changes.
                String imageUrlPictureProfile = data.getStringExtra("picture_selected_ok");
                if (imageUrlPictureProfile != null && !imageUrlPictureProfile.isEmpty()) {
                    String toSimplifyImageFilePath = imageUrlPictureProfile;
                    if (imageUrlPictureProfile.startsWith("file://")) {
                        toSimplifyImageFilePath = imageUrlPictureProfile.substring(7);
                    }
                    // The drawable and the cache must be captured before setPictureProfile, which
                    // overwrites cachedImage, so the upload thread can restore them on failure.
                    // The ImageView lookup assumes the personal tab's view is present.
                    Drawable shownPicture = ((ImageView) findViewById(R.id.account_imageview)).getDrawable();
                    Bitmap shownImage = cachedImage;
                    // The new picture is shown at once, before the upload completes; the path has
                    // had any file scheme removed above.
                    setPictureProfile(toSimplifyImageFilePath);

                    try {
                        File file = new File(toSimplifyImageFilePath);
                        // The upload starts only for a file that exists; otherwise the picture is
                        // shown locally but never sent.
                        if (file.exists()) {
                            new UploadPictureProfileThread(file, shownPicture, shownImage).start();
                        }
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "Error decoding file " + e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Runs on the bus message and shows the profile-updated confirmation through the controller.
     */
    public void endUpdateUserProfile(){
        Log.debug(TAG_LOG, "_______________-------------------------______________________________");
        accountSettingsScreenController.displayMessage(localization.getLanguage("accountsettings_update_profile_message"));
    }

    public void loadCachedPictureProfile() {
        Log.debug(TAG_LOG, "---loadCachedPictureProfile---");
        // Shows the static cached picture when the personal tab is attached, without checking
        // which page is current; with no cached picture, nothing changes.
        if (cachedImage != null && personalInfoFragment.isAdded()) {
            personalInfoFragment.setPictureProfile(cachedImage);
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // The instanceof check keeps other message types from triggering the confirmation.
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            endUpdateUserProfile();
        }
    }
}
