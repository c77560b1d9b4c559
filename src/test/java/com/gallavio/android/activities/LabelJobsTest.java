package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;

import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Albums of the pictures source: listing, filtering, adding and removing items. */
@RunWith(RobolectricTestRunner.class)
public class LabelJobsTest {

    private SyncServer server;
    private AndroidMainScreen main;
    private GridView grid;

    /** Two server pictures, the first in the album "Trip", synced and shown in the pictures grid. */
    private void picturesWithAlbum() throws Exception {
        server = AppHost.freshServer();
        String first = upload("a.jpg");
        upload("b.jpg");
        server.call("demo", "label", "save", null,
                "{\"data\":{\"label\":{\"name\":\"Trip\",\"type\":\"picture\",\"items\":[{\"id\":\"" + first + "\"}]}}}");
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        main.showWidget(16);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        grid = (GridView) main.findViewById(R.id.fullsource_gridview);
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 20000);
    }

    @Test
    public void albumListFiltersTheGrid() throws Exception {
        picturesWithAlbum();
        shadowOf(main).clickMenuItem(R.id.menuid_set_pictures);
        AppHost.idleUntil(() -> albums() != null && albums().getAdapter().getCount() == 1, 5000);
        ListView albums = albums();
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        AppHost.idleUntil(() -> grid.getAdapter().getCount() == 1, 5000);
        assertEquals("Trip", main.getSupportActionBar().getTitle().toString());
    }

    private ListView albums() {
        ListView list = (ListView) main.findViewById(R.id.actlabel_list);
        return list != null && list.getAdapter() != null ? list : null;
    }

    @SuppressWarnings("unchecked")
    private String upload(String name) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("type", "picture");
        p.put("name", name);
        Map<String, Object> a = (Map<String, Object>) server.call("demo", "media", "upload", p, "bytes of " + name);
        return (String) ((Map<String, Object>) ((Map<String, Object>) a.get("data")).get("item")).get("id");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> labels() {
        Map<String, Object> a = (Map<String, Object>) server.call("demo", "label", "get", Collections.singletonMap("type", "picture"), null);
        return (List<Map<String, Object>>) ((Map<String, Object>) a.get("data")).get("labels");
    }
}
