package com.gallavio.android.edit_contact;

import com.gallavio.android.activities.BasicActivity;

/** The contact editor, named for analytics. */
public class AndroidEditContact extends BasicActivity {
}
