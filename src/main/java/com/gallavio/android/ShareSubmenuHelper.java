/*
 * Maps share service names to share-menu ids in both directions through one static table filled
 * when the class loads. getMenuId turns a service into its menu id, falling back to the generic
 * share id. getServiceNameFromMenuId reverses the lookup by scanning the table, and
 * findShareOptionFromMenuId uses that name to pick the matching option from an array.
 */
package com.gallavio.android;

import com.gallavio.client.controller.ShareDialogOption;
import com.gallavio.client.services.Service;
import com.telus.cloudapp.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Provide helper for the share sub-menu.
 */
public class ShareSubmenuHelper {

    /**
     * Keys are the service names exactly as getServiceName returns them; a different spelling or
     * case finds no entry.
     */
    private static final HashMap<String, Integer> menuIdFromServiceName;
    static {
        menuIdFromServiceName = new HashMap<String, Integer>();
        menuIdFromServiceName.put("facebook", R.id.menuid_sent_to_facebook);
        menuIdFromServiceName.put("flickr", R.id.menuid_sent_to_flickr);
        menuIdFromServiceName.put("mail", R.id.menuid_share_via_email);
        menuIdFromServiceName.put("mms", R.id.menuid_share_via_mms);
        menuIdFromServiceName.put("picasa", R.id.menuid_sent_to_picasa);
        menuIdFromServiceName.put("twitter", R.id.menuid_sent_to_twitter);
        menuIdFromServiceName.put("youtube", R.id.menuid_sent_to_youtube);
    }
    
    /**
     * Private constructor to avoid instantiation.
     */
    private ShareSubmenuHelper() {
    }

    /**
     * Get the menu's id for a given service.
     */
    public static int getMenuId(Service service) {
        String serviceName = service.getServiceName();
        // A name with no entry gets the generic share menu id instead of a service-specific one.
        if (menuIdFromServiceName.containsKey(serviceName)) {
            return menuIdFromServiceName.get(serviceName);
        }
        
        return R.id.menuid_share;
    }
    
    /**
     * Find the ShareDialogOption matching a menu id inside an array. 
     */
    public static ShareDialogOption findShareOptionFromMenuId(ShareDialogOption[] shareOptions, int menuId) {
        // An id with no service name, such as the generic share id, returns null without scanning
        // the options.
        String serviceName = getServiceNameFromMenuId(menuId);
        if (serviceName != null) {
            for (ShareDialogOption shareDialogSource : shareOptions) {
                // Options are scanned in array order, so the first option whose service name
                // matches wins.
                if (shareDialogSource.getService().getServiceName().equals(serviceName)) {
                    return shareDialogSource;
                }
            }
        }
        return null;
    }

    public static String getServiceNameFromMenuId(int menuId) {
        Set<String> serviceNames = menuIdFromServiceName.keySet();
        for (Iterator<String> iterator = serviceNames.iterator(); iterator.hasNext();) {
            String serviceName = iterator.next();
            // The stored Integer is unboxed and compared by value; an id that is not a value in
            // the table makes the method return null.
            if (menuIdFromServiceName.get(serviceName) == menuId) {
                return serviceName;
            }
        }
        return null;
    }
}
