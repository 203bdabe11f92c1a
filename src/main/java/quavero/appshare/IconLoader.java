/*
 * Loads one app icon off the main thread and hands it to an ImageView through the given handler.
 * With an ApplicationInfo it checks the view's tag against the package name. Without one it reads
 * the APK archive at apkPath and checks the tag against that path. The tag is checked before the
 * costly load and again on the handler's thread before setting the icon, so a view reused for
 * another row keeps its new content.
 */
package quavero.appshare;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

public class IconLoader implements Runnable {

    private Handler handler;
    private PackageManager packageManager;
    ImageView imageView;
    private String apkPath;
    private ApplicationInfo appInfo;

    IconLoader(Handler handler, final ImageView imageView, String apkPath, PackageManager packageManager, ApplicationInfo appInfo) {
        this.handler = handler;
        this.packageManager = packageManager;
        this.imageView = imageView;
        this.apkPath = apkPath;
        this.appInfo = appInfo;
    }

    @Override
    public void run() {
        if (imageView == null) return;

        if (appInfo != null) {
            String imageViewTag = (String) imageView.getTag();
            if (imageViewTag != null && imageViewTag.equals(appInfo.packageName)) {
                final Drawable icon = appInfo.loadIcon(packageManager);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageView != null && ((String) imageView.getTag()).equals(appInfo.packageName))
                            imageView.setImageDrawable(icon);
                    }
                });
            }
        } else {
            String imageViewTag = (String) imageView.getTag();
            if (imageViewTag == null || !imageViewTag.equals(apkPath)) return;
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
            if (packageInfo != null) {
                // Both source paths are set to the archive so loadIcon reads resources from that
                // file. When packageInfo is null, nothing is posted and the view keeps its current
                // image.
                packageInfo.applicationInfo.sourceDir = apkPath;
                packageInfo.applicationInfo.publicSourceDir = apkPath;
                final Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageView != null && ((String) imageView.getTag()).equals(apkPath))
                            imageView.setImageDrawable(icon);
                    }
                });
            }

        }
    }
}
