/*
 * Edits whether an SSH config uses Mosh and which server command it runs. A checkbox shows or
 * hides the command field, and a link opens the Mosh site. setConfig, or updateViews once a config
 * is set, loads the views from the config; setMergeConfig then overlays inherited values as a
 * checked box and a hint; saveToConfig writes back only while commandModified is true. The
 * listeners share three flags: suppressToggle tells a checkbox change made by code from one made
 * by the user, moshToggled records a user toggle, and commandFocused decides whether a text change
 * is a user edit or a new baseline.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class MoshEditorLayout extends LinearLayout {
    private CheckBox useMoshCheckBox;
    private MaterialEditText commandEditText;
    private TextView learnMoreLink;
    private Context context;
    private TextInputLayout commandLayout;
    private SshProperties config;
    /**
     * Gate for saveToConfig: setConfig and updateViews set it true, setMergeConfig sets it false,
     * and focused edits and user toggles recompute it.
     */
    private boolean commandModified = true;
    /**
     * When false, the next checkbox change is taken as made by code: onUseMoshChanged resets the
     * flag to true and does not count that change as a user edit. While true, every change counts
     * as a user toggle.
     */
    private boolean suppressToggle = true;
    private String originalCommand;
    private boolean commandFocused = false;
    /** Set by a user change of the checkbox; typing the command back then keeps the editor modified. */
    private boolean moshToggled = false;
    private OnMoshEnabledListener listener;

    public MoshEditorLayout(Context context) {
        super(context);
        initViews(context);
    }

    public MoshEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MoshEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        LinearLayout topLayout = (LinearLayout) LayoutInflater.from(this.context)
                .inflate(R.layout.mosh_editor_item_layout, this);
        learnMoreLink = topLayout.findViewById(R.id.mosh_learn_more_link);
        useMoshCheckBox = topLayout.findViewById(R.id.checkbox_use_mosh);
        commandEditText = topLayout.findViewById(R.id.mosh_command_edit_text);
        commandLayout = topLayout.findViewById(R.id.mosh_editor_animated_layout);
        // Baseline text that edits are compared against. It is refreshed each time the text is set
        // while the field is not focused.
        originalCommand = commandEditText.getText().toString();
        // Tracks focus so the text watcher can tell typing apart from text set by code.
        commandEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    commandFocused = true;
                } else {
                    commandFocused = false;
                }

            }
        });
        commandEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits made while focused count, so setText from setConfig or updateViews
                // leaves the flag alone and moves the baseline. Typing the text back to the
                // baseline clears it again, unless the user changed the checkbox.
                if (commandFocused) {
                    String newCommandString = s.toString();
                    if (newCommandString.equals(originalCommand) && !moshToggled) {
                        commandModified = false;
                    } else commandModified = true;
                } else {
                    originalCommand = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        setupListeners();
    }

    private void openMoshWebsite(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://mosh.org/"));
        context.startActivity(intent);
    }

    /**
     * Runs for every checkbox change, whether from the user or from code. Field enablement,
     * visibility and the listener call happen in both cases; only the flags differ.
     */
    private void onUseMoshChanged(CompoundButton buttonView, boolean isChecked) {
        if (suppressToggle == false) {
            suppressToggle = true;
        } else {
            commandModified = true;
            moshToggled = true;
        }
        commandEditText.setEnabled(isChecked);
        if (isChecked) {
            showCommandField();
        } else {
            hideCommandField();
        }
        if (listener != null) {
            listener.onMoshEnabled(isChecked);
        }
    }

    private void setupListeners() {
        useMoshCheckBox.setOnCheckedChangeListener((buttonView, isChecked)
                -> onUseMoshChanged(buttonView, isChecked));
        learnMoreLink.setOnClickListener(this::openMoshWebsite);
    }

    private void showCommandField() {
        commandLayout.setVisibility(View.VISIBLE);
    }

    private void hideCommandField() {
        commandLayout.setVisibility(View.GONE);
    }

    /**
     * Reloads the views from the config stored by setConfig, which must have run first. If the
     * field is not focused, the command set here also becomes the new baseline.
     */
    public void updateViews() {
        commandModified = true;
        // setChecked calls the listener only when the state changes. Example: the box is unchecked
        // and the config uses Mosh, so the flag becomes false, and setChecked(true) fires
        // onUseMoshChanged, which consumes the flag. If the states already match, no callback runs
        // and the flag stays true.
        suppressToggle = useMoshCheckBox.isChecked() == config.isUseMosh();
        useMoshCheckBox.setChecked(config.isUseMosh());
        if (config.isUseMosh()) {
            showCommandField();
            commandEditText.setText(config.getMoshServerCommand());
        } else {
            hideCommandField();
        }
    }

    /**
     * Writes the flag and the command, or a null command when the box is unchecked. Nothing is
     * written while commandModified is false, as after setMergeConfig with no later edit.
     */
    public void saveToConfig() {
        if (commandModified) {
            config.setUseMosh(useMoshCheckBox.isChecked());
            config.setMoshServerCommand(
                    useMoshCheckBox.isChecked() ? commandEditText.getEditableText().toString() : null);
        }
    }

    public boolean isMoshEnabled() {
        return useMoshCheckBox.isChecked();
    }

    public void setConfig(SshProperties sshProperties) {
        commandModified = true;
        // Compared against the new properties before they replace config, with the same rule as in
        // updateViews.
        suppressToggle = useMoshCheckBox.isChecked() == sshProperties.isUseMosh();
        config = sshProperties;
        useMoshCheckBox.setChecked(config.isUseMosh());
        if (config.isUseMosh()) {
            showCommandField();
            commandEditText.setText(config.getMoshServerCommand());
        } else {
            hideCommandField();
        }
    }

    /**
     * Overlays inherited values. A null argument is ignored, and only an inherited config with
     * Mosh on changes the views. Resets the edit flags so the overlay alone is not saved. Reads
     * config, so setConfig must have run. When the own config has Mosh off, the command text is
     * cleared so the inherited command shows as the hint.
     */
    public void setMergeConfig(SshProperties mergeConfig) {
        if (mergeConfig != null) {
            commandModified = false;
            moshToggled = false;
            // Example: inherited Mosh on and box unchecked gives false, so the setChecked(true)
            // below is not counted as a user toggle. In the other cases setChecked either does not
            // run or does not change the state.
            suppressToggle = !mergeConfig.isUseMosh() || useMoshCheckBox.isChecked();
            if (mergeConfig.isUseMosh()) {
                useMoshCheckBox.setChecked(mergeConfig.isUseMosh());
                if (mergeConfig.isUseMosh()) {
                    showCommandField();
                    String commandString = mergeConfig.getMoshServerCommand();
                    if (!config.isUseMosh()) {
                        commandEditText.setText("");
                    }
                    commandEditText.setHint(commandString);
                } else {
                    hideCommandField();
                }
            }
        }
    }

    public void setOnMoshEnabledListener(OnMoshEnabledListener listener) {
        this.listener = listener;
    }

    public interface OnMoshEnabledListener {
        void onMoshEnabled(boolean enabled);
    }
}
