/*
 * Confirmation dialog for an active Wi-Fi send: cancel only closes it, while force stop stops
 * Wifi_server_Service, removes notification 7 and closes the dialog.
 */
package quavero.appshare;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class Wifi_force_stop_sending_dialog_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_force_stop_sending_dialog_);
    }

    public void on_cancel(View view) {
        finish();
    }

    public void on_force_stop(View view) {
        //1.Close service
        //2.Close notification
        //3.Close activity
        stopService(new Intent(this,Wifi_server_Service.class));
        NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        try{
        // A failure here is printed so that finish() still runs.
        manager.cancel(7);
        }catch(Exception e){
        e.printStackTrace();
        }
        finish();
    }
}
