package quavero.appshare;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

//Displayed when user clicks on receiving notification while receiving service is running
public class Wifi_force_stop_receiving_dialog_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_force_stop_receiving_dialog_);
    }

    /**
     * Id 7 is the id the receiving service passes to startForeground.
     */
    public void on_force_stop(View view) {
        //Stop the receiving service and remove its notification
        stopService(new Intent(this,Wifi_Client_receivingService.class));
        NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        try{
        manager.cancel(7);
        }catch(Exception e){
        e.printStackTrace();
        }
        finish();
    }

    public void on_cancel(View view) {
        finish();
    }
}
