/*
 * Runs a foreground service that accepts one TCP connection on port 8778, sends the receiver a
 * greeting that lists the selected items, and then streams every file as a size and name header
 * followed by its bytes. onCreate takes over the selection lists from
 * Wifi_select_file_to_send_Activity and holds a partial wake lock. onStartCommand posts the
 * ongoing notification and starts a 30-second timeout thread and the server thread. After
 * connecting, the server thread starts a CommandReader that listens for "end" or "cancel" from the
 * receiver. onDestroy closes the sockets, interrupts all three threads, removes the network given
 * by networkId, resets Wi-Fi and releases the wake lock. The shared cancelled flag keeps an
 * intended stop from being reported as a sending error.
 */
package quavero.appshare;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;

public class Wifi_server_Service extends Service {
    /**
     * Set true in onCreate and false in onDestroy; static and volatile so it can be read without
     * an instance and from any thread.
     */
    static volatile boolean running;
    /**
     * Read from the "OLD_WIFI" extra, defaulting to true; when false, onDestroy turns Wi-Fi back
     * on after turning it off.
     */
    boolean oldWifi = true;
    NotificationManager notificationManager;
    PowerManager.WakeLock wakeLock;
    boolean foregroundStarted = false;
    /**
     * Time of the last progress notification, in System.nanoTime units; notifyProgress compares
     * against it to throttle updates.
     */
    long lastNotifyTime = System.nanoTime();
    /**
     * Top-level File items; expandDirectories later removes the directories from this list once
     * their contents are in fileEntries.
     */
    volatile ArrayList<File> files;
    /**
     * Items sent under their displayName; totalSize and sendFiles call file.length() on each, so
     * every entry must carry a non-null file.
     */
    volatile ArrayList<SelectedFile> selectedEntries;
    /**
     * Filled only by collectEntries with the contents of selected directories; an entry with a
     * null file stands for a directory and is sent without data.
     */
    ArrayList<SelectedFile> fileEntries;
    /**
     * Taken from the "N_ID" extra (default -1) and removed from the Wi-Fi configuration in
     * onDestroy.
     */
    int networkId;
    String deviceName;
    Handler handler;
    /**
     * Set by onDestroy or by a "cancel" command; when true, the server thread's IOException
     * handler shows no error toast.
     */
    volatile boolean cancelled = false;
    Thread timeoutThread, serverThread;
    CommandReader commandReader;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Copies and then clears the activity's static selections, so this transfer keeps its own
        // lists while the activity starts from empty ones.
        this.files = new ArrayList<>(Wifi_select_file_to_send_Activity.selectedFiles);
        Wifi_select_file_to_send_Activity.selectedFiles.clear();
        this.selectedEntries = new ArrayList<>(Wifi_select_file_to_send_Activity.selectedItems);
        Wifi_select_file_to_send_Activity.selectedItems.clear();
        // Broadcast locally so that listeners know the selection lists were cleared.
        Intent clearItemsIntent = new Intent(getPackageName() + "cleared");
        LocalBroadcastManager.getInstance(this).sendBroadcast(clearItemsIntent);
        Toast.makeText(this, R.string.connection_success, Toast.LENGTH_SHORT).show();

