/*
 * Fills the debug screen with one option for each DebugToolOption constant, in declaration order,
 * and runs the one picked. Each monitor option gets a monitor from the controller's customization,
 * makes its test call under the shared test name with an origin extra, and then shows a message
 * made of the option label and the monitor id. The team option only opens the memory screen and
 * shows no message.
 */
package com.gallavio.android.controller;

import android.content.Intent;
import android.os.Bundle;

import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.activities.AndroidMemoryScreen;
import com.gallavio.android.monitor.Monitor;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.Controller;

import java.util.Vector;

/** The debug tool: sends test events of each kind to the analytics monitor, or opens the memory game. */
public class AndroidDebugToolScreenController {

    public enum DebugToolOption {
        SEND_EVENT("Send test event"),
        SEND_ERROR("Send test error"),
        SEND_SESSION_EVENT("Send test session event"),
        SEND_SESSION_ERROR("Send test session error"),
        RUN_JOB("Run test job"),
        SEND_APP_INFO("Send test app info"),
        KNOW_THE_TEAM("Know the Team!");

        /**
         * The text shown in the list, and also the text used in the result message, since toString
         * returns it.
         */
        private final String label;

        DebugToolOption(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The one name shared by every test event, error, session call and job.
     */
    private static final String TEST_NAME = "debug_tool_test";

    private final AndroidDebugToolScreen screen;
    private final Controller controller;

    public AndroidDebugToolScreenController(AndroidDebugToolScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
    }

    public void initScreen() {
        Vector<DebugToolOption> options = new Vector<DebugToolOption>();
        // values() returns the constants in declaration order, so the list keeps the enum's order.
        for (DebugToolOption o : DebugToolOption.values()) {
            options.add(o);
        }
        screen.setOptions(options);
    }

    public void optionSelected(DebugToolOption option) {
        if (option == DebugToolOption.KNOW_THE_TEAM) {
            // Returns early, so no monitor is made and no message is shown.
            screen.startActivity(new Intent(screen, AndroidMemoryScreen.class));
            return;
        }
        // A new helper and monitor are obtained for each selection.
        Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
        Bundle extras = new Bundle();
        extras.putString("origin", "debug_tool");
        switch (option) {
            case SEND_EVENT:
                monitor.sendEvent(screen, TEST_NAME, extras);
                break;
            case SEND_ERROR:
                monitor.sendError(screen, TEST_NAME, extras);
                break;
            case SEND_SESSION_EVENT:
                monitor.sendSessionEvent(screen, TEST_NAME, extras);
                break;
            case SEND_SESSION_ERROR:
                monitor.sendSessionError(screen, TEST_NAME, extras);
                break;
            case RUN_JOB:
                monitor.startJob(screen, TEST_NAME, extras);
                // The job runs in order: start, one event named debug_tool_test_event inside the
                // job, then end.
                monitor.sendJobEvent(screen, TEST_NAME + "_event", TEST_NAME, extras);
                monitor.endJob(screen, TEST_NAME);
                break;
            case SEND_APP_INFO:
                // App info takes no screen and no extras, only the name and the current time in
                // milliseconds.
                monitor.sendAppInfo(TEST_NAME, System.currentTimeMillis());
                break;
        }
        // For example, the message reads "Send test event: " followed by the monitor id.
        controller.getDisplayManager().showMessage(screen, option + ": " + monitor.getMonitorId());
    }
}
