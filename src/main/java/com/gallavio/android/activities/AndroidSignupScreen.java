package com.gallavio.android.activities;

/** The sign-up screen, named for analytics. */
public class AndroidSignupScreen extends BasicActivity {
}
