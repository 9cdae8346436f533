/*
 * Edits SSH credentials in three modes. The modes are no identity (free username and password
 * fields), a custom identity (isVisible false, fields editable) and a saved identity picked from
 * the database (isVisible true, fields hidden and its name shown). The identity field holds the
 * current state, and getIdentity rebuilds it from the inputs before returning it. So the text
 * watcher, the pickers and setIdentity all report through that method to the
 * IdentityChangedListener. Identity and key pickers are pushed as fragments through the
 * FragmentManager given to initialize. The group from initialize supplies a fallback SSH key,
 * shown as a hint when the own key is detached. setMergeIdentity and setIdentity with asHint show
 * inherited values as hints without storing them.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.picker.common.PickerFragment.ChoiceListener;
import com.server.auditor.ssh.client.fragments.keychain.IdentitySelectFragment;
import com.server.auditor.ssh.client.fragments.keychain.SshKeySelectFragment;
import com.server.auditor.ssh.client.keymanager.KeyManagerItem;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.UriParser;
import com.server.auditor.ssh.client.utils.animation.FlipAnimation;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public class IdentityEditorLayout extends LinearLayout {

    public interface IdentityChangedListener {
        void onIdentityChanged(Identity identity);
    }

    /**
     * Kept so that initViews can inflate the layout with the constructor's context.
     */
    private final Context context;

    /**
     * Null until credentials are typed, a key is attached or an identity is set. Saved identities
     * built by the picker carry isVisible true; custom ones built from inputs carry false.
     */
    private Identity identity;
    private GroupDBModel group;
    private ConnectionRemoteProperties properties;
    private FragmentManager fragmentManager;

    private IdentityChangedListener identityChangedListener;

    private LinearLayout rootLayout;
    private ConstraintLayout usernameLayout;
    private MaterialEditText usernameEditText;
    private View identityLabel;
    private View identityDivider;
    private TextView identityTextView;
    private RelativeLayout identityFlipLayout;
    private ImageButton attachIdentityButton;
    private ImageButton detachIdentityButton;
    private LinearLayout passwordAndKeyLayout;
    private MaterialEditText passwordEditText;
    private ConstraintLayout keyLayout;
    private TextView keyTextView;
    private RelativeLayout keyFlipLayout;
    private ImageView attachKeyButton;
    private ImageView detachKeyButton;
    private FieldValidator validator;
    private TextWatcher textWatcher;

    /**
     * Both flags are read from XML attributes before initViews and then only read. hasCredentials,
     * setIdentity and setMergeIdentity consult the key flag.
     */
    private boolean identityFieldVisible;
    private boolean keyFieldVisible;

    /**
     * No attributes are read here, so both optional rows stay hidden.
     */
    public IdentityEditorLayout(Context context) {
        super(context);
        this.properties = new SshProperties(null, null, null, null, new Identity(), null, null);
        this.context = context;
        initViews();
    }

    public IdentityEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.properties = new SshProperties(null, null, null, null, new Identity(), null, null);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.IdentityEditorLayout);

        // The key row and the identity row are both hidden by default. They must be read before
        // initViews, which applies them. The one-argument constructor never sets them, so both
        // rows stay hidden there.
        keyFieldVisible = a.getBoolean(R.styleable.IdentityEditorLayout_keyFieldVisible, false);
        identityFieldVisible = a.getBoolean(R.styleable.IdentityEditorLayout_identityFieldVisible, false);

        a.recycle();
        initViews();
    }

    public IdentityEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.properties = new SshProperties(null, null, null, null, new Identity(), null, null);
        this.context = context;

        // Same as the two-argument constructor, except that defStyleAttr also supplies default
        // attribute values.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.IdentityEditorLayout, defStyleAttr, 0);

        keyFieldVisible = a.getBoolean(R.styleable.IdentityEditorLayout_keyFieldVisible, false);
        identityFieldVisible = a.getBoolean(R.styleable.IdentityEditorLayout_identityFieldVisible, false);

        a.recycle();
        initViews();
    }

    /**
     * Falls back to the username when the title is null or empty.
     */
    private CharSequence getIdentityDisplayName(Identity identity) {
        String identityTitle = identity.getTitle();
        return TextUtils.isEmpty(identityTitle) ? identity.getUsername() : identityTitle;
    }

    /**
     * Reveals only the length: "abc" becomes three bullet characters.
     */
    private CharSequence maskPassword(String password) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            result.append("\u2022");
        }

        return result.toString();
    }

    /**
     * Sets the key to the SSH key properties and to the UI
     */
    private void setKeyDisplay(SshKeyDBModel key, boolean hint, boolean animate) {
        // Hint mode removes any key from the identity and shows the group's key name only as a
        // hint, so the hinted key is never saved. This branch neither notifies nor animates.
        if (hint && key != null) {
            keyTextView.setTag(null);

            setSshKey(null);

            keyTextView.setText("");
            keyTextView.setHint(key.toString());
        } else {
            // Reached when hint is false, or when hint is true with a null key. In the second case
            // only the display is cleared, and the identity is left alone.
            keyTextView.setHint("");

            if (!hint) {
                // Stores the key (creating an empty Identity if needed) and notifies the listener
                // through getIdentity.
                setSshKey(key);

                if (identityChangedListener != null) {
                    identityChangedListener.onIdentityChanged(getIdentity());
                }
            }

            if (keyTextView != null) {
                if (key == null) {
                    keyTextView.setText("");
                } else {
                    keyTextView.setText(key.toString());
                }

                // The tag mirrors the key currently shown, and is null after clearing.
                keyTextView.setTag(key);
            }

            animateKeyButtons(animate);
        }
    }

    /**
     * Animated, it flips back to attach when identity is null and skips custom identities
     * entirely. Otherwise detach is shown only for a saved identity.
     */
    private void animateIdentityButtons(Identity identity, boolean animate) {
        if (animate) {
            FlipAnimation animation = new FlipAnimation(
                    attachIdentityButton,
                    detachIdentityButton
            );
            if (identity == null) {
                animation.reverse();
            } else if (!identity.isVisible()) {
                return;
            }

            identityFlipLayout.startAnimation(animation);
        } else {
            if (identity != null && identity.isVisible()) {
                attachIdentityButton.setVisibility(GONE);
                detachIdentityButton.setVisibility(VISIBLE);
            } else {
                attachIdentityButton.setVisibility(VISIBLE);
                detachIdentityButton.setVisibility(GONE);
            }
        }
    }

    /**
     * Driven by the key now stored in the identity, not by the argument of setKeyDisplay. No
     * stored key means the animation is reversed and the attach button is shown.
     */
    private void animateKeyButtons(boolean animate) {
        if (animate) {
            FlipAnimation animation = new FlipAnimation(
                    attachKeyButton,
                    detachKeyButton
            );
            if (getSshKey() == null) {
                animation.reverse();
            }

            keyFlipLayout.startAnimation(animation);
        } else {
            attachKeyButton.setVisibility(getSshKey() == null ? VISIBLE : GONE);
            detachKeyButton.setVisibility(getSshKey() == null ? GONE : VISIBLE);
        }
    }

    private void initViews() {
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.identity_editor_item_layout,
                this
        );

        usernameLayout = rootLayout.findViewById(R.id.username_layout);
        usernameEditText = rootLayout.findViewById(R.id.username_edit_text);
        identityLabel = rootLayout.findViewById(R.id.identity_label);
        identityDivider = rootLayout.findViewById(R.id.identity_divider);
        identityTextView = rootLayout.findViewById(R.id.identity_text_view);
        identityFlipLayout = rootLayout.findViewById(R.id.flip_animation_identity_layout);
        attachIdentityButton = rootLayout.findViewById(R.id.attach_identity_button);
        detachIdentityButton = rootLayout.findViewById(R.id.detach_identity_button);
        passwordAndKeyLayout = rootLayout.findViewById(R.id.password_and_key_layout);
        passwordEditText = rootLayout.findViewById(R.id.password_edit_text);

        // Only afterTextChanged acts: each username or password edit makes getIdentity rebuild the
        // identity from the fields before notifying.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (identityChangedListener != null) {
                    identityChangedListener.onIdentityChanged(getIdentity());
                }
            }
        };

        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        keyLayout = rootLayout.findViewById(R.id.key_layout);
        keyTextView = rootLayout.findViewById(R.id.key_text_view);
        keyFlipLayout = rootLayout.findViewById(R.id.flip_animation_key_layout);
        attachKeyButton = rootLayout.findViewById(R.id.attach_key_button);
        detachKeyButton = rootLayout.findViewById(R.id.detach_key_button);

        // Applies the visibility flags that the constructors read before calling this method.
        identityFlipLayout.setVisibility(identityFieldVisible ? VISIBLE : GONE);
        keyLayout.setVisibility(keyFieldVisible ? VISIBLE : GONE);

        // One listener serves all five clickable views and dispatches on view id.
        ButtonClickListener buttonClickListener = new ButtonClickListener();

        attachIdentityButton.setOnClickListener(buttonClickListener);
        detachIdentityButton.setOnClickListener(buttonClickListener);
        keyLayout.setOnClickListener(buttonClickListener);
        attachKeyButton.setOnClickListener(buttonClickListener);
        detachKeyButton.setOnClickListener(buttonClickListener);

        // Validation covers only the username field.
        validator = new FieldValidator(usernameEditText);
    }

    private void showPasswordAndKey() {
        passwordAndKeyLayout.setVisibility(VISIBLE);
    }

    /**
     * Null whenever no identity exists.
     */
    private SshKeyDBModel getSshKey() {
        SshKeyDBModel sshKey = null;
        if (identity != null) {
            sshKey = identity.getSshKey();
        }

        return sshKey;
    }

    private void hidePasswordAndKey() {
        passwordAndKeyLayout.setVisibility(GONE);
    }

    private boolean hasIdentity() {
        return identity != null;
    }

    /**
     * A key counts as a credential only while the key row is shown.
     */
    private boolean hasCredentials() {
        if (keyFieldVisible) {
            return !TextUtils.isEmpty(getUsername())
                    || !TextUtils.isEmpty(getPassword())
                    || getSshKey() != null;
        } else {
            return !TextUtils.isEmpty(getUsername())
                    || !TextUtils.isEmpty(getPassword());
        }
    }

    /**
     * Accepts either a KeyManagerItem or an Identity and looks its id up in the identity table.
     * Any other object leaves id -1. The back stack is popped even when the lookup finds nothing.
     */
    private void showIdentityPicker() {
        IdentitySelectFragment fragment = new IdentitySelectFragment();
        fragment.setChoiceListener(new ChoiceListener<Object>() {
            @Override
            public void onChoice(Object data) {
                long itemId = -1;
                if (data instanceof KeyManagerItem) {
                    itemId = ((KeyManagerItem) data).getId();
                } else if (data instanceof Identity) {
                    itemId = ((Identity) data).getId();
                }

                IdentityDBModel identityDBModel = AppCacheStore.getInstance().getIdentityDBAdapter()
                        .getItemByLocalId(itemId);
                if (identityDBModel != null) {
                    SshKeyDBModel sshKey = null;

                    // The key table is queried only when the identity references a key.
                    if (identityDBModel.getSshKeyId() != null) {
                        sshKey = AppCacheStore.getInstance().getSshKeyDBAdapter()
                                .getItemByLocalId(identityDBModel.getSshKeyId());
                    }

                    // Builds a saved identity (isVisible true). Non-hint mode stores it and
                    // notifies, and animate flips the identity buttons.
                    setIdentity(
                            new Identity(
                                    identityDBModel.getTitle(),
                                    identityDBModel.getUsername(),
                                    identityDBModel.getPassword(),
                                    sshKey,
                                    identityDBModel.getIdInDatabase(),
                                    true
                            ),
                            false,
                            true
                    );
                }

                fragmentManager.popBackStack();
            }
        });

        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Mirrors the identity picker for keys. A found key goes to setKeyDisplay with hint false,
     * which stores it, notifies the listener and flips the key buttons.
     */
    private void showKeyPicker() {
        SshKeySelectFragment fragment = new SshKeySelectFragment();
        fragment.setChoiceListener(new ChoiceListener<Object>() {
            @Override
            public void onChoice(Object data) {
                long itemId = -1;
                if (data instanceof KeyManagerItem) {
                    itemId = ((KeyManagerItem) data).getId();
                } else if (data instanceof Identity) {
                    itemId = ((Identity) data).getId();
                }

                SshKeyDBModel sshKeyDBModel = AppCacheStore.getInstance().getSshKeyDBAdapter()
                        .getItemByLocalId(itemId);
                if (sshKeyDBModel != null) {
                    setKeyDisplay(sshKeyDBModel, false, true);
                }

                fragmentManager.popBackStack();
            }
        });

        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Sets group SSH config to the layout
     */
    private void applyGroupSshConfig() {
        // Without a group or group SSH config, the key is simply cleared and the listener
        // notified.
        if ((group == null) || group.getSshConfigId() == null) {
            setKeyDisplay(null, false, true);
            return;
        }

        SshProperties properties = AppCacheStore.getInstance().getSshConfigDBAdapter()
                .getItemByLocalId(group.getSshConfigId()).convertToSshConfig();

        // If the config converts to null, the key display is left unchanged.
        if (properties != null) {
            SshKeyDBModel groupKey = properties.getSshKey();
            if (groupKey != null) {
                setKeyDisplay(groupKey, true, true);
                // The hint branch of setKeyDisplay does not animate, so the button flip happens
                // here.
                animateKeyButtons(true);
            } else {
                setKeyDisplay(null, false, true);
            }
        }
    }

    private void setPassword(String password) {
        passwordEditText.setText(password);
    }

    /**
     * Attaching a key creates an empty identity if needed, so a key never exists without an
     * identity.
     */
    private void setSshKey(SshKeyDBModel sshKey) {
        if (identity == null) {
            identity = new Identity();
        }

        identity.setSshKey(sshKey);
    }

    private void setUsername(String username) {
        usernameEditText.setText(username);
    }

    /**
     * Must run before any attach button is pressed, or before the key is detached when a group
     * config should apply.
     */
    public void initialize(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    public void setSaveStateEnabled(boolean enabled) {
        usernameEditText.setSaveEnabled(enabled);
        passwordEditText.setSaveEnabled(enabled);
    }

    /**
     * Distinct ids let the framework's saved view state restore each field without clashing when
     * several editors share a screen.
     */
    public void setViewIds(boolean saveStateEnabled, int usernameId, int passwordId) {
        setSaveStateEnabled(saveStateEnabled);

        usernameEditText.setId(usernameId);
        passwordEditText.setId(passwordId);
    }

    /**
     * Shows an error message on the username field. An empty name reports only required_field,
     * because && short-circuits.
     */
    public boolean validateWithMessages() {
        return validator
                .validate(R.string.required_field, o -> !TextUtils.isEmpty(o)) &&
                validator.validate(R.string.error_incorrect_format, o -> UriParser.isValidUsername(o));
    }

    /**
     * Same checks as validateWithMessages but without showing messages.
     */
    public boolean isValidSilently() {
        return validator.validateSilently(o -> !TextUtils.isEmpty(o)) &&
                validator.validateSilently(o -> UriParser.isValidUsername(o));
    }

    public boolean isFormatValid() {
        return validator.validate(R.string.error_incorrect_format, o -> UriParser.isValidUsername(o));
    }

    public void clearGroup() {
        this.group = null;
    }

    /**
     * A saved identity is never changed from the inputs. A custom one is overwritten from the
     * fields. When no identity exists, getSshKey() returns null, so the custom identity created
     * from typed credentials carries no key.
     */
    public void updateIdentityFromInputs() {
        if (hasIdentity()) {
            if (!identity.isVisible()) { // If custom identity
                identity.setUsername(getUsername());
                identity.setPassword(getPassword());
                identity.setSshKey(getSshKey());
            }
        } else {
            if (hasCredentials()) { // Credentials entered
                identity = new Identity(getUsername(), getPassword(), getSshKey(), false);
            }
        }
    }

    // Returns null if neither identity or credentials were provided
    public Identity getIdentity() {
        updateIdentityFromInputs();
        return identity;
    }

    public String getPassword() {
        return passwordEditText.getText().toString();
    }

    public String getUsername() {
        return usernameEditText.getText().toString();
    }

    public MaterialEditText getUsernameEditText() {
        return usernameEditText;
    }

    /**
     * Removes the watcher so that the two setText calls do not notify twice. setKeyDisplay with
     * hint false then notifies once. The identity must be non-null.
     */
    public void setIdentity(Identity identity) {
        usernameEditText.removeTextChangedListener(textWatcher);
        passwordEditText.removeTextChangedListener(textWatcher);

        this.identity = identity;

        setUsername(identity.getUsername());
        setPassword(identity.getPassword());
        setKeyDisplay(identity.getSshKey(), false, false);

        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
    }

    public void setIdentity(Identity identity, boolean asHint, boolean animate) {
        // Fields stay editable unless a saved identity is applied.
        boolean enabled = identity == null
                ? true
                : !identity.isVisible();

        // Clearing first keeps earlier text from showing alongside the new hints or values.
        setUsername("");
        setPassword("");

        passwordEditText.setEnabled(enabled);
        usernameEditText.setEnabled(enabled);

        if (identity == null) {
            showPasswordAndKey();
            usernameEditText.setHint(R.string.user_edit_hint);
            passwordEditText.setHint(R.string.password_edit_hint);
            identityLabel.setVisibility(GONE);
            identityDivider.setVisibility(GONE);
            identityTextView.setVisibility(GONE);
            identityTextView.setText("");
            usernameEditText.setVisibility(VISIBLE);
        } else if (!identity.isVisible()) {
            showPasswordAndKey();

            // As a hint, the identity's values appear only as hints and the fields stay empty. A
            // null or empty username or password keeps the previous hint.
            if (asHint) {
                if (!TextUtils.isEmpty(identity.getUsername())) {
                    usernameEditText.setHint(identity.getUsername());
                }
                if (!TextUtils.isEmpty(identity.getPassword())) {
                    passwordEditText.setHint(maskPassword(identity.getPassword()));
                }
            } else {
                setUsername(identity.getUsername());
                setPassword(identity.getPassword());
            }

            if (keyFieldVisible) {
                setKeyDisplay(identity.getSshKey(), asHint, false);
            }
        } else {
            // A saved identity replaces the input rows with its display name.
            hidePasswordAndKey();

            identityLabel.setVisibility(VISIBLE);
            identityDivider.setVisibility(VISIBLE);
            identityTextView.setVisibility(VISIBLE);
            usernameEditText.setVisibility(GONE);

            CharSequence usernameText = getIdentityDisplayName(identity);
            if (asHint) {
                identityTextView.setHint(usernameText);
            } else {
                identityTextView.setText(usernameText);
            }
        }

        // Only non-hint calls store the identity. For example, setIdentity(x, true, false) shows x
        // but leaves the stored identity unchanged.
        if (!asHint) {
            this.identity = identity;

            if (identityChangedListener != null) {
                identityChangedListener.onIdentityChanged(getIdentity());
            }
        } else {
            // A null hint identity also clears any key hint shown earlier.
            if (keyFieldVisible && identity == null) {
                setKeyDisplay(null, true, false);
            }
        }

        animateIdentityButtons(identity, animate);
    }

    public void setIdentityChangedListener(IdentityChangedListener identityChangedListener) {
        this.identityChangedListener = identityChangedListener;
    }

    /**
     * Shows an inherited identity beneath this one. With no identity and empty fields, it applies
     * the inherited one as a hint. For a custom identity, it shows the inherited username,
     * password and key (the key only if none is set) as hints, or restores default hints when
     * nothing is inherited. A saved identity is left as it is.
     */
    public void setMergeIdentity(Identity mergeIdentity) {
        if (identity == null) {
            if ((usernameEditText == null || TextUtils.isEmpty(usernameEditText.getText())) &&
                    (passwordEditText == null || TextUtils.isEmpty(passwordEditText.getText()))) {
                setIdentity(mergeIdentity, true, false);
            }
        } else if (!identity.isVisible()) {
            if (mergeIdentity != null && !mergeIdentity.isVisible()) {
                if (usernameEditText != null) {
                    usernameEditText.setHint(mergeIdentity.getUsername());
                }
                if (passwordEditText != null) {
                    passwordEditText.setHint(maskPassword(mergeIdentity.getPassword()));
                }

                if (keyFieldVisible) {
                    SshKeyDBModel identitySshKey = mergeIdentity.getSshKey();
                    SshKeyDBModel sshKey = getSshKey();
                    if (sshKey == null && identitySshKey != null) {
                        setKeyDisplay(identitySshKey, true, false);
                    }
                }
            } else if (mergeIdentity == null) {
                if (usernameEditText != null) {
                    usernameEditText.setHint(R.string.user_edit_hint);
                }
                if (passwordEditText != null) {
                    passwordEditText.setHint(R.string.password_edit_hint);
                }
                if (keyTextView != null) {
                    keyTextView.setHint("");
                }
            }
        }
    }

    /**
     * Attach opens a picker, detach identity reverts to free input, and detach key falls back to
     * the group's key.
     */
    private class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.attach_identity_button:
                    showIdentityPicker();
                    break;
                case R.id.detach_identity_button:
                    setIdentity(null, false, true);
                    break;
                case R.id.key_layout:
                    // Tapping the key row opens the picker only while no key is attached.
                    if (getSshKey() == null) {
                        showKeyPicker();
                    }
                    break;
                case R.id.attach_key_button:
                    showKeyPicker();
                    break;
                case R.id.detach_key_button:
                    // Detaching a key applies the group config, which shows the group key as a
                    // hint or clears the key.
                    applyGroupSshConfig();
                    break;
            }
        }
    }
}
