/*
 * Draws the account entry of the navigation menu: profile picture, name, a text line and a pie
 * chart of used and free storage, plus an unlimited-storage marker. Tapping the container or the
 * picture opens account settings through an AndroidMainScreenController that must be supplied with
 * setMainScreenCtrl. Picture bytes are decoded by createProfileBitmapFromByte and passed to
 * setAccountImage, which shows either a centred square crop or a placeholder.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.chart.PieGraph;
import com.gallavio.android.chart.PieSlice;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.telus.cloudapp.R;

import java.util.Arrays;

public class MenuAccountView extends RelativeLayout implements View.OnClickListener {

    protected LinearLayout content;

    protected ImageView accountImage;
    protected TextView accountName;

    protected TextView storageText;
    protected PieGraph storageProgress;
    protected View unlimitedStorageSymbol;

    protected AndroidMainScreenController mainScreenController;
    
    public MenuAccountView(Context context) {
        super(context);
        
        setup();
    }

    public MenuAccountView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setup();
    }

    protected void setup() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null root and then added, so the layout's own root layout_ attributes
        // are not applied; addView uses default params.
        View v = inflater.inflate(R.layout.vwmenuaccountitem, null);
        addView(v);

        content = (LinearLayout) findViewById(R.id.account_item_container);
        // The container and the picture share this view as their listener, so both open the same
        // screen.
        content.setOnClickListener(this);

        accountImage = (ImageView) findViewById(R.id.account_item_imageview);
        accountImage.setOnClickListener(this);

        accountName = (TextView) findViewById(R.id.account_item_name);

        storageText = (TextView) findViewById(R.id.account_item_storage_description);
        storageProgress = (PieGraph) findViewById(R.id.account_item_storage_progress);
        unlimitedStorageSymbol = findViewById(R.id.account_item_unlimited_storage);
    }

    public void setMainScreenCtrl(AndroidMainScreenController controller) {
        mainScreenController = controller;
    }

    /**
     * Clicks before a controller is set are ignored.
     */
    public void onClick(View v) {
        if (mainScreenController != null) {
            mainScreenController.showAccountSettingsScreen();
        }
    }
    
    public void setAccountName(String name) {
        accountName.setText(name);
    }

    public void setStorageText(String text) {
        storageText.setText(text);
    }

    /**
     * Existing slices are cleared first so repeated calls don't pile up. Zero or negative values
     * add no slice, so used 0 and free 0 leaves the chart empty; used 3 and free 7 add one slice
     * of each colour.
     */
    public void setStorageProgress(long used, long free) {
        storageProgress.removeSlices();
        if (used > 0) {
            PieSlice usedStorageSlice = new PieSlice();
            int colorUsedSlice = getResources().getColor(R.color.fg_chart_color);
            usedStorageSlice.setColor(colorUsedSlice);
            usedStorageSlice.setValue(used);
            storageProgress.addSlice(usedStorageSlice);
        }
        if (free > 0) {
            PieSlice freeStorageSlice = new PieSlice();
            int colorFreeSlice = getResources().getColor(R.color.gray);
            freeStorageSlice.setColor(colorFreeSlice);
            freeStorageSlice.setValue(free);
            storageProgress.addSlice(freeStorageSlice);
        }
    }

    public void setAccountImage(Bitmap image) {
        if(image != null) {
            // crop the image to a centered square thumbnail
            int side = Math.min(image.getWidth(), image.getHeight());
            Bitmap imageTumb = ThumbnailUtils.extractThumbnail(image, side, side);
            accountImage.setImageBitmap(imageTumb);
        } else {
            // A null image (for example from failed decoding) stores a one-byte array filled with
            // 1 as the user picture and saves the configuration before showing the placeholder;
            // this path needs setMainScreenCtrl to have been called.
            byte[] brokenImage = new byte[1];
            Arrays.fill(brokenImage, (byte) 1);
            mainScreenController.getController().getConfiguration().setUserPicture(brokenImage);
            mainScreenController.getController().getConfiguration().save();
            accountImage.setImageResource(R.drawable.circle_account_placeholder);
        }
    }

    public void setUnlimitedStorageVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the symbol's space in the layout.
        unlimitedStorageSymbol.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns null for null input, and BitmapFactory also returns null when the bytes can't be
     * decoded, which setAccountImage turns into the placeholder.
     */
    public Bitmap createProfileBitmapFromByte(byte[] pictureData) {
        Bitmap result = null;
        if (pictureData != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            result = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, options);
        }
        return result;
    }
}
