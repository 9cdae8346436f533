/*
 * Sets an activity's action bar and status bar colors for a named style. It also keeps the current
 * and previous style in static fields shared across all activities. Temporary styles save the
 * current style as previous, so restorePreviousStyle can step back once; Default and DefaultDark
 * reset that history.
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;

public final class ThemeUtils {

    public enum ThemeStyle {
        Default,
        Search,
        Selection,
        Terminal,
        Blackout,
        DefaultDark,
        SemiTransparent,
        Promo,
        DarkPromo
    }

    private static ThemeStyle currentStyle = ThemeStyle.Default;
    private static ThemeStyle previousStyle = ThemeStyle.Default;

    public static void restorePreviousStyle(@NonNull Activity activity) {
        // Only one step is undone, because previous is reset afterwards. For example, Terminal
        // then Search leaves previous as Terminal. Restoring applies Terminal and leaves previous
        // as Default, so a second restore applies Default.
        setStyle(activity, previousStyle);
        previousStyle = ThemeStyle.Default;
    }

    private static void setStatusBarColor(Activity activity, int colorId) {
        // Status bar coloring needs API 21, and the flag lets the window draw the bar background
        // so the color shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, colorId));
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    private static void applyStyleColors(Activity activity, int actionBarColor, int statusBarColor) {
        if (activity == null) return;
        Resources resources = activity.getResources();
        // Only SshBaseFragmentActivity instances get their support action bar recolored; other
        // activities change only the status bar.
        if (activity instanceof SshBaseFragmentActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(
                        resources.getColor(actionBarColor)));
            }
        }
        setStatusBarColor(activity, statusBarColor);
    }

    public static void setStyle(@NonNull Activity activity, ThemeStyle style) {
        switch (style) {
            case Search:
                previousStyle = currentStyle;
                currentStyle = ThemeStyle.Search;
                applyStyleColors(activity, R.color.white, R.color.accent);
                break;
            case Selection:
                previousStyle = currentStyle;
                currentStyle = ThemeStyle.Selection;
                applyStyleColors(activity, R.color.alt_accent, R.color.alt_accent_dark);
                break;
            case Terminal:
                previousStyle = currentStyle;
                currentStyle = ThemeStyle.Terminal;
                applyStyleColors(activity, R.color.primary, android.R.color.black);
                break;
            // DefaultDark records itself as both current and previous, so a later restore
            // reapplies DefaultDark.
            case DefaultDark:
                previousStyle = ThemeStyle.DefaultDark;
                currentStyle = ThemeStyle.DefaultDark;
                applyStyleColors(activity, R.color.primary_b24, R.color.primary_b16);
                break;
            case SemiTransparent:
                previousStyle = currentStyle;
                currentStyle = ThemeStyle.SemiTransparent;
                applyStyleColors(activity, R.color.primary, android.R.color.transparent);
                break;
            case Promo:
                previousStyle = currentStyle;
                // Promo and DarkPromo are recorded as SemiTransparent. If Search follows Promo, a
                // restore therefore applies the SemiTransparent colors.
                currentStyle = ThemeStyle.SemiTransparent;
                applyStyleColors(activity, R.color.promo_gradient_start, R.color.promo_gradient_end);
                break;
            case DarkPromo:
                previousStyle = currentStyle;
                currentStyle = ThemeStyle.SemiTransparent;
                applyStyleColors(activity, R.color.dark_promo_gradient_start,
                        R.color.dark_promo_gradient_end);
                break;
            case Default:
            // Blackout has no case of its own, so it gets the primary colors here and both fields
            // reset to Default.
            default:
                previousStyle = ThemeStyle.Default;
                currentStyle = ThemeStyle.Default;
                applyStyleColors(activity, R.color.primary, R.color.primary_b24);
                break;
        }
    }

}
