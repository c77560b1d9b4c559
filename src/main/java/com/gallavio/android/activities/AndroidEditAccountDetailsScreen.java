/*
 * Shows an account's first name, last name, email, phone number and profile picture for editing,
 * and returns the edited values to the calling activity. onCreate reads the starting values from
 * intent extras and initViews places them in the fields. Customization settings decide which
 * fields are shown, and any field listed among the login fields is disabled. A picture picked in
 * AndroidEditPictureAccountScreen is cropped to a square and kept in a static bitmap. The confirm
 * action uploads that picture on a worker thread and then asks AccountSettingsScreenController to
 * update the profile. The controller answers through profileUpdated or profileFailedToUpdate, and
 * both of them end the activity with a result.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.PhoneEditTextFormattingTextWatcher;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.client.account.AccountInformation;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.telus.cloudapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class AndroidEditAccountDetailsScreen extends BasicActivity implements AccountSettingsScreen {
	private static final String TAG_LOG = AndroidEditAccountDetailsScreen.class.getSimpleName();
	
	private ActionMode mActiveActionMode;
	private ActionMode mLastActionMode;
	private ActionMode.Callback mLastCallback;
	private boolean mInActionMode;
	private ActionMode mode;
	
	private TextView firstNameLbl;
	private TextView lastNameLbl;
	private TextView emailAddressLbl;
	private TextView phoneNumberLbl;
	private TextView phoneCountryCodeLbl;
	private EditText firstNameEditTxt;
	private EditText lastNameEditTxt;
	private EditText emailAddressEditTxt;
	private EditText phoneNumberEditTxt;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String phoneNumber;
	
	private ImageView imageProfileImageView;
	private AccountInformationHandler accountInformationHandler;
	
	private Localization localization;
	private AccountSettingsScreenController accountSettingsScreenController;
	private Configuration configuration;
	private Customization customization;
	private DisplayManager displayManager;
	
	/**
	 * Request code passed to startActivityForResult when opening the picture chooser, and checked
	 * again in onActivityResult.
	 */
	public static final int CHOOSE_PICTURE_PROFILE_RESULT = 11;
	private String imageUrlPictureProfile;
	/**
	 * Static, so the cropped picture outlives this instance and loadCachedPictureProfile can show
	 * it on a later screen.
	 */
	private static Bitmap bitmapPictureProfile;
	/**
	 * Set once a chosen picture file exists. The back and up checks need this flag because the
	 * controller's change check looks only at the text fields.
	 */
	private boolean profilePictureChanged = false;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.edit_account_personal_info);
		
		AppInitializer appInitializer = AppInitializer.i(this);
		
		localization = appInitializer.getLocalization();
		configuration = appInitializer.getConfiguration();
		customization = appInitializer.getCustomization();
		displayManager = appInitializer.getDisplayManager();
		accountInformationHandler = new AccountInformationHandler(configuration);
		
		if (getSupportActionBar()!= null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().
			setTitle(localization.getLanguage("accountsettings_edit_title"));
		}
		
		// The controller must exist before the extras are read, because the incoming phone number
		// goes through its normalizePhoneNumber.
		accountSettingsScreenController = new AccountSettingsScreenController(
			appInitializer.getController(), this, Build.MANUFACTURER);		
		
		// A missing extra leaves its field null, and setText(null) later shows an empty field.
		if (getIntent()!= null) {
			if (getIntent().hasExtra("firstName")) {
				firstName = getIntent().getStringExtra("firstName");
			}
			if (getIntent().hasExtra("lastName")) {
				lastName = getIntent().getStringExtra("lastName");
			}
			if (getIntent().hasExtra("emailAddress")) {
				emailAddress  = getIntent().getStringExtra("emailAddress");
			}
			if (getIntent().hasExtra("phoneNumber")) {
				phoneNumber = accountSettingsScreenController.
					normalizePhoneNumber(getIntent().getStringExtra("phoneNumber"));
			}
		}
		
		// Runs after the extras are read, because it copies those field values into the EditTexts.
		initViews();
		
		imageProfileImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				displayManager.reportToMonitor(
					localization.getLanguage("monitor_tag_account_select_photo"));
				Intent i=new Intent(AndroidEditAccountDetailsScreen.this,
					AndroidEditPictureAccountScreen.class);
				// The result comes back in onActivityResult under the same request code.
				startActivityForResult(i, CHOOSE_PICTURE_PROFILE_RESULT);
			}
			
		});
	}
	
	private void initViews() {
		imageProfileImageView = (ImageView) findViewById(R.id.account_edit_imageview);
		
		firstNameLbl = (TextView)findViewById(R.id.account_edit_firstname_textview);
		firstNameEditTxt = (EditText) findViewById(R.id.account_edit_firstname_edittext);
		
		lastNameLbl = (TextView)findViewById(R.id.account_edit_lastname_textview);
		lastNameEditTxt = (EditText) findViewById(R.id.account_edit_lastname_edittext);
		
		emailAddressLbl = (TextView) findViewById(R.id.account_edit_email_textview);
		emailAddressEditTxt = (EditText) findViewById(R.id.account_edit_email_edittext);
		emailAddressEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The check runs only when the field loses focus. It shows a message but does not
				// stop the user from leaving, and an empty field also fails the pattern.
				if (!hasFocus) {
					Editable emailString = ((EditText) view).getText();
	                if (!Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
	                	String msg = localization.getLanguage("accountsettings_invalid_email_address");
	        			displayManager.showMessage(AndroidEditAccountDetailsScreen.this, msg);
	                }
				}
			}
		});
		
		phoneNumberLbl =  (TextView)findViewById(R.id.account_edit_phone_textview);
		phoneNumberEditTxt = (EditText) findViewById(R.id.account_edit_phone_edittext);
		phoneCountryCodeLbl = (TextView)findViewById(R.id.account_edit_phone_county_code);
		// The watcher formats the number as it is typed and fills the country code label. Its
		// isCorrectNumber is the check used when focus leaves the field.
		final PhoneEditTextFormattingTextWatcher phoneTextWatcher =
				new PhoneEditTextFormattingTextWatcher(configuration, phoneCountryCodeLbl);
		phoneNumberEditTxt.addTextChangedListener(phoneTextWatcher);
		
		phoneNumberEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					Editable phoneNumberText = ((EditText) view).getText();		
					if (!phoneTextWatcher.isCorrectNumber(phoneNumberText)) {	           		        	
						String msg = localization.getLanguage("accountsettings_invalid_phone_number");
						displayManager.showMessage(AndroidEditAccountDetailsScreen.this, msg);
	                }
				}
			}
		});
		
		// Only digits and the characters "+()-" are accepted in the phone number
		InputFilter filter = new InputFilter() {
		    @Override
		    public CharSequence filter(CharSequence source, int start, int end, 
		    	Spanned dest, int dstart, int dend) {
		        // Text before start and after end is copied unchanged, and only the inserted range
		        // source[start, end) is filtered. Pasting "a1-2b" inserts "1-2". A new string is
		        // returned even when nothing was removed.
		        StringBuilder sb = new StringBuilder(source.length());
		        sb.append(source, 0, start);
		        for (int i = start; i < end; i++) {
		            char ch = source.charAt(i);
		            if (Character.isDigit(ch) || "+()-".contains(""+ch)) {
		                sb.append(ch);
		            }
		        }
		        sb.append(source, end, source.length());
		        return sb.toString();
		    }
		};
		// setFilters replaces the field's whole filter array, so any filter set earlier, such as
		// one from the layout, no longer applies.
		phoneNumberEditTxt.setFilters(new InputFilter[] { filter });
		
		firstNameLbl.setText(localization.getLanguage("account_lbl_firstname"));
		firstNameEditTxt.setText(firstName);
		
		lastNameLbl.setText(localization.getLanguage("account_lbl_lastname"));
		lastNameEditTxt.setText(lastName);
		
		emailAddressLbl.setText(localization.getLanguage("account_lbl_email"));
		emailAddressEditTxt.setText(emailAddress);
		
		phoneNumberLbl.setText(localization.getLanguage("account_lbl_phone"));		
		phoneNumberEditTxt.setText(phoneNumber);
		
		// Each setEditability call must come after its setVisibility call. setVisibility enables a
		// visible field, and setEditability then disables it again if it is a login field. In the
		// other order, a login field could become editable.
		setVisibility(firstNameLbl, firstNameEditTxt, customization.getFirstNameVisibility());
		setEditability(firstNameEditTxt, EditPersonalInfoController.Property.FIRSTNAME);
		setVisibility(lastNameLbl, lastNameEditTxt, customization.getLastNameVisibility());
		setEditability(lastNameEditTxt, EditPersonalInfoController.Property.LASTNAME);
		setVisibility(emailAddressLbl, emailAddressEditTxt, customization.getEmailVisibility());
		setEditability(emailAddressEditTxt, EditPersonalInfoController.Property.EMAIL);
		setVisibility(phoneNumberLbl, phoneNumberEditTxt, customization.getPhoneNumberVisibility());
		setEditability(phoneNumberEditTxt, EditPersonalInfoController.Property.PHONENUMBER);
		
		// Only picture data of two or more bytes is decoded. Anything shorter gets the placeholder
		// drawable.
		if (configuration.getUserPicture().length > 1) {
			endPictureProfileThread(configuration.getUserPicture());
		} else {
			imageProfileImageView.setImageResource(R.drawable.circle_account_placeholder_large);
		}
	}
	
	/**
	 * A field is enabled only when its property is not among the configured login fields. The
	 * configuration is read from the Controller singleton, not from the configuration field.
	 */
	private void setEditability(EditText txt, EditPersonalInfoController.Property prop) {
		txt.setEnabled(!Controller.getInstance().getConfiguration().
			getLoginFields().contains(prop));
	}
	
	/**
	 * Values 0 and 1 show both views, and 2 and 3 hide both. Any other value leaves the views as
	 * they are. The label is always disabled, and setEditability may still change the edit field
	 * afterwards.
	 */
	private void setVisibility(TextView label, EditText edit, int visibility) {
		switch (visibility) {
		case 0:
		case 1:
			label.setVisibility(View.VISIBLE);
			edit.setVisibility(View.VISIBLE);
			label.setEnabled(false);
			edit.setEnabled(true);
			break;
		case 2:
		case 3:
			label.setVisibility(View.GONE);
			edit.setVisibility(View.GONE);
			label.setEnabled(false);
			edit.setEnabled(false);
			break;
		}
	}
	
	@Override
	protected boolean showCrouton() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_account_details_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Like the back key, the up button also checks profilePictureChanged, because the
			// controller only compares the text fields.
			if (accountSettingsScreenController.checkForChanges() || profilePictureChanged) {
				accountSettingsScreenController.promptConfirmExit();
			} else {
				//Back button normal behaviour
				finish();
			}
			break;
		case R.id.menuid_edit_account_details_confirm:
			// The picture upload runs on its own thread, and the text profile update starts once
			// the upload has finished.
			if (imageUrlPictureProfile != null) {
				File file = new File(imageUrlPictureProfile);
				if (file.exists()) {
					new UploadPictureProfileThread(file).start();
					break;
				}
			}			
			// Reached with no picture chosen, or when the chosen file no longer exists.
			accountSettingsScreenController.updateUserProfile();
			break;
		default:
			/*
			 * Let's the default handler do its job
			 */
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public void profileUpdated(String fname, String lname, String email, String phone) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("firstName", fname);
		resultIntent.putExtra("lastName", lname);
		resultIntent.putExtra("emailAddress", email);
		resultIntent.putExtra("phoneNumber", phone);
		if (imageUrlPictureProfile != null && !imageUrlPictureProfile.isEmpty()) {
			resultIntent.putExtra("imageUrl", imageUrlPictureProfile);
		}
		
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	@Override
	public void profileFailedToUpdate() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		int keyCode = event.getKeyCode();
		int action =  event.getAction();
		// Back is handled on key up and the event is consumed, so the default back handling never
		// runs. Key down and all other keys go to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (action == KeyEvent.ACTION_UP)) {
			if (accountSettingsScreenController.checkForChanges() || profilePictureChanged) {
				accountSettingsScreenController.promptConfirmExit();
			} else {
				//Back button normal behaviour
				if (imageUrlPictureProfile != null && !imageUrlPictureProfile.isEmpty()) {
					// There are no changes here, but a picture path is still held (its file was
					// missing at pick time), so the current field values are returned as a success
					// result instead of just finishing.
					profileUpdated(getFirstName(), getLastName(), getEmailAddress(), getPhoneNumber());
				} else {
					finish();
				}	
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, 
		int resultCode, Intent results) {
		super.onActivityResult(requestCode, resultCode, results);
		
		// The result code is not checked; a result that carries the "picture_selected_ok" extra is
		// enough.
		if (requestCode == CHOOSE_PICTURE_PROFILE_RESULT && results != null) {
			imageUrlPictureProfile = results.getStringExtra("picture_selected_ok");
			if (imageUrlPictureProfile != null && !imageUrlPictureProfile.isEmpty()) {
				if (imageUrlPictureProfile.startsWith("file://")) {
					imageUrlPictureProfile = imageUrlPictureProfile.substring(7);
				}
				File file = new File(imageUrlPictureProfile);				
				
			    if (file.exists()) {
			    	BitmapFactory.Options options=new BitmapFactory.Options();
	                options.inPreferredConfig=Bitmap.Config.ARGB_8888;
	                
	                try {
						Bitmap image = BitmapFactory.decodeStream(new 
							FileInputStream(file), null,options);

		                if (image != null) {
		                	// Crops the center to a square whose side is the shorter edge. A
		                	// 4000x3000 picture gives a 3000x3000 square.
		                	int min_size = Math.min(image.getWidth(), image.getHeight());
		                	bitmapPictureProfile = ThumbnailUtils.
			                	extractThumbnail(image, min_size, min_size);
		                }
		                
					} catch (FileNotFoundException e) {
						Log.error(TAG_LOG, "Error decoding picture profile into bitmap " +
							e.getLocalizedMessage());
					}
	                
	                // onActivityResult runs on the main thread, so this Runnable runs at once. If
	                // decoding gave null, the static bitmap keeps its earlier value and that value
	                // is shown.
	                runOnUiThread(new Runnable(){
	        			public void run() {
	        				imageProfileImageView.setImageBitmap(bitmapPictureProfile);
	        			}
	        		});
	                
	                // Set even when decoding failed, as long as the file exists, so back still
	                // asks for confirmation.
	                profilePictureChanged = true;
			    }				
			}
		}
	}
	
	@Override
	public void updateUserProfileChanges() {
		
	}
	
	/**
	 * Runs the network upload off the UI thread; on failure a message says so and the picture path
	 * is not returned. The text profile update then starts on the UI thread.
	 */
	private class UploadPictureProfileThread extends Thread {
		private File file;
		
		public UploadPictureProfileThread(File file) {
			this.file = file;
		}
		
		public void run() {
			boolean uploaded = false;
			try {
				startLoading();
				AccountInformation accountInformation = 
					accountInformationHandler.uploadAccountProfilePicture(file);						
				// A result whose upload flag is false counts as a failure, the same as an
				// exception.
				if(accountInformation.isUploadPictureProfile()) {
					endLoading(accountInformation);
					uploaded = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!uploaded) {
				// Clearing the path also means a later back press with no text changes just
				// finishes instead of reporting success.
				imageUrlPictureProfile = null;
				displayManager.showMessage(AndroidEditAccountDetailsScreen.this,
						localization.getLanguage("error_updating_profile_picture_error"));
			}
			// Runs whether the upload worked or not, so the text fields are always sent once the
			// thread ends.
			runOnUiThread(new Runnable(){
				public void run() {
					accountSettingsScreenController.updateUserProfile();
				}
			});
		}
		
		/**
		 * Only writes a debug log entry.
		 */
		private void startLoading() {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Start uploading picture profile");
			}
		}
		
		/**
		 * Only writes a debug log entry; the account argument is not read.
		 */
		private void endLoading(AccountInformation account) {
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "End uploading picture profile");
			}
		}
	};
	
	@Override
	public void endUpdateUserProfile() {
		
	}
	
	@Override
	public void setUsername(String username) {
		
	}
	
	@Override
	public void changeUsernameWithAccountOwner(String accountOwner) {
		
	}
	
	@Override
	public void setAccountName(String accountName) {
		
	}
	
	@Override
	public void setFirstName(String firstName) {
		
	}
	
	@Override
	public void setLastName(String lastName) {
		
	}
	
	@Override
	public void setEmailAddress(String emailAddress) {
		
	}
	
	@Override
	public void setPhoneNumber(String phoneNumber) {
		
	}
	
	@Override
	public void setPictureProfile(String pathFile) {
		
	}
	
	@Override
	public String getAccountName() {
		return null;
	}
	
	@Override
	public String getUserName() {
		return null;
	}
	
	@Override
	public String getFirstName() {
		// Returns what the field holds now, not the value received in the intent.
		return firstNameEditTxt.getText().toString();
	}
	
	@Override
	public String getLastName() {
		return lastNameEditTxt.getText().toString();
	}
	
	@Override
	public String getEmailAddress() {
		return emailAddressEditTxt.getText().toString();
	}
	
	@Override
	public String getPhoneNumber() {
		// Normalized the same way as the incoming number in onCreate, so the two values are in the
		// same form.
		return accountSettingsScreenController.
			normalizePhoneNumber(phoneNumberEditTxt.getText().toString());
	}
	
	@Override
	public void setQuota(String totalQuota, String availableQuota, String quotaQuotaTitle,
			String freeQuotaTitle, boolean unlimited) {
		
	}
	
	@Override
	public void disableQuota() {
		
	}
	
	@Override
	public void startLoadingQuota() {
		
	}
	
	@Override
	public void endLoadingQuota(AccountQuota accountQuota) {
		
	}
	
	@Override
	public void endTrashPictureThread(int localPicturesNotInTrash) {
		
	}
	
	@Override
	public void endTrashVideoThread(int localVideosNotInTrash) {
		
	}
	
	@Override
	public void endTrashTracksThread(int localTracksNotInTrash) {
		
	}
	
	@Override
	public void endTrashFileThread(int localFilesNotInTrash) {
		
	}
	
	@Override
	public void endPictureProfileThread(byte[] rawdata) {
		final byte[] data = rawdata;
		runOnUiThread(new Runnable(){
			public void run() {
				try {
					// If the bytes are not an image, decodeByteArray returns null. The size call
					// then throws, and the catch logs the error, so the current image stays as it
					// is.
					Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
	                int min_size = Math.min(image.getWidth(), image.getHeight());
	                Bitmap squareImage = ThumbnailUtils.extractThumbnail(image, min_size, min_size);
	                // The view is made visible before the null check, so it shows even when
	                // cropping gave nothing.
	                imageProfileImageView.setVisibility(View.VISIBLE);
	                if (squareImage != null) {
	                	imageProfileImageView.setImageBitmap(squareImage);
	                	imageProfileImageView.setScaleType(ImageView.ScaleType.FIT_XY);
						imageProfileImageView.setAdjustViewBounds(true);
	                }
				} catch (Exception e) {
					Log.error(TAG_LOG, "Error decoding picture profile into bitmap " +
						e.getLocalizedMessage());
				}
			}
		});
	}
	
	@Override
	public void notifyAccountChange() {
		
	}
	
	@Override
	public void disconnectCast(){
		// Sends the disconnect request as a message on the shared bus rather than calling cast
		// code directly.
		Bus.getInstance().sendMessage(new Cast.DisconnectCastMessage());
	}
	
	@Override
	public Object getUiScreen() {
		return this;
	}
	
	@Override
	public int getScreenId() {
		return 0;
	}
	
	@Override
	public void performExit() {
		profilePictureChanged = false;
		finish();
	}
	
	@Override
	public void loadCachedPictureProfile() {
		if (bitmapPictureProfile != null) {
			imageProfileImageView.setImageBitmap(bitmapPictureProfile);
		}
	}
}
