package com.server.auditor.ssh.client;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's base activity.
 */
public class SshBaseFragmentActivity extends AppCompatActivity {
}
