/*
 * Entry screen that sends the user either to receive files through a hotspot or to pick files to
 * send. Receiving has two guards. If the receiving service already runs, a warning offers to
 * force-stop it instead of opening a second session. On Android 8 and later, location must be on
 * before the hotspot screen opens.
 */
package quavero.appshare;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

public class Wifi_startingActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_starting);
    }
    public void on_receive(View v) {
        // Only when the service's running flag is false may a new receive session start.
        if (!Wifi_Client_receivingService.running) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same location check as the hotspot screen; with location off the user is sent to
            // settings and must tap receive again afterwards.
            int mode= Settings.Secure.getInt(getContentResolver(),Settings.Secure.LOCATION_MODE,Settings.Secure.LOCATION_MODE_OFF);
            if (mode==Settings.Secure.LOCATION_MODE_OFF) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getResources().getString(R.string.you_need_to_enable_location));
                builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Wifi_startingActivity.this, R.string.the_application_can_not_open_location, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel,null);
                builder.show();
            }

            else {
                Intent myIntent = new Intent(this, Wifi_start_hotspot_for_receiving_activity.class);
                startActivity(myIntent);
            }
        }
        else {
            // Before Android 8 no location check is made and the hotspot screen opens directly.
            Intent myIntent = new Intent(this, Wifi_start_hotspot_for_receiving_activity.class);
            startActivity(myIntent);
        }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.wairning));
            // Html.fromHtml lets the font tag colour the second message red.
            builder.setMessage(Html.fromHtml(this.getResources().getString(R.string.the_ongoing_receiving_process_is_not_finished)+"\n <font color=\"#ff0000\">"+this.getResources().getString(R.string.if_you_want_to_stop_receiving_operation)+"</font>"));
              // The positive button is the cancel action and only closes the dialog; the force
              // stop sits on the negative button.
              builder.setPositiveButton(R.string.cancel, null);
              builder.setNegativeButton(R.string.force_stop, new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int which) {
                      Intent intent = new Intent(Wifi_startingActivity.this, Wifi_Client_receivingService.class);
                      // Stopping the service ends the ongoing receive, after which a new receive
                      // can be started.
                      stopService(intent);
                  }
              });
              builder.show();
        }
    }
    public void on_send(View v) {
        // Sending goes straight to file selection, with no hotspot or location check here.
        Intent myIntent = new Intent(this, Wifi_select_file_to_send_Activity.class);
        startActivity(myIntent);
    }
}
