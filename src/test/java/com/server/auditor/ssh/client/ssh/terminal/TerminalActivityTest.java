/*
 * Drives the terminal screen's extra key panel under Robolectric and checks what each touch sends
 * to the session, read back from the terminal output view. Every test starts with open(), which
 * launches the navigation activity, stores a host and builds the terminal activity from the intent
 * TerminalActivity.start fires. Key rows come from shortcut rows stored before open(), or from a
 * default set when none are stored. Key state, popup grids and popup position are read back from
 * views, from the latest popup window and from its layout params. Each touch is followed by a 100
 * ms idle of the main looper, so posted work has run before the next assertion.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.FingerprintGestureController;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView.KeyState;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView.KeyTextViewBase;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.FingerprintGestureEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TerminalActivityTest {

    @Test
    public void showsDefaultRowsThenStoredRowsByOrder() {
        // With nothing stored, the default rows show. rows() joins keys with spaces and rows with
        // a bar, so a bar in this text can also be a key's own label.
        assertEquals("Esc Ctrl Alt Tab|Fn \u2195 PgUp PgDn|| - / ~", rows(open()));
        // Stored rows take the place of the defaults once the activity is opened again.
        store(new String[]{"c", "Ctrl", "Down", null}, 2);
        store(new String[]{"a", "b", "Fn", "Arrows"}, 1);
        // The order-1 row comes first although it was stored second. The null slot leaves the
        // second row with three keys, and the names Arrows and Down show as arrow glyphs.
        assertEquals("a b Fn \u2195|c Ctrl \u2193", rows(open()));
    }

    @Test
    public void pressedKeysAndModifiersReachTheSession() {
        store(new String[]{"c", "Ctrl", "Alt", "Esc"}, 1);
        TerminalActivity activity = open();
        // A held key shows pressed until the finger lifts.
        touch(key(activity, "c"), MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(key(activity, "c").isPressed());
        touch(key(activity, "c"), MotionEvent.ACTION_UP, 1, 1);
        assertFalse(key(activity, "c").isPressed());
        // One tap arms Ctrl for the next key only: it goes Active, and the following c sends ^C
        // and returns Ctrl to Initial.
        tap(key(activity, "Ctrl"));
        assertEquals(KeyState.Active, key(activity, "Ctrl").getKeyState());
        tap(key(activity, "c"));
        assertEquals(KeyState.Initial, key(activity, "Ctrl").getKeyState());
        // Two taps lock Ctrl, which stays Locked after a key and keeps applying to each later key.
        tap(key(activity, "Ctrl"));
        tap(key(activity, "Ctrl"));
        tap(key(activity, "c"));
        assertEquals(KeyState.Locked, key(activity, "Ctrl").getKeyState());
        tap(key(activity, "Alt"));
        tap(key(activity, "c"));
        tap(key(activity, "Esc"));
        // Traced: plain c, then Active Ctrl with c as ^C, Locked Ctrl with c as ^C, Alt with
        // locked Ctrl on c as ^[^C, and Esc as ^[.
        assertEquals("c^C^C^[^C^[", output(activity));
    }

    @Test
    public void functionKeysPopupSendsF5InDarkColours() {
        // The theme is stored before open(), so the panel is built with dark key colours from the
        // start.
        AppCacheStore.getInstance().getPreferences().edit().putString("terminal_style_setting", "Material Dark").apply();
        TerminalActivity activity = open();
        int dark = RuntimeEnvironment.getApplication().getColor(R.color.additional_keyboard_btn_text_color_dark);
        assertEquals(dark, key(activity, "Esc").getCurrentTextColor());
        tap(key(activity, "Fn"));
        assertEquals(KeyState.Active, key(activity, "Fn").getKeyState());
        // The popup is the latest popup window the application has shown, so the Fn tap must have
        // opened it.
        GridView grid = popup().getContentView().findViewById(R.id.additional_keys_grid);
        assertEquals(6, grid.getNumColumns());
        // Twelve keys in six columns make the grid two rows deep.
        assertEquals(12, grid.getAdapter().getCount());
        assertEquals(dark, ((TextView) grid.getChildAt(0)).getCurrentTextColor());
        // The fifth key, at index 4, sends the xterm F5 sequence ESC [ 1 5 ~, with ESC shown as
        // ^[.
        tap(grid.getChildAt(4));
        assertEquals("^[[15~", output(activity));
        // A second Fn tap closes the popup and puts Fn back to Initial.
        tap(key(activity, "Fn"));
        assertFalse(popup().isShowing());
        assertEquals(KeyState.Initial, key(activity, "Fn").getKeyState());
    }

    @Test
    public void arrowKeysPopupReopensWhereItWasDragged() {
        TerminalActivity activity = open();
        tap(key(activity, "Arrows"));
        // Read right after opening, before any drag, this is the anchored place that the later
        // checks compare against.
        int[] anchored = position();
        GridView grid = popup().getContentView().findViewById(R.id.additional_keys_grid);
        // Grid child 1 sends the cursor-up sequence.
        tap(grid.getChildAt(1));
        assertEquals("^[[A", output(activity));
        // The finger holds (5, 100) of the grid, below the keys, and moves by (+60, -40): so does the popup.
        int x = anchored[0] + grid.getLeft() + 5;
        int y = anchored[1] + grid.getTop() + 100;
        touchOnScreen(grid, MotionEvent.ACTION_DOWN, x, y);
        touchOnScreen(grid, MotionEvent.ACTION_MOVE, x + 60, y - 40);
        touchOnScreen(grid, MotionEvent.ACTION_UP, x + 60, y - 40);
        // Closing and reopening reads the stored drag offset back, so the new window lands 60 to
        // the right and 40 up from the anchor.
        tap(key(activity, "Arrows"));
        tap(key(activity, "Arrows"));
        assertEquals(anchored[0] + 60, position()[0]);
        assertEquals(anchored[1] - 40, position()[1]);
        // (0, 0) is never dragged: back to the anchor.
        AppCacheStore.getInstance().getPreferences().edit().putInt("arrow_keys_x_position_popup", 0)
                .putInt("arrow_keys_y_position_popup", 0).apply();
        tap(key(activity, "Arrows"));
        tap(key(activity, "Arrows"));
        assertEquals(anchored[0], position()[0]);
        assertEquals(anchored[1], position()[1]);
    }

    @Test
    public void fingerprintSwipeSendsArrowKey() {
        TerminalActivity activity = open();
        // Fingerprint swipes arrive as events on the app's EventBus. Left and down give the
        // cursor-left and cursor-down sequences.
        EventBus.getInstance().post(new FingerprintGestureEvent(FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_LEFT));
        EventBus.getInstance().post(new FingerprintGestureEvent(FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN));
        assertEquals("^[[D^[[B", output(activity));
    }

    /**
     * Builds the launcher, stores a host named web and lets TerminalActivity.start fire its
     * intent. Robolectric only records that intent, so it is taken back and used to build the
     * terminal activity. The looper is then idled for work posted during setup.
     */
    private static TerminalActivity open() {
        SshNavigationDrawerActivity launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        long hostId = AppCacheStore.getInstance().getHostDBAdapter().add(new HostDBModel("web", "localhost", null, null, null));
        TerminalActivity.start(launcher, hostId);
        Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Stores one shortcut row. The order value decides where the row shows among stored rows,
     * lowest first.
     */
    private static void store(String[] shortcuts, double order) {
        AppCacheStore.getInstance().getShortcutsTrainDBAdapter().add(new ShortcutsTrainDBModel(shortcuts, order));
    }

    /**
     * Advances the paused main looper's clock by 100 ms and runs each task due by then, including
     * delayed posts within that time.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Joins the panel as text, keys in a row by spaces and rows by a bar: for example, a row with
     * a and b and a row with c give a b|c.
     */
    private static String rows(TerminalActivity activity) {
        ViewGroup panel = activity.findViewById(R.id.additional_keys_panel);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < panel.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) panel.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                rows.append(j == 0 ? (i == 0 ? "" : "|") : " ").append(((TextView) row.getChildAt(j)).getText());
            }
        }
        return rows.toString();
    }

    /**
     * Matches on content description, not shown text, so a key can be found by a name that differs
     * from its label. findViewsWithText matches case-insensitive substrings, so the first hit in
     * layout order is taken.
     */
    private static KeyTextViewBase key(TerminalActivity activity, String key) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.additional_keys_panel).findViewsWithText(found, key, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (KeyTextViewBase) found.get(0);
    }

    /**
     * A press and a release at (1, 1) inside the view, each dispatched and idled separately.
     */
    private static void tap(View key) {
        touch(key, MotionEvent.ACTION_DOWN, 1, 1);
        touch(key, MotionEvent.ACTION_UP, 1, 1);
    }

    /**
     * Coordinates are local to the view, and down time equals event time. The idle lets any
     * handler posted by the touch run before this returns.
     */
    private static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        idle();
    }

    /** A touch at this point of the screen, as the grid gets it at its place in the popup. */
    private static void touchOnScreen(View grid, int action, int rawX, int rawY) {
        long time = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(time, time, action, rawX, rawY, 0);
        // position() is read again at each event, so after the popup has moved, the same screen
        // point maps to a new grid point, as for a real finger on a moving window. The shift turns
        // the screen point into grid-relative getX and getY.
        event.offsetLocation(-(position()[0] + grid.getLeft()), -(position()[1] + grid.getTop()));
        grid.dispatchTouchEvent(event);
        idle();
    }

    private static PopupWindow popup() {
        // Robolectric's record of the last PopupWindow the application showed, so one must have
        // been opened first.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static int[] position() {
        // The popup's on-screen offset is the x and y of its root view's window layout params.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup().getContentView().getRootView().getLayoutParams();
        return new int[]{params.x, params.y};
    }

    private static String output(TerminalActivity activity) {
        // The text of the terminal output view, where keys sent to the session show, with control
        // characters written as caret pairs such as ^C.
        return ((TextView) activity.findViewById(R.id.terminal_output)).getText().toString();
    }
}
