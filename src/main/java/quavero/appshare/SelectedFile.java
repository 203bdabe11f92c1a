package quavero.appshare;

import java.io.File;

/**
 * A file to send, with the name shown for it. A null name keeps "unknown.apk".
 */
class SelectedFile {

    File file;
    String displayName = "unknown.apk";
    SelectedFile(File file, String displayName){

        this.file = file;
        if(displayName != null)
            this.displayName = displayName;
    }
}
