/*
 * Checks the key panel's building blocks apart from any activity. KeysRowAdapter turns KeyGroup
 * rows into KeysLayout rows whose child keys carry KeyTag ids and take their state from a
 * name-to-state map. KeyStyler picks key text colours by theme name and key state.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView.KeyState;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.KeysRowAdapter;
import com.server.auditor.ssh.client.widget.KeysLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdditionalKeyboardTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keyIdsComeFromTheRowIndexAndStatesFromTheMap() {
        Map<String, KeyState> states = new HashMap<>();
        states.put("Ctrl", KeyState.Locked);
        // Only Ctrl is in the state map. Keys missing from the map start Initial.
        KeysRowAdapter adapter = new KeysRowAdapter(context, Collections.singletonList(
                new KeyGroup(5, new String[]{"a", "Ctrl", "Alt", "b"}, 0.5, 2)), 75, 3f, "Material Light", states, null);
        KeysLayout row = (KeysLayout) adapter.getView(0, null, null);
        for (int i = 0; i < 4; i++) {
            assertEquals(8 + i, ((KeyTag) row.getChildAt(i).getTag()).getPosition());
        }
        assertEquals(KeyState.Locked, ((KeyTextView.KeyTextViewBase) row.getChildAt(1)).getKeyState());
        assertEquals(KeyState.Initial, ((KeyTextView.KeyTextViewBase) row.getChildAt(2)).getKeyState());

        // A recycled row with an empty slot keeps three keys, ids from its own index.
        adapter.setRows(Collections.singletonList(new KeyGroup(6, new String[]{"x", "", "y", "z"}, 3, 1)));
        // The old row is passed back as convertView and reused. The empty slot is dropped, so y
        // and z move to children 1 and 2 and the old fourth key is gone.
        row = (KeysLayout) adapter.getView(0, row, null);
        assertEquals(3, row.getChildCount());
        // Child 1 held the Locked Ctrl before. It now holds y, which is not in the map, so the
        // earlier state must not carry over.
        assertEquals(KeyState.Initial, ((KeyTextView.KeyTextViewBase) row.getChildAt(1)).getKeyState());
        assertEquals("z", ((KeyTag) row.getChildAt(2).getTag()).getKey());
        assertEquals(6, ((KeyTag) row.getChildAt(2).getTag()).getPosition());
    }

    @Test
    public void lightAndDarkKeyColours() {
        // Material Light and Material Dark take resource colours. Any other name, here a scheme,
        // gets the fixed ARGB values asserted below.
        KeyTextView.KeyTextViewBase light = KeyStyler.createKey(context, "Material Light");
        KeyTextView.KeyTextViewBase dark = KeyStyler.createKey(context, "Material Dark");
        KeyTextView.KeyTextViewBase scheme = KeyStyler.createKey(context, "Monokai");
        assertEquals(context.getColor(R.color.additional_keyboard_btn_text_color_light), light.getCurrentTextColor());
        assertEquals(context.getColor(R.color.additional_keyboard_btn_text_color_dark), dark.getCurrentTextColor());
        assertEquals(0xFFF8F8F2, scheme.getCurrentTextColor());
        // Active and Locked both switch the Material themes to the toggle-active colour, while the
        // scheme key switches to another fixed value.
        light.setKeyState(KeyState.Active);
        dark.setKeyState(KeyState.Locked);
        scheme.setKeyState(KeyState.Active);
        assertEquals(context.getColor(R.color.additional_keyboard_toggle_active_color), light.getCurrentTextColor());
        assertEquals(context.getColor(R.color.additional_keyboard_toggle_active_color), dark.getCurrentTextColor());
        assertEquals(0xFF272822, scheme.getCurrentTextColor());
    }
}
