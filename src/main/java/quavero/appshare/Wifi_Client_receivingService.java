/*
 * Runs the Wi-Fi receiving side as a foreground service. On creation it keeps the CPU awake, makes
 * the destination folder and starts an ArchiveReceiver thread that receives into it.
 * onStartCommand posts a ready notification, and a local broadcast signalling a connected server
 * replaces it with a receiving one under the same id 7. The static running flag is true from
 * onCreate until onDestroy. Stopping the service cancels the transfer, switches off the hotspot
 * recorded by Wifi_start_hotspot_for_receiving_activity and releases the wake lock.
 */
package quavero.appshare;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;

public class Wifi_Client_receivingService extends Service {
Handler handler;
File storageFolder;
/**
 * A partial wake lock held for the whole life of the service: acquired in onCreate and released at
 * the end of onDestroy.
 */
PowerManager.WakeLock wakeLock;
ArchiveReceiver receiverThread;
/**
 * Static and volatile so other components can check from any thread whether a receiving session is
 * active.
 */
volatile static boolean running=false;
//Updates the notification once the sending server has connected
BroadcastReceiver connectedReceiver;
    @Override
    public void onCreate() {
        super.onCreate();
        running=true;
        PowerManager powerManager=(PowerManager)getSystemService(POWER_SERVICE);
        wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"RECEIVING_SERVICE_WAKELOCK");
        wakeLock.acquire();
        // Received files go into this folder under external storage; mkdir makes only this last
        // level of the path.
        storageFolder=new File(Environment.getExternalStorageDirectory(),getResources().getString(R.string.new_wifi_folder));
        if(!storageFolder.exists()){
        storageFolder.mkdir();
        }
       handler = new Handler();
        connectedReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //Sending server have connected ,update notification ui
                NotificationCompat.Builder builder = new NotificationCompat.Builder(Wifi_Client_receivingService.this);
                builder.setContentTitle(getResources().getString(R.string.app_title));
                builder.setOngoing(true);
                builder.setTicker(getResources().getString(R.string.staring_data_receiving));
                builder.setContentText(getResources().getString(R.string.receiving));
                builder.setWhen(System.currentTimeMillis());
                builder.setSmallIcon(R.drawable.ic_receiving);
                builder.setProgress(100,0,true);
                // Tapping opens the force-stop dialog; request code 101 with FLAG_UPDATE_CURRENT
                // targets the same activity as in onStartCommand, so the existing pending intent
                // is updated.
                builder.setContentIntent(PendingIntent.getActivity(Wifi_Client_receivingService.this,101,new Intent(Wifi_Client_receivingService.this,Wifi_force_stop_receiving_dialog_Activity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                // Uses the same id 7 as onStartCommand, so it replaces the ready notification
                // instead of adding a second; the force-stop dialog cancels this id.
                startForeground(7, builder.build());
            }
        };
        try{
            // The action is the package name followed by a resource string, so the sender must
            // build it the same way for this receiver to fire.
            String connectedAction=getPackageName()+getResources().getString(R.string.ACTION_SERVICE_CONNECTED_TO_SENDING_SERVER);
            LocalBroadcastManager.getInstance(this).registerReceiver(connectedReceiver,new IntentFilter(connectedAction));
        }
            catch(Exception e){
            e.printStackTrace();
            }
        // The static connected flag is reset before the new receiver thread starts, so state left
        // from an earlier session is not seen.
        ArchiveReceiver.connected=false;
        receiverThread=new ArchiveReceiver(this,storageFolder);
        receiverThread.start();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Wifi_Client_receivingService.this);
        builder.setContentTitle(getResources().getString(R.string.app_title));
        builder.setOngoing(true);
        builder.setTicker(getResources().getString(R.string.ready_for_receiving));
        builder.setContentText(getResources().getString(R.string.ready_for_receiving));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_receiving);
        builder.setProgress(100,0,true);
        Intent clickIntent=new Intent();
        clickIntent.setClass(this,Wifi_force_stop_receiving_dialog_Activity.class);
        // NEW_TASK is needed because the activity is launched from a service context, not from an
        // activity.
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(Wifi_Client_receivingService.this,101,clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        startForeground(7, builder.build());
        // START_NOT_STICKY means a service killed by the system is not restarted, so an
        // interrupted session ends rather than resuming.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
    @Override
    public void onDestroy() {
        //Stop the receiving thread
        receiverThread.interrupt();
        // The main thread may not use the network, so "cancel" is sent and the socket closed on a
        // worker thread, which this waits for before the hotspot goes.
        Thread canceller = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    receiverThread.output.writeUTF("cancel");
                    receiverThread.output.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    receiverThread.socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        canceller.start();
        try {
            canceller.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Cleared after the socket is closed, so no connection is reported once the service is
        // gone.
        ArchiveReceiver.connected=false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectedReceiver);
        running=false;
         try{
                         // On Android O and later the hotspot is held in hotspotReservation and is
                         // released by closing it; earlier versions switch it off through
                         // HotspotManager.
                         if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                             Wifi_start_hotspot_for_receiving_activity.hotspotReservation.close();
                             Wifi_start_hotspot_for_receiving_activity.hotspotReservation = null;
                         }
                     else {
                         HotspotManager manager = new HotspotManager(Wifi_Client_receivingService.this);
                         if (Wifi_start_hotspot_for_receiving_activity.hotspotConfig != null) {
                             manager.setHotspotEnabled(Wifi_start_hotspot_for_receiving_activity.hotspotConfig, false);

                             // The saved config is written back after disabling and then cleared
                             // so it is not restored twice; without a saved config the hotspot is
                             // switched off using an empty WifiConfiguration.
                             manager.setHotspotConfig(Wifi_start_hotspot_for_receiving_activity.hotspotConfig);
                             Wifi_start_hotspot_for_receiving_activity.hotspotConfig = null;
                         } else {
                             manager.setHotspotEnabled(new WifiConfiguration(), false);
                         }
                     }
                     }
                     catch(Exception e){
                     e.printStackTrace();
                     }
            //Release the wake lock
            wakeLock.release();
            super.onDestroy();
            // The toast uses the service context to tell the user that receiving has ended.
            Toast.makeText(this, R.string.receiving_finished, Toast.LENGTH_LONG).show();
    }
}
