/*
 * Helpers shared by the Robolectric tests: finding views by text or type, reaching list rows after
 * laying out the window, taps and long presses on rows, and waits. The test thread stands in for
 * the main thread. idleMainLooper runs work posted to it, and waitFor repeats that while polling,
 * because the app's worker threads finish in their own time and post back.
 */
package quavero.appshare;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Test helpers: find what a user sees by its text, and let the app's own threads finish. */
final class Ui {
    private Ui() {
    }

    /** The first view under root whose text is the given text, ignoring case. */
    static <T extends TextView> T withText(View root, String text) {
        return find(root, TextView.class, v -> v.getText().toString().equalsIgnoreCase(text));
    }

    /** The first view under root of that type. */
    static <T extends View> T ofType(View root, Class<T> type) {
        return find(root, type, v -> true);
    }

    /**
     * Searches depth-first in child order, so the first match is the one met first in that walk;
     * returns null when nothing matches. The unchecked cast to T relies on the caller's type.
     */
    private static <T extends View, V extends View> T find(View root, Class<V> type, Predicate<V> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            @SuppressWarnings("unchecked") T found = (T) root;
            return found;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays out the window that holds the view as the screen does, at a phone's size (robolectric.properties). */
    static void layOut(View view) {
        // Runs pending main-thread work first, so adapters and views posted since the last check
        // are in place before measuring.
        ShadowLooper.idleMainLooper();
        View window = view.getRootView();
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        // Measures the whole root window rather than the view alone, so the list gets its
        // on-screen size and creates its visible rows.
        window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, screen.widthPixels, screen.heightPixels);
    }

    /** The row a user sees at that position, as the activity's window lays it out. */
    static View row(ListView list, int position) {
        layOut(list);
        // Child indexes count from the first visible position, so a row scrolled out of view gives
        // null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A tap on a row. */
    static void click(ListView list, int position) {
        // performItemClick calls the list's item click listener without touch events, and the idle
        // step then runs what it posted.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /** A long press on a row: a finger held on it past the long-press time, then lifted. */
    static void longClick(ListView list, int position) {
        View row = row(list, position);
        // The touch point is the row's center, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper past the tap timeout plus the long-press timeout, with 100 ms to
        // spare, fires the pending long press before the finger lifts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100,
                TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Sets a boolean setting under the key that the string resource names. */
    static void setPref(int key, boolean value) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the app sees the value on its next read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    /** Runs what waits on the main looper. */
    static void waitForIdle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, while the app's worker threads run. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(10000, condition);
    }

    static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
        // Uses a wall-clock deadline because worker threads run in real time. A condition that
        // throws ends the wait with that exception.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Sleeps 20 ms between polls so worker threads can progress.
            Thread.sleep(20);
        }
    }
}
