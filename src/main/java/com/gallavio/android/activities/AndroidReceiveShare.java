package com.gallavio.android.activities;

/** The receiver of items shared from other applications, named for analytics. */
public class AndroidReceiveShare extends BasicActivity {
}
