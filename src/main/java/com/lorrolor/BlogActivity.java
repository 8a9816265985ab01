/*
 * Shows the feed's articles, from the selected one to the end, as swipeable pages with one
 * BlogFragment per page and one action-bar tab per title, kept in step with a ViewPager. All item
 * data and the selection and current indices live in the FeedAccount singleton. onCreate reads the
 * selection index to build the tab titles, and the adapter reads it to map pages to items. Each
 * selected page writes its index back as the current index, and the share action then reads that
 * index. A nested AsyncTask, when run, waits and then fills the admob layout with an MMAdView or
 * an AdView, chosen by the stored publisher ID; it remembers the ID it showed so the same banner
 * is not loaded twice.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlogActivity extends SherlockFragmentActivity
{
    /**
     * Titles from the selection index to the end of the title array; the field is static, so each
     * onCreate builds it again.
     */
    private static List<String> tabTitles = null;   
    private ViewPager pager;
    private int iCurIndex = 0;
    public static String musicTitle = "Loading...";    
    
    //Left/Right Swiping
    private static List<BlogFragment> aTabs = null;
    
    //Millennial Media
    private MMAdView adViewMM;
    /**
     * RefreshHandler wrapped around the current MMAdView, or null while an AdView or no banner is
     * shown.
     */
    private RefreshHandler mmHandler;
    
    private AdView adView;
    /**
     * Publisher ID of the banner now in the layout; showBanner compares the stored ID with it to
     * avoid reloading the same ad and to tell when a banner must be removed.
     */
    private String sCurrentPubID = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_container);
        
        // Must exist before the adapter is set below, because getItem appends every new page to
        // it.
        aTabs = new ArrayList<BlogFragment>();
        
        // Setup action bar for tabs
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(FeedAccount.getInstance().getBlogTitle());
        
        //Primary Color
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value is hex with no leading '#'; a value Color.parseColor rejects throws,
        // the catch prints it, and the bar keeps its default background.
        String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");
        if(sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase(""))
        {        
	        try 
	        {	        	
	        	ColorDrawable colorDrawable = 
	        		     new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
	        	
	        	actionBar.setBackgroundDrawable(colorDrawable);
	        } 
	        catch(Exception e) 
	        {
	        	e.printStackTrace();
	        }
        }
        
        tabTitles = new ArrayList<String>();
        // Example: with 10 titles and selection index 3, titles 3 to 9 are added, so tab i matches
        // item selectionIndex + i, the same offset getItem uses.
        for(int i=FeedAccount.getInstance().getSelectionIndex(); i<FeedAccount.getInstance().getTitleArray().length; i++)
        {
        	tabTitles.add(FeedAccount.getInstance().getTitleArray()[i]);
        }
        
        pager = (ViewPager) findViewById(R.id.pager);
        // The page count comes from the item ID array and the tab count from the title array; both
        // are offset by the selection index.
        pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
                
        pager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener()
                {
                    public void onPageScrollStateChanged(int state) 
                    {                        
                    }

                    public void onPageScrolled(int arg0, float arg1, int arg2) 
                    {                        
                    }

                    // Only a BlogFragment page pushes its index into FeedAccount as the current
                    // index; a plain Fragment fails the instanceof check and is skipped.
                    public void onPageSelected(int iTabID)
                    {           
                        // The page's fragment, also one the pager restored without calling getItem
                        Fragment pageFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + iTabID);
                        if(pageFragment instanceof BlogFragment)
                        {                 
                            BlogFragment blogFragment = (BlogFragment) pageFragment;
                            blogFragment.onPageSelected();
                        }
                    }
                }
            );
                
        //Tab Listener
        for(int i=0; i < tabTitles.size(); i++)
        {               
            ActionBar.Tab actionTab =
	            actionBar.newTab().setTabListener(
	                new ActionBar.TabListener()
	                {
	                    public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) 
	                    {                           
	                    }
	    
	                    public void onTabSelected(final ActionBar.Tab tab, FragmentTransaction ft)
	                    {
	                        pager.setCurrentItem(tab.getPosition());
	                        BlogActivity.this.supportInvalidateOptionsMenu(); //Update Options Menu (Share)
	                        Log.i(getClass().getSimpleName(), "onTabSelected");
	                    }
	                    
	    
	                    public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) 
	                    {                           
	                    }                            
	                }
               );               
            
            // The color resource is read as a string and then parsed; the same stacked background
            // is set again on each pass of the loop.
            ColorDrawable colorDrawable = 
       		     new ColorDrawable(Color.parseColor(getResources().getString(R.color.action_bar_tab_bg_color)));
        	
	        actionBar.setStackedBackgroundDrawable(colorDrawable);
	        actionBar.addTab(actionTab);
	       
	       
        }
    }
    
    /**
     * FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem runs
     * again for a position only when that position's fragment has to be rebuilt.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter
    {
        public TabsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
 
        public Fragment getItem(int index)
        {
            final Fragment fragment;
            // Maps the pager position to a feed index, e.g. selection 3 and position 2 give item
            // 5; the result is also kept in the iCurIndex field.
            iCurIndex = FeedAccount.getInstance().getSelectionIndex() + index;
            if (iCurIndex < FeedAccount.getInstance().getItemIDArray().length )
            {
                fragment = new BlogFragment(iCurIndex);
                aTabs.add((BlogFragment) fragment);
            }
            else
            {
                fragment = new Fragment();
            }

            return fragment;
        }
 
        public int getCount()
        {
            // Items from the selection index to the end, e.g. 10 item IDs and selection 3 give 7
            // pages.
            return FeedAccount.getInstance().getItemIDArray().length - FeedAccount.getInstance().getSelectionIndex();
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) 
	{
    	// Inflate the menu items for use in the action bar
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.blog_menu, menu);
        
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Handle your other action bar items...
    	if(item.getItemId() == R.id.action_share)
    	{    
    		// Uses the current index set by the last selected page and turns the picture URL into
    		// its full-size form by replacing "-s.jpg" with ".jpg".
    		String sImage = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getCurrentIndex()].replace("-s.jpg", ".jpg");
    		
    		//Share Option
    		ShareItem myShare = new ShareItem(BlogActivity.this);
    		myShare.Share(FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getCurrentIndex()], 
    				FeedAccount.getInstance().getLinkArray()[FeedAccount.getInstance().getCurrentIndex()], 
    				sImage);    		
        	return true;
        }
    	else if(item.getItemId() == android.R.id.home)    	
    	{    		
    		// Home/up simply closes this activity and returns to whatever is below it on the back
    		// stack.
    		BlogActivity.this.finish();    		
        	return true;
        }
    	else
    	{
    		// Any other item is reported as handled without doing anything.
    		return true;
    	}
    }
    
    public RefreshHandler getMmHandler() 
    {
		return mmHandler;
	}

	public void setMmHandler(RefreshHandler mmHandler)
	{
		this.mmHandler = mmHandler;
	}
    
    public class LoadBannerTask extends AsyncTask<String, Void, String>
    {   
    	/**
    	 * Banner sizes in dp, tried from largest to smallest; each width is converted to pixels
    	 * before it is compared with the screen.
    	 */
    	private static final int IAB_LEADERBOARD_WIDTH = 728;
	    private static final int IAB_LEADERBOARD_HEIGHT = 90;
	    
	    private static final int MED_BANNER_WIDTH = 480;
	    private static final int MED_BANNER_HEIGHT = 60;
	    
	    private static final int BANNER_AD_WIDTH = 320;
	    private static final int BANNER_AD_HEIGHT = 50;
	    
    	/**
    	 * Activity whose admob layout and preferences the banner uses.
    	 */
    	private BlogActivity activity;

		public LoadBannerTask(BlogActivity blogActivity)
		{
			super();
			activity = blogActivity;
		}

		/**
		 * Does no background work itself: it posts showBanner to the main looper 10 seconds later,
		 * so the view changes run on the UI thread after the page has loaded, and it returns null
		 * straight away.
		 */
		protected String doInBackground(String... arg0)
		{
			//Delay for Main UI to Load
			
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			
	        Runnable myRunnable = new Runnable() 
	        {
	            public void run()
	            {
	                showBanner();
	            }
	        };

	        int iDelay = 10000; //10 seconds
	        mainHandler.postDelayed(myRunnable, iDelay);
			
			return null;
		}
		
		@SuppressLint("CutPasteId") private void showBanner()
		{			
			try
			{
			    //Read Preferences
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                String sZoneID = preferences.getString("AdPublisherID" , "");
    	        
    	        // A "Y" in the override resource skips loading any new banner, but the removal
    	        // step further down still runs.
    	        if(!getResources().getString(R.string.bOverrideAd).equals("Y"))
    	        {
	    			// Loads only when an ID is set (not "0" or empty) and differs from the one
	    			// shown; e.g. a stored "mm123" while sCurrentPubID is "mm123" does nothing.
	    			if(!sZoneID.equals("0") && !sZoneID.equals("") && !sZoneID.equalsIgnoreCase(sCurrentPubID) )
	    			{    			
	    				Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");     
	    				RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.admob);
	    							    				
	    				// Clears any earlier banner of either kind before the new one is added.
	    				layout.removeAllViews();
	    				
	    				// An ID beginning with "mm" selects the MMAdView; any other ID is used as
	    				// an AdMob ad unit ID.
	    				if(sZoneID.startsWith("mm"))
	    				{
	    					Log.i(getClass().getSimpleName(), "Load Millennial Media");
	    					sCurrentPubID = sZoneID;
	    					//Millennial Media		    					
		    				adViewMM = new MMAdView(activity);  
		    				// Every "mm" in the ID is removed to form the apid, not only the
		    				// leading one.
		    				String sZoneIDalt = sZoneID.replace("mm", "");
		    				adViewMM.setApid(sZoneIDalt);
		    				adViewMM.setId(MMSDK.getDefaultAdId());
		    				
		    				//Set Size by Screen Width
		    				int placementWidth = BANNER_AD_WIDTH;
		    		        int placementHeight = BANNER_AD_HEIGHT;
		    				
		    		        // Takes the largest size whose pixel width fits the screen: at density
		    		        // 1.0 on a 600-pixel-wide screen, 728 fails and 480 fits, giving
		    		        // 480x60; a screen narrower than both falls back to 320x50.
		    		        if (canFit(IAB_LEADERBOARD_WIDTH)) {
		    		            placementWidth = IAB_LEADERBOARD_WIDTH;
		    		            placementHeight = IAB_LEADERBOARD_HEIGHT;
		    		        } else if (canFit(MED_BANNER_WIDTH)) {
		    		            placementWidth = MED_BANNER_WIDTH;
		    		            placementHeight = MED_BANNER_HEIGHT;
		    		        }
		    		        
		    		     // set the ad placement pixels
		                    adViewMM.setWidth(placementWidth);
		                    adViewMM.setHeight(placementHeight);
		                    
		                    Log.i(getClass().getSimpleName(),  "Placement Width = " + placementWidth + ", Height = " + placementHeight);
		                    
		    		        // Converts dp to pixels: at density 2.0, 320x50 becomes 640x100.
		    		        int iWidth = (int)TypedValue.applyDimension(
		    		                TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
		    		        
		    		        int iHeight = (int)TypedValue.applyDimension(
		    		                TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());		                    
		    		        		    				
		    				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iWidth, iHeight);
		    				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    				layout.addView(adViewMM, layoutParams);
		    				  				
		    				Map<String, String> metaData = new HashMap<String, String>();
		    				metaData.put("keywords", getResources().getString(R.string.description));
		    				
		    				MMRequest request = new MMRequest();
		    				request.setMetaValues(metaData);  
		    				
		    				adViewMM.setMMRequest(request);
		    				// The listener is given the layout and the banner's pixel height.
		    				adViewMM.setListener(new AdListener(layout, iHeight));
		    				adViewMM.getAd();  
		    				
		    				if (adViewMM != null) {
		    					// Each new MMAdView gets a new refresh handler; the AdMob and
		    					// removal paths set it back to null.
		    					setMmHandler(new RefreshHandler(adViewMM));
		    				}
		    				
		    				// After a load only one of adView and adViewMM is non-null, which
		    				// tracks which kind is shown.
		    				adView = null;
	    				}
	    				else
	    				{
		    				Log.i(getClass().getSimpleName(), "Load AdMob");
	    					sCurrentPubID = sZoneID;
		    				adView = new AdView(activity);
		    				adView.setAdUnitId(sZoneID);
		    				// SMART_BANNER together with match-parent width and wrap-content
		    				// height lets the ad size itself to the screen.
		    				adView.setAdSize(AdSize.SMART_BANNER);
		    				
		    				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
		    		                   RelativeLayout.LayoutParams.MATCH_PARENT,
		    		                   RelativeLayout.LayoutParams.WRAP_CONTENT);
		    				
		    				layout.addView(adView, layoutParams);
		    				adView.loadAd(new AdRequest.Builder().build());
		    				
		    				adViewMM = null;
		    				setMmHandler(null);
	    				}
	    			}
    	        }
    				
    			// Removes the banner when the stored ID has been cleared to "0" or "" while a real
    			// ID is still shown; setting sCurrentPubID to the stored value makes later calls
    			// skip this step.
    			if((sZoneID.equals("0") || sZoneID.equals("")) && (!sCurrentPubID.equalsIgnoreCase("0") && !sCurrentPubID.equalsIgnoreCase("")))
    			{
    				Log.i(getClass().getSimpleName(), "Remove Banner");
    				RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.admob);
    				layout.removeAllViews();    				
    				adView = null;
    				sCurrentPubID = sZoneID;
    				
    				adViewMM = null;
    				setMmHandler(null);
    			}  			
	        }
			catch(Exception e)
			{
				// Any failure, such as a missing admob layout, is printed and leaves the banner as
				// it was.
				e.printStackTrace();
			}
		}

		/**
		 * Compares the ad width in pixels with the screen width in pixels; at density 1.5, 728 dp
		 * is 1092 px, so the ad fits only on a screen at least 1092 pixels wide.
		 */
		protected boolean canFit(int adWidth) 
		{
			int adWidthPx =
		        	(int)TypedValue.applyDimension(
			                TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
			
		    DisplayMetrics metrics = getResources().getDisplayMetrics();
		    
		    return metrics.widthPixels >= adWidthPx;
		}		
	}
}
