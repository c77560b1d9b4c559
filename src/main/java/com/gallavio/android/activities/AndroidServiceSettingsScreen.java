package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.Screen;
import com.telus.cloudapp.R;

import java.util.HashMap;
import java.util.Vector;

/**
 * An external service (screen 29, extra SERVICE_NAME_PARAM; without it, the services of "my
 * connections"): whether its items are imported, and a button that opens the portal where the
 * user connects it.
 */
public class AndroidServiceSettingsScreen extends BasicActivity implements Screen {

    public static final String SERVICE_NAME_PARAM = "SERVICE_NAME_PARAM";

    /**
     * Keys are service names as getServiceName returns them; the lookup is exact, so case must
     * match.
     */
    private static final HashMap<String, Integer> SERVICE_IMAGES = new HashMap<String, Integer>();
    static {
        SERVICE_IMAGES.put("facebook", R.drawable.sourceselection_service_facebook);
        SERVICE_IMAGES.put("dropbox", R.drawable.sourceselection_service_dropbox);
        SERVICE_IMAGES.put("instagram", R.drawable.sourceselection_service_instagram);
    }

    /** The drawable of a service, 0 if none. */
    public static int getServiceImage(String serviceName) {
        // A null name and a name without a drawable both give 0, which callers read as no image.
        Integer id = serviceName != null ? SERVICE_IMAGES.get(serviceName) : null;
        return id != null ? id : 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actservicesettings);
        final Controller controller = AppInitializer.i(this).getController();
        ExternalServices externalServices = controller.getExternalServices();
        Vector<Service> services = new Vector<Service>();
        String name = getIntent().getStringExtra(SERVICE_NAME_PARAM);
        // With a name, only that service is listed, and nothing if it is unknown; without a name,
        // every service is listed. Without ExternalServices, nothing is listed.
        if (externalServices != null && name != null) {
            Service s = externalServices.getService(name);
            if (s != null) {
                services.add(s);
            }
        } else if (externalServices != null) {
            services.addAll(externalServices.getServices());
        }
        setTitle(controller.getLocalization().getLanguage("service_settings_title"));
        StringBuilder text = new StringBuilder();
        // There is one line per service, as "Name: connected", separated by newlines; an empty
        // list shows the no-services text.
        for (Service s : services) {
            if (text.length() > 0) {
                text.append('\n');
            }
            String state = controller.getLocalization().getLanguage(s.hasImportedSources()
                    ? "service_settings_connected" : "service_settings_not_connected");
            text.append(s.getDisplayName()).append(": ").append(state);
        }
        ((TextView) findViewById(R.id.servicesettings_lbltext)).setText(text.length() > 0 ? text.toString()
                : controller.getLocalization().getLanguage("service_settings_no_services"));
        // The image shows only for exactly one service, and is GONE when that service has no
        // drawable.
        int image = services.size() == 1 ? getServiceImage(services.get(0).getServiceName()) : 0;
        ImageView imageView = (ImageView) findViewById(R.id.servicesettings_imgservice);
        imageView.setVisibility(image != 0 ? View.VISIBLE : View.GONE);
        if (image != 0) {
            imageView.setImageResource(image);
        }
        Button connect = (Button) findViewById(R.id.servicesettings_btnconnect);
        connect.setText(controller.getLocalization().getLanguage("service_settings_btnconnect"));
        connect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("PARAM_URL", controller.getCustomization().getPortalURL());
                // Screen 28 opens the portal URL passed as PARAM_URL.
                controller.getDisplayManager().showScreen(28, params);
                // RESULT_OK is returned once the user goes to the portal, whether or not the
                // service ends up connected.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 29;
    }
}
