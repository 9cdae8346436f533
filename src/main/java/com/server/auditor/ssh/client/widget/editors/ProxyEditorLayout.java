/*
 * Edits the SSH proxy of a config. A row shows the chosen proxy as host or host:port, an attach
 * button opens ProxyChooserFragment, and a detach button clears the proxy, with a flip animation
 * swapping the two buttons. A proxy inherited from a group is shown only as a hint through
 * setMergeProxy and is never written to the config. Only authorized pro accounts get the working
 * controls; others see a premium label, and the attach button opens onboarding instead. setup and
 * setConfig must run before the user can choose or detach, because those paths use the fragment
 * manager and the config.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSession;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.proxy.ProxyChooserFragment;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.utils.animation.FlipAnimation;
import com.server.auditor.ssh.client.utils.proxy.ProxyProvider;

public class ProxyEditorLayout extends ConstraintLayout {
    private final Context context;
    private ConstraintLayout container;
    private ConstraintLayout proxyLayout;
    private TextView proxyTextView;
    private RelativeLayout flipLayout;
    private ImageButton attachButton;
    private ImageButton detachButton;
    private TextView proxyLabel;
    private TextView premiumTitle;
    private FragmentManager fragmentManager;
    /**
     * Group whose proxy is shown again as a hint after a detach. It may be null.
     */
    private GroupDBModel group;
    private SshProperties config;
    private OnProxyEnabledListener listener;

    public ProxyEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ProxyEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public ProxyEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Callback from the chooser. A null result changes nothing; any other proxy is stored in the
     * config and the buttons flip.
     */
    private void onProxySelected(Proxy selectedProxy) {
        if (selectedProxy != null)
            setProxy(selectedProxy, false, true);
    }

    /**
     * With animation, the buttons flip from attach to detach, or back when the proxy was removed.
     * Without animation, only a set proxy is applied, by showing detach directly; a null proxy
     * leaves the buttons as they are.
     */
    private void animateProxyChange(Proxy selectedProxy, boolean animate) {
        if (animate) {
            FlipAnimation animation = new FlipAnimation(attachButton, detachButton);
            if (selectedProxy == null) {
                animation.reverse();
            }
            flipLayout.startAnimation(animation);
        } else if (selectedProxy != null) {
            attachButton.setVisibility(GONE);
            detachButton.setVisibility(VISIBLE);
        }
    }

    private static void openOnboarding(View view) {
        // The view's context must be an Activity for this cast to succeed.
        OnboardingActivity.start((Activity) view.getContext(), 103);
    }

    private void initViews() {
        container = (ConstraintLayout) LayoutInflater.from(context)
                .inflate(R.layout.proxy_editor_item_layout, this);
        proxyLayout = container.findViewById(R.id.ssh_proxy_layout);
        proxyLabel = container.findViewById(R.id.proxy_field_label);
        proxyTextView = container.findViewById(R.id.ssh_proxy_text_view);
        premiumTitle = container.findViewById(R.id.premium_title);
        flipLayout = container.findViewById(R.id.ssh_flip_animation_proxy_layout);
        attachButton = container.findViewById(R.id.ssh_attach_proxy_button);
        detachButton = container.findViewById(R.id.ssh_detach_proxy_button);

        // Only this branch installs ProxyClickListener. In the other branch the row and the detach
        // button get no handler, and only attach reacts.
        if (AppSession.getInstance().isAuthorized() && AppSession.getInstance().isProAccount()) {
            premiumTitle.setVisibility(GONE);
            proxyLabel.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));
            attachButton.setBackgroundResource(R.drawable.circle_btn_selector);
            ProxyClickListener activeProxyClickListener = new ProxyClickListener();
            proxyLayout.setOnClickListener(activeProxyClickListener);
            attachButton.setOnClickListener(activeProxyClickListener);
            detachButton.setOnClickListener(activeProxyClickListener);
        } else {
            premiumTitle.setVisibility(VISIBLE);
            attachButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            proxyLabel.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            attachButton.setOnClickListener(ProxyEditorLayout::openOnboarding);
        }
    }

    private void mergeGroupProxy() {
        // Looks up the proxy of the group's database id and offers it as a hint. setMergeProxy
        // ignores it if the own config already has a proxy.
        Proxy groupProxy = ProxyProvider.getForGroup(group.getIdInDatabase()).getProxy();
        setMergeProxy(groupProxy);
    }

    public void setup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    protected void openProxyChooser() {
        // Passes the current proxy so the chooser can start from it. config must be set.
        ProxyChooserFragment fragment = ProxyChooserFragment.newInstance(config.getProxy());
        fragment.setOnProxySelectedListener(this::onProxySelected);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    public boolean hasProxy() {
        return config != null && config.getProxy() != null;
    }

    public void setConfig(SshProperties config) {
        this.config = config;
    }

    /**
     * Applies only while the own config has no proxy, so an own proxy always wins. The hint is set
     * without animation, and the config is left unchanged. A null merge proxy clears the hint and
     * the text instead.
     */
    public void setMergeProxy(Proxy mergeProxy) {
        if (config == null || config.getProxy() == null) {
            setProxy(mergeProxy, true, false);
        }
    }

    public void setOnProxyEnabledListener(OnProxyEnabledListener listener) {
        this.listener = listener;
    }

    /**
     * A merge call with a proxy only sets the hint. Any other call clears the hint; a non-merge
     * call also writes the config and tells the listener whether a proxy is now set. Example: host
     * h with port 22 gives h:22, and port 0 gives h.
     */
    public void setProxy(Proxy selectedProxy, boolean merge, boolean animate) {
        if (merge && selectedProxy != null) {
            String hostName = selectedProxy.getHost();
            String hintText = selectedProxy.getPort() > 0
                    ? hostName.concat(":").concat(String.valueOf(selectedProxy.getPort()))
                    : hostName;
            proxyTextView.setHint(hintText);
        } else {
            proxyTextView.setHint("");
            if (!merge) {
                config.setProxy(selectedProxy);
                if (listener != null)
                    listener.onProxyEnabled(selectedProxy != null);
            }
            if (selectedProxy != null) {
                String hostName = selectedProxy.getHost();
                String proxyText = selectedProxy.getPort() > 0
                        ? hostName.concat(":").concat(String.valueOf(selectedProxy.getPort()))
                        : hostName;
                proxyTextView.setText(proxyText);
                // The tag holds the proxy shown, so the row carries the model itself.
                proxyTextView.setTag(selectedProxy);
            } else {
                proxyTextView.setText("");
            }
            animateProxyChange(selectedProxy, animate);
        }
    }

    public void setVisibilityProxyLayout(int mode) {
        container.setVisibility(mode);
    }

    public interface OnProxyEnabledListener {
        void onProxyEnabled(boolean enabled);
    }

    /**
     * Routes taps by view id. The row and attach open the chooser. Detach clears the own proxy
     * with animation, then shows the group's proxy as a hint if setup was given a group.
     */
    private class ProxyClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ssh_proxy_layout:
                case R.id.ssh_attach_proxy_button:
                    openProxyChooser();
                    break;
                case R.id.ssh_detach_proxy_button:
                    setProxy(null, false, true);
                    if (group != null) mergeGroupProxy();
                    break;
            }
        }
    }
}