        this.fileEntries = new ArrayList<>();
        PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running during a long transfer with the screen off;
        // onDestroy releases it.
        wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WIFI_SENDING_SERVICE_WAKELOCK");
        wakeLock.acquire();
        // Name shown to the receiver in the greeting; falls back to Build.MODEL when the
        // preference is unset.
        deviceName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString(getResources().getString(R.string.WIFI_DEVICE_NAME_PREF_KEY), Build.MODEL);
        // Created in onCreate, so it is bound to the main thread's looper; showToast posts through
        // it because the worker threads cannot show toasts themselves.
        handler = new Handler();
    }

    private void showToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(Wifi_server_Service.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    String clientIp;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against repeated start commands rebuilding the foreground notification; id 7 is
        // reused by notifyProgress and showStatusNotification, so they all update this one entry.
        if (!foregroundStarted) {
            networkId = intent.getIntExtra("N_ID", -1);

            oldWifi = intent.getBooleanExtra("OLD_WIFI", oldWifi);

            NotificationCompat.Builder b = new NotificationCompat.Builder(this);

            b.setContentTitle(getResources().getString(R.string.app_title));
            b.setOngoing(true);
            b.setTicker(getResources().getString(R.string.ready_for_sending_data));
            b.setContentText(getResources().getString(R.string.ready_for_sending_data));
            b.setWhen(System.currentTimeMillis());
            b.setSmallIcon(R.drawable.sending);
            // Indeterminate bar until a client connects and byte counts are known.
            b.setProgress(100, 0, true);
            Intent resultIntent = new Intent();
            resultIntent.setClass(this, Wifi_force_stop_sending_dialog_Activity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 101 with FLAG_UPDATE_CURRENT matches the other two builders, so all
            // three notifications open the same force-stop dialog intent.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(this, 101, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            b.setContentIntent(resultPendingIntent);
            startForeground(7, b.build());
            foregroundStarted = true;
        }
        // Only the first start command creates the threads; later ones just return
        // START_NOT_STICKY.
        if (serverThread == null) {
            // Stops the service when no accepted client arrives within 30 s; the server thread
            // interrupts it right after a matching client connects, and an interrupt during the
            // sleep returns silently.
            timeoutThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (!Thread.currentThread().isInterrupted()) {
                        showToast(getResources().getString(R.string.sending_time_out));
                        stopSelf();
                    }
                }
            });
            timeoutThread.start();
            clientIp = intent.getStringExtra("ip");
            serverThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BufferedOutputStream bos = null;
                    DataOutputStream dos = null;
                    BufferedInputStream bis = null;
                    DataInputStream dis = null;

                    try {
                        // Listens on port 8778 on all interfaces; a bind failure goes to the
                        // IOException handler below.
                        serverSocket = new ServerSocket(8778);

                        // accept blocks until a peer connects or onDestroy closes the socket,
                        // which throws; non-matching peers are closed and the loop waits again.
                        do {
                            clientSocket = serverSocket.accept();

                            if (clientIp == null || clientIp.equals("0.0.0.0") || clientIp.equals(clientSocket.getInetAddress().getHostAddress()))
                                break;
                            clientSocket.close();
                        } while (!Thread.currentThread().isInterrupted());
                        timeoutThread.interrupt();
                        bos = new BufferedOutputStream(clientSocket.getOutputStream());
                        dos = new DataOutputStream(bos);
                        // Item count is taken before expandDirectories, so a selected folder
                        // counts as one item in the greeting.
                        int itemCount = files.size() + Wifi_server_Service.this.selectedEntries.size();
                        // With device "Phone", the file "a.jpg" and the folder "Docs", the message
                        // becomes "Phone <hello text> 2 items: a.jpg , Docs <folder text> ,
                        // ----------".
                        String welcomeMsg = deviceName + " " + getResources().getString(R.string.hello_message_no_translation) + " " + Integer.toString(itemCount) + " items";

                        StringBuilder b = new StringBuilder();

                        for (File selectedFile : files) {
                            b.append(selectedFile.getName()).append(selectedFile.isDirectory() ? " " + getResources().getString(R.string.folder) : "").append(" , ");
                        }

                        for (SelectedFile selectedFile : selectedEntries) {
                            b.append(selectedFile.displayName).append(" , ");
                        }
                        welcomeMsg += ": ";
                        welcomeMsg += b.toString() + "----------";
                        // writeUTF throws UTFDataFormatException, an IOException, when the encoded
                        // greeting exceeds 65535 bytes, so a very long item list ends in the error
                        // path.
                        dos.writeUTF(welcomeMsg);
                        dos.flush();
                        bis = new BufferedInputStream(clientSocket.getInputStream());
                        dis = new DataInputStream(bis);
                        // Started before any data is sent, so a "cancel" from the receiver can
                        // stop the service in the middle of a transfer.
                        commandReader = new CommandReader(dis);
                        commandReader.start();
                        showStatusNotification(getResources().getString(R.string.connection_success), getResources().getString(R.string.preparing));
                        // Must run before sendFiles, because totalSize and the directory section
                        // both read fileEntries, and directories must already be removed from
                        // files.
                        expandDirectories(files);
                        sendFiles(files, Wifi_server_Service.this.selectedEntries, bos, dos);
                        // sendFiles returns only after the keep-alive wait, by which time the
                        // reader has usually stopped the service or is blocked on the socket.
                        try {
                            commandReader.interrupt();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        stopSelf();
                    } catch (IOException e) {
                        try {
                            if (commandReader != null && commandReader.isAlive()) {
                                commandReader.interrupt();
                                // Closing the socket ends the reader's blocked read, so the join returns.
                                clientSocket.close();
                                commandReader.join();

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // e is captured by the posted Runnable, so the toast shows the exception
                        // text on the main thread.
                        if (!cancelled) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Wifi_server_Service.this, e.toString(), Toast.LENGTH_LONG).show();
                                    Toast.makeText(Wifi_server_Service.this, R.string.error_sending_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        stopSelf();
                    } finally {
                        try {
                            if (bis != null) bis.close();
                            if (dis != null) dis.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (bos != null) bos.close();
                            if (dos != null) dos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (serverSocket != null) serverSocket.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            serverThread.start();
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Directories are collected in a separate list and removed after the loop, because removing
     * from files inside its for-each would throw ConcurrentModificationException.
     */
    private void expandDirectories(ArrayList<File> files) {
        ArrayList<File> toBeDeleted = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) {
                collectEntries(file);
                toBeDeleted.add(file);
            }
        }
        files.removeAll(toBeDeleted);
    }

    /**
     * Walks the tree level by level: the directories found on one level supply the list for the
     * next, and the loop ends on a level with no directory. Each name is "/" + root name + the
     * path relative to root, so /sdcard/Docs/a/b.txt under root /sdcard/Docs becomes
     * "/Docs/a/b.txt". The root always gets an entry with a null file, and so does every
     * subdirectory whose listFiles is null or empty.
     */
    private void collectEntries(File root) {
        File[] top = root.listFiles();
        ArrayList<File> list = new ArrayList<>();
        // listFiles returns null for an unreadable root; the list then stays empty, and only the
        // root entry is added.
        if (top != null) Collections.addAll(list, top);
        boolean hasDir = true;
        String top_dir_name = "/" + root.getName();
        fileEntries.add(new SelectedFile(null, top_dir_name));
        ArrayList<File> temp = new ArrayList<>();
        while (hasDir) {
            hasDir = false;
            temp.clear();
            for (File file : list) {
                if (file.isDirectory()) {
                    hasDir = true;
                    File[] children = file.listFiles();

                    if (children == null || children.length <= 0)
                        fileEntries.add(new SelectedFile(null, top_dir_name + file.getAbsolutePath().substring(root.getAbsolutePath().length())));
                    else
                        Collections.addAll(temp, file.listFiles());
                } else {
                    // Plain files keep their File so that sendFiles can stream their bytes.
                    fileEntries.add(new SelectedFile(file, top_dir_name + file.getAbsolutePath().substring(root.getAbsolutePath().length())));
                }
            }
            list.clear();
            list.addAll(temp);
        }
    }

    /**
     * Volatile because the server thread assigns the sockets while onDestroy on the main thread
     * closes them.
     */
    volatile ServerSocket serverSocket;
    volatile Socket clientSocket = null;

    /**
     * Writes the total byte count (long) and the item count (int), then a long size, a UTF name
     * and raw bytes for each top-level file and selected entry. It then writes "OK" followed by
     * the fileEntries records and a -11 terminator, or "NO" when there are none. Finally it sends
     * "x" once a second, for up to about 120 seconds, until a write fails.
     */
    private void sendFiles(ArrayList<File> files, ArrayList<SelectedFile> entries, BufferedOutputStream bos, DataOutputStream dos) throws IOException {
        notifyProgress(0);
        long cumulativeSent = 0;
        long notifySteps;
        long lastNotificationSize = 0;
        long currentSent = 0;
        long total = totalSize(files, entries);
        // Roughly 5% of the total: total 1,000,000 gives 10,000 * 5 = 50,000 bytes between
        // updates; a total below 100 gives 0, so every read triggers an update.
        notifySteps = total / 100 * 5;
        int numberOfSelectedFiles = files.size() + entries.size();
        byte[] buffer = new byte[8192];
        dos.writeLong(total);
        dos.writeInt(numberOfSelectedFiles);
        for (File file : files) {
            // The size header is read before streaming, and the receiver relies on it to know
            // where this file's bytes end.
            long fileSize = file.length();
            String filename = file.getName();
            dos.writeLong(fileSize);
            dos.writeUTF(filename);
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            try {
                while ((currentSent = bis.read(buffer)) != -1) {
                    // The cast is exact because a read returns at most the 8192-byte buffer
                    // length.
                    bos.write(buffer, 0, (int) currentSent);
                    cumulativeSent += currentSent;
                    lastNotificationSize += currentSent;

                    if (lastNotificationSize >= (notifySteps)) {
                        // With 250,000 of 1,000,000 bytes sent, this gives 25; values that reach
                        // 100 are held back, so 100 is posted only once all data is written.
                        int progress = (int) (100 * cumulativeSent / total);
                        if (progress < 100) notifyProgress(progress);
                        lastNotificationSize = 0;
                    }

                }
            } finally {
                bis.close();
            }
        }
        for (SelectedFile selectedFile : entries) {
            long fileSize = selectedFile.file.length();
            String filename = selectedFile.displayName;
            dos.writeLong(fileSize);
            dos.writeUTF(filename);
            FileInputStream fis = new FileInputStream(selectedFile.file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            try {
                while ((currentSent = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, (int) currentSent);
                    cumulativeSent += currentSent;
                    lastNotificationSize += currentSent;

                    if (lastNotificationSize >= (notifySteps)) {
                        int progress = (int) (100 * cumulativeSent / total);
                        if (progress < 100) notifyProgress(progress);
                        lastNotificationSize = 0;
                    }

                }
            } finally {
                bis.close();
            }
        }
        // "OK" or "NO" tells the receiver whether a directory section follows.
        if (fileEntries.size() > 0) {
            dos.writeUTF("OK");
            for (SelectedFile selectedFile : fileEntries) {
                if (selectedFile.file != null) {
                    // Same size, name and data layout as the top-level files, with the name
                    // holding the relative path built by collectEntries.
                    dos.writeLong(selectedFile.file.length());
                    dos.writeUTF(selectedFile.displayName);
                    FileInputStream fis = new FileInputStream(selectedFile.file);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    try {
                        while ((currentSent = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, (int) currentSent);
                            cumulativeSent += currentSent;
                            lastNotificationSize += currentSent;

                            if (lastNotificationSize >= (notifySteps)) {
                                int progress = (int) (100 * cumulativeSent / total);
                                if (progress < 100) notifyProgress(progress);
                                lastNotificationSize = 0;
                            }

                        }
                    } finally {
                        bis.close();
                    }
                } else {
                    // empty directory entry
                    dos.writeLong(-3L);
                    dos.writeUTF(selectedFile.displayName);
                }
            }
            // -11 ends the directory section; like -3, it cannot be mistaken for a file length,
            // which is never negative.
            dos.writeLong(-11L);
        } else {
            dos.writeUTF("NO");
        }


        dos.flush();
        bos.flush();
        notifyProgress(100);
        // Counts elapsed seconds of the keep-alive loop; an interrupted sleep still counts as one
        // pass.
        int timewaited = 0;

        // keep the connection alive until the receiver disconnects or the wait runs out
        while (timewaited < 120) {
            try {
                Thread.sleep(1000);
                try {
                    dos.writeUTF("x");
                    dos.flush();
                } catch (Exception ex) {
                    break;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            timewaited++;
        }
        try {
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service; it can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        // A stop of the service is meant, so the closed sockets report no error.
        cancelled = true;
        try {
            // serverSocket or clientSocket may still be null if the service stops before they
            // exist; the resulting NullPointerException is caught and printed.
            serverSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            clientSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Interrupt alone does not end a blocked readUTF; the socket closed above is what makes
        // the read throw.
        if (commandReader != null && commandReader.isAlive()) {
            try {
                commandReader.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (timeoutThread != null && timeoutThread.isAlive()) {
            try {
                timeoutThread.interrupt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (serverThread != null && serverThread.isAlive()) {
            try {
                serverThread.interrupt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Disconnects, removes the network given by networkId, saves the change and turns Wi-Fi
        // off; it is turned back on only when OLD_WIFI was false.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiManager.disconnect();
        wifiManager.removeNetwork(networkId);
        wifiManager.saveConfiguration();
        wifiManager.setWifiEnabled(false);

        if (!oldWifi)
            wifiManager.setWifiEnabled(true);
        running = false;
        foregroundStarted = false;
        // Pairs with the acquire in onCreate; the lock is not reference-counted by any other code
        // here, so it is released once.
        wakeLock.release();
        super.onDestroy();
        Toast.makeText(Wifi_server_Service.this, getResources().getString(R.string.sending_service_ended), Toast.LENGTH_LONG).show();

    }


    /**
     * Sums the top-level files, the selected entries and the non-null fileEntries; it must run
     * after expandDirectories so that directory Files are not counted with their own length.
     */
    private long totalSize(ArrayList<File> files, ArrayList<SelectedFile> selectedFiles) {
        long result = 0;
        for (File file : files) {
            result += file.length();
        }
        for (SelectedFile selectedFile : selectedFiles) {
            result += selectedFile.file.length();
        }
        for (SelectedFile selectedFile : fileEntries)
            if (selectedFile.file != null)
                result += selectedFile.file.length();
        return result;
    }


    /**
     * Posts a determinate bar only when enough time has passed since lastNotifyTime, which is
     * updated even when the notify is skipped; nothing is posted while the calling thread is
     * interrupted.
     */
    private void notifyProgress(int percent) {
        long time = System.nanoTime();
        if ((time - lastNotifyTime) > 2 * 1000) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            NotificationCompat.Builder b = new NotificationCompat.Builder(this);
            b.setContentTitle(getResources().getString(R.string.app_title));
            b.setOngoing(true);
            b.setTicker(getResources().getString(R.string.ready_for_sending_data));
            b.setContentText(getResources().getString(R.string.sending));
            b.setWhen(System.currentTimeMillis());
            b.setSmallIcon(R.drawable.sending);
            Intent resultIntent = new Intent();
            resultIntent.setClass(this, Wifi_force_stop_sending_dialog_Activity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(this, 101, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            b.setContentIntent(resultPendingIntent);
            b.setProgress(100, percent, false);
            if (!Thread.currentThread().isInterrupted())
                notificationManager.notify(7, b.build());
            lastNotifyTime = time;
        }
    }

    /**
     * Replaces notification 7 with the given title and text and an indeterminate bar; unlike
     * notifyProgress, it has no time throttle.
     */
    private void showStatusNotification(String message, String details) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setContentTitle(message);
        b.setOngoing(true);
        b.setTicker(message);
        b.setContentText(details);
        b.setWhen(System.currentTimeMillis());
        b.setSmallIcon(R.drawable.sending);
        Intent resultIntent = new Intent();
        resultIntent.setClass(this, Wifi_force_stop_sending_dialog_Activity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 101, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(resultPendingIntent);
        b.setProgress(100, 0, true);
        if (!Thread.currentThread().isInterrupted())
            notificationManager.notify(7, b.build());
    }

    /**
     * Runs alongside the sender and reads UTF commands from the receiver until one ends the
     * service or the thread is interrupted.
     */
    class CommandReader extends Thread {
        DataInputStream dis;

        CommandReader(DataInputStream dis) {
            this.dis = dis;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Strings other than "end" and "cancel" are read and ignored.
                    String msg = dis.readUTF();
                    if (msg.equals("end")) {
                        showToast(getResources().getString(R.string.sending_completed));
                        stopSelf();
                        return;
                    } else if (msg.equals("cancel")) {
                        // Set before stopSelf so that the server thread's failing writes are not
                        // reported as an error.
                        cancelled = true;
                        showToast(getResources().getString(R.string.the_receiving_device_has_cancel_receiving));
                        stopSelf();
                        return;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Checked after every read, whether it succeeded or failed, so an interrupt
                // followed by a socket close ends the loop.
                if (Thread.currentThread().isInterrupted()) return;
            }

        }
    }
}
