/*
 * Checks three parts of the graph AppInitializer builds for the Robolectric application. Saved
 * configuration must reload in a graph built for another context, and AndroidLocalization must map
 * keys to string resources. The bus must deliver only by message class. The handlers here return
 * false from runOnSeparateThread, so delivery happens inside save() and the counts can be asserted
 * right after it.
 */
package com.gallavio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.telus.cloudapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

/** The app graph AppInitializer builds: its settings, texts and bus. */
@RunWith(RobolectricTestRunner.class)
public class AppGraphTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The graph of a new app instance on the same device storage, as after a restart. */
    private AppInitializer restarted() {
        // The wrapper reports itself as its application context. AppInitializer is therefore given
        // a context other than app, while the files and preferences are still app's. The test then
        // expects a Configuration instance distinct from the first.
        return AppInitializer.i(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
    }

    @Test
    public void savedSettingsSurviveANewGraph() {
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("demo", "demo1234"));
        configuration.setRoamingSaverStatus(1);
        configuration.setUserPicture(new byte[] {1, 2, 3});
        configuration.save();
        // Changed after save and never saved again, so the reloaded configuration must not show
        // it.
        configuration.setFirstName("Unsaved");

        Configuration again = restarted().getConfiguration();
        assertNotSame(configuration, again);
        assertEquals("demo", again.getCredentialsProvider().getBasicCredentials().getUsername());
        assertEquals("demo1234", again.getCredentialsProvider().getBasicCredentials().getPassword());
        assertEquals(1, again.getRoamingSaverStatus());
        assertArrayEquals(new byte[] {1, 2, 3}, again.getUserPicture());
        assertNotEquals("Unsaved", again.getFirstName());
    }

    @Test
    public void localizationReadsTheResourceOfAKey() {
        Localization localization = AndroidLocalization.from(app);
        assertEquals(app.getString(R.string.no_connection_toast), localization.getLanguage("no_connection_toast"));
        // getLanguageWithNumber substitutes the number into the resource text, here 3.
        assertEquals("Play the 3 tracks on this device", localization.getLanguageWithNumber("play_local_only", 3));
        // A key with no resource comes back unchanged, not as null or an error.
        assertEquals("no_such_text", localization.getLanguage("no_such_text"));
    }

    @Test
    public void busDeliversOnlyToHandlersOfTheMessageClass() {
        Configuration configuration = AppInitializer.i(app).getConfiguration();
        final Vector<BusMessage> changes = new Vector<BusMessage>();
        final Vector<BusMessage> others = new Vector<BusMessage>();
        BusMessageHandler changeHandler = handler(changes);
        BusMessageHandler otherHandler = handler(others);
        BusService.registerMessageHandler(Configuration.ConfigurationChangeMessage.class, changeHandler);
        BusService.registerMessageHandler(InvalidCredentialsMessage.class, otherHandler);
        try {
            configuration.setRoamingSaverStatus(2);
            configuration.save();
            // One save with a changed setting yields exactly one ConfigurationChangeMessage, and
            // the handler registered only for InvalidCredentialsMessage receives none.
            assertEquals(1, changes.size());
            assertEquals(0, others.size());

            BusService.unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, changeHandler);
            configuration.setRoamingSaverStatus(0);
            configuration.save();
            // Still 1: after unregistering, the second save reaches no handler of this test.
            assertEquals(1, changes.size());
        } finally {
            // Unregistering again is harmless, since Bus ignores a handler or class it no longer
            // holds. The finally block keeps a failed assertion from leaving handlers on the
            // shared singleton for later tests.
            BusService.unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, changeHandler);
            BusService.unregisterMessageHandler(InvalidCredentialsMessage.class, otherHandler);
        }
    }

    private static BusMessageHandler handler(final Vector<BusMessage> received) {
        return new BusMessageHandler() {
            public void receiveMessage(BusMessage message) {
                received.add(message);
            }

            public boolean runOnSeparateThread() {
                // False means delivery on the sender's thread, inside save().
                return false;
            }
        };
    }
}
