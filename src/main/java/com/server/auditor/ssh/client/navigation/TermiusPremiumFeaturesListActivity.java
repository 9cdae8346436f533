/*
 * Shows the premium features in the shared premium message layout, one string array entry per
 * line. The static start method opens the screen from any context.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;

/**
 * Lists the premium features.
 */
public class TermiusPremiumFeaturesListActivity extends SshBaseFragmentActivity {

    /**
     * newTask starts the screen in a new task, for a context that is not an activity.
     */
    public static void start(Context context, boolean newTask) {
        Intent intent = new Intent(context, TermiusPremiumFeaturesListActivity.class);
        // With newTask false, the caller must pass an activity context.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_message);
        setTitle(R.string.premium_features_title);
        TextView text = findViewById(R.id.premium_message_text);
        // Entries are joined by a newline with none at the end, so three entries give two line
        // breaks.
        text.setText(TextUtils.join("\n", getResources().getStringArray(R.array.premium_features)));
    }
}
