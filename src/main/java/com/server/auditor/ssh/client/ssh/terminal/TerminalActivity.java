/*
 * Opens the saved host whose id came in the intent, or finishes at once when none is stored. It
 * then opens a library session and builds the extra-key panel from the stored rows, or from the
 * default rows when none are stored. Every key tap in the panel or in either popup goes through
 * one touch listener to onKeyPressed. That method steps a modifier's state, opens or closes a
 * popup, or hands the key to send. send turns the key name into bytes, applies Ctrl and Alt,
 * writes the bytes, clears one-shot modifiers and redraws the panel and the received text.
 * Fingerprint swipes reach send over the event bus, but only between onStart and onStop.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.accessibilityservice.FingerprintGestureController;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.crystalnix.termius.libtermius.wrappers.SessionManager;
import com.crystalnix.termius.libtermius.wrappers.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView.KeyState;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyboardLayouts;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.BasePopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.DraggableKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.FunctionKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.KeysRowAdapter;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.FingerprintGestureEvent;
import com.server.auditor.ssh.client.utils.hosts.HostUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A saved host's terminal: a session of the terminal library, the text it was sent, and the
 * additional keyboard as its bottom panel.
 */
public class TerminalActivity extends SshBaseFragmentActivity {

    /**
     * Carries the host's database id: start puts it in, and onCreate reads it, with -1 when it is
     * missing.
     */
    public static final String EXTRA_HOST_ID = "host_id";

    /**
     * Maps a key name to the bytes written for it; a key not listed, such as "|" or "~", is
     * written as its own text.
     */
    private static final Map<String, String> SEQUENCES = new HashMap<>();

    static {
        // Each pair is a key name and its escape sequence: cursor and editing keys use the ESC [
        // form, and F1 to F4 use the ESC O form.
        String[][] sequences = {{"Esc", "\u001b"}, {"Tab", "\t"}, {"Up", "\u001b[A"}, {"Down", "\u001b[B"},
                {"Right", "\u001b[C"}, {"Left", "\u001b[D"}, {"Home", "\u001b[H"}, {"End", "\u001b[F"},
                {"Ins", "\u001b[2~"}, {"Del", "\u001b[3~"}, {"PgUp", "\u001b[5~"}, {"PgDn", "\u001b[6~"},
                {"F1", "\u001bOP"}, {"F2", "\u001bOQ"}, {"F3", "\u001bOR"}, {"F4", "\u001bOS"},
                {"F5", "\u001b[15~"}, {"F6", "\u001b[17~"}, {"F7", "\u001b[18~"}, {"F8", "\u001b[19~"},
                {"F9", "\u001b[20~"}, {"F10", "\u001b[21~"}, {"F11", "\u001b[23~"}, {"F12", "\u001b[24~"}};
        for (String[] sequence : sequences) {
            SEQUENCES.put(sequence[0], sequence[1]);
        }
    }

    /**
     * Stays null when onCreate closed the screen for a missing host; every write goes through
     * send.
     */
    private TerminalSession session;
    private TextView outputView;
    private KeysRowAdapter rowsAdapter;
    /**
     * Maps a key name to its state and is shared with the panel adapter; a key with no entry
     * counts as Initial.
     */
    private final Map<String, KeyState> buttonStates = new HashMap<>();
    private FunctionKeysPopup functionKeysPopup;
    private DraggableKeysPopup arrowKeysPopup;

