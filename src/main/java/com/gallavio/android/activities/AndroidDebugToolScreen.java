/*
 * Activity that lists debug tool options. onCreate sets the layout, wires item clicks and then
 * creates and initialises the controller. setOptions fills the list through an ArrayAdapter, and
 * tapping a row passes that row's DebugToolOption to the controller's optionSelected.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidDebugToolScreenController;
import com.gallavio.android.controller.AndroidDebugToolScreenController.DebugToolOption;
import com.gallavio.client.ui.Screen;
import com.telus.cloudapp.R;

import java.util.Vector;

/**
 * Activity for the Debug Tool  
 */
public class AndroidDebugToolScreen extends BasicActivity implements Screen {
    
    private ListView optionsList;
    private AndroidDebugToolScreenController controller;  
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.actdebugtool);

        optionsList = (ListView)findViewById(R.id.actdebugtool_list);
        
        // The listener reads controller only when a row is tapped, so it can be registered before
        // the controller is created below.
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DebugToolOption option = (DebugToolOption)optionsList.getItemAtPosition(position);
                controller.optionSelected(option);
            } 
        });
        
        AppInitializer initializer = AppInitializer.i(this);
        controller = new AndroidDebugToolScreenController(this, initializer.getController());
        controller.initScreen();
    }
    
    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 26;
    }
    
    public void setOptions(Vector<DebugToolOption> options) {
        // ArrayAdapter shows each option's toString() in a single-line built-in row.
        ListAdapter adapter = new ArrayAdapter<DebugToolOption>(
                this, android.R.layout.simple_list_item_1, options);
        optionsList.setAdapter(adapter);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) item acts as back; any other item is left to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			onBackPressed();
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
}
