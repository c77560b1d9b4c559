/*
 * Android activity for the share screen of a set of items, working as the view side of
 * SendItemScreenController. onCreate sets the layout, registers this screen with the controller
 * and then calls initScreen. The SendItemScreen methods let the controller build the form row by
 * row, with each add method inflating a row and appending it to the service-info container, and
 * they let it read values back through the getters. Local state ties together several asynchronous
 * paths: the album refresh flag, the pending-send flag, the deletion guard and the parallel
 * privacy lists. These cover album refreshes, chip redraws, contact-picker results and the
 * create-album dialog. Sending starts from the options menu and can wait until a new album has
 * been created.
 */
package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ContactPickerAdapter;
import com.gallavio.android.ContactUtil;
import com.gallavio.android.activities.view.ChipsMultiAutoCompleteTextview;
import com.gallavio.android.activities.view.CustomSpinner;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.android.services.ExternalServiceUtils;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CreateExternalServiceAlbumController;
import com.gallavio.client.controller.SendItemScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Album;
import com.gallavio.client.services.ContactShareViaService;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SendItemScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements SendItemScreen so the controller can drive it. The view fields below stay null until
 * the matching add method runs, which is why the getters and onSaveInstanceState check for null.
 */
public class AndroidSendItemScreen extends BasicActivity implements SendItemScreen {

    private static final String TAG_LOG = AndroidSendItemScreen.class.getSimpleName();

    /**
     * Album chooser; null unless addAlbumSelector ran.
     */
    private CustomSpinner albumSpinner;
    private EditText description;
    private EditText subject;
    private Spinner privacySpinner;

    private SendItemScreenController sendItemScreenController;

    /**
     * Recipient field with chips; assigned by addToRecipient and looked up again by addChips
     * through the container.
     */
    private ChipsMultiAutoCompleteTextview toRecipient;
    private ContactPickerAdapter contactPickerAdapter;
    
    private TextView toRecipientLabel;
    /**
     * Same object as this, kept so inner classes and dialogs can pass the screen to the
     * controller.
     */
    private SendItemScreen screen;

    private Controller controller;

    private LinearLayout serviceInfoContainer;

    private LayoutInflater layoutInflater;

    /**
     * Sentinel id of the synthetic create-album spinner entry: Long.MIN_VALUE as a string,
     * compared by equals with each album id to detect that entry.
     */
    private String ID_NEW_ALBUM = String.valueOf(Long.MIN_VALUE);
    /**
     * Raw privacy values in the same order as the privacy spinner's localized labels, so a spinner
     * position maps back to the raw value.
     */
    private List<String> privacyType = new Vector<String>();
    /**
     * Privacy spinner of the create-album dialog; reassigned each time the dialog body is built.
     */
    private Spinner privacyAlbumSpinner;
    /**
     * Static, so it outlives one activity instance. onCreate resets it to false on a fresh launch
     * and keeps it on recreation, and the refresh callback sets it to true.
     */
    private static boolean albumRefreshDone = false;
    /**
     * Set when Send is pressed with the create entry selected, so addAlbumAndMarkAsDefault sends
     * once the album exists; the dialog's cancel paths clear it.
     */
    private boolean sendAfterCreateAlbum = false;
    /**
     * Cleared while chips are redrawn, so any shrinking of the text caused by the redraw does not
     * remove recipients in the text watcher.
     */
    private boolean deleteActionAllowed = true;

    /**
     * Request codes for the contact pickers, matched in onActivityResult.
     */
    private final int PICKUP_CONTACTS = 1;
    private final int PICKUP_MAILS = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        AppInitializer i = AppInitializer.i(this);
        controller = i.getController();

        // The layout must be set before any findViewById below or in the add methods.
        setContentView(R.layout.actsenditem);

        serviceInfoContainer = (LinearLayout) findViewById(R.id.senditem_layserviceinfo);

        layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sendItemScreenController = controller.getSendItemScreenController();
        screen = this;
        // Registration comes before initScreen, so the controller already holds this screen when
        // initialization runs.
        sendItemScreenController.setScreen(screen);

        // A null bundle means a fresh start rather than recreation after a configuration change or
        // a process restore.
        final boolean isFirstLaunch = savedInstanceState == null;

        String tag = getMonitorEventTag();
        Bundle extras = Bundle.EMPTY;
        // When a face hint was already shown for any of the items being shared, the event carries
        // that flag; otherwise the shared empty bundle is sent.
        if (PlatformFactory.createMediaUtils().isFaceHintHasBeenDisplayedForAnyOf(sendItemScreenController.getItemsIds())) {
            extras = new Bundle();
            extras.putBoolean(MonitorReporter.Extra.FACE_DETECTED_HINT_DISPLAYED.toString(), true);
        }

        MonitorReporter.reportEvent(this, tag, extras);

        // Equivalent to clearing the flag when isFirstLaunch is true. A fresh launch forces a new
        // album refresh before the spinner opens, while a recreation keeps the earlier result.
        albumRefreshDone &= (isFirstLaunch) ? false : true;

		if (getSupportActionBar() != null) {
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
        
		// Perform controller initialization
        sendItemScreenController.initScreen(isFirstLaunch);
    }

