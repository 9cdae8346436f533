/*
 * Wraps a host-name text field and a button that opens a local-hosts picker, and reports changes
 * to two listeners set by the owner. Typing in the field fires the chain-state listener on every
 * change, with a validity flag and the typed address. Picking an entry in the pushed
 * LocalHostsFragment forwards its Connection to the URI listener, if one is set.
 * setFragmentManager must be called before the search button is pressed.
 * setOnChainStateChangedListener must be called before the first text change, because the watcher
 * calls that listener without a null check.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.fragments.picker.common.LocalHostsFragment;
import com.server.auditor.ssh.client.fragments.hosts.local.items.ConnectionChoice;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.TextWatcherAdapter;
import com.server.auditor.ssh.client.utils.UriParser;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public class HostnameEditorLayout extends LinearLayout {

    /**
     * Receives the Connection taken from the local-hosts picker choice.
     */
    public interface UriParsedListener {
        void onUriParsed(Connection connection);
    }

    /**
     * Receives valid=false with an empty address while the text is empty or not a valid host name;
     * otherwise it receives valid=true and the current text.
     */
    public interface ChainStateListener {
        void onChainStateChanged(boolean valid, String address);
    }

    private MaterialEditText hostEditText;
    private View searchLocalHostsButton;

    private View rootView;
    private FieldValidator hostValidator;
    private FragmentManager fragmentManager;

    @Nullable
    private UriParsedListener uriParsedListener = null;

    private ChainStateListener chainStateListener;

    public HostnameEditorLayout(Context context) {
        super(context);
        initViews();
    }

    public HostnameEditorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HostnameEditorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Replaces content_frame with the picker and adds the transaction to the back stack, so Back
     * returns to this editor. This needs a FragmentManager from setFragmentManager.
     */
    private void openLocalHosts(View v) {
        LocalHostsFragment fragment = new LocalHostsFragment();

        fragment.setChoiceListener(connectionChoice -> notifyUriParsed(connectionChoice));

        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * A picked choice is dropped silently when no URI listener has been registered.
     */
    private void notifyUriParsed(ConnectionChoice connectionChoice) {
        Connection connection = connectionChoice.getConnection();

        if(uriParsedListener != null) {
            uriParsedListener.onUriParsed(connection);
        }
    }

    /**
     * Static predicate so that isValid can pass it as a method reference to FieldValidator.
     */
    private static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Runs from every constructor. Inflating with this view as the root attaches the layout's
     * children directly to this LinearLayout.
     */
    private void initViews() {
        rootView = LayoutInflater
                .from(getContext())
                .inflate(R.layout.hostname_editor_item_layout, this);

        hostEditText = rootView.findViewById(R.id.host_edit_text);
        searchLocalHostsButton = rootView.findViewById(R.id.search_local_hosts_image_button);

        searchLocalHostsButton.setOnClickListener(v -> openLocalHosts(v));

        // Hides the search button when the app session reports that local-hosts search is
        // unavailable.
        if(!AppSession.getInstance().isLocalHostsSearchAvailable())
            searchLocalHostsButton.setVisibility(GONE);

        hostValidator = new FieldValidator(hostEditText);

        hostEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The address is the raw CharSequence, not trimmed as in getHostname. For example,
                // text "host1 " reaches the listener with the trailing space, if UriParser accepts
                // it.
                chainStateListener.onChainStateChanged(
                        isHostnameValid(),
                        isHostnameValid() ? String.valueOf(s) : ""
                );
            }
        });
    }

    /**
     * The empty check runs first, so UriParser never sees an empty string here.
     */
    private boolean isHostnameValid() {
        String hostname = hostEditText.getText().toString();
        return !TextUtils.isEmpty(hostname) && UriParser.isValidHostname(hostname);
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        hostEditText.addTextChangedListener(textWatcher);
    }

    /**
     * The && short-circuits, so an empty field shows only the required_field error and not the
     * format error.
     */
    public boolean isValid() {
        return hostValidator
                .validate(R.string.required_field, HostnameEditorLayout::isNotEmpty)
                && hostValidator.validate(R.string.error_incorrect_format, UriParser::isValidHostname);
    }

    /**
     * Trims surrounding whitespace, so " host1 " returns "host1". It returns "" when the EditText
     * holds no Editable.
     */
    public String getHostname() {
        if (hostEditText == null) {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        } else if (hostEditText.getText() != null) {
            return hostEditText.getText().toString().trim();
        } else {
            return "";
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * setText fires every registered text watcher, including the chain-state callback.
     */
    public void setHostname(String hostname) {
        if (hostEditText == null) {
            throw new IllegalStateException("Hostname edit view is not instantiated yet!");
        }
        hostEditText.setText(hostname);
    }

    public void setOnChainStateChangedListener(ChainStateListener chainStateListener) {
        this.chainStateListener = chainStateListener;
    }

    public void setOnUriParsed(UriParsedListener callback) {
        this.uriParsedListener = callback;
    }

}
