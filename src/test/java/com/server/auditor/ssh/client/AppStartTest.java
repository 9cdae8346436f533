/*
 * Robolectric tests of app-wide behaviour. They cover analytics on return to the foreground, the
 * device-credential lock, fingerprint gestures posted to the event bus, hotkey matching against a
 * stored setting, search highlighting, and undoing a theme overlay. Each test first writes the
 * preferences held by AppCacheStore that the code under test reads, then drives an activity,
 * service or helper and checks the visible result.
 */
package com.server.auditor.ssh.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.FingerprintGestureController;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.pincode.PinCodeController;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.FingerprintGestureEvent;
import com.server.auditor.ssh.client.utils.FingerprintGesturesService;
import com.server.auditor.ssh.client.utils.HotkeyMatcher;
import com.server.auditor.ssh.client.utils.SearchHighlighter;
import com.server.auditor.ssh.client.utils.ThemeUtils;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Counts log entries containing "app opened". ShadowLog keeps every entry of the test, so the
     * count is cumulative and includes events from earlier starts.
     */
    private static int appOpenedEvents() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("app opened")) count++;
        }
        return count;
    }

    @Test
    public void appOpenedIsTrackedOnForegroundOnlyWhenAnalyticsAllowed() {
        // Analytics is turned off before the first launch, so that start must log nothing.
        AppCacheStore.getInstance().getPreferences().edit().putBoolean(TermiusStorage.ANALYTICS_ALLOWED, false).commit();
        ActivityController<SshNavigationDrawerActivity> controller =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
        assertFalse(TermiusApplication.isColdStart());
        assertEquals(0, appOpenedEvents());

        // Stopping and starting the controller plays a trip to the background and back. With
        // analytics now allowed, exactly one event appears, which also proves the earlier start
        // logged none.
        controller.pause().stop();
        AppCacheStore.getInstance().getPreferences().edit().putBoolean(TermiusStorage.ANALYTICS_ALLOWED, true).commit();
        controller.start();
        assertEquals(1, appOpenedEvents());
    }

    @Test
    public void lockHoldsUntilTheDeviceCredentialIsConfirmed() {
        Context context = TermiusApplication.getInstance();
        // The device reports a secure lock screen and the lock preference is on, so the app can
        // ask for the device credential.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        AppCacheStore.getInstance().getPreferences().edit().putBoolean(PinCodeController.USE_LOCK_PATTERN, true).commit();
        // A fresh install: the premium features screen is not due yet.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        ActivityController<SshNavigationDrawerActivity> controller =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
        SshNavigationDrawerActivity activity = controller.get();
        // The first start asks for nothing. Only a return from the background brings up the
        // credential screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        controller.pause().stop().restart().resume();
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.getAction());
        // The credential screen sends the app to the background and back: it is not asked again.
        controller.pause().stop().restart().resume();
        // A fresh PinCodeController also starts nothing while the earlier credential request is
        // still open.
        new PinCodeController().onActivityStart(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // An OK result unlocks the app: a later start asks nothing, and the activity keeps
        // running.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        new PinCodeController().onActivityStart(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());

        // Cancelled: the app's screens close, and it stays locked.
        controller.pause().stop().restart().resume();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // A newly built activity asks at once, so the locked state outlives the finished activity.
        // The final OK answers that request.
        SshNavigationDrawerActivity reopened = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        asked = shadowOf(reopened).getNextStartedActivityForResult();
        assertNotNull(asked);
        shadowOf(reopened).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    /**
     * Subscribes to the event bus and records gesture codes in the order they arrive. The method
     * is public because greenrobot EventBus only calls public subscriber methods.
     */
    public static class GestureCollector {
        final List<Integer> gestures = new ArrayList<>();

        @Subscribe
        public void onGesture(FingerprintGestureEvent event) {
            gestures.add(event.gesture);
        }
    }

    @Test
    public void fingerprintGestureIsPostedOnlyWithSettingOnAndLoggedIn() {
        FingerprintGesturesService service = Robolectric.setupService(FingerprintGesturesService.class);
        // onServiceConnected is protected in AccessibilityService, so reflection calls it the way
        // the system would when binding the service.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        FingerprintGestureController gestureController = service.getFingerprintGestureController();
        GestureCollector collector = new GestureCollector();
        EventBus.getInstance().register(collector);
        String key = service.getString(R.string.settings_key_fingerprint_enable);
        try {
            AppCacheStore.getInstance().getPreferences().edit().putBoolean(key, true).commit();
            sendGesture(gestureController, FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP);
            // The setting is on but nobody is logged in, so the swipe is not posted.
            assertTrue(collector.gestures.isEmpty());

            AppCacheStore.getInstance().getPreferences().edit().putBoolean(AppSession.LOGGED_IN, true).commit();
            sendGesture(gestureController, FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN);
            AppCacheStore.getInstance().getPreferences().edit().putBoolean(key, false).commit();
            sendGesture(gestureController, FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_LEFT);
            // Only the swipe sent while both the setting and the login were on reaches the
            // collector. The swipe sent after the setting was turned off is dropped.
            assertEquals(List.of(FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN), collector.gestures);
        } finally {
            // Unregistering in finally keeps the collector off the shared bus even when an
            // assertion fails.
            EventBus.getInstance().unregister(collector);
        }
    }

    /**
     * Calls the controller's onGesture through reflection, then idles the main looper. Any posting
     * queued there has then run before the caller asserts.
     */
    private static void sendGesture(FingerprintGestureController controller, int gesture) {
        ReflectionHelpers.callInstanceMethod(controller, "onGesture",
                ReflectionHelpers.ClassParameter.from(int.class, gesture));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void hotkeyFollowsTheIndexOfTheStoredValue() {
        Context context = TermiusApplication.getInstance();
        String key = context.getString(R.string.settings_key_hotkeys_settings);
        // The KeyEvent arguments are down time 0, event time 0, key-down, the T key, repeat 0,
        // then the meta state under test.
        KeyEvent ctrl = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T, 0, KeyEvent.META_CTRL_ON);
        KeyEvent ctrlShift = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        KeyEvent ctrlAlt = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON);
        String[] values = context.getResources().getStringArray(R.array.terminal_hotkeys_setting_value);

        // With no stored setting, Ctrl+T matches nothing.
        assertFalse(HotkeyMatcher.isHotkeyPressed(ctrl));
        AppCacheStore.getInstance().getPreferences().edit().putString(key, values[1]).commit();
        assertTrue(HotkeyMatcher.isHotkeyPressed(ctrl));
        // Matching is exact: with the Ctrl setting (values[1]), Ctrl+Shift+T and Ctrl+Alt+T do not
        // match.
        assertFalse(HotkeyMatcher.isHotkeyPressed(ctrlShift));
        assertFalse(HotkeyMatcher.isHotkeyPressed(ctrlAlt));
        AppCacheStore.getInstance().getPreferences().edit().putString(key, values[2]).commit();
        assertTrue(HotkeyMatcher.isHotkeyPressed(ctrlShift));
        assertFalse(HotkeyMatcher.isHotkeyPressed(ctrl));
        // A value missing from the array matches nothing, not even a combination that matched
        // before.
        AppCacheStore.getInstance().getPreferences().edit().putString(key, "unknown").commit();
        assertFalse(HotkeyMatcher.isHotkeyPressed(ctrlShift));
    }

    @Test
    public void highlightingIsLiteralAndIgnoresCase() {
        // The empty term adds no span. "A.B" matches "a.b" at 0–3 but not "axb", so the dot is
        // taken literally. "host" matches "Host" at 8–12 despite the case difference. That gives
        // the two spans checked below.
        SpannableStringBuilder text = SearchHighlighter.highlight(new String[]{"A.B", "", "host"}, "a.b axb Host");
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(3, text.getSpanEnd(spans[0]));
        assertEquals(8, text.getSpanStart(spans[1]));
        assertEquals(ContextCompat.getColor(TermiusApplication.getInstance(), R.color.accent), spans[0].getForegroundColor());
    }

    @Test
    public void restoreReturnsToTheStyleBeforeTheOverlay() {
        SshNavigationDrawerActivity activity = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        ThemeUtils.setStyle(activity, ThemeUtils.ThemeStyle.Default);
        ThemeUtils.setStyle(activity, ThemeUtils.ThemeStyle.Search);
        assertEquals(activity.getColor(R.color.accent), activity.getWindow().getStatusBarColor());
        ThemeUtils.restorePreviousStyle(activity);
        assertEquals(activity.getColor(R.color.primary_b24), activity.getWindow().getStatusBarColor());

        // Restoring right after setting DefaultDark leaves the bar at primary_b16.
        ThemeUtils.setStyle(activity, ThemeUtils.ThemeStyle.DefaultDark);
        ThemeUtils.restorePreviousStyle(activity);
        assertEquals(activity.getColor(R.color.primary_b16), activity.getWindow().getStatusBarColor());
    }
}
