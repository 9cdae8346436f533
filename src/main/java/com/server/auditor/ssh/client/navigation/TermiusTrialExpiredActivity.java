package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;

/**
 * Tells the user the free trial has ended.
 */
public class TermiusTrialExpiredActivity extends SshBaseFragmentActivity {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /**
         * newTask starts the screen in a new task, for a context that is not an activity.
         */
        public void start(Context context, boolean newTask) {
            Intent intent = new Intent(context, TermiusTrialExpiredActivity.class);
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_message);
        setTitle(R.string.trial_expired_title);
        TextView text = findViewById(R.id.premium_message_text);
        text.setText(R.string.trial_expired_text);
    }
}