    /**
     * Picks the share-via or share-to template by comparing the service name with
     * SHARE_VIA_SERVICES[1], then fills ${SOURCE} and ${SERVICE}. For example, a template
     * '${SOURCE} via ${SERVICE}' with source label 'Photos' and service display name 'Mail' gives
     * 'Photos via Mail'.
     */
    @NonNull
    protected String getMonitorEventTag() {
        String tag;
        if (sendItemScreenController.getService().getServiceName().equals(SendItemScreenController.SHARE_VIA_SERVICES[1])) {
            tag = controller.getLocalization().getLanguage("monitor_tag_share_via_flow_started");
        } else {
            tag = controller.getLocalization().getLanguage("monitor_tag_share_to_flow_started");
        }
        tag = StringUtil.replaceAll(tag, "${SOURCE}", sendItemScreenController.getSource().getLabel());
        tag = StringUtil.replaceAll(tag, "${SERVICE}", sendItemScreenController.getService().getDisplayName());
        return tag;
    }

    /**
     * Pushes the current album and privacy choices to the controller as defaults, so they can be
     * selected again when the screen is rebuilt; selectors that were never added are skipped.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(albumSpinner!=null) {
            sendItemScreenController.updateDefaultAlbum(getSelectedAlbum());
        }
        if(privacySpinner!=null) {
            sendItemScreenController.updateDefaultPrivacy(getSelectedPrivacy());
        }
    }

    /**
     * Clears the controller's recipient list and detaches this screen, so the controller keeps
     * neither the destroyed activity nor stale recipients.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sendItemScreenController != null) {
            sendItemScreenController.getRecipients().clear();
            sendItemScreenController.setScreen(null);
        }
    }

    // -------------------------------------------- IMPLEMENT SendItemScreen interface
    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 8;
    }

    public void setTitle(String stitle) {
        getSupportActionBar().setTitle(stitle);
    }
    
    /**
     * Shows the account text and the icon chosen by service name. Making the icon focusable and
     * requesting focus puts the initial focus on it instead of on an editable field.
     */
    public void setAccountInfo(String smessage, String serviceName) {

        TextView txtInfo = (TextView) findViewById(R.id.senditem_accountInfo);
        txtInfo.setText(smessage);

        ImageView imgView = (ImageView) findViewById(R.id.senditem_imgserviceicon);

        int serviceIconResId = ExternalServiceUtils.getServiceIconId(serviceName);
        imgView.setImageResource(serviceIconResId);
        imgView.setFocusable(true);
        imgView.setFocusableInTouchMode(true);
        imgView.requestFocus();
    }


    /**
     * 'mms' opens a phone-number picker under PICKUP_CONTACTS and 'mail' opens the contacts list
     * under PICKUP_MAILS; the result comes back through onActivityResult under that code.
     */
    public void startPickContactsOrMailPhoneActivity( String service) {
        Intent sendIntent = null;
        int code = 0;
        if (service.equals("mms")) {
            code = PICKUP_CONTACTS;
            sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
            sendIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        } else if (service.equals("mail")) {
            code = PICKUP_MAILS;
            sendIntent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
        }
        startActivityForResult(sendIntent, code);
    }

