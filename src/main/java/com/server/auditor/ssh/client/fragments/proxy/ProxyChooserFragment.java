/*
 * Lists the stored proxies for picking. Each non-deleted row becomes a host and port Proxy; a
 * repeat of a pair already listed is skipped, and each is labelled host:port. The proxy given to
 * newInstance is shown checked, and a tap hands the proxy back and closes the picker.
 */
package com.server.auditor.ssh.client.fragments.proxy;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.fragments.picker.common.PickerFragment;
import com.server.auditor.ssh.client.models.proxy.Proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored proxies, each host:port once, the current one marked; the chosen one is handed back
 * and the picker closes.
 */
public class ProxyChooserFragment extends PickerFragment<Proxy> {

    private Proxy current;

    public static ProxyChooserFragment newInstance(Proxy current) {
        ProxyChooserFragment fragment = new ProxyChooserFragment();
        // A null current marks no row, because Proxy.equals(null) is false.
        fragment.current = current;
        return fragment;
    }

    public void setOnProxySelectedListener(ChoiceListener<Proxy> listener) {
        setChoiceListener(listener);
    }

    @Override
    protected List<Proxy> loadItems() {
        List<Proxy> items = new ArrayList<>();
        for (ProxyDBModel row : AppCacheStore.getInstance().getProxyDBAdapter().getItemListWhichNotDeleted()) {
            Proxy proxy = new Proxy(row.getHost(), row.getPort());
            // Relies on Proxy.equals comparing host and port. Rows (h, 22), (h, 22) and (h, 2222)
            // give two items.
            if (!items.contains(proxy)) {
                items.add(proxy);
            }
        }
        return items;
    }

    @Override
    protected CharSequence getLabel(Proxy item) {
        // For example, host "h" with port 2222 is labelled "h:2222".
        return item.getHost() + ":" + item.getPort();
    }

    @Override
    protected boolean isCurrent(Proxy item) {
        return item.equals(current);
    }

    @Override
    protected boolean closesOnChoice() {
        return true;
    }
}
