package quavero.appshare;

import android.widget.Button;

/**
 * Callback contract for share requests, button updates and refresh calls.
 */
public interface ShareCallback {
    void onShareRequested();
    void onButtonsUpdated(Button button, Button sharebutton);
    void onRefresh();
    
}
