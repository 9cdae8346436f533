/*
 * A synced SSH settings row: port, mosh command and flag, key id, charset, and links to a proxy
 * and an identity. It is built either from SshProperties before saving or from a cursor.
 * convertToSshConfig goes the other way, loading the linked identity, key and proxy rows through
 * the adapters in AppCacheStore. Nullable columns stay null on both paths, so an unset port or
 * flag is not turned into 0 or false.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppCacheStore;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;

public class SshConfigDBModel extends SyncableModel {

    private final Integer port;
    private final String moshServerCommand;
    private final Boolean useMosh;
    private final Long sshKeyId;
    private final String charset;
    /**
     * These two ids are mutable, unlike the other fields, and they are null on a config built from
     * SshProperties.
     */
    private Long proxyId;
    private Long identityId;

    /** The identity and proxy rows are linked with their setters once stored. */
    public SshConfigDBModel(SshProperties properties) {
        port = properties.getPort();
        moshServerCommand = properties.getMoshServerCommand();
        useMosh = properties.getUseMosh();
        // Only the key's local id is kept, and properties with no key store NULL.
        sshKeyId = properties.getSshKey() == null ? null : properties.getSshKey().getIdInDatabase();
        charset = properties.getCharset();
    }

    public SshConfigDBModel(Cursor cursor) {
        super(cursor);
        Long storedPort = getLong(cursor, "port");
        // The port goes through getLong, so a NULL column stays null rather than becoming 0. A
        // stored 22 becomes Integer 22.
        port = storedPort == null ? null : storedPort.intValue();
        moshServerCommand = getString(cursor, "mosh_command");
        Long storedUseMosh = getLong(cursor, "use_mosh");
        // The flag is stored as an integer: NULL stays null, 0 is false and any other value is
        // true.
        useMosh = storedUseMosh == null ? null : storedUseMosh != 0;
        sshKeyId = getLong(cursor, "ssh_key_id");
        charset = getString(cursor, "charset");
        proxyId = getLong(cursor, "proxy_id");
        identityId = getLong(cursor, "identity_id");
    }

    public void setProxyId(Long proxyId) {
        this.proxyId = proxyId;
    }

    public void setIdentityId(Long identityId) {
        this.identityId = identityId;
    }

    /**
     * The config with its identity (and the identity's key), key and proxy read from their tables.
     */
    public SshProperties convertToSshConfig() {
        AppCacheStore store = AppCacheStore.getInstance();
        Identity identity = null;
        IdentityDBModel identityRow = identityId == null ? null
                : store.getIdentityDBAdapter().getItemByLocalId(identityId);
        // The identity's own key is fetched only when its row exists and names a key. This lookup
        // is separate from the config's own sshKeyId, which is read below.
        if (identityRow != null) {
            SshKeyDBModel identityKey = identityRow.getSshKeyId() == null ? null
                    : store.getSshKeyDBAdapter().getItemByLocalId(identityRow.getSshKeyId());
            identity = new Identity(identityRow.getTitle(), identityRow.getUsername(), identityRow.getPassword(),
                    identityKey, identityRow.getIdInDatabase(), identityRow.isVisible());
        }
        ProxyDBModel proxyRow = proxyId == null ? null : store.getProxyDBAdapter().getItemByLocalId(proxyId);
        Proxy proxy = proxyRow == null ? null : new Proxy(proxyRow.getHost(), proxyRow.getPort());
        SshKeyDBModel sshKey = sshKeyId == null ? null : store.getSshKeyDBAdapter().getItemByLocalId(sshKeyId);
        return new SshProperties(port, moshServerCommand, proxy, sshKey, identity, useMosh, charset);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("port", port);
        values.put("mosh_command", moshServerCommand);
        // Writes the flag back as 1, 0 or NULL, matching how the cursor constructor reads it.
        values.put("use_mosh", useMosh == null ? null : (useMosh ? 1 : 0));
        values.put("ssh_key_id", sshKeyId);
        values.put("charset", charset);
        values.put("proxy_id", proxyId);
        values.put("identity_id", identityId);
        return values;
    }
}
