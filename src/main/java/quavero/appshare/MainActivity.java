/*
 * Hosts a tabbed pager of five fragments and routes two shared bottom buttons, share and backup,
 * to whichever fragment is on screen. A fragment that implements ShareCallback gets both buttons;
 * any other fragment is cast to ShareControl, and only the share button stays visible for it. The
 * wiring is done once in onCreate for the starting page and is redone in the page-change listener
 * on each selection, replacing the earlier click listeners. The toolbar menu opens settings,
 * archived apps, Wi-Fi, rating, sharing and about screens. Some of these go through maybeShowAd,
 * which limits interstitial ads using a shared flag and a call counter.
 */
package quavero.appshare;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    MainPagerAdapter pagerAdapter;
    List<Fragment> fragments;
    ViewPager viewPager;
    /**
     * Static, so the shown-ad state is shared by every instance of this activity, and volatile so
     * writes are seen across threads. It is cleared by maybeShowAd after enough skipped calls and
     * by onBackPressed.
     */
    volatile static boolean adShown;
    AdController adManager;
    volatile ArrayList<MediaItem> selectedAudio;
    volatile ArrayList<MediaItem> selectedImages;
    volatile ArrayList<File> fileList;
    volatile ArrayList<String> selectedPackages;
    volatile ArrayList<MediaItem> selectedVideos;
    Handler workerHandler;
    HandlerThread workerThread;
    Button shareButton;
    Button backupButton;
    /**
     * Counts maybeShowAd calls made while adShown is true; it goes back to zero when it reaches 3.
     */
    int adCounter=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();
        View adView = findViewById(R.id.adView);
        // The controller gets the ad view and an ad unit id, and loading goes through its
        // consent-based path.
        adManager=new AdController(MainActivity.this,adView,"ca-app-pub-0000000000000000/0000000000");
        adManager.loadAdsByConsent();
        selectedAudio=new ArrayList<MediaItem>();
        selectedImages=new ArrayList<MediaItem>();
        selectedPackages=new ArrayList<String>();
        fileList=new ArrayList<File>();
        selectedVideos=new ArrayList<MediaItem>();
        // The thread must be started before getLooper is called, because a HandlerThread that is
        // not alive returns null instead of a looper for the Handler.
        workerThread=new HandlerThread("M_BK");
        workerThread.start();
        workerHandler=new Handler(workerThread.getLooper());
        backupButton=findViewById(R.id.backup_button_m);
        shareButton=findViewById(R.id.share_button_m);
        // This list is handed to the adapter, whose getItem is used below to find the fragment
        // behind a pager position.
        fragments = new ArrayList<>();
        AppListFragment appListFragment = new AppListFragment();
        fragments.add(appListFragment);
        fragments.add(new AudioShareFragment());
        fragments.add(new VideoListFragment2());
        fragments.add(new ImageListFragment());
        fragments.add(new FileBrowserFragment());
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments,this);
        TabLayout tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager11);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // ViewPager does not report its first page through onPageSelected, so the buttons are
        // wired here once for the starting page. Unlike the listener below, this path does not
        // call onButtonsUpdated or updateShareButton.
        Fragment mainFragment=pagerAdapter.getItem(viewPager.getCurrentItem());
        if(mainFragment instanceof ShareCallback){
            backupButton.setEnabled(true);
            backupButton.setVisibility(View.VISIBLE);
            final ShareCallback shareCallback=(ShareCallback)mainFragment;
            backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exceptions from the fragment are printed and swallowed so a failing action does
                // not end the activity; the same pattern wraps every fragment call below.
                try{
                    shareCallback.onBackupRequested();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            });
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        shareCallback.onShareRequested();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        else{
            // A fragment without ShareCallback has no backup action, so the button is disabled and
            // set to GONE, which also frees its space in the layout.
            backupButton.setEnabled(false);
            backupButton.setVisibility(View.GONE);
            final ShareControl shareControllable=(ShareControl)mainFragment;
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        shareControllable.performShare();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        // Only onPageSelected does any work; the scroll callbacks are required by the interface
        // and left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each selection replaces both click listeners, so afterwards only the fragment on
                // the selected page receives button clicks.
                Fragment item=pagerAdapter.getItem(position);
                if(item instanceof ShareCallback){
                    backupButton.setEnabled(true);
                    backupButton.setVisibility(View.VISIBLE);
                   final ShareCallback shareCallback=(ShareCallback)item;
                    try{
                        // Gives the fragment both buttons to adjust for its own state before the
                        // new listeners are attached.
                        shareCallback.onButtonsUpdated(shareButton,backupButton);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    backupButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try{
                                shareCallback.onBackupRequested();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try{
                                shareCallback.onShareRequested();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else{
                    backupButton.setEnabled(false);
                    backupButton.setVisibility(View.GONE);
                    // A page that is not a ShareCallback is cast to ShareControl and gets only the
                    // share button.
                    final ShareControl shareControllable=(ShareControl)item;
                    try{
                        shareControllable.updateShareButton(shareButton);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try{
                                shareControllable.performShare();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            //Hide the line over the tabs on Lollipop and up
            ImageView lineImg = findViewById(R.id.top_line_img);
            lineImg.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    protected void onResume(){
        super.onResume();

    }
    private Intent createShareIntent() {//Creates an intent for sharing the app
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The shared text is the app title, a space, and the store page URL built from this
        // package name.
        shareIntent.putExtra(Intent.EXTRA_TEXT, (getResources().getString(R.string.app_title) + " " + "https://play.google.com/store/apps/details?id=" + getPackageName()));
        shareIntent.setType("text/plain");
        return shareIntent;
    }
    /**
     * Shows an interstitial at most once per four calls. While adShown is false the ad is tried,
     * and adShown keeps what showInterstitial returned, so a failed attempt is retried on the next
     * call. Once an ad has shown, calls 2, 3 and 4 raise adCounter to 1, 2 and 3; the third of
     * these resets the counter and clears the flag, so call 5 tries again.
     */
    protected void maybeShowAd(){
        if(!adShown){
            adShown=adManager.showInterstitial();
        }
        else{
            adCounter++;
            if(adCounter>=3){
                //After 3 calls allow showing an ad again
                adCounter=0;
                adShown=false;
            }
        }
    }
    @Override
    protected void onDestroy(){
        // Quitting stops the worker looper so its thread does not outlive the activity, and any
        // pending messages are dropped.
        workerThread.quit();
        super.onDestroy();
    }
    @Override
    public void onBackPressed(){
        // Leaving the activity clears the static ad flag so the next maybeShowAd may show an ad;
        // adCounter keeps its value.
        adShown=false;
        adManager.resetLocationState();
        super.onBackPressed();
    }
    public void openRateLink(){
        //To open and show the page for rating of the app
        try {
            String link = "https://play.google.com/store/apps/details?id="+getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // NO_HISTORY keeps the opened page out of the back stack; MULTIPLE_TASK together with
            // NEW_DOCUMENT opens it as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.complete_with)));
        } catch (Exception e) {
            // Only a missing handler gets a message; any other exception is dropped without
            // output.
            if (e instanceof ActivityNotFoundException) {
                Toast.makeText(MainActivity.this, R.string.no_app_for_this_action, Toast.LENGTH_LONG).show();
            }
        }
    }
    public void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The menu is inflated on the toolbar itself, so clicks arrive through this listener
        // rather than the activity's options-menu callbacks.
        toolbar.inflateMenu(R.menu.main);
        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();

                     if(id==R.id.action_settings){
                         //Show settings activity
                         Intent intent=new Intent(MainActivity.this,App_setting.class);
                         startActivity(intent);
                         // maybeShowAd is called only for the settings, archived apps and Wi-Fi
                         // screens.
                         maybeShowAd();
                         return true;
                     }
                     if (id == R.id.archived_apps_item) {
                    	    //Display archived apps activity
                            Intent intent = new Intent(MainActivity.this, Archived_apps_activity.class);
                            startActivity(intent);
                            maybeShowAd();
                            return true;
                        }
                     if(id==R.id.rate){
                         openRateLink();
                         return true;
                     }
                     else if(id==R.id.wifi){
                         // A device without the Wi-Fi system feature gets a toast instead of the
                         // Wi-Fi screen; the item still counts as handled.
                         if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)==false){
                             //Device does not supports wifi
                             Toast.makeText(MainActivity.this,R.string.the_application_can_not_detect_wifi,Toast.LENGTH_LONG).show();
                             }
                         else{
                             //Goto wifi activity
                             Intent wifiIntent=new Intent(MainActivity.this,Wifi_startingActivity.class);
                             startActivity(wifiIntent);
                             maybeShowAd();
                         }
                         return true;
                     }
                     if (id == R.id.action_share) {
                            // A failure to start the share intent, such as no app accepting
                            // ACTION_SEND, is only printed.
                            try {
                                Intent s = createShareIntent();
                                startActivity(s);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return true;
                        }
                     if (id == R.id.action_about) {
                            openAbout();
                            return true;
                        }


                        // Any other id returns false, reporting the item as not handled here.
                        return false;
                    }
                }
        );
    }

    private void openAbout() {
        startActivity(new Intent(this, ActivityAbout.class));
    }
    /**
     * Matches by path string rather than by object, and stops at the first match, so when two
     * entries share a path only the earlier one is removed. Removal goes through the iterator so
     * the list is not changed outside the iteration.
     */
    void removeItem(MediaItem item,ArrayList<MediaItem> list){
        Iterator<MediaItem> it=list.iterator();
        while(it.hasNext()){
            MediaItem removeItem=it.next();
            if(removeItem.path.equals(item.path)){
                it.remove();
                break;
            }
        }
    }
}
