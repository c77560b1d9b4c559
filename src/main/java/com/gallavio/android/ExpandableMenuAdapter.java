/*
 * Adapts an Android Menu into the two-level rows of an expandable list. rebuild copies each
 * visible top-level item into an insertion-ordered map whose value holds that item's visible
 * submenu items, and every adapter callback reads positions and counts from that map. Group rows
 * use one of two layouts, chosen by whether the title equals "separator", and recycled rows keep
 * their view holders as view tags. A checked item id and a per-id secondary-icon visibility map,
 * filled by a background task, both shape how rows are drawn, and each change to them calls
 * notifyDataSetChanged so the list redraws.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.activities.SlidingMenuHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Implements a extendable menu adapter to adapt a menu resource into a Expandable list viewr.
 *
 */

public class ExpandableMenuAdapter extends BaseExpandableListAdapter {
    /**
     * 
     * Corresponds to a group with items
     */
    public static final int TYPE_MENU_ITEM = 0;

    /**
     * corresponds to a separator
     */
    public static final int TYPE_MENU_SEPARATOR = 1;
    
    private static final String TAG_LOG = ExpandableMenuAdapter.class.getName();
    private Menu menu;
    private Context context;
    private final Controller controller;
    private final Localization localization;

    /**
     * Keys are the visible top-level items in menu order, which getGroup relies on to turn a
     * position into a key; every key gets a vector, empty when there are no visible children.
     */
    private LinkedHashMap<MenuItem,Vector<MenuItem> > menuMap =
        new LinkedHashMap<MenuItem,Vector<MenuItem> >();
    
    /**
     * Id of the row drawn with the checked background; it stays 0 until setCheckedMenuId accepts a
     * checkable item.
     */
    private int checkedMenuId = 0;
    
    /**
     * identifies icon visibility.
     */
    private Map<Integer, Boolean> iconsVisibilityMap = new HashMap<Integer, Boolean>();

    /**
     * Basic constructor.
     *
     *
     * @param c the context to get the menu
     * @param mn the menu
     * @param controller
     */
    public ExpandableMenuAdapter(Context c, Menu mn, Controller controller) {
        this.menu = mn;
        this.context = c;
        this.controller = controller;
        localization = controller.getLocalization();
        // Built here so group and child counts are valid before the list first asks for them.
        rebuild();
    }

