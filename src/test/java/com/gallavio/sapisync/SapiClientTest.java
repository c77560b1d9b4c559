/*
 * Drives the client's SapiSyncHandler and SubscriptionHandler against the server that
 * AppHost.freshServer gives for each test, using the configuration of the app that AppInitializer
 * sets up. A test signs in by writing basic credentials into that configuration before it builds a
 * handler. The tests check a good and a bad login, that a paid plan is refused with HTTP-402 and
 * left unset on the server, and an upload, list, download and delete round trip.
 */
package com.gallavio.sapisync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionPlan;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.test.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/** The SAPI client classes against the server stand-in, with the app's configuration. */
@RunWith(RobolectricTestRunner.class)
public class SapiClientTest {

    private SyncServer server;
    private Configuration configuration;

    @Before
    public void setUp() throws Exception {
        server = AppHost.freshServer();
        configuration = AppInitializer.i(RuntimeEnvironment.getApplication()).getConfiguration();
    }

    private SapiSyncHandler handlerFor(String user, String password) {
        // The credentials go into the configuration's provider rather than into the handler, so
        // they must be written before any handler on this configuration makes a call.
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials(user, password));
        return new SapiSyncHandler(configuration);
    }

    @Test
    public void loginAcceptedThenRefused() throws Exception {
        assertEquals("demo", handlerFor("demo", "demo1234").login().getString("username"));
        try {
            handlerFor("demo", "wrong").login();
            fail("a wrong password was accepted");
        } catch (SapiException e) {
            // A wrong password must come back as a SapiException with this code; any other
            // exception type fails the test.
            assertEquals("HTTP-403", e.getCode());
        }
    }

    @Test
    public void paidPlanNeedsPayment() throws Exception {
        // This call is made only for its side effect of storing the demo credentials, before the
        // SubscriptionHandler is built on the same configuration.
        handlerFor("demo", "demo1234");
        SubscriptionHandler subscriptions = new SubscriptionHandler(configuration);
        SubscriptionPlan plus = null;
        // If no plan is named plus, plus stays null and is passed to saveSubscriptionPlan as it
        // is.
        for (Object plan : subscriptions.getAvailableSubscriptionPlans(true)) {
            if ("plus".equals(((SubscriptionPlan) plan).getName())) {
                plus = (SubscriptionPlan) plan;
            }
        }
        try {
            subscriptions.saveSubscriptionPlan(plus);
            fail("a paid plan was saved unpaid");
        } catch (PaymentRequiredException e) {
            assertEquals("HTTP-402", e.getCode());
        }
        // Checks the server's own state as well as the exception, so that a refusal that still
        // switched the plan fails.
        assertNotEquals("plus", server.getPlan("demo"));
    }

    @Test
    public void uploadListAndDownloadBack() throws Exception {
        SapiSyncHandler sapi = handlerFor("demo", "demo1234");
        byte[] bytes = new byte[20000];
        for (int i = 0; i < bytes.length; i++) {
            // (byte) (i * 31) wraps modulo 256, so the content is not all zeros and its values
            // vary: i = 9 gives 279, stored as 23.
            bytes[i] = (byte) (i * 31);
        }
        String id = sapi.uploadItem("picture", null, "beach.jpg", "image/jpeg", 1000L,
                new ByteArrayInputStream(bytes), bytes.length).getString("id");

        // Asking for changes from time 0 takes in every change, so exactly the one uploaded item
        // must be listed.
        JSONArray items = sapi.getChanges("picture", 0).getJSONObject("data").getJSONArray("items");
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals(id, item.getString("id"));
        assertEquals("beach.jpg", item.getString("name"));
        assertEquals(bytes.length, item.getLong("size"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(bytes.length, sapi.downloadItem(id, out));
        assertArrayEquals(bytes, out.toByteArray());

        Vector<String> ids = new Vector<String>();
        ids.add(id);
        // deleteItems must return exactly the ids it was given, and the changes listing that
        // follows must no longer show the item.
        assertEquals(ids, sapi.deleteItems("picture", ids));
        assertEquals(0, sapi.getChanges("picture", 0).getJSONObject("data").getJSONArray("items").length());
    }
}
