/*
 * Collects what the user wants to send through five tabs (apps, audio, video, images, files), then
 * leads to the hotspot scanning screen. The selections gather in the static lists selectedItems
 * and selectedFiles, which other classes read by name and which outlive this instance. on_next
 * checks that no sending service is running and that something is selected, and on Marshmallow or
 * later that location is on, before opening Wifi_scaning_hotspots_Activity. keepSelection decides
 * whether pressing back keeps or clears the shared selection.
 */
package quavero.appshare;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Wifi_select_file_to_send_Activity extends AppCompatActivity {


    //Fragments
    List<Fragment> fragments;
    MainPagerAdapter pagerAdapter;
    /**
     * Apps and other items go in selectedItems, files and media in selectedFiles; the per-kind
     * lists below are reset in onResume when the matching shared list is empty.
     */
    static volatile ArrayList<SelectedFile> selectedItems = new ArrayList<>();
    static volatile ArrayList<File> selectedFiles = new ArrayList<>();

    /**
     * Set just before the scanning screen opens so the selection survives, and reset in each
     * onResume.
     */
    volatile boolean keepSelection = false;
    Button selectedButton;
    /**
     * Started in onCreate and quit in onDestroy; its looper backs workerHandler.
     */
    HandlerThread workerThread;
    Handler workerHandler;

    volatile ArrayList<String> selectedPackages;
    volatile ArrayList<MediaItem> selectedImages;
    volatile ArrayList<MediaItem> selectedAudio;
    volatile ArrayList<File> fileList;
    volatile ArrayList<MediaItem> selectedVideos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_select_file_to_send);
        View adView = findViewById(R.id.adView);
        AdController adController = new AdController(this, adView, null);
        adController.loadAdsByConsent();

        workerThread = new HandlerThread("W_BT");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        selectedButton = findViewById(R.id.selected_button1);

        fragments = new ArrayList<>();
        selectedPackages = new ArrayList<>();
        selectedImages = new ArrayList<>();
        selectedAudio = new ArrayList<>();
        fileList = new ArrayList<>();
        selectedVideos = new ArrayList<>();

        // The order of this list sets the tab order in the pager.
        fragments.add(new InstalledAppsFragment());
        fragments.add(new AudioListFragment());
        fragments.add(new VideoListFragment());
        fragments.add(new ImageListFragment2());
        fragments.add(new FileBrowserFragment2());

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments, this);
        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager mPager = findViewById(R.id.viewpager11);
        mPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(mPager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        keepSelection = false;

        // An empty shared list means the selection was cleared elsewhere, so the matching per-kind
        // lists are emptied to agree with it.
        if (selectedItems.size() == 0) selectedPackages.clear();
        if (selectedFiles.size() == 0) {
            selectedImages.clear();
            selectedAudio.clear();
            fileList.clear();
            selectedVideos.clear();
        }

        // The label is reset only when both lists are empty; otherwise whatever text it already
        // shows stays.
        if (selectedItems.size() == 0 && selectedFiles.size() == 0) selectedButton.setText(R.string.selected0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Leaving by back without having gone on to scanning drops the whole selection.
        if (!keepSelection) {
            selectedFiles.clear();
            selectedItems.clear();
        }

        super.onBackPressed();
    }

    public void on_next(View v) {
        // A running sending service blocks a new send; the else branch offers to stop it.
        if (!Wifi_server_Service.running) {
            if (Wifi_select_file_to_send_Activity.selectedFiles.size() > 0 || Wifi_select_file_to_send_Activity.selectedItems.size() > 0) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A missing setting also reads as off.
                    int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                    if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setMessage(getResources().getString(R.string.in_marshmallow_you_must_enable_location_for_scanning));
                        dialog.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                                try {
                                    // The action string is the one behind
                                    // Settings.ACTION_LOCATION_SOURCE_SETTINGS; devices without
                                    // that screen get a toast instead.
                                    startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(Wifi_select_file_to_send_Activity.this, R.string.the_application_can_not_open_location, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // Cancel still goes on to scanning, keeping the selection, even though
                        // location stays off.
                        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                keepSelection = true;
                                Intent intent = new Intent(Wifi_select_file_to_send_Activity.this, Wifi_scaning_hotspots_Activity.class);
                                startActivity(intent);
                            }
                        });
                        dialog.show();
                    }

                    else {
                        keepSelection = true;
                        Intent intent = new Intent(this, Wifi_scaning_hotspots_Activity.class);
                        startActivity(intent);
                    }

                } else {
                    keepSelection = true;
                    Intent intent = new Intent(this, Wifi_scaning_hotspots_Activity.class);
                    startActivity(intent);
                }
            }
            else Toast.makeText(Wifi_select_file_to_send_Activity.this, R.string.please_seleect_one_item_at_lest, Toast.LENGTH_LONG).show();
        }

        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Wifi_select_file_to_send_Activity.this);
            builder.setTitle(getResources().getString(R.string.wairning));
            // The second sentence is wrapped in a font tag so Html.fromHtml shows it in red.
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.the_ongoing_sending_process_is_not_finished) + "\n <font color=\"#ff0000\">" + getResources().getString(R.string.if_you_want_to_stop_sending_operation) + "</font>"));
            builder.setPositiveButton(R.string.cancel, null);
            builder.setNegativeButton(R.string.force_stop, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                    Intent intent = new Intent(Wifi_select_file_to_send_Activity.this, Wifi_server_Service.class);
                    // Stopping the service is what ends the ongoing send.
                    stopService(intent);
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the looper thread started in onCreate so it does not outlive the screen.
        workerThread.quit();
        super.onDestroy();
    }
}
