package quavero.appshare;

import android.widget.Button;

/**
 * Callback contract for backup and share requests and button updates.
 */
public interface ShareCallback {
    void onBackupRequested();
    void onButtonsUpdated(Button shareButton, Button backupButton);
    void onShareRequested();
    
}
