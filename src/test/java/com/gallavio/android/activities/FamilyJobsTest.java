package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.gallavio.android.activities.view.NavigationList;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The family jobs, from the drawer's Family entry, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

    @Test
    public void familyWallWithoutFamilyShowsTheCreateCard() throws Exception {
        SyncServer server = AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        AndroidFamilyView wall = openFamily(main);
        View create = main.findViewById(R.id.familyviewplaceholder_create_family_container);
        assertEquals(View.VISIBLE, create.getVisibility());
        assertNotNull(main.findViewById(R.id.frafamilycreate_button));
    }

    /** Taps the drawer's Family entry and returns the family wall it shows. */
    static AndroidFamilyView openFamily(AndroidMainScreen main) {
        ExpandableListView list = ((NavigationList) main.findViewById(R.id.mainscreen_navigation)).getListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroupId(i) == AndroidMainScreen.FAMILY_ID) {
                list.performItemClick(new View(main), i, adapter.getGroupId(i));
                AppHost.idle();
                return (AndroidFamilyView) main.getCurrentWidget();
            }
        }
        throw new AssertionError("no Family entry in the drawer");
    }
}
