/*
 * Thanks the user after a purchase. start opens the screen from an activity, and onCreate fills
 * the shared premium message layout with this screen's own title and text.
 */
package com.server.auditor.ssh.client.navigation.updater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;

/**
 * Shown after a store purchase has completed.
 */
public class ThanksForSubscribing extends SshBaseFragmentActivity {

    public static void start(Activity activity) {
        // The caller is always an activity, so no new-task flag is needed.
        activity.startActivity(new Intent(activity, ThanksForSubscribing.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_message);
        setTitle(R.string.thanks_for_subscribing_title);
        TextView text = findViewById(R.id.premium_message_text);
        text.setText(R.string.thanks_for_subscribing_text);
    }
}
