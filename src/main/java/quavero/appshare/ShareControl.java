package quavero.appshare;

import android.widget.Button;

/**
 * A page that shares its current selection and shows the selection size on a button.
 */
public interface ShareControl {
    void performShare();
    void updateShareButton(Button button);
}