    /**
     * slinked is compiled as a regular expression, so its special characters act as pattern
     * syntax. The empty scheme and the transform filter make every match link to slink exactly as
     * given.
     */
    public void setTermsInfo(String smessage, String slinked, final String slink) {

        TextView txtInfo = (TextView) findViewById(R.id.senditem_lblterms);
        txtInfo.setText(smessage);

        Pattern pattern = Pattern.compile(slinked);
        String scheme = "";
        Linkify.addLinks(txtInfo, pattern, scheme, null, new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                return slink;
            }
        });
    }

    /**
     * Inflates the album row and wires the spinner. Opening waits for an album refresh, and
     * picking the create entry opens the creation dialog.
     */
    public void addAlbumSelector() {
        LinearLayout serviceInfoItem = (LinearLayout) layoutInflater.inflate(R.layout.vwsenditemalbumselection, null);
        LinearLayout albumLayout = (LinearLayout) serviceInfoItem.findViewById(R.id.senditem_spialbumcontainer);
        albumSpinner = (CustomSpinner) albumLayout.findViewById(R.id.senditem_albumspinner);
        albumSpinner.setPrompt(controller.getLocalization().getLanguage("send_item_select_album"));
        albumSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
            }
            @Override
            public void onSpinnerClosed() {
                // After the create entry has been picked once, each close of the dropdown goes to
                // the dialog builder, which rechecks that the create entry is still selected.
                if(firstSpinnerShown) {
                    buildAlbumCreationDialog();
                }
            }
        });

        albumSpinner.setCustomPerformClickListener(new CustomSpinner.OnCustomPerformClick() {
            @Override
            public boolean performCustomClick() {
                // Before the first refresh, the click starts a refresh and returns true at once.
                // The callback then opens the dropdown unless the result is reported as
                // deprecated.
                boolean allowClick = true;
                if( albumRefreshDone ) {
                    // Albums are already refreshed, so the spinner's own click opens the dropdown
                    // now and its return value is passed on.
                    allowClick = albumSpinner.setCallSuperPressClick(true);
                } else {
                    sendItemScreenController.refreshAlbumsInformation(new SendItemScreenController.RefreshCompletedCallback() {
                        @Override
                        public void refreshCompleted(final boolean deprecated) {
                            // Posted with runOnUiThread so the flag change and the spinner call
                            // run on the UI thread, whatever thread the callback arrives on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    albumRefreshDone = true;
                                    if(!deprecated) {
                                        albumSpinner.setCallSuperPressClick(true);
                                    }
                                }
                            });
                        }
                    }, false);
                }
                return allowClick;
            }
        });


        albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Spinner reports a selection for its initial item without any user action; this
            // counter skips that first report.
            int initializationCallCount = 0;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Album album = getSelectedAlbum();
                // firstSpinnerShown limits this path to the first pick of the create entry; later
                // picks are handled when the dropdown closes.
                if (initializationCallCount >= 1 && !firstSpinnerShown && album != null && album.getId().equals(ID_NEW_ALBUM)) {
                    firstSpinnerShown = true;
                    buildAlbumCreationDialog();
                }
                initializationCallCount++;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        addNewRowToServiceInfo(serviceInfoItem);
    }

    /**
     * The selection is checked before connectivity, so the no-connection message appears only when
     * the create entry is selected.
     */
    private void buildAlbumCreationDialog() {
        final Album album = getSelectedAlbum();
        if (album.getId().equals(ID_NEW_ALBUM) && isConnectionAvailableOrDisplayMessage()) {
            final Service service = sendItemScreenController.getService();
            final CreateExternalServiceAlbumController albumController = new CreateExternalServiceAlbumController(controller, service, screen);
            buildAlbumCreationDialog(albumController, service);
        }
    }

    /**
     * Becomes true after the first pick of the create entry and stays true for this instance.
     */
    private boolean firstSpinnerShown = false;
    
    /**
     * Regaining window focus after the spinner was opened is treated as its dropdown closing, so
     * performClosedEvent runs at that point.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if (albumSpinner != null && albumSpinner.hasBeenOpened() && hasFocus == true) {
            albumSpinner.performClosedEvent();
        } 
    }

    /**
     * Rebuilds the album adapter. The given albums are sorted by name ignoring case, the create
     * entry is appended last when creation is possible, and then the default is selected if the
     * adapter holds an equal album.
     */
    public void updateAlbums(Vector albums, final Album defaultAlbum) {

        if (albumSpinner != null) {

            // Dropdown rows are inflated with the light AppCompat overlay theme rather than the
            // activity theme.
            final LayoutInflater dialogInflater = (LayoutInflater) new ContextThemeWrapper(this,
                    R.style.Base_ThemeOverlay_AppCompat_Light).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ArrayAdapter<Album> adapter = new ArrayAdapter< Album>(this, R.layout.vwspinner_senditem) {
				@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
					Album album = getItem(position);

					String albumName = album.getName();
					String albumPrivacy = album.getPrivacy();

					if (convertView == null) {
						// Albums with a privacy value get the two-line item so text2 can show who
						// they are shared with. The one-line item has no text2, hence the null
						// checks below.
						int viewToInflate = android.R.layout.simple_list_item_1;
						if(albumPrivacy!=null)
							viewToInflate = android.R.layout.simple_list_item_2;

						convertView = dialogInflater.inflate(viewToInflate, parent, false);
					}

					TextView albumNameView = (TextView) convertView.findViewById(android.R.id.text1);
					albumNameView.setText(albumName);

					TextView albumPrivacyView = (TextView) convertView.findViewById(android.R.id.text2);

					if(albumPrivacy!=null && albumPrivacyView!=null) {
						String shareLabel = controller.getLocalization().getLanguage("send_item_shared_with");
						// ${PRIVACY_TYPE} gets the localized privacy label; for example a raw
						// 'is_public' becomes the public label.
						shareLabel = StringUtil.replaceAll(shareLabel, "${PRIVACY_TYPE}", getPrivacyTypeLabel(albumPrivacy));
						albumPrivacyView.setText(shareLabel);
					}

					// The create entry is italic, vertically centered and has no privacy line.
					// Other rows reset these settings, because a recycled convertView may still
					// carry the create entry's styling.
					if(album.getId().equals(ID_NEW_ALBUM)) {
						if(albumNameView!=null) {
							albumNameView.setGravity(Gravity.CENTER_VERTICAL);
							albumNameView.setTypeface(null, Typeface.ITALIC);
							albumNameView.setTextColor(getResources().getColor( R.color.custom_text_send_item_view_spinner_color) );
						}
						if(albumPrivacyView!=null) {
							albumPrivacyView.setVisibility(View.GONE);
						}
					} else {
						if(albumNameView!=null) {
							albumNameView.setGravity(Gravity.TOP);
							albumNameView.setTypeface(null, Typeface.NORMAL);
							albumNameView.setTextColor(getResources().getColor( R.color.custom_text_send_item_view_spinner_color ) );
						}
						if(albumPrivacyView!=null) {
							albumPrivacyView.setVisibility(View.VISIBLE);
							albumPrivacyView.setTextColor(getResources().getColor(R.color.custom_text_send_item_view_spinner_color) );
						}
					}
					return convertView;
				}
			};

            if (albums != null) {
                for (int i = 0; i < albums.size(); i++) {
                    Album album = (Album) albums.elementAt(i);
                    adapter.add(album);
                }
                // Sorting happens before the create entry is added, so that entry stays last. For
                // example, 'beach', 'Alps', 'cats' become Alps, beach, cats, followed by the
                // create entry.
                adapter.sort(new Comparator<Album>() {
                    @Override
                    public int compare(Album lhs, Album rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
            }
            if(sendItemScreenController.isAlbumCreationPossible()) {
                adapter.add(getNewAlbumAlbum());
            }
            albumSpinner.setAdapter(adapter);
            if (defaultAlbum != null) {
                // getPosition matches by Album equality and returns -1 when the default is absent,
                // which leaves the spinner's current selection in place.
                int position = adapter.getPosition(defaultAlbum);
                if (position >= 0) {
                    albumSpinner.setSelection(position);
                }
            }
        }
    }

    /**
     * Builds a new create-album entry on each call, with the sentinel id, the localized title and
     * an empty third argument.
     */
    private Album getNewAlbumAlbum() {
        return new Album(ID_NEW_ALBUM,
                controller.getLocalization().getLanguage("create_album_creation"), "");
    }

    /**
     * Inserts a newly created album into the spinner and selects it, then runs a send that was
     * waiting on the creation.
     */
    public void addAlbumAndMarkAsDefault(final Album album) {
        Runnable addToSpinnerAndSelect = new Runnable() {
            @Override
            public void run() {
                ArrayAdapter<Album> adapter = (ArrayAdapter<Album>) albumSpinner.getAdapter();
                // ArrayAdapter.remove drops the first element equal to this new instance, so
                // taking out the create entry depends on Album equality. The entry is added again
                // after sorting so it stays last.
                adapter.remove(getNewAlbumAlbum());
                adapter.add(album);
                adapter.sort(new Comparator<Album>() {
                    @Override
                    public int compare(Album lhs, Album rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
                adapter.add(getNewAlbumAlbum());
                adapter.notifyDataSetChanged();
                // The position is looked up after sorting, because the new album's index depends
                // on its name.
                albumSpinner.setSelection(adapter.getPosition(album));
                if(sendAfterCreateAlbum) {
                    sendAfterCreateAlbum = false;
                    sendItems();
                }
            }
        };
        runOnUiThread(addToSpinnerAndSelect);
    }

    /**
     * Adds the free-text description row that getDescription reads.
     */
    public void addDescription() {
        LinearLayout serviceInfoItem = (LinearLayout) layoutInflater.inflate(R.layout.vwsenditemdescription, null);
        description = (EditText)serviceInfoItem.findViewById(R.id.senditem_lbldescription);

        addNewRowToServiceInfo(serviceInfoItem);
    }

    /**
     * Redraws the chips from the controller's recipient list. Callers clear deleteActionAllowed
     * around this call so any text change from the redraw does not drop recipients.
     */
    public void addChips(){
        toRecipient = (ChipsMultiAutoCompleteTextview) serviceInfoContainer.findViewById(R.id.send_item_to_recipient);
        toRecipient.setChips(sendItemScreenController.getRecipients());
    }

    /**
     * The subject is prefilled from share_label_subject with ${APP_NAME} replaced; splugin and
     * nItems are not read here.
     */
    public void addSubject(SourcePlugin splugin, int nItems) {

        LinearLayout serviceInfoItem = (LinearLayout) layoutInflater.inflate(R.layout.vwsenditemsubject, null);
        subject = (EditText)serviceInfoItem.findViewById(R.id.senditem_lblsubject);
        String title = controller.getLocalization().getLanguage("share_label_subject");
        title = StringUtil.replaceAll(title, "${APP_NAME}", controller.getLocalization().getLanguage("app_name"));
        subject.setText(title);

        addNewRowToServiceInfo(serviceInfoItem);
    }

    /**
     * Builds the To row. It offers autocomplete over e-mail contacts, turns typed addresses into
     * recipients when a separator is typed, prunes recipients on deletion, adds a contact when a
     * suggestion is clicked, and lets the underlined label open the picker for the given service.
     */
    public void addToRecipient(final String service) {

        LinearLayout serviceInfoItem = (LinearLayout) layoutInflater.inflate(R.layout.vwsenditemtorecipient, null);
        toRecipient =  (ChipsMultiAutoCompleteTextview) serviceInfoItem.findViewById(R.id.send_item_to_recipient);
        contactPickerAdapter = new ContactPickerAdapter(this, ContactUtil.getEmailAddressList(this, null));
        toRecipient.setAdapter(contactPickerAdapter);
        // Suggestions appear after two typed characters. IME_FLAG_NO_EXTRACT_UI keeps the keyboard
        // from switching to a full-screen extract editor in landscape.
        toRecipient.setThreshold(2);
        toRecipient.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        toRecipient.addTextChangedListener(new TextWatcher() {
            // newContact tells afterTextChanged to redraw the chips, avoidSpaceLoop stops
            // separator parsing until that redraw, and oldString holds the previous text so
            // shrinking can be detected.
            boolean newContact = false;
            boolean avoidSpaceLoop = false;
            String oldString="";
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Vector<String> token = new Vector<String>();
                try {
                    // count >= 1 means characters were inserted at start. Parsing reacts only when
                    // the first inserted character is a space, comma or semicolon.
                    if (count >= 1) {
                        if ((s.charAt(start) == ' ') | (s.charAt(start) == ',') | (s.charAt(start) == ';')) {
                            if (!avoidSpaceLoop) {
                                if (s.charAt(start) == ',' || s.charAt(start) == ';') {
                                    s = s.toString().replace(s.charAt(start), ' ');
                                }
                                String[] parts = s.toString().split(" ");
                                for (String part : parts) {
                                    if (StringUtil.isValidEmail(part)) {
                                        ContactShareViaService contactAddedByUser = new ContactShareViaService(part,part);
                                        sendItemScreenController.setRecipient(contactAddedByUser);
                                        avoidSpaceLoop = true;
                                        newContact = true;
                                    }
                                }
                            }
                        }
                    }
                    else{
                        // When the text gets shorter through user deletion, each recipient whose
                        // name is no longer in the text is removed, counting from the end.
                        if(deleteActionAllowed && s.length() < oldString.length() && sendItemScreenController.getRecipients().size() > 0){
                            // Counting down keeps each removal from shifting indexes that are
                            // still to be checked.
                            for(int i = sendItemScreenController.getRecipients().size(); i > 0 ; i--){
                                if(!s.toString().contains(((ContactShareViaService) sendItemScreenController.getRecipients().get(i-1)).getName())){
                                    sendItemScreenController.getRecipients().remove(i-1);
                                }
                            }
                        }
                    }
                    // Recorded after either branch so the next deletion is compared against the
                    // text as it now stands.
                    oldString = s.toString();
                } catch (StringIndexOutOfBoundsException e) {
                    Log.debug(TAG_LOG,  e.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Chips are redrawn here, once the edit is complete, with deletions suspended. The
            // flags are then reset for the next separator.
            public void afterTextChanged(Editable s) {
                if (newContact) {
                    newContact = false;
                    deleteActionAllowed = false;
                    addChips();
                    deleteActionAllowed = true;
                    avoidSpaceLoop = false;
                }
            }
        });

        toRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is a Cursor. Moving it to the clicked position makes the name
                // and e-mail columns come from that row, and getColumnIndexOrThrow throws if
                // either column is missing.
                Cursor cur = (Cursor) contactPickerAdapter.getItem(position);
                cur.moveToPosition(position);
                String name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                String email = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
                ContactShareViaService contact = new ContactShareViaService(name, email);
                sendItemScreenController.setRecipient(contact);

                if(sendItemScreenController.getRecipients() != null){
                    deleteActionAllowed = false;
                    addChips();
                    Log.trace(TAG_LOG, "onItemClick: " + sendItemScreenController.getRecipients().toString());
                    deleteActionAllowed = true;
                }
            }
        });

        addNewRowToServiceInfo(serviceInfoItem);

        //visual setup of the label
        toRecipientLabel = (TextView) serviceInfoItem.findViewById(R.id.send_item_to_recipient_lbl);
        // Underlines the whole label text; tapping the label opens the picker for this row's
        // service.
        SpannableString content = new SpannableString(toRecipientLabel.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        toRecipientLabel.setText(content);
        toRecipientLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickContactsOrMailPhoneActivity(service);
            }
        });
    }

    /**
     * Fills the privacy spinner with localized labels while privacyType keeps the raw values at
     * the same indexes, then preselects the default by its raw value.
     */
    public void addPrivacySelector(Vector privacyTypes, String defaultPrivacyType) {

        LinearLayout serviceInfoItem = (LinearLayout) layoutInflater.inflate(R.layout.vwsenditemprivacyselection, null);
        privacySpinner = (Spinner) serviceInfoItem.findViewById(R.id.senditem_spiprivacy);

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.vwspinner_senditem);

        for (int i = 0; i < privacyTypes.size(); i++) {
            String privacy = (String)privacyTypes.elementAt(i);
            privacyType.add(privacy);
            adapter.add(getPrivacyTypeLabel(privacy));
        }

        privacySpinner.setAdapter(adapter);
        if (defaultPrivacyType != null) {
            int position = privacyType.indexOf(defaultPrivacyType);
            if (position >= 0) {
                privacySpinner.setSelection(position);
            }
        }

        addNewRowToServiceInfo(serviceInfoItem);
    }

    public void addItemsThumbnails(Vector<Tuple> items, int nItems) {

        LinearLayout serviceInfoItem = (LinearLayout) layoutInflater.inflate(R.layout.vwsenditemthumbnails, null);

        TextView info = (TextView) serviceInfoItem.findViewById(R.id.senditem_lblitemscount);
        // The item-count text is chosen by number through getLanguageWithNumber.
        String itemsNum = controller.getLocalization().getLanguageWithNumber("send_item_n_items", null, nItems);
        info.setText(itemsNum);

        LinearLayout thumbsContainers = (LinearLayout) serviceInfoItem.findViewById(R.id.senditem_laythumbs);
        for (Tuple item : items) {
            ThumbnailView tv = sendItemScreenController.createThumbnailView(item);
            // Each thumbnail gets 1 dp of padding on every side and a 77 dp square frame,
            // converted to pixels for this display.
            tv.setPadding(AndroidUtils.dipToPx(1, this), AndroidUtils.dipToPx(1, this), AndroidUtils.dipToPx(1, this), AndroidUtils.dipToPx(1, this));
            View thumbView = (View)tv.getThumbnailView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AndroidUtils.dipToPx(77, this), AndroidUtils.dipToPx(77, this));
            thumbView.setLayoutParams(lp);
            thumbsContainers.addView(thumbView);
        }

        addNewRowToServiceInfo(serviceInfoItem);
    }

    // ------------------------------------------ IMPLEMENT SendItemScreen inputs
    public Album getSelectedAlbum() {
        // Each input getter returns null when its row was never added.
        return (albumSpinner != null) ? (Album)albumSpinner.getSelectedItem() : null;
    }

    public String getDescription() {
        return (description != null) ? description.getText().toString() : null;
    }

    public String getToRecipients() {
        return (toRecipient != null) ? toRecipient.getText().toString() : null;
    }

    public String getSubject() {
        return (subject != null) ? subject.getText().toString() : null;
    }

    /**
     * Maps the spinner position back to the raw value through privacyType and also stores that
     * value as the controller default, so every read updates the default.
     */
    public String getSelectedPrivacy() {
        String privacyType = null;
        if(privacySpinner != null) {
            privacyType = this.privacyType.get(privacySpinner.getSelectedItemPosition());
            sendItemScreenController.updateDefaultPrivacy(privacyType);
        }
        return privacyType;
    }


    // ----------------------------------------------------- Private helpers methods
    private void addNewRowToServiceInfo(LinearLayout serviceInfoItem) {

        // A divider goes before every row except the first, so rows A, B, C appear as A, divider,
        // B, divider, C.
        if (serviceInfoContainer.getChildCount() > 0) {
            View divider = layoutInflater.inflate(R.layout.vwroundedboxdivider, null);
            serviceInfoContainer.addView(divider);
        }
        serviceInfoContainer.addView(serviceInfoItem);
    }

    /**
     * Maps a raw privacy value to its localized label, ignoring case and accepting several
     * spellings such as 'friends' and 'is_friend'. Any unmatched value is returned unchanged:
     * 'IS_FAMILY' gives the family label, while 'contacts' stays 'contacts'.
     */
    private String getPrivacyTypeLabel(String type) {
        Localization localization = controller.getLocalization();
        if (type.equalsIgnoreCase("everyone")) {
            type = localization.getLanguage("send_item_privacy_everyone");
        } else if (type.equalsIgnoreCase("friends") || type.equalsIgnoreCase("is_friend")) {
            type = localization.getLanguage("send_item_privacy_friends");
        } else if (type.equalsIgnoreCase("friends-of-friends") || type.equalsIgnoreCase("friends_of_friends")) {
            type = localization.getLanguage("send_item_privacy_friends_of_friends");
        } else if (type.equalsIgnoreCase("public") || type.equalsIgnoreCase("is_public")) {
            type = localization.getLanguage("send_item_privacy_public");
        } else if (type.equalsIgnoreCase("private") || type.equalsIgnoreCase("is_private")) {
            type = localization.getLanguage("send_item_privacy_private");
        } else if (type.equalsIgnoreCase("protected") || type.equalsIgnoreCase("is_protected")) {
            type = localization.getLanguage("send_item_privacy_protected");
        } else if (type.equalsIgnoreCase("family") || type.equalsIgnoreCase("is_family")) {
            type = localization.getLanguage("send_item_privacy_family");
        } else if (type.equalsIgnoreCase("family_and_friend") || type.equalsIgnoreCase("is_family_and_friend")) {
            type = localization.getLanguage("send_item_privacy_family_and_friends");
        } else if (type.equalsIgnoreCase("custom")) {
            type = localization.getLanguage("send_item_privacy_custom");
        } else if (type.equalsIgnoreCase("all_friends")) {
            type = localization.getLanguage("send_item_privacy_all_friend");
        } else if (type.equalsIgnoreCase("networks_friends")) {
            type = localization.getLanguage("send_item_privacy_network_friends");
        } else if (type.equalsIgnoreCase("friends_of_friends")) {
            type = localization.getLanguage("send_item_privacy_friends_of_friends");
        } else if (type.equalsIgnoreCase("self")) {
            type = localization.getLanguage("send_item_privacy_self");
        }
        return type;
    }


    /**
     * Acts only on RESULT_OK with data. A picked phone entry becomes one recipient, and a picked
     * contact's e-mail addresses are handled according to how many there are.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case PICKUP_CONTACTS: {
                    Uri contactData = data.getData();
                    ContactShareViaService MMScontact = getPhoneContact(contactData);
                    if(MMScontact != null) {
                        addSelectedContactAsRecipient(MMScontact);
                    }
                }
                      break;
                case PICKUP_MAILS:{
                    Uri contactUri = data.getData();
                    try {
                        Vector<ContactShareViaService> emailContacts = ContactUtil.getEmailContact(AndroidSendItemScreen.this, contactUri);
                        // With no address a message is shown, with one address it is set directly,
                        // and several addresses go to setRecipientFromEmailsOfSelectedContact.
                        if(emailContacts.isEmpty()){
                            sendItemScreenController.showNoMailForSelectedContact();
                        }
                        else if (emailContacts.size() == 1){
                            sendItemScreenController.setRecipient(emailContacts);
                        }
                        else if (emailContacts.size() > 1 ){
                            sendItemScreenController.setRecipientFromEmailsOfSelectedContact(emailContacts);
                        }
                    } catch (Exception exc) {
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.error(TAG_LOG, "Failed to get contact", exc);
                        }
                    }
                      break;
                }
            }
            // Runs for either request code once the result is accepted, so the chips reflect
            // recipients added above; focus then leaves the To field.
            deleteActionAllowed = false;
            addChips();
            deleteActionAllowed = true;

            toRecipient.clearFocus();
        }

    }

    /**
     * Adds the contact to the service recipients unless an equal one is already there. Its name is
     * appended to the field with a comma unless the name already appears as a substring, and the
     * resulting text goes to the controller. For example, text 'Ann' plus contact 'Bob' gives
     * 'Ann,Bob'.
     */
    private void addSelectedContactAsRecipient(ContactShareViaService contact){
        Vector recipients = sendItemScreenController.getServiceRecipients();
        if (!recipients.contains(contact)) {
            recipients.add(contact);
        }
        String text = toRecipient.getText().toString();
        if (text != null) {
            boolean contains = text.indexOf(contact.getName()) > -1;
            if (!contains) {
                if (text.length() > 0) {
                    toRecipient.setText(text + "," + contact.getName());
                } else {
                    toRecipient.setText(contact.getName());
                }
            }
        } else {
            toRecipient.setText(contact.getName());
        }
        sendItemScreenController.updateRecipientText(toRecipient.getText().toString());
    }

    /**
     * The projection order fixes the number at index 0 and the display name at index 1. Returns
     * null when there is no cursor or no row, and the finally block closes the cursor on every
     * path.
     */
    private ContactShareViaService getPhoneContact(Uri contactUri){
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contactUri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String number = cursor.getString(0);
            String name = cursor.getString(1);
            return new ContactShareViaService(name, number);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Shows the create-album dialog. The attributes map is filled by the field watchers built in
     * getView and read by the OK handler.
     */
    private void buildAlbumCreationDialog(final CreateExternalServiceAlbumController albumController, final Service service) {
        final HashMap<String, String> attributes = new HashMap<String, String>();
        final Localization localization = controller.getLocalization();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(localization.getLanguage("create_album_title"));
        builder.setView(getView(service, attributes, albumController));
        // This builder listener does nothing; the real OK handler is attached after show(), so a
        // click that fails validation leaves the dialog open.
        builder.setPositiveButton(localization.getLanguage("dialog_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Cancel and back or outside dismissal both clear the pending send, so no send waits on a
        // dialog the user abandoned.
        builder.setNegativeButton(localization.getLanguage("dialog_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                sendAfterCreateAlbum = false;
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendAfterCreateAlbum = false;
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // AlertDialog.getButton returns the button only once the dialog has been shown, which is
        // why this comes after show().
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isConnectionAvailableOrDisplayMessage()) {
                    return;
                }
                // attributes holds only the fields the user has typed into, because keys are added
                // in afterTextChanged. An empty map shows the error, and any required key with
                // empty text stops the creation.
                if (!attributes.isEmpty()) {
                    for (Map.Entry<String, String> stringStringEntry : attributes.entrySet()) {
                        if (albumController.isFieldRequired(stringStringEntry.getKey()) && attributes.get(stringStringEntry.getKey()).isEmpty()) {
                            sendAfterCreateAlbum = false;
                            controller.getDisplayManager().showMessage(screen,localization.getLanguage("create_album_error_message"));
                            return;
                        }
                    }
                    String privacyType = null;
                    if(privacyAlbumSpinner != null) {
                        // The dialog's privacy spinner lists labels in getAlbumPrivacy order, so
                        // its position indexes the raw value.
                        privacyType = (String)service.getAlbumPrivacy().get(privacyAlbumSpinner.getSelectedItemPosition());
                    }
                    albumController.startCreationAlbum(privacyType, attributes);
                    // The dialog closes only on this path; every error path leaves it open.
                    dialog.dismiss();
                } else {
                    sendAfterCreateAlbum = false;
                    controller.getDisplayManager().showMessage(screen,localization.getLanguage("create_album_error_message"));
                }
            }
        });
    }

    /**
     * Delegates to the display manager's connectivity check, passing the no_connection_toast text
     * for it to show.
     */
    private boolean isConnectionAvailableOrDisplayMessage() {
        return controller.getDisplayManager().isConnectionAvailableOrDisplayMessage(screen, controller.getLocalization().getLanguage("no_connection_toast"));
    }

    /**
     * Builds the dialog body. It adds one labelled text field, followed by a divider, for each
     * album attribute the controller accepts as a service attribute, then a privacy spinner when
     * the service has privacy options, then a label with ${SERVICE_NAME} replaced by the service
     * display name.
     */
    private View getView(final Service service, final HashMap<String, String> attributes, final CreateExternalServiceAlbumController albumController) {
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.dialogcreatealbum, null);
        ViewGroup containerView = (ViewGroup) view.findViewById(R.id.create_album_container);

        Vector<String> albumAttributes = service.getAlbumAttributes();

        final Localization localization = controller.getLocalization();
        if (!albumAttributes.isEmpty() && albumAttributes.size() > 0) {
            for (final String attribute : albumAttributes) {
                if (albumController.isServiceAttribute(attribute)) {
                    LinearLayout row = (LinearLayout) inflater.inflate(R.layout.dialogcreatealbumattributerow, null);
                    TextView label = (TextView) row.findViewById(R.id.create_album_attribute_label);
                    label.setText(localization.getLanguage("create_album_attribute_" + attribute));
                    EditText editText = (EditText)row.findViewById(R.id.create_album_attribute);

                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Each edit overwrites the attribute's entry, so the map holds the
                            // latest text; a field never edited has no key.
                            attributes.put(attribute, editable.toString());
                        }
                    });
                    containerView.addView(row);
                    if (containerView.getChildCount() > 0) {
                        containerView.addView(inflater.inflate(R.layout.vwroundedboxdivider, null));
                    }
                }
            }

        }

        if(!service.getAlbumPrivacy().isEmpty()) {
            // Inflater with the light AppCompat theme for the privacy dropdown rows
            Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.Base_ThemeOverlay_AppCompat_Light);

            // The privacy row uses the light AppCompat overlay theme, unlike the other rows, which
            // are inflated through the application context.
            final LayoutInflater dialogInflater = (LayoutInflater)contextThemeWrapper.getSystemService(LAYOUT_INFLATER_SERVICE);

            LinearLayout row = (LinearLayout) dialogInflater.inflate(R.layout.dialogcreatealbumprivacyrow, null);
            privacyAlbumSpinner = (Spinner) row.findViewById(R.id.create_album_privacy);

            if(privacyAlbumSpinner!=null) {
                TextView label = (TextView) row.findViewById(R.id.create_album_privacy_label);
                label.setText(localization.getLanguage("create_album_attribute_privacy"));
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.vwspinner_senditem) {
					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) {
						String privacyType = getItem(position);

						if (convertView == null) {
							int viewToInflate = android.R.layout.simple_list_item_1;

							convertView = dialogInflater.inflate(viewToInflate, parent, false);
						}

						TextView privacy = (TextView) convertView.findViewById(android.R.id.text1);
						privacy.setText(privacyType);
						privacy.setTextColor(getResources().getColor( R.color.custom_text_send_item_view_spinner_color ) );
						return convertView;
					}
				};
                if(service.getAlbumPrivacy()!=null) {
                    for (int i = 0; i < service.getAlbumPrivacy().size(); i++) {
                        String privacyType = (String) service.getAlbumPrivacy().get(i);
                        // Only labels are shown; the OK handler recovers the raw value by position
                        // from getAlbumPrivacy.
                        adapter.add(getPrivacyTypeLabel(privacyType));
                    }
                }
                privacyAlbumSpinner.setAdapter(adapter);
                containerView.addView(row);
            }
        }
        LinearLayout text = (LinearLayout) inflater.inflate(R.layout.dialogcreatealbumtext, null);
        TextView label = (TextView) text.findViewById(R.id.create_album_label);
        String labelText = localization.getLanguage("create_album_label");
        labelText = labelText.replace("${SERVICE_NAME}", service.getDisplayName());
        label.setText(labelText);
        ViewGroup child = (ViewGroup)view.findViewById(R.id.create_album);
        child.addView(text);
        return view;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send_item, menu);
        return true;
    }

    /**
     * Home goes back. Send opens the create-album dialog with a pending send when the create entry
     * is selected and creation is allowed; otherwise it sends at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.item_send:
                Album album = getSelectedAlbum();
                if(sendItemScreenController.isAlbumCreationPossible() && album!=null && album.getId().equals(ID_NEW_ALBUM)) {
                    if (isConnectionAvailableOrDisplayMessage()) {
                        // Set before the dialog opens so that adding the created album triggers
                        // the send; the dialog's cancel paths clear it.
                        sendAfterCreateAlbum = true;
                        final Service service = sendItemScreenController.getService();
                        final CreateExternalServiceAlbumController albumController = new CreateExternalServiceAlbumController(controller, service, screen);
                        buildAlbumCreationDialog(albumController, service);
                    }
                } else{
                    sendItems();
                }
                break;
            default:
                itemHandled = super.onOptionsItemSelected(item);
                break;
        }
        return itemHandled;
    }

    /**
     * Sends through the controller and ends the action mode of the current tab when that tab is a
     * FullSourceView with an active mode. When monitoring is enabled and allowed, it then reports
     * the executed-share event, using the same template choice and placeholders as
     * getMonitorEventTag.
     */
    private void sendItems() {
        sendItemScreenController.sendItems();
        if (controller.getMainScreenController() != null) {
            Widget currentTab = controller.getMainScreenController().getCurrentTab();
            if(currentTab instanceof FullSourceView){
                ActionMode mode = (ActionMode) ((FullSourceView)currentTab).getController().getActionMode();
                if (mode != null) {
                    mode.finish();
                }
            }
        }
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: Sharing action executed");
            }
            String tag;
            if (sendItemScreenController.getService().getServiceName().equals(SendItemScreenController.SHARE_VIA_SERVICES[1])) {
                tag = controller.getLocalization().getLanguage("monitor_tag_share_via_flow_executed");
            } else {
                tag = controller.getLocalization().getLanguage("monitor_tag_share_to_flow_executed");
            }
            tag = StringUtil.replaceAll(tag, "${SOURCE}", sendItemScreenController.getSource().getLabel());
            tag = StringUtil.replaceAll(tag, "${SERVICE}", sendItemScreenController.getService().getDisplayName());
            new MonitorHelper(controller.getCustomization()).getMonitor().sendEvent(this, tag, null);
        }
    }

}
