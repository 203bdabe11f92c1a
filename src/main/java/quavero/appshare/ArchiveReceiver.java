/*
 * Receives files and folders pushed by a sending device over TCP while this device hosts a Wi-Fi
 * hotspot. run() scans the ARP table for reachable peers, connects to each on a fixed port and
 * keeps the first whose greeting contains the expected text. It then opens an acceptance dialog
 * and waits on static flags shared with Wifi_acceptance_dialogActivity. If the user accepts, it
 * reads a total size, a list of files and an optional folder-entry stream, writing everything
 * under saveDir and posting progress notifications and main-thread toasts. Completion,
 * cancellation and stream errors end with restoreWifiState, which turns the hotspot off and stops
 * the receiving service.
 */
package quavero.appshare;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Runs on its own thread; interrupting it is how a receive is aborted, and the loops and
 * notification calls check the interrupt flag for that reason.
 */
public class ArchiveReceiver extends Thread {

    /**
     * Last computed percentage; it carries across files, so a new file's first notification shows
     * the progress reached so far.
     */
    private int progress = 0;
    /**
     * Time of the last posted notification in System.nanoTime units, used by
     * showProgressNotification to throttle updates.
     */
    private long lastNotifyTime = System.nanoTime();
    /**
     * Refilled from scratch on every findArpPeers call and read only by run on this thread.
     */
    private final ArrayList<TextHolder> peers = new ArrayList<>();
    /**
     * Volatile so another thread reads the current socket; run sets it back to null after closing
     * it in the finally block.
     */
    volatile Socket socket = null;
    volatile DataOutputStream output = null;
    Context context;
    Handler handler;
    private NotificationManager notificationManager;
    private File saveDir;
    /**
     * Set true once a greeting matches; while it stays true the outer loop in run does not start
     * another scan.
     */
    static volatile boolean connected;
    /**
     * The ARP table that lists the devices joined to the hotspot.
     */
    static String arpTable = "/proc/net/arp";

    /**
     * The handler is bound to the main looper so toasts can be shown from this worker thread.
     * Resetting the dialog flags makes the later wait block until the dialog gives a fresh answer.
     */
    ArchiveReceiver(Context service, File dir) {
        context = service;
        saveDir = dir;
        handler = new Handler(context.getMainLooper());
        Wifi_acceptance_dialogActivity.cancelled = false;
        Wifi_acceptance_dialogActivity.pending = true;
    }

    /**
     * With a saved hotspot configuration it disables the hotspot using that configuration, writes
     * it back and clears it so it is not applied twice; otherwise it disables with a blank
     * configuration.
     */
    private void restoreWifiState() {
        try {
            HotspotManager manager = new HotspotManager(context);
            if (Wifi_start_hotspot_for_receiving_activity.hotspotConfig != null) {
                manager.setHotspotEnabled(Wifi_start_hotspot_for_receiving_activity.hotspotConfig, false);
                manager.setHotspotConfig(Wifi_start_hotspot_for_receiving_activity.hotspotConfig);
                Wifi_start_hotspot_for_receiving_activity.hotspotConfig = null;
            } else {
                manager.setHotspotEnabled(new WifiConfiguration(), false);
            }
        } catch (Exception e) {
            // A failure here is only logged, so the service below is still stopped.
            e.printStackTrace();
        }
        Intent intent = new Intent(context, Wifi_Client_receivingService.class);
        context.stopService(intent);
    }

