/*
 * Finds views by the text they contain, presses them and reads visible text, all through
 * depth-first walks of the view tree, and lets time pass by idling the main looper.
 */
package cn.bratalin.tinyant;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.shadows.ShadowLooper;

/** Test helpers: find and press views by their text, read what a window shows, let time pass. */
final class Ui {
    static TextView find(View root, String text) {
        TextView button = find(root, text, true);
        // A Button containing the text wins over any plain TextView, even one earlier in the tree.
        return button != null ? button : find(root, text, false);
    }

    static TextView find(View root, String text, boolean buttons) {
        // Matching is by containment, so a short label also matches longer texts that include it;
        // the first match in child order wins.
        if (root instanceof TextView && (!buttons || root instanceof android.widget.Button) && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text, buttons);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View root, String text) {
        TextView view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text + " in:\n" + texts(root));
        view.performClick();
        // Idling the main looper runs the work the click posted before the caller reads the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // A hidden group also hides all of its descendants.
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) out.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(texts(((ViewGroup) root).getChildAt(i)));
        return out.toString();
    }

    static void run(double seconds) {
        // Steps are 100 ms each and their count rounds up: run(0.25) makes 3 steps, or 0.3 s.
        for (int i = 0; i < seconds * 10; i++) ShadowLooper.idleMainLooper(Duration.ofMillis(100).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