    /**
     * One listener serves the panel and both popups, so every key view it gets must carry a
     * KeyTag. Returning true keeps the whole gesture for this view.
     */
    private final View.OnTouchListener keyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressed while the finger is down, so the key selectors show their pressed colour.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setPressed(false);
                // Only a lift counts as a press, so a cancelled touch sends nothing.
                onKeyPressed(v, ((KeyTag) v.getTag()).getKey());
            }
            return true;
        }
    };

    public static void start(Context context, long hostId) {
        context.startActivity(new Intent(context, TerminalActivity.class).putExtra(EXTRA_HOST_ID, hostId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no host comes back for the id, the screen closes before any layout or session
        // exists.
        Host host = AppCacheStore.getInstance().getHostDBAdapter()
                .getApplicationModel(getIntent().getLongExtra(EXTRA_HOST_ID, -1));
        if (host == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_terminal);
        setTitle(HostUtils.getDisplayName(host));
        // The session opens only after the host is found, so a screen closed early holds none.
        session = SessionManager.getInstance().openSession();

        String style = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("terminal_style_setting", "Material Light");
        // Any other saved style counts as dark; the same style string is passed to the adapter for
        // the key colours.
        boolean light = style.equals("Material Light");
        outputView = findViewById(R.id.terminal_output);
        outputView.setBackgroundResource(light ? R.color.terminal_bg_light : R.color.terminal_bg_dark);
        outputView.setTextColor(ContextCompat.getColor(this, light ? R.color.terminal_text_light : R.color.terminal_text_dark));
        ListView panel = findViewById(R.id.additional_keys_panel);
        panel.setBackgroundResource(light ? R.color.additional_keyboard_bg_light : R.color.additional_keyboard_bg_dark);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Fits four keys per row: the screen width less 6 dp of margin, split in four, less one
        // 3.4 dp gap. At 1080 px and density 3 that is spacing 10.2 and (1080 − 18) / 4 − 10.2 =
        // 255.3, cut to 255 px.
        float spacing = 3.4f * metrics.density;
        int keyWidth = (int) ((metrics.widthPixels - 6 * metrics.density) / 4 - spacing);
        rowsAdapter = new KeysRowAdapter(this, loadRows(), keyWidth, spacing, style, buttonStates, keyTouchListener);
        panel.setAdapter(rowsAdapter);

        // Both popups share the listener, so their keys reach onKeyPressed just as panel keys do.
        functionKeysPopup = new FunctionKeysPopup(this);
        functionKeysPopup.setTouchListener(keyTouchListener);
        arrowKeysPopup = new DraggableKeysPopup(this);
        arrowKeysPopup.setTouchListener(keyTouchListener);
    }

    /**
     * The stored rows by their order, or the default rows when none are stored.
     */
    private List<KeyGroup> loadRows() {
        List<ShortcutsTrainDBModel> stored = AppCacheStore.getInstance().getShortcutsTrainDBAdapter().getItemList(null);
        // Stored rows are sorted by their fractional order before each row gets its index.
        Collections.sort(stored, new Comparator<ShortcutsTrainDBModel>() {
            @Override
            public int compare(ShortcutsTrainDBModel lhs, ShortcutsTrainDBModel rhs) {
                return Double.compare(lhs.getOrder(), rhs.getOrder());
            }
        });
        List<KeyGroup> rows = new ArrayList<>();
        for (ShortcutsTrainDBModel model : stored) {
            // The row index is the row's place after sorting, taken as the list size before the
            // row is added.
            rows.add(new KeyGroup(model.getId(), model.getShortcuts(), model.getOrder(), rows.size()));
        }
        // With nothing stored, the three default rows get id 0, and each gets an order equal to
        // its index, 0 to 2.
        if (rows.isEmpty()) {
            for (String[] row : KeyboardLayouts.DEFAULT_ROWS) {
                rows.add(new KeyGroup(0, row, rows.size(), rows.size()));
            }
        }
        return rows;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the screen is started, so swipes made while it is hidden send
        // nothing.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getInstance().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both popups are made together in onCreate, so one null check covers the early close for
        // a missing host.
        if (functionKeysPopup != null) {
            functionKeysPopup.dismiss();
            arrowKeysPopup.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread because send updates the panel adapter and the output view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFingerprintGesture(FingerprintGestureEvent event) {
        // Each swipe goes through send like a tap, so an Alt that is on prefixes it and a one-shot
        // modifier is used up; other gestures are ignored.
        switch (event.gesture) {
            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_LEFT:
                send("Left");
                break;
            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_RIGHT:
                send("Right");
                break;
            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP:
                send("Up");
                break;
            case FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN:
                send("Down");
                break;
        }
    }

    private void onKeyPressed(View keyView, String key) {
        // A modifier only changes its state and redraws; nothing is written until the next key.
        if (Arrays.asList(KeyboardLayouts.MODIFIER_KEYS).contains(key)) {
            // Off, on for the next key, kept on, off again.
            KeyState state = buttonStates.get(key);
            // A key with no entry counts as Initial, so the first press turns it on for one key.
            buttonStates.put(key, state == null || state == KeyState.Initial ? KeyState.Active
                    : state == KeyState.Active ? KeyState.Locked : KeyState.Initial);
            rowsAdapter.notifyDataSetChanged();
        } else if (key.equals(KeyboardLayouts.TOGGLE_KEYS[0])) {
            togglePopup(functionKeysPopup, key, keyView);
        } else if (key.equals(KeyboardLayouts.TOGGLE_KEYS[1])) {
            togglePopup(arrowKeysPopup, key, keyView);
        } else {
            send(key);
        }
    }

    /**
     * The toggle key is Active while its popup is open and Initial once the popup closes, so the
     * key shows whether its popup is up.
     */
    private void togglePopup(BasePopup popup, String key, View keyView) {
        if (popup.isShowing()) {
            popup.dismiss();
            buttonStates.put(key, KeyState.Initial);
        } else {
            popup.show(keyView);
            buttonStates.put(key, KeyState.Active);
        }
        rowsAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the key with the modifiers that are on; those on for one key only go off.
     */
    private void send(String key) {
        // A named key becomes its escape sequence; anything else, such as "|" or a letter, is
        // written as it is.
        String data = SEQUENCES.containsKey(key) ? SEQUENCES.get(key) : key;
        // Ctrl changes only a single character, so it has no effect on "Up" or "F5", whose
        // sequences are longer.
        if (isOn("Ctrl") && data.length() == 1) {
            char c = data.charAt(0);
            // Lower-case letters map to 1 to 26: 'c' (99) − 97 + 1 = 3.
            if (c >= 'a' && c <= 'z') {
                data = String.valueOf((char) (c - 'a' + 1));
            } else if (c >= '@' && c <= '_') {
                data = String.valueOf((char) (c - '@'));
            }
        }
        // The escape prefix is added after Ctrl is applied, so Ctrl+Alt+c writes ESC followed by
        // 3.
        if (isOn("Alt")) {
            data = "\u001b" + data;
        }
        session.write(data);
        // Active modifiers last for this one key and drop back to Initial; Locked ones stay on.
        for (String modifier : KeyboardLayouts.MODIFIER_KEYS) {
            if (buttonStates.get(modifier) == KeyState.Active) {
                buttonStates.put(modifier, KeyState.Initial);
            }
        }
        rowsAdapter.notifyDataSetChanged();
        // The whole received text is redrawn after each write, with control characters made
        // visible.
        outputView.setText(visible(session.getReceived()));
    }

    /**
     * Both Active and Locked count as on; a key with no entry is off.
     */
    private boolean isOn(String modifier) {
        KeyState state = buttonStates.get(modifier);
        return state == KeyState.Active || state == KeyState.Locked;
    }

    // Control characters as ^X: escape shows as ^[.
    private static String visible(String data) {
        StringBuilder text = new StringBuilder();
        for (char c : data.toCharArray()) {
            // Each code below 32 shows as a caret plus the character 64 higher: 3 becomes ^C, and
            // 9 (tab) becomes ^I.
            if (c < 32) {
                text.append('^').append((char) (c + 64));
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }
}
