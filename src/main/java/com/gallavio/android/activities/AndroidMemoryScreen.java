/*
 * Runs a memory card game on a 20-card grid made of 10 pairs, where eight fronts carry a
 * description and two come from the user's stored pictures or from fallback icons. onCreate builds
 * the fronts, shuffles the pairs into mCardCouples, then binds each view so its tag holds its
 * front index and its image shows the front only while the view is disabled. cardClick drives each
 * turn: the first card waits in mSelectedCard, and the second counts an attempt and either keeps a
 * matching pair face up or flips both back after a pause. A matched described card opens the info
 * panel; closing it, or any other match, runs checkFinish, which shows the score dialog once every
 * card is disabled.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AndroidMemoryScreen extends Activity {

    private static final String TAG_LOG = AndroidMemoryScreen.class.getSimpleName();

    private static final int DIALOGID_WELCOME = 10;
    private static final int DIALOGID_WON = 11;

    private static final String STATE_ATTEMPTS = "attempts";

    private static final int TEAM_MEMBERS = 8;
    private static final int TOTAL_CARDS = 20;

    /**
     * Counts turns, one per second card clicked, and is kept across recreation under
     * STATE_ATTEMPTS.
     */
    private int attempts = 0;

    /**
     * Ten fronts at indexes 0-9, which are the values stored in mCardCouples and in each card
     * view's tag.
     */
    private CardFront[] mCardFrontResources;
    private ImageView[] mCardViews;


    private ImageView mImgInfoPanel;
    private View mLayInfoPanel;
    private TextView mTxtInfoPanel;
    /**
     * The first card of the current turn, or null while no card waits for its partner.
     */
    private ImageView mSelectedCard;
    
    /**
     * Maps from a card's view index to a resource index
     */
    private int[] mCardCouples = new int[TOTAL_CARDS];

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up to create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured. Always followed by onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.actmemory);

        mLayInfoPanel = findViewById(R.id.memory_layinfopanel);
        mLayInfoPanel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                hideInfoPanel();
            }
        });
        mImgInfoPanel = (ImageView)findViewById(R.id.memory_imginfopanel);
        mTxtInfoPanel = (TextView)findViewById(R.id.memory_txtinfopanel);

        mCardFrontResources = new CardFront[10];
        mCardFrontResources[0] = new CardFront(R.drawable.memory_cardimg01,"Laura Bianchi");
        mCardFrontResources[1] = new CardFront(R.drawable.memory_cardimg02,"Paolo Neri");
        mCardFrontResources[2] = new CardFront(R.drawable.memory_cardimg03,"Giulia Conti");
        mCardFrontResources[3] = new CardFront(R.drawable.memory_cardimg04,"Luca Ferri");
        mCardFrontResources[4] = new CardFront(R.drawable.memory_cardimg05,"Sara Villa");
        mCardFrontResources[5] = new CardFront(R.drawable.memory_cardimg06,"Davide Greco");
        mCardFrontResources[6] = new CardFront(R.drawable.memory_cardimg07,"Elena Costa");
        mCardFrontResources[7] = new CardFront(R.drawable.memory_cardimg08,"Stefano Gallo");

        // The four fallback fronts are appended so indexes 2 and 3 always exist. With no user
        // pictures the list is [egg, logo, warning, completed], so slots 8 and 9 get warning and
        // completed. With three pictures, slot 8 gets the third picture and slot 9 the egg.
        List<CardFront> userPictures = this.getUserPictures();
        userPictures.add(new CardFront(R.drawable.memory_egg));
        userPictures.add(new CardFront(R.drawable.common_imgapplogo));
        userPictures.add(new CardFront(R.drawable.common_imgwarning));
        userPictures.add(new CardFront(R.drawable.common_imgcompleted));

        mCardFrontResources[8] = userPictures.get(2);
        mCardFrontResources[9] = userPictures.get(3);

        // Must run before the views are bound, because assignMemoryCardView reads mCardCouples for
        // each view's tag and front.
        createCouples();

        mCardViews = new ImageView[TOTAL_CARDS];

        assignMemoryCardView(0,R.id.memory_card01);
        assignMemoryCardView(1,R.id.memory_card02);
        assignMemoryCardView(2,R.id.memory_card03);
        assignMemoryCardView(3,R.id.memory_card04);
        assignMemoryCardView(4,R.id.memory_card05);
        assignMemoryCardView(5,R.id.memory_card06);
        assignMemoryCardView(6,R.id.memory_card07);
        assignMemoryCardView(7,R.id.memory_card08);
        assignMemoryCardView(8,R.id.memory_card09);
        assignMemoryCardView(9,R.id.memory_card10);
        assignMemoryCardView(10,R.id.memory_card11);
        assignMemoryCardView(11,R.id.memory_card12);
        assignMemoryCardView(12,R.id.memory_card13);
        assignMemoryCardView(13,R.id.memory_card14);
        assignMemoryCardView(14,R.id.memory_card15);
        assignMemoryCardView(15,R.id.memory_card16);
        assignMemoryCardView(16,R.id.memory_card17);
        assignMemoryCardView(17,R.id.memory_card18);
        assignMemoryCardView(18,R.id.memory_card19);
        assignMemoryCardView(19,R.id.memory_card20);

        mSelectedCard = null;
        // A fresh start shows the welcome dialog; a recreated activity instead restores the
        // attempt count written by onSaveInstanceState.
        if(savedInstanceState == null){
            showDialog(DIALOGID_WELCOME);
            attempts = 0;
        } else {
            attempts = savedInstanceState.getInt(STATE_ATTEMPTS, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ATTEMPTS, attempts);
    }

    /**
     * Both dialogs are non-cancelable, so only OK closes them: OK on the welcome dialog just
     * dismisses it, while OK on the score dialog ends the activity.
     */
    protected Dialog onCreateDialog(int id) {
        String text;
        DialogInterface.OnClickListener listener;
        switch (id) {
            case DIALOGID_WELCOME:
                text = "Know the Team!";
                listener = new DialogInterface.OnClickListener(){
                               public void onClick(DialogInterface dialog,int id) {
                               }
                           };
                break;
            case DIALOGID_WON:
                // Ten pairs need at least ten attempts, so a perfect game gives 1000/10 = 100%,
                // and 16 attempts gives round(62.5) = 63%. This dialog is only requested after
                // every pair is matched, so attempts is at least 10 here.
                text = "Your score: " + Math.round(((float)1000)/attempts) + "%";
                listener = new DialogInterface.OnClickListener(){
                               public void onClick(DialogInterface dialog,int id) {
                                   AndroidMemoryScreen.this.finish();
                               }
                           };
                break;
            default:
                return super.onCreateDialog(id);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Easter Egg")
            .setMessage(text)
            .setPositiveButton("OK",listener)
            .setCancelable(false)
            .setIcon(R.drawable.memory_egg);
        return dialogBuilder.create();
    }
    
    private void assignMemoryCardView(int cardIndex, int resId){
        ImageView imgView = (ImageView)findViewById(resId);
        mCardViews[cardIndex] = imgView;
        // The tag is the boxed front index, and cardClick compares two tags with equals to detect
        // a pair.
        imgView.setTag(mCardCouples[cardIndex]);
        imgView.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    cardClick((ImageView)v);
                }});
        StateListDrawable stateDrawable = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so a disabled view shows its
        // front. The empty set matches any state, so it must be added last or the front would
        // never appear.
        stateDrawable.addState(new int[] {-android.R.attr.state_enabled},mCardFrontResources[mCardCouples[cardIndex]].getSmall());
        stateDrawable.addState(new int[0],getResources().getDrawable(R.drawable.memory_cardretro));
        imgView.setImageDrawable(stateDrawable);
    }

    private void cardClick(final ImageView memoryCardView) {
        //Disable the view synchronously on UI thread!
        new AsyncTask<Void, Void, Void>(){
            protected void onPreExecute() {
                memoryCardView.setEnabled(false);
            }
            protected Void doInBackground(Void... v) {
                return null;
            }
        }.execute();

        if (mSelectedCard == null) {
            mSelectedCard = memoryCardView;
        } else {
            // One attempt is counted per pair of cards turned, whether or not they match.
            attempts++;
            // Equal tags mean the same front index, so both cards stay disabled and face up for
            // the rest of the game.
            if (mSelectedCard.getTag().equals(memoryCardView.getTag())) {
                mSelectedCard = null;
                Integer cardIndex = (Integer)memoryCardView.getTag();
                CardFront cardFront = mCardFrontResources[cardIndex];
                // Only slots 0-7 are built with a description, so the user-picture and fallback
                // fronts in slots 8 and 9 go straight to checkFinish.
                if(cardFront.isTeamMember()) {
                    magnifyCard(cardIndex);
                } else {
                    // For described cards the finish check is instead run by hideInfoPanel, once
                    // the panel is closed.
                    checkFinish();
                }
            } else {
                // On a mismatch every card is made unclickable, the background thread waits 750 ms
                // so both fronts stay visible, and onPostExecute turns them back and clears the
                // selection. An interrupt only ends the wait early.
                new AsyncTask<Void, Void, Void>(){
                    protected void onPreExecute() {
                        for(ImageView card:mCardViews) {
                            card.setClickable(false);
                        }
                    }
                    protected Void doInBackground(Void... v) {
                        try {
                            Thread.sleep(750);
                        } catch (InterruptedException e) {
                        }
                        return null;
                    }
                    protected void onPostExecute(Void v) {
                        for(ImageView card:mCardViews) {
                            card.setClickable(true);
                        }
                        mSelectedCard.setEnabled(true);
                        memoryCardView.setEnabled(true);
                        mSelectedCard = null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Nothing is shown when the front has no large drawable, and the text appears only when the
     * description is non-empty.
     */
    private void magnifyCard(Integer cardIndex){
        CardFront cardFront = mCardFrontResources[cardIndex];
        if(cardFront.getLarge() != null){
            mImgInfoPanel.setImageDrawable(cardFront.getLarge());
            if(StringUtil.isNotNullNorEmpty(cardFront.getDescription())){
                mTxtInfoPanel.setText(cardFront.getDescription());
                showInfoPanel(true);
            } else {
                showInfoPanel(false);
            }
        }

    }
    
    /**
     * The game is over when every card is disabled, meaning every pair has been matched; any
     * enabled card returns early.
     */
    private void checkFinish(){
        for(ImageView card:mCardViews) {
            if(card.isEnabled()){
                return;
            }
        }
        showDialog(DIALOGID_WON);
    }
  
    /**
     * Builds a pool with each front index 0-9 twice, then hands each view a random pool entry and
     * removes it, so every index lands on exactly two views.
     */
    private void createCouples(){
        List<Integer> availableIndexes = new ArrayList<Integer>();
        Integer resIdx = 0;
        // The loop stops at 20 entries, after adding index 9 twice.
        while(availableIndexes.size()<TOTAL_CARDS){
            availableIndexes.add(resIdx);
            availableIndexes.add(resIdx);
            resIdx++;
        }
        int length = availableIndexes.size();
        for(int viewIdx=0;viewIdx<TOTAL_CARDS; viewIdx++){
            // Picks a position in 0..length-1. Example: with length 20 and a random value of 0.43,
            // ceil(8.6) - 1 = 8, so the view gets pool entry 8, which is index 4.
            int arrayPosition = (int)Math.ceil(Math.random()*length)-1;
            mCardCouples[viewIdx] = availableIndexes.get(arrayPosition);
            availableIndexes.remove(arrayPosition);
            length = availableIndexes.size();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back closes an open info panel first, so it does not leave the game.
        if(mLayInfoPanel.getVisibility() == View.VISIBLE){
            hideInfoPanel();
        } else {
            super.onBackPressed();
        }
    };
    
    /**
     * Calling checkFinish here lets the score dialog follow the panel when the last pair matched
     * was a described card.
     */
    public void hideInfoPanel(){
        mLayInfoPanel.setVisibility(View.GONE);
        this.checkFinish();
    }
    
    public void showInfoPanel(boolean withDescription){
        mLayInfoPanel.setVisibility(View.VISIBLE);
        if(withDescription){
            mTxtInfoPanel.setVisibility(View.VISIBLE);
        } else {
            mTxtInfoPanel.setVisibility(View.GONE);
        }
    }
    
    /**
     * Holds one card face, with a small image for the grid, an optional large image for the info
     * panel and an optional description.
     */
    public class CardFront{
        private String description = null;
        private Drawable small = null;
        private Drawable large = null;
        
        /**
         * A description makes the card a team member. The grid image is mutated so its state is
         * not shared with other drawables from the same resource, and the large image is loaded
         * from the same resource as a separate instance. A null description leaves large null.
         */
        public CardFront(int resourceSmall, String description){
            this.description = description;
            this.small = getResources().getDrawable(resourceSmall);
            if(this.isTeamMember()){
                this.small.mutate();
                this.large = getResources().getDrawable(resourceSmall);
            }
        }
        
        /**
         * Loads the thumbnail through the content resolver. A failure is logged and leaves small
         * null. large is set only when a preview path is given, and it is the same object as
         * small, not a second load.
         */
        public CardFront(String pathSmall,String pathLarge){
            try{
                InputStream is = getContentResolver().openInputStream(Uri.parse(pathSmall));
                this.small = Drawable.createFromStream(is, pathSmall);
            } catch(Exception e){
                Log.error(TAG_LOG, "Issue loading user thumbnails");
            }
            if(StringUtil.isNotNullNorEmpty(pathLarge)){
                if(this.small != null){
                    this.small.mutate();
                }
                this.large = this.small;
            }
        }
        
        /**
         * Without a description the card is not a team member and has no large image.
         */
        public CardFront(int resourceSmall){
            this(resourceSmall, null);
        }
        
        public Drawable getSmall(){
            return small;
        }
        
        public Drawable getLarge(){
            return large;
        }
        
        /**
         * Any non-null description counts, including an empty one, though magnifyCard then hides
         * the text.
         */
        public boolean isTeamMember(){
            return (description != null);
        }

        public String getDescription() {
            return description;
        }
    }
    
    /**
     * Retrieves user picture/thumbnail to be used in game
     * @return list of images
     */
    @SuppressWarnings("null")
    private List<CardFront> getUserPictures(){
        // Collects up to six picture fronts from the picture plugin's metadata table, for slots 8
        // and 9 of the game.
        List<CardFront> cardFronts = new ArrayList<CardFront>();
        
        SourcePlugin picturePlugin =
            AppInitializer.i(getApplicationContext()).getController().
            getSourcePluginManager().getSourcePlugin(16);
        Table mdTable = picturePlugin.getMetadataTable();
        QueryResult qResult = null;
        try {
            mdTable.open();
            QueryFilter filter = mdTable.createQueryFilter();
            filter.setValueFilter(mdTable.getColIndexOrThrow("deleted"), true,
                                  0, 0L);
            // Rows are ordered by the creation_date column.
            qResult = mdTable.query(filter,
                                    mdTable.getColIndexOrThrow("creation_date"), false);
            
            // Stops at six fronts or at the end of the rows. Rows with an empty thumbnail path are
            // skipped and do not count toward the six.
            while(cardFronts.size()<6 && qResult.hasMoreElements()){
                Tuple tuple = qResult.nextElement();
                String smallPath = tuple.getStringField(mdTable.getColIndexOrThrow("thumbnail_path"));
                String largePath = tuple.getStringField(mdTable.getColIndexOrThrow("preview_path"));
                if(StringUtil.isNotNullNorEmpty(smallPath)){
                    cardFronts.add(new CardFront(smallPath,largePath));
                }
            }
            
        } catch (Throwable t) {
            // Any error is logged and the fronts gathered so far are still returned, so onCreate
            // falls back to the fixed icons it appends.
            Log.error(TAG_LOG, "Unable to pick user pictures",t);
        } finally {
            // Both the table and the query result are closed even after a failure, and an error
            // while closing the table is ignored.
            if(mdTable != null){
                try {
                    mdTable.close();
                } catch (Throwable t) {}
            }
            if(qResult != null){
                qResult.close();
            }
        }
        return cardFronts;
    }
}
