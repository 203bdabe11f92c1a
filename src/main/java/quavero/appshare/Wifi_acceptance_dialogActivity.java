/*
 * Shows an incoming-transfer prompt, even over the lock screen, and records the answer in two
 * static flags read by another thread. pending turns false once there is an answer, and cancelled
 * says whether it was a refusal. The text comes from the "H_M" extra; the part after the first
 * "items" is read as a list of names split on " , " and shown one per line. Only the finished
 * message is kept when the activity is recreated.
 */
package quavero.appshare;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class Wifi_acceptance_dialogActivity extends AppCompatActivity {
    String message=null;
    final String messageKey="MESSAGE_STRING_KEY";
    volatile static boolean cancelled; //Set as volatile , accessed from multiple threads
    /**
     * True until the user answers; this activity never sets it back to true.
     */
    volatile static boolean pending=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_acceptance_dialog);
        Window window=getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // On recreation the already formatted message is shown as is, so the parsing below runs
        // only on a fresh launch.
        if(savedInstanceState!=null){
            message=savedInstanceState.getString(messageKey);
            if(message!=null){
                ((TextView)findViewById(R.id.message_textView2)).setText(message);
            }
        }
        else{
            message=getIntent().getStringExtra("H_M");
            if(message!=null){
                String files_display=null;
                if(message.contains("items")){
                    //File names follow the word items
                try{
                    // Uses the first "items". For "Send 2 items: a , b", files_display becomes ":
                    // a , b", then "a , b" once the leading ": " is stripped, and message is cut
                    // to "Send 2 items".
                    files_display=message.substring(message.indexOf("items")+"items".length());
                    if(files_display.startsWith(": ")){
                    files_display=files_display.substring(2);
                       }
                    message=message.substring(0,message.indexOf("items")+"items".length());
                    //message now does not include names, files_display have the names if exists
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                }
            // The incoming message may carry the untranslated greeting, which is swapped for the
            // localized one; the word items is then replaced by the localized file string.
            String translation=getResources().getString(R.string.hello_message_no_translation);
             if(message.contains(translation)){
                 //Translate basic hello message
                 message=message.replace(translation,getResources().getString(R.string.hello_message));
             }
             if(message.contains("items")){
                 //Translate the word items
                 message =message.replace("items",getResources().getString(R.string.file));
             }
                if(files_display!=null){
                    //Display a list of names
                    if(files_display.contains(" , ")){
                    // For "a , b" the names are "a" and "b", which appends ": \n-a\n- b". Entries
                    // starting with ten dashes are skipped, and if the first entry is skipped the
                    // colon is never added.
                    String[] names=files_display.split(" , ");
                    StringBuilder b = new StringBuilder();

                    for (int i = 0; i < names.length; i++) {
                        if(names[i].startsWith("----------")){
                            //Skip separator entries
                            continue;
                        }
                        else {
                            if (i == 0) {
                                b.append(":").append(" \n-").append(names[i]);
                            }
                            else {
                                b.append("\n- ").append(names[i]);
                            }
                        }
                    }
                    message = message+ b.toString();
                    }
                    else{
                        // A single name with no separator is appended as one line; an empty
                        // remainder adds nothing.
                        if(files_display.length()>0){
                        message += (": \n- "+files_display);
                        }
                    }
                }
                ((TextView)findViewById(R.id.message_textView2)).setText(message);
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(message!=null) {
            //After rotation show same message
            outState.putString(messageKey,message);
        }
    }

    @Override
    public void onBackPressed(){
        //Canceled
        cancelled=true;
        // cancelled is written before pending is cleared, so a thread waiting for pending to
        // become false reads the matching answer.
        pending=false;
       super.onBackPressed();
    }
    public void on_cancel(View view) {
        cancelled=true;
        pending=false;
        finish();
    }

    public void on_accept(View view) {
        // Accept path, with the same order of writes as cancel: the answer first, then pending.
        cancelled=false;
        pending=false;
        finish();
    }
}
