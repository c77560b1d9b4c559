/*
 * Container for the navigation drawer that inflates one layout and exposes its three parts: the
 * expandable menu list, an OperationView and the MenuAccountView. Callers fill these through the
 * getters or through setOperationView.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.telus.cloudapp.R;

public class NavigationList extends RelativeLayout {

    private ExpandableListView listView;
    private OperationView operationView;
    private MenuAccountView accountView;

    public NavigationList(Context context) {
        super(context);
        init(context);
    }
    
    public NavigationList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public NavigationList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors call this; the views are found after the inflated layout is added,
     * because findViewById searches only attached children.
     */
    private void init(Context context){
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        View v = inflater.inflate(R.layout.vwnavigation_list, null);
        addView(v);

        listView = (ExpandableListView) findViewById(R.id.navigation_list_listview);
        operationView = (OperationView) findViewById(R.id.navigation_list_operation);
        accountView = (MenuAccountView) findViewById(R.id.navigation_list_account);
    }
    
    public ExpandableListView getListView(){
        return listView;
    }
    
    public OperationView getOperationView(){
        return operationView;
    }
    
    public MenuAccountView getAccountView(){
        return accountView;
    }
    
    /**
     * Passes both strings to the operation view and returns it so the caller can keep configuring
     * it.
     */
    public OperationView setOperationView(String itemMissing, String direction) {
        operationView.setOperationsItemsMissing(itemMissing);
        operationView.setOperationsDirection(direction);
        
        return operationView;
    }
}
