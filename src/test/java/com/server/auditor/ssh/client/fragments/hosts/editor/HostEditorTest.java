/*
 * Robolectric tests of the new-host editor, opened from the drawer activity's menu. Rows are
 * written straight into SQLite through insert, and the editor is then driven by typing, clicking,
 * and tapping items in the list shown in content_frame. Saved hosts are read back through the host
 * adapter, and each save must also open the terminal for that host. The tests cover hostname
 * checks, identity, key, mosh, group, proxy and hints taken from the group.
 */
package com.server.auditor.ssh.client.fragments.hosts.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.DbHelper;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostEditorTest {

    /**
     * Replaced by each openEditor call; the db handle opens on the first insert and is reused.
     */
    private SshNavigationDrawerActivity activity;
    private SQLiteDatabase db;

    /**
     * Takes alternating column names and values; an odd count throws on the missing value. Every
     * value is stored as its String.valueOf text, so ("port", 8080) writes "8080". It returns
     * SQLiteDatabase.insert's row id, or -1 on error.
     */
    private long insert(String table, Object... pairs) {
        if (db == null) {
            db = new DbHelper(TermiusApplication.getInstance()).getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return db.insert(table, null, values);
    }

    /** A group whose SSH config has the given key, proxy, identity and mosh command. */
    private long groupWithConfig(String title, Object... config) {
        // The config row is inserted first so that its id can become the group's ssh_config_id.
        return insert("host_groups", "title", title, "ssh_config_id", insert("ssh_configs", config));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so the screen changes caused by clicks have
        // happened before views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openEditor() {
        activity = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        // The new-host menu item opens the editor inside this activity.
        shadowOf(activity).clickMenuItem(R.id.new_host_menu_item);
        idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The caller's assignment picks T; a view of another type fails with ClassCastException
        // where it is used.
        return (T) activity.findViewById(id);
    }

    private CharSequence text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private CharSequence hint(int id) {
        // A field with no hint yields "null".
        return String.valueOf(((TextView) view(id)).getHint());
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Taps the item with this label in the picker shown in content_frame. */
    private void pick(String label) {
        // Expects the picker's ListView as the first child of content_frame. It taps the first
        // item whose text equals the label; if there is none, the test fails.
        ListView list = (ListView) ((ViewGroup) view(R.id.content_frame)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    private void pickGroup(String title) {
        click(R.id.group_chooser_image_button);
        pick(title);
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * The username is typed only when given, so a linked identity can be saved as is. The newest
     * host is taken as the last one from the adapter.
     */
    private Host saveAndLoad(String hostname, String username) {
        type(R.id.host_edit_text, hostname);
        if (username != null) {
            type(R.id.username_edit_text, username);
        }
        click(R.id.save_host_button);
        List<Host> hosts = AppCacheStore.getInstance().getHostDBAdapter().getItemsForBaseAdapter();
        Host saved = hosts.get(hosts.size() - 1);
        // The saved host's terminal opens.
        assertEquals(saved.getId(), shadowOf(activity).getNextStartedActivity()
                .getLongExtra(TerminalActivity.EXTRA_HOST_ID, -1));
        return saved;
    }

    @Test
    public void hostnameFieldReportsAddressValidatesAndTakesStoredHost() {
        insert("hosts", "title", "db", "address", "db.example");
        openEditor();
        type(R.id.host_edit_text, "example.com");
        // The title follows a valid hostname. "bad host", with its space, brings back "New host".
        assertEquals("example.com", activity.getTitle().toString());
        type(R.id.host_edit_text, "bad host");
        assertEquals("New host", activity.getTitle().toString());

        type(R.id.host_edit_text, "");
        click(R.id.save_host_button);
        // An empty hostname blocks the save with this error, and only the inserted "db" host
        // exists.
        assertEquals("This field is required", String.valueOf(((TextView) view(R.id.host_edit_text)).getError()));
        assertEquals(1, AppCacheStore.getInstance().getHostDBAdapter().getAllItems().size());

        // With a stored host the search button shows. moshRowIsSavedWithTheHost, which stores
        // none, finds it hidden.
        assertTrue(shown(view(R.id.search_local_hosts_image_button)));
        click(R.id.search_local_hosts_image_button);
        pick("db");
        assertEquals("db.example", text(R.id.host_edit_text));
    }

    @Test
    public void identityRowPicksAndDetachesIdentityAndKey() {
        insert("ssh_keys", "label", "k1");
        groupWithConfig("G", "ssh_key_id", insert("ssh_keys", "label", "gk"));
        // is_visible 1 puts the identity on offer in the picker.
        insert("identities", "title", "Work", "username", "w", "is_visible", 1);
        openEditor();
        type(R.id.username_edit_text, "me");
        type(R.id.password_edit_text, "pw");

        click(R.id.attach_identity_button);
        pick("Work");
        // A picked identity hides the username, password and key fields.
        assertTrue(!shown(view(R.id.password_and_key_layout)) && !shown(view(R.id.username_edit_text)));
        assertEquals("Work", text(R.id.identity_text_view));
        assertTrue(shown(view(R.id.detach_identity_button)) && !shown(view(R.id.attach_identity_button)));

        click(R.id.detach_identity_button);
        assertTrue(shown(view(R.id.username_edit_text)) && shown(view(R.id.password_and_key_layout)));
        // Detaching brings the fields back empty; the "me" typed earlier is gone.
        assertEquals("", text(R.id.username_edit_text));

        pickGroup("G");
        click(R.id.attach_key_button);
        pick("k1");
        assertEquals("k1", text(R.id.key_text_view));
        click(R.id.detach_key_button);
        assertEquals("", text(R.id.key_text_view));
        // With the host's key detached, the group's key "gk" shows as the hint.
        assertEquals("gk", hint(R.id.key_text_view));
    }

    @Test
    public void moshRowIsSavedWithTheHost() {
        groupWithConfig("G", "use_mosh", 0);
        openEditor();
        assertTrue(!shown(view(R.id.search_local_hosts_image_button)));
        // After a group without mosh, the user's tick still counts.
        pickGroup("G");
        click(R.id.checkbox_use_mosh);
        assertTrue(shown(view(R.id.mosh_editor_animated_layout)));
        type(R.id.mosh_command_edit_text, "mosh-server new");
        type(R.id.password_edit_text, "pw");

        Host host = saveAndLoad("example.com", "me");
        SshProperties properties = host.getSshProperties();
        assertEquals("example.com", host.getAddress());
        assertEquals("me", properties.getIdentity().getUsername());
        assertEquals("pw", properties.getIdentity().getPassword());
        assertTrue(properties.isUseMosh());
        assertEquals("mosh-server new", properties.getMoshServerCommand());
        // After saving, no fragment is left in content_frame.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /** Types into a field as a user does: focused, text after text, then leaves it. */
    private void typeFocused(int id, String... texts) {
        view(id).requestFocus();
        for (String text : texts) {
            type(id, text);
        }
        view(R.id.host_edit_text).requestFocus();
    }

    @Test
    public void moshChangesSurviveTextTypedBackAndARevisitedField() {
        openEditor();
        click(R.id.checkbox_use_mosh);
        // Typing "x" and then erasing it leaves the mosh tick in place, and the host saves with
        // mosh on.
        typeFocused(R.id.mosh_command_edit_text, "x", "");
        assertTrue(saveAndLoad("a.example", "me").getSshProperties().isUseMosh());

        groupWithConfig("G", "use_mosh", 1, "mosh_command", "mosh-server g");
        openEditor();
        pickGroup("G");
        // The command is typed, then revisited: "mosh-server hx" is typed and changed back. The
        // first typed value is what gets saved.
        typeFocused(R.id.mosh_command_edit_text, "mosh-server h");
        typeFocused(R.id.mosh_command_edit_text, "mosh-server hx", "mosh-server h");
        assertEquals("mosh-server h", saveAndLoad("b.example", "me").getSshProperties().getMoshServerCommand());
    }

    @Test
    public void parentGroupShowsBreadcrumbRootFirstAndDetaches() {
        long a = insert("host_groups", "title", "A");
        long b = insert("host_groups", "title", "B", "parent_group_id", a);
        insert("host_groups", "title", "C", "parent_group_id", b);
        openEditor();
        pickGroup("C");
        // The breadcrumb runs from the root A down to C, joined by the separator shown.
        assertEquals("A \u276f B \u276f C", text(R.id.group_text_view));
        assertTrue(shown(view(R.id.detach_group_button)) && !shown(view(R.id.group_chooser_image_button)));

        click(R.id.detach_group_button);
        assertEquals("", text(R.id.group_text_view));
        assertTrue(shown(view(R.id.group_chooser_image_button)));
        // After detaching, the host is saved with no group.
        assertNull(saveAndLoad("example.com", "me").getGroup());
    }

    @Test
    public void proxyRowForProAccountPicksAndDetachesToGroupHint() {
        // A logged-in pro account can use the proxy row without a paywall, so premium_title stays
        // hidden.
        AppSession.getInstance().setAuthorized(true).persist();
        AppSession.getInstance().setProMode(true);
        insert("proxies", "host", "px.example", "port", 8080);
        groupWithConfig("G", "proxy_id", insert("proxies", "host", "gp.example", "port", 3128));
        openEditor();
        assertTrue(!shown(view(R.id.premium_title)));
        pickGroup("G");
        // The group's proxy shows as a host:port hint, not as a value.
        assertEquals("gp.example:3128", hint(R.id.ssh_proxy_text_view));

        click(R.id.ssh_attach_proxy_button);
        pick("px.example:8080");
        assertEquals("px.example:8080", text(R.id.ssh_proxy_text_view));
        // With a proxy of its own, the group's is not merged in again.
        pickGroup("G");
        assertEquals("", hint(R.id.ssh_proxy_text_view));
        assertEquals("px.example:8080", text(R.id.ssh_proxy_text_view));

        click(R.id.ssh_detach_proxy_button);
        assertEquals("", text(R.id.ssh_proxy_text_view));
        // Detaching the host's own proxy brings back the group's hint.
        assertEquals("gp.example:3128", hint(R.id.ssh_proxy_text_view));

        // Two hosts saved with the same proxy: the chooser still offers it once.
        for (String hostname : new String[]{"a.example", "b.example"}) {
            openEditor();
            click(R.id.ssh_attach_proxy_button);
            pick("px.example:8080");
            saveAndLoad(hostname, "me");
        }
        openEditor();
        click(R.id.ssh_attach_proxy_button);
        ListView list = (ListView) ((ViewGroup) view(R.id.content_frame)).getChildAt(0);
        // The count is 2: one entry for each distinct host and port among the stored proxies.
        assertEquals(2, list.getCount());
    }

    @Test
    public void proxyRowForNonProAccountOpensPaywall() {
        openEditor();
        // Without pro, the premium title shows, and the attach button opens the onboarding screen
        // for a result with request code 103.
        assertTrue(shown(view(R.id.premium_title)));
        click(R.id.ssh_attach_proxy_button);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OnboardingActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(103, started.requestCode);
    }

    @Test
    public void groupValuesAreHintsAndOnlyEnteredValuesAreSaved() {
        long key = insert("ssh_keys", "label", "gk");
        long identity = insert("identities", "username", "guser", "password", "abc", "ssh_key_id", key);
        groupWithConfig("G", "identity_id", identity, "use_mosh", 1, "mosh_command", "mosh-server g",
                "proxy_id", insert("proxies", "host", "gp.example", "port", 22));
        openEditor();
        pickGroup("G");
        // Every value from the group shows only as a hint. The password hint is three bullets, not
        // the stored text.
        assertEquals("guser", hint(R.id.username_edit_text));
        assertEquals("\u2022\u2022\u2022", hint(R.id.password_edit_text));
        assertEquals("gk", hint(R.id.key_text_view));
        assertTrue(((CheckBox) view(R.id.checkbox_use_mosh)).isChecked());
        assertEquals("mosh-server g", hint(R.id.mosh_command_edit_text));

        Host host = saveAndLoad("example.com", "me");
        SshProperties properties = host.getSshProperties();
        assertEquals("G", host.getGroup().getTitle());
        // Only what was typed is saved: the username. The key, the mosh tick, the mosh command and
        // the proxy are not copied from the group.
        assertEquals("me", properties.getIdentity().getUsername());
        assertNull(properties.getIdentity().getSshKey());
        assertNull(properties.getUseMosh());
        assertNull(properties.getMoshServerCommand());
        assertNull(properties.getProxy());
    }

    @Test
    public void savedIdentityIsLinkedWhileTypedCredentialsGetTheirOwnRow() {
        long work = insert("identities", "title", "Work", "username", "w", "is_visible", 1);
        openEditor();
        click(R.id.attach_identity_button);
        pick("Work");
        Identity linked = saveAndLoad("a.example", null).getSshProperties().getIdentity();
        // A visible identity is linked by its own id, as getHostSyncModel does.
        assertEquals(work, linked.getId());
        assertTrue(linked.isVisible());

        openEditor();
        Identity typed = saveAndLoad("b.example", "me").getSshProperties().getIdentity();
        // Typed credentials get a new hidden identity row, which brings the identity table to two
        // rows.
        assertTrue(typed.getId() != work && !typed.isVisible());
        assertEquals(2, AppCacheStore.getInstance().getIdentityDBAdapter().getAllItems().size());
    }
}