    /**
     *  cleans the menuMap and rebuild it from the given menu
     */
    public void rebuild(){
        // Cleared first so items removed or hidden since the last build leave no stale groups
        // behind.
        menuMap.clear();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item  = menu.getItem(i);
            // A hidden top-level item is skipped together with all its children, so group
            // positions count visible groups only.
            if(item.isVisible()){
                // An empty vector is stored even without a submenu, so getChildrenCount returns 0
                // for such a group rather than failing on a missing value.
                menuMap.put(item, new Vector<MenuItem>());
                if(item.hasSubMenu()){
                    for(int j=0; j< item.getSubMenu().size(); j++){
                        MenuItem submenu = item.getSubMenu().getItem(j);
                        if(submenu.isVisible()){
                            menuMap.get(item).add(submenu);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the base menu
     *
     * @param m
     *      the menu object
     */
    public void setMenu(Menu m){
        this.menu = m;
        rebuild();
        // The map has already been rebuilt at this point, so the redraw reads the new groups.
        notifyDataSetChanged();

    }

    private Context getContext(){
       return context;
    }

    @Override
    public MenuItem getChild(int groupPosition, int childPosition) {
        // The group is resolved by position first; a child position past the vector's size throws
        // from Vector.get.
        MenuItem group = getGroup(groupPosition);
        Vector<MenuItem> subItems = menuMap.get(group);
        return subItems.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the menu item ids, which the true result of hasStableIds depends on.
        return getChild(groupPosition, childPosition).getItemId();
    }

    @Override
     public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                              View convertView, ViewGroup parent) {
            MenuItem item = getChild(groupPosition, childPosition);
            ViewHolderChildItems viewHolder;
            // A new row is inflated only when there is none to recycle; its looked-up views are
            // cached in a holder stored as the view's tag.
            if (convertView == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "convertView was null, inflating it from xml ");
                }
                LayoutInflater vi = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.slidingmenuchilditem, null);
                viewHolder = new ViewHolderChildItems();// Inserting values
                viewHolder.sliding_menu_item_label = (TextView)convertView.
                findViewById(R.id.sliding_menu_item_label);
                viewHolder.sliding_menu_item_icon = (ImageView)convertView.
                findViewById(R.id.sliding_menu_item_icon);
                convertView.setTag(viewHolder);
            } else {
                // view already defined, retrieve view holder
                viewHolder = (ViewHolderChildItems) convertView.getTag();
            }

            if (item != null) {
                viewHolder.sliding_menu_item_label.setText( item.getTitle());
                if (item.getIcon() != null) {
                    viewHolder.sliding_menu_item_icon.setImageDrawable(item.getIcon());
                } else {
                    viewHolder.sliding_menu_item_icon.setVisibility(View.INVISIBLE);
                }
                
          //! Change color of your sub menu item
          if(item.getItemId() == checkedMenuId  && item.isCheckable())
              convertView.setBackgroundResource(R.drawable.slidingmenu_checked_item);
          else convertView.setBackgroundResource(R.drawable.slidingmenu_dark_item);
            }

            return convertView;
            }

    
    
    @Override
    public int getChildrenCount(int groupPosition) {
        return menuMap.get(getGroup(groupPosition)).size();
    }

    @Override
    public MenuItem getGroup(int groupPosition) {
        MenuItem menuItem;
        // Walks the key iterator groupPosition steps, so each call is linear in the group count;
        // with 3 groups, position 3 exhausts the iterator and returns null.
        Iterator<MenuItem> i = menuMap.keySet().iterator();
        for(int p=0; p< groupPosition && i.hasNext(); p++)
            i.next();
        if(i.hasNext()) menuItem = i.next();
        else menuItem = null;

        return menuItem;
    }

    @Override
    public int getGroupCount() {
        return menuMap.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Uses the menu group id, not the item id, so items placed in the same menu group share
        // this value.
        return getGroup(groupPosition).getGroupId();
    }

    @Override
    public int getGroupType(int groupPosition) {
        MenuItem item = getGroup(groupPosition);
        int menuItemType;
        // A group counts as a separator only when its title is exactly "separator"; every other
        // group, and a null one, is a normal item.
        if(item != null && item.getTitle().equals("separator")){
            menuItemType = TYPE_MENU_SEPARATOR;

        }else
            menuItemType = TYPE_MENU_ITEM;


        return menuItemType;
    }

    @Override
    public int getGroupTypeCount() {
        // Matches the two type constants, so the list recycles separator rows and item rows
        // separately and a recycled view always has the layout its type needs.
        return 2;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
       MenuItem item = getGroup(groupPosition);
       int menuItemType = getGroupType(groupPosition);

       MenuItemViewHolderGroup menuItemViewHolder;
       if (convertView == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "view not found , generating view for menu item " + item.getTitle());
            }
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            menuItemViewHolder = new MenuItemViewHolderGroup();

            // Inserting icon and text into view
            switch (menuItemType) {
                case TYPE_MENU_ITEM:
                    convertView = vi.inflate(R.layout.slidingmenuitem, null);
                    menuItemViewHolder.secondaryIcon = (ImageView)convertView.
                    findViewById(R.id.sliding_menu_item_secondary_icon);
                   menuItemViewHolder.sliding_menu_item_label = (TextView)convertView.
                    findViewById(R.id.sliding_menu_item_label);
                   menuItemViewHolder.sliding_menu_item_icon = (ImageView)convertView.
                    findViewById(R.id.sliding_menu_item_icon);
                   convertView.setTag(menuItemViewHolder);
                   break;
                // Separator rows get no holder tag; a recycled separator yields a null holder,
                // which the check below never dereferences.
                case TYPE_MENU_SEPARATOR:
                    convertView = vi.inflate(R.layout.slidingmenuseparator, null);
                    break;
              
            }
        } else {
            menuItemViewHolder = (MenuItemViewHolderGroup) convertView.getTag();
        }

