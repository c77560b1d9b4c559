package com.gallavio.android.activities;

/** The screen that hands sign-in over to the Facebook application, named for analytics. */
public class AndroidFacebookLoginScreen extends BasicActivity {
}