    @Override
    public void run() {
        // Each pass rescans peers and tries every one in order; a successful or cancelled session
        // returns rather than looping again.
        while (!connected) {
            findArpPeers(500);
            // Spins until at least one peer answers or the thread is interrupted; each scan can
            // block up to 500 ms per ARP entry.
            while (peers.size() == 0 && !Thread.currentThread().isInterrupted()) {
                findArpPeers(500);
            }
            // Copies the IPs out first because each findArpPeers call clears and refills the
            // shared list.
            String[] peerIps = new String[peers.size()];
            for (int i = 0; i < peerIps.length; i++) {
                peerIps[i] = peers.get(i).getText();
            }
            for (String ip : peerIps) {
                BufferedInputStream input = null;
                DataInputStream reader = null;
                try {
                    // The sender acts as the server; this side always dials out to each peer on
                    // port 8778.
                    socket = new Socket(ip, 8778);
                    input = new BufferedInputStream(socket.getInputStream());//在循环内建立新连接
                    reader = new DataInputStream(input);
                    // readUTF expects a two-byte length followed by modified UTF-8, so the sender
                    // must write the greeting with writeUTF.
                    String hello_message = reader.readUTF();
                    // A contains check lets the greeting carry extra text; the whole greeting is
                    // passed to the dialog under "H_M".
                    if (hello_message.contains(context.getResources()
                            .getString(R.string.hello_message_no_translation))) {
                        connected = true;
                        String connectedAction = context.getPackageName() + context.getResources()
                                .getString(R.string.ACTION_SERVICE_CONNECTED_TO_SENDING_SERVER);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(connectedAction));
                        Intent dialogIntent = new Intent(context, Wifi_acceptance_dialogActivity.class);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dialogIntent.putExtra("H_M", hello_message);
                        context.startActivity(dialogIntent);
                    } else {
                        // Not a matching sender: close this connection and move on to the next IP
                        // unless interrupted.
                        socket.close();
                        input.close();
                        reader.close();
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        } else {
                            continue;
                        }
                    }

                    // Polls every 50 ms; the dialog clears pending once the user accepts or
                    // refuses.
                    while (Wifi_acceptance_dialogActivity.pending) {//等待接受弹出窗返回操作结果
                        Thread.sleep(50);
                    }
                    BufferedOutputStream output_st = new BufferedOutputStream(socket.getOutputStream());
                    output = new DataOutputStream(output_st);
                    // Put back to true so a later wait blocks again until the next answer.
                    Wifi_acceptance_dialogActivity.pending = true;//restore the state
                    // On refusal the sender is told "cancel", everything is closed and the hotspot
                    // is restored before returning.
                    if (Wifi_acceptance_dialogActivity.cancelled) {//cancel the receiving
                        Wifi_acceptance_dialogActivity.cancelled = false;
                        output.writeUTF("cancel");
                        output.flush();
                        socket.close();
                        input.close();
                        output.close();
                        reader.close();
                        restoreWifiState();
                        return;
                    }
                    byte[] buffer = new byte[8192];
                    try {
                        long receivingSize = reader.readLong();// total length
                        // Bytes between progress updates, five percent of the total rounded down.
                        // Example: 1,000,050 bytes gives 1,000,050 / 100 = 10,000, times 5 =
                        // 50,000. Below 100 bytes the step is 0, so every read qualifies and only
                        // the one-second throttle limits updates.
                        long progressStep = (receivingSize / 100L) * 5;
                        int checks = 0;
                        // Waits up to 600 × 100 ms = 60 s for the next data to arrive, then reads
                        // on in any case.
                        while (checks < 600) {//check it receiving 60s
                            if (reader.available() != 0) {
                                break;
                            }
                            Thread.sleep(100);
                            checks++;
                        }
                        // Each file is sent as a long length, a UTF name, then exactly that many
                        // raw bytes.
                        int count = reader.readInt();
                        File[] files = new File[count];
                        long progressTreshold = 0;
                        long totalBytesReceived = 0;
                        long bytesReceived = 0;

                        for (int i = 0; i < count; i++) {
                            long fileLength = reader.readLong();// file length
                            String fileName = reader.readUTF();// file name
                            String ticker = context.getResources()
                                    .getString(R.string.receiving) + " " + fileName;
                            showProgressNotification(progress, null, ticker, true);
                            // The name is resolved against saveDir and refused if its canonical
                            // path leaves it, for example "../x"; the IOException ends the whole
                            // session through the catch below.
                            files[i] = requireInsideSaveDir(new File(saveDir, fileName));
                            FileOutputStream file_stream;
                            BufferedOutputStream stream;
                            file_stream = new FileOutputStream(files[i]);
                            stream = new BufferedOutputStream(file_stream);
                            try {
                                while (bytesReceived < fileLength) {
                                    // Reads never go past the current file's length, so the next
                                    // header stays in the stream. Raw reads use input directly;
                                    // DataInputStream adds no buffer of its own, so both readers
                                    // share one position in the stream.
                                    int len = (int) Math.min(fileLength - bytesReceived, buffer.length);
                                    int r = input.read(buffer, 0, len);
                                    // An end of stream stops this file's loop; the next header
                                    // read will then throw.
                                    if (r == -1) {
                                        break;
                                    }
                                    stream.write(buffer, 0, r);
                                    bytesReceived += r;
                                    totalBytesReceived += r;
                                    progressTreshold += r;
                                    // Example with a 50,000-byte step and a 1,000,050-byte total:
                                    // after 50,000 bytes, progress = 50,000 × 100 / 1,000,050 = 4.
                                    if (progressTreshold >= progressStep) {
                                        progress = (int) (totalBytesReceived * 100 / receivingSize);
                                        // The 100 % notification is kept for the finishing step
                                        // after everything is read.
                                        if (progress < 100) {
                                            showProgressNotification(progress, null, ticker, false);
                                        }
                                        progressTreshold = 0;
                                    }
                                }
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                            // The per-file counter restarts; totalBytesReceived and
                            // progressTreshold keep running across files and folder entries.
                            bytesReceived = 0;
                            String toast = fileName + " " + context.getResources().getString(R.string.receiveed);
                            showShortToast(toast);
                        }

                        // After the plain files, an "OK" marker introduces the folder section; any
                        // other string skips it.
                        if (reader.readUTF().equals("OK")) {
                            //folder handleing
                            long entryLength = reader.readLong();
                            // Holds the top-level folder ("/name") of the current entries; when an
                            // entry falls outside it, a toast reports that folder as done.
                            String parent = null;
                            while (true) {
                                if (entryLength != -11) {// -11 ends the folder entries
                                    String entryName = reader.readUTF();
                                    // Example: entries "/photos/a.jpg", "/photos/b/c.jpg",
                                    // "/docs/x" set parent to "/photos". At "/docs/x" a toast
                                    // reports "photos" and parent becomes "/docs".
                                    if (parent == null || !entryName.startsWith(parent)) {
                                        if (parent != null) {
                                            if (parent.startsWith("/") && parent.length() > 1) {
                                                parent = parent.substring(1);
                                            }
                                            String folderName = parent + " " + context.getResources().getString(R.string.folder) + " " + context.getResources().getString(R.string.receiveed);
                                            showShortToast(folderName);
                                        }
                                        // Entry names without a leading slash leave parent
                                        // unchanged.
                                        if (entryName.startsWith("/")) {
                                            String relativeName = entryName.substring(1);
                                            if (relativeName.contains("/")) {
                                                parent = "/" + relativeName.substring(0, relativeName.indexOf("/"));
                                            } else {
                                                // A single-component name such as "/readme" becomes
                                                // its own parent.
                                                parent = entryName;
                                            }
                                        }
                                    }
                                    //file create
                                    FileOutputStream fileOutputStream;

                                    // The name is appended without a separator, so entries are
                                    // expected to begin with "/".
                                    String filePath = saveDir.getAbsolutePath() + entryName;//实际保存路径
                                    File file = requireInsideSaveDir(new File(filePath));
                                    // Only intermediate directories are created here; the entry
                                    // itself is made below according to its length.
                                    createParentDirs(entryName, saveDir.getAbsolutePath());//创建父目录
                                    // A length of -3 marks a directory entry, so no data bytes
                                    // follow it.
                                    if (entryLength == -3L) {// directory entry
                                        if (!file.exists()) {
                                            file.mkdir(); //创建空目录
                                        }
                                    } else if (entryLength == 0) {// empty file
                                        try {
                                            file.createNewFile();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // The leading slash is removed only for the notification
                                        // text; the file was already resolved above.
                                        if (entryName.startsWith("/")) {
                                            entryName = entryName.substring(1);
                                        }
                                        String ticker = context.getResources().getString(R.string.receiving)
                                                + " " + entryName;
                                        showProgressNotification(progress, null, ticker, true);
                                        fileOutputStream = new FileOutputStream(file);
                                        BufferedOutputStream stream = new BufferedOutputStream(fileOutputStream);
                                        try {
                                            //write file data into folder目录
                                            while (bytesReceived < entryLength) {
                                                int len = (int) Math.min(entryLength - bytesReceived, buffer.length);
                                                int r = input.read(buffer, 0, len);
                                                if (r == -1) {
                                                    break;
                                                }
                                                stream.write(buffer, 0, r);
                                                bytesReceived += r;
                                                totalBytesReceived += r;
                                                progressTreshold += r;
                                                if (progressTreshold >= progressStep) {
                                                    progress = (int) (totalBytesReceived * 100 / receivingSize);
                                                    if (progress < 100) {
                                                        showProgressNotification(progress, null, ticker, false);
                                                    }
                                                    progressTreshold = 0;
                                                }

                                            }
                                            stream.flush();
                                        } finally {
                                            stream.close();
                                        }
                                    }
                                    bytesReceived = 0;
                                    // The next header is either another entry length or the -11
                                    // terminator checked at the top of the loop.
                                    entryLength = reader.readLong();
                                } else {
                                    // The last folder is reported once its entries end.
                                    if (parent != null) {
                                        // substring(1) removes the leading slash, matching the
                                        // toast text built for earlier folders.
                                        showShortToast(parent.substring(1) + " " + context.getResources().getString(R.string.folder) + " " + context.getResources().getString(R.string.receiveed));
                                    }
                                    break;
                                }
                            }
                        }

                    } catch (IOException ie) {
                        // An interrupt, such as a force-stop from the notification, shows a cancel
                        // toast; any other stream error shows a generic error and its message.
                        if (Thread.currentThread().isInterrupted()) {
                            String ticker = context.getResources().getString(R.string.receiving_canceled);
                            showLongToast(ticker);//提示取消接收

                        } else {
                            // Copied to a final local so the anonymous Runnable can capture it.
                            final IOException error = ie;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.receiving_error, Toast.LENGTH_LONG).show();
                                    Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // Both failure cases restore the hotspot, and the return still runs the
                        // finally block, which closes the socket.
                        restoreWifiState();
                        return;//跳出所有循环
                    }
                    String ticker = context.getResources().getString(R.string.finishing);
                    // Sent with now set to true so the final state bypasses the one-second
                    // throttle.
                    showProgressNotification(100, null, ticker, true);
                    //send the result to host
                    try {
                        // "end" reports success to the sender; if it fails the error is only
                        // logged and completion is still announced.
                        output.writeUTF("end");
                        output.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        input.close();
                        input = null;
                        output_st.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ticker = context.getResources()
                            .getString(R.string.receiving_completed);
                    showLongToast(ticker);
                    restoreWifiState();
                    return;
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                } finally {
                    // Also runs after the returns above, so the socket is closed on every path out
                    // of the try block.
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }
                // After an interrupt, no further peers or rescans are tried.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }


    }


    /**
     * With now true it always posts; otherwise it posts only if more than a second has passed
     * since the last post. Notification id 7 is reused, so each post replaces the previous one,
     * and tapping it opens the force-stop dialog. Nothing is posted while the thread is
     * interrupted, so no progress appears after a cancel.
     */
    private void showProgressNotification(int progress, String ticker, String contentText, boolean now) {
        long currentTime = System.nanoTime();
        if (now) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(context.getResources().getString(R.string.app_title));
            mBuilder.setOngoing(true);
            if (ticker != null) {
                mBuilder.setTicker(ticker);
            }
            mBuilder.setContentText(contentText);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setSmallIcon(R.drawable.ic_receiving);
            Intent intent = new Intent();
            intent.setClass(context, Wifi_force_stop_receiving_dialog_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setProgress(100, progress, false);
            if (!Thread.currentThread().isInterrupted()) {
                notificationManager.notify(7, mBuilder.build());
            }
            // Updated even when the post was skipped for an interrupt, which still restarts the
            // throttle window.
            lastNotifyTime = System.nanoTime();
        } else {
            // At most one progress update a second; both times are in nanoseconds.
            if ((currentTime - lastNotifyTime) > 1000000000L) {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                }

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setContentTitle(context.getResources().getString(R.string.app_title));
                mBuilder.setOngoing(true);
                if (ticker != null) {
                    mBuilder.setTicker(ticker);
                }
                mBuilder.setContentText(contentText);
                mBuilder.setWhen(System.currentTimeMillis());
                mBuilder.setSmallIcon(R.drawable.ic_receiving);
                Intent intent = new Intent();
                intent.setClass(context, Wifi_force_stop_receiving_dialog_Activity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setProgress(100, progress, false);
                if (!Thread.currentThread().isInterrupted()) {
                    notificationManager.notify(7, mBuilder.build());
                }
                lastNotifyTime = System.nanoTime();
            }
        }

    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. Adding the separator
     * stops a sibling such as "/save2" from passing as inside "/save". The folder itself is
     * accepted. The same File is returned unchanged.
     */
    private File requireInsideSaveDir(File file) throws IOException {
        String base = saveDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("File name outside of receiving folder: " + file.getPath());
        }
        return file;
    }

    /**
     * Example: "/a/b/c.txt" under "/sd" creates "/sd/a" and then "/sd/a/b"; the last component is
     * skipped because it is the entry itself. A name without "/" creates nothing.
     */
    private void createParentDirs(String fileName, String path) {
        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }
        if (fileName.contains("/")) {
            String[] names = fileName.split("/");
            for (int i = 0; i < names.length; i++) {
                path = path + "/" + names[i];
                File file = new File(path);
                if (!file.exists()) {
                    if (i < names.length - 1) {
                        file.mkdir();
                    }
                }

            }
        }
    }

    /**
     * Each line of /proc/net/arp is split on runs of spaces, with the IP in column 0 and the MAC
     * in column 3. Only entries whose MAC matches the six-pair pattern and that answer isReachable
     * within timeOut ms are kept. The header line fails that pattern. A read error is logged and
     * leaves whatever was collected so far.
     */
    private void findArpPeers(int timeOut) {
        peers.clear();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(arpTable));
            String arpLine;

            String[] arpContents;
            String macAddress;
            String ipAdress;
            while ((arpLine = reader.readLine()) != null) {
                arpContents = arpLine.split(" +");
                if (arpContents.length >= 4) {
                    macAddress = arpContents[3];
                    ipAdress = arpContents[0];
                    if (macAddress.matches("..:..:..:..:..:..")) {
                        if (InetAddress.getByName(ipAdress).isReachable(timeOut)) {
                            peers.add(new TextHolder(ipAdress));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Toasts must be shown from a looper thread, so the call is posted to the main looper rather
     * than made here.
     */
    private void showLongToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Same as showLongToast but with the short duration, used for the per-file and per-folder
     * notices.
     */
    private void showShortToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