        // Separators and positions with no group skip all binding and keep their inflated look.
        if (item != null && menuItemType != TYPE_MENU_SEPARATOR) {
            // Ids the background task has not yet evaluated read as false, so the icon stays
            // hidden until the first update finishes.
            boolean isIconVisible = getItemIconVisibility(item.getItemId());
            menuItemViewHolder.secondaryIcon.setVisibility(isIconVisible ? View.VISIBLE : View.INVISIBLE);
            int resId = SlidingMenuHelper.getSecondaryIcon(item.getItemId());
            menuItemViewHolder.secondaryIcon.setImageResource(resId);
            menuItemViewHolder.sliding_menu_item_label.setText( item.getTitle());
            menuItemViewHolder.sliding_menu_item_label.
                    setTextColor(context.getResources().getColor(R.color.slidingmenu_text));
            if (item.getIcon() != null) {
                menuItemViewHolder.sliding_menu_item_icon.setImageDrawable(item.getIcon());
            } else {
                menuItemViewHolder.sliding_menu_item_icon.setVisibility(View.INVISIBLE);
            }
            // Disabled rows are dimmed to half opacity: 255 * 0.5 = 127.5, truncated to an alpha
            // of 127.
            if(!item.isEnabled()){
                final float alpha = 0.5f;
                // View.setAlpha is unavailable before Honeycomb, so older devices get the label
                // color's alpha and the icon drawable's alpha changed instead.
                if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.HONEYCOMB){
                    int color = menuItemViewHolder.sliding_menu_item_label.getCurrentTextColor();
                    menuItemViewHolder.sliding_menu_item_label.
                            setTextColor(Color.argb((int)(255*alpha),Color.red(color),Color.green(color),Color.blue(color)));
                    Drawable d = menuItemViewHolder.sliding_menu_item_icon.getDrawable();
                    d.setAlpha((int)(255*alpha));
                    menuItemViewHolder.sliding_menu_item_icon.setImageDrawable(d);
                }else{
                    menuItemViewHolder.sliding_menu_item_label.setAlpha(alpha);
                    menuItemViewHolder.sliding_menu_item_icon.setAlpha(alpha);
                }
                
            }else{
                // Enabled rows are put back to full opacity, because a recycled row may have been
                // dimmed for a disabled item.
                if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.HONEYCOMB){
                    Drawable d = menuItemViewHolder.sliding_menu_item_icon.getDrawable();
                    d.setAlpha(255);
                    menuItemViewHolder.sliding_menu_item_icon.setImageDrawable(d);
                }else{
                    menuItemViewHolder.sliding_menu_item_icon.setColorFilter(null);
                    menuItemViewHolder.sliding_menu_item_label.setAlpha(1.0f);
                    menuItemViewHolder.sliding_menu_item_icon.setAlpha(1.0f);

                }
               
            }
            
            // Rows for source plugins and the family item get the dark background and the rest the
            // light one; the checked background then overrides both.
            if(isSourceMenuItem(item))
                convertView.setBackgroundResource(R.drawable.slidingmenu_dark_item);
            else
               convertView.setBackgroundResource(R.drawable.slidingmenu_light_item); 
          //! Change color of you parent menu item
          if(item.getItemId() == checkedMenuId && item.isCheckable())
              convertView.setBackgroundResource(R.drawable.slidingmenu_checked_item);

        }

       return convertView;
    }

    private boolean getItemIconVisibility(int itemId) {
        // An id with no entry yet counts as not visible.
        return iconsVisibilityMap.containsKey(itemId) ? iconsVisibilityMap.get(itemId) : false;
    }

    /**
     * controls the visibility of the secondary icons, show it only when they have to be visible, not always
     * @param itemId
     * @return
     */
    private boolean isDisplaySecondaryIcon(int itemId){
        boolean isVisible;
        // Only four ids have rules; any other id gets no secondary icon.
        switch (itemId) {
            case R.id.menuid_mainscreen_my_connections:
                // My-connections shows its icon when its checkbox setting is on and no service has
                // an imported source.
                isVisible = controller.getConfiguration().isMyConnectionsCheckBoxEnabled()
                            && !ServicesUtils.checkServiceWithImportedSource(controller) ? true:false;
                break;

            case R.id.menuid_mainscreen_notification:
                // The notification icon shows when there are history errors since the stored reset
                // time; with no stored time the default of 0 is passed as that time.
                SharedPreferences fnblPref = context.getSharedPreferences("fnblPref", Context.MODE_PRIVATE);
                long resetHistoryCounterTimestamp = fnblPref.getLong("reset_history_counter_time_stamp", 0L);
                long count = NotificationStorage.getInstance().getHistoryErrorCounter(resetHistoryCounterTimestamp);
                isVisible = count > 0 ? true:false;
                break;
            case R.id.menuid_mainscreen_this_device:
                // This-device shows its icon when its alert setting is on and the device has an
                // unprotected item.
                isVisible = controller.getConfiguration().isThisDeviceSidemenuAlertCheckBoxStatusEnabled() 
                        && controller.getConfiguration().thisDeviceHaveUnprotectedItem() ? true :false;
                break;
            // family menu item
            case FamilyPlugin.ID:
                // The family item shows its icon only when no family exists and the family-create
                // alert setting is enabled.
                isVisible = (FamilyHelper.getInstance().familyExists()) || 
                (!Controller.getInstance().getConfiguration().isFamilyCreateSidemenuAlertCheckBoxStatusEnabled()) 
                ? false : true;
                break;
            default:
                isVisible = false;
        }

        return isVisible;
    }
    
    private boolean isSourceMenuItem(MenuItem item){
        // A row counts as a source when the plugin manager has a plugin under the item's id, or
        // when it is the family item.
        return  (controller.getSourcePluginManager().getSourcePlugin(item.getItemId()) != null ||
        item.getItemId() == FamilyPlugin.ID) ?
                true : false;
    }

    /**
     * returns the position of the group itemId corresponding to the given menu Id
     *
     *
     * @param menuItemId the id of a menuItem
     * @return Return 0 if not found or the actual integer position otherwise
     */
    public int getGroupPositionOfMenuItem(int menuItemId){
        int position =0;
        // When the id is not in the map getItem returns null and 0 is returned; the result is
        // matched by group id, so the first group with the same group id wins.
        MenuItem item = getItem(menuItemId);

        for(int i=0; item != null && i<getGroupCount(); i++){
            if(item.getGroupId() == getGroup(i).getGroupId()){
                position = i;
                break;
            }
        }
        return position;
    }
    /**
     * returns the item from the menu with the same id as the given one, search it recursively in the submenu
     *
     *
     * @param menuId the id to search
     * @return Return null if is not present or the actual menuItem otherwise
     */
    public MenuItem getItem(long menuId){
        // Checks each group and then that group's children, in map order, so the first match in
        // that order is returned.
        MenuItem item = null;
        Log.debug(TAG_LOG, "searching item with id "+ menuId);
        Iterator<MenuItem> iterator = menuMap.keySet().iterator();
        boolean found = false;
        while(iterator.hasNext() && !found){
            item = (iterator.next());
            if(menuId == item.getItemId()) found =true;
            else{
               Iterator<MenuItem> childIterator = menuMap.get(item).iterator();
               while(childIterator.hasNext() && !found){
                   item = childIterator.next();
                   if(menuId == item.getItemId()) found= true;
               }
            }
        }
        // The found flag, not item, decides the result, because item holds the last visited entry
        // even when nothing matched.
        if(found){
            Log.debug(TAG_LOG, "returning  " + item);
            return item;
        }
        Log.debug(TAG_LOG, "returning  null :(");
        return null;
    }
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Stops at the first disabled group or child; a disabled group ends the scan before its
        // children are visited.
        boolean allEnabled = true;
        Iterator<MenuItem> iterator = menuMap.keySet().iterator();
        while (iterator.hasNext() && allEnabled) {
            MenuItem item = (iterator.next());
            if(!item.isEnabled()) allEnabled = false;
            else {
                Iterator<MenuItem> childIterator = menuMap.get(item).iterator();
                while(childIterator.hasNext() && allEnabled){
                    MenuItem childItem = childIterator.next();
                    if(!childItem.isEnabled()) allEnabled = false;
                }
            }
        }

        return allEnabled;
    }

    /**
     *
     * Checks the item with the given menuid as the active one for this adapter
     * <p>If the id belongs to a not checkable menu item, it is not checked
     *
     * @param itemId the id of the item to check
     * @return boolean True if the checked item changed
     */
    public boolean setCheckedMenuId(int itemId){
         boolean ok = false;
         // Passing the id that is already checked returns false and triggers no redraw.
         if(itemId != checkedMenuId){
            MenuItem found = findItemById(itemId);
            // An unknown or non-checkable id leaves the current checked row unchanged.
            if(found != null && found.isCheckable()){
                checkedMenuId = itemId;
                ok = true;
                notifyDataSetChanged();
            }
         }
         return ok;
    }

    /**
     * Same group-then-children search as getItem, without logging; a match returns the matching
     * group or child item.
     */
    private MenuItem findItemById(int itemId){
        MenuItem child = null;
         boolean found = false;
         Iterator<MenuItem> iterator = menuMap.keySet().iterator();
        while(iterator.hasNext() && !found){
            child = iterator.next();
            if(child.getItemId() == itemId) found =true;
            else{
                Iterator<MenuItem> childIterator = menuMap.get(child).iterator();
                while(childIterator.hasNext() && !found){
                    MenuItem subChild = childIterator.next();
                    if(subChild.getItemId() == itemId){
                        found = true;
                        child = subChild;
                    }
                }
            }
        }
        // Without this reset a failed search would return the last group visited.
        if(!found) child = null;
        return child;
    }
   
    /**
     * Caches the child row's label and icon views so recycled rows skip findViewById.
     */
    static class ViewHolderChildItems {
              TextView  sliding_menu_item_label;
              ImageView  sliding_menu_item_icon;
        }


    /**
     * Group row holder; only item rows create one, separator rows have none.
     */
    static class MenuItemViewHolderGroup {
        ImageView secondaryIcon;
        TextView sliding_menu_item_label;
        ImageView sliding_menu_item_icon;
    }
    
    /**
     * Checks the secondary icons visibilities using a thread.
     */
    public void updateSecondaryIconsVisibilities() {
        final Vector<Integer> menuIds = new Vector<Integer>();
        // Collects every top-level id of the current menu, hidden ones included, since group rows
        // are the only readers of the visibility map.
        for (int i = 0; i < menu.size(); i++) {
            menuIds.add(menu.getItem(i).getItemId());
        }
        // Each call starts a new task, so the settings and counters are read again off the UI
        // thread.
        new CheckForSecondaryIcons().execute(menuIds.toArray(new Integer[menuIds.size()]));
    }
    
    /**
     * arguments : menu icons ids
     * result : void
     */
    private class CheckForSecondaryIcons extends AsyncTask<Integer, Object, Void> {

        @Override
        protected Void doInBackground(Integer... menuIds) {
            // Runs on a worker thread, so isDisplaySecondaryIcon's preference and storage reads
            // stay off the UI thread.
            for (int id: menuIds) {
                boolean isVisible = isDisplaySecondaryIcon(id);
                iconsVisibilityMap.put(id, isVisible);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.debug(TAG_LOG, "Menu icons visibility updated");
            // Called on the UI thread once every id has been evaluated, so all group rows redraw
            // with their new icon states.
            ExpandableMenuAdapter.this.notifyDataSetChanged();
        }

    }
}
