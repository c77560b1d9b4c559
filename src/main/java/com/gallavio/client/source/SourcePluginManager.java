package com.gallavio.client.source;

import com.gallavio.client.engine.PluginSyncRunner;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Registry of the source plugins, in side-menu order. "Working" plugins are usable on this
 * device and customization; "enabled" ones are also switched on by the user. The manager also
 * runs the syncs its plugins are asked for (see PluginSyncRunner).
 */
public class SourcePluginManager {

    private static final String TAG_LOG = SourcePluginManager.class.getSimpleName();

    /**
     * Registration order is the side-menu order. working holds a subset of registered.
     */
    private final Vector<SourcePlugin> registered = new Vector<SourcePlugin>();
    private final Vector<SourcePlugin> working = new Vector<SourcePlugin>();
    private FamilyPlugin familyPlugin;
    private FoldersPlugin foldersPlugin;
    private final PluginSyncRunner syncRunner;

    public SourcePluginManager() {
        // Field initializers have already run, so the runner registered with this finds both
        // vectors ready.
        syncRunner = new PluginSyncRunner(this);
        syncRunner.register();
    }

    /** Registers a plugin usable on this device. */
    public void addSource(SourcePlugin plugin) {
        addSource(plugin, true);
    }

    public synchronized void addSource(SourcePlugin plugin, boolean isWorking) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Registering source " + plugin.getTag() + " working=" + isWorking);
        }
        registered.addElement(plugin);
        if (isWorking) {
            working.addElement(plugin);
        }
    }

    public synchronized void setFamilyPlugin(FamilyPlugin familyPlugin) {
        this.familyPlugin = familyPlugin;
    }

    public synchronized void setFoldersSource(FoldersPlugin foldersPlugin) {
        this.foldersPlugin = foldersPlugin;
    }

    public synchronized FamilyPlugin getFamilyPlugin() {
        return familyPlugin;
    }

    public synchronized FoldersPlugin getFoldersSource() {
        return foldersPlugin;
    }

    public PluginSyncRunner getSyncRunner() {
        return syncRunner;
    }

    public synchronized Enumeration<SourcePlugin> getRegisteredSources() {
        // Copies under the lock so callers can iterate while plugins are still being added.
        return new Vector<SourcePlugin>(registered).elements();
    }

    public synchronized Enumeration<SourcePlugin> getWorkingSources() {
        return new Vector<SourcePlugin>(working).elements();
    }

    public synchronized Enumeration<SourcePlugin> getEnabledSources() {
        Vector<SourcePlugin> res = new Vector<SourcePlugin>();
        for (SourcePlugin p : registered) {
            // The enabled flag is read now, and the result does not follow later changes.
            if (p.getConfig().getEnabled()) {
                res.addElement(p);
            }
        }
        return res.elements();
    }

    public synchronized Enumeration<SourcePlugin> getEnabledAndWorkingSources() {
        Vector<SourcePlugin> res = new Vector<SourcePlugin>();
        for (SourcePlugin p : working) {
            if (p.getConfig().getEnabled()) {
                res.addElement(p);
            }
        }
        return res.elements();
    }

    /** The working sources, media or not, in side-menu order. */
    public synchronized Enumeration<SourcePlugin> getNavigationBarSyncSources() {
        return new Vector<SourcePlugin>(working).elements();
    }

    /** Every plugin the refresh can sync: the working sources and the family plugin. */
    public synchronized Enumeration<RefreshablePlugin> getRefreshablePlugins() {
        // The family plugin comes last, and the folders plugin is not included.
        Vector<RefreshablePlugin> res = new Vector<RefreshablePlugin>(working);
        if (familyPlugin != null) {
            res.addElement(familyPlugin);
        }
        return res.elements();
    }

    /** True when the plugin is one of this manager's. */
    public synchronized boolean manages(RefreshablePlugin plugin) {
        // Registered plugins are found with equals(), the family and folders plugins by identity.
        return plugin != null && (registered.contains(plugin) || plugin == familyPlugin || plugin == foldersPlugin);
    }

    public synchronized SourcePlugin getSourcePlugin(int id) {
        // Searches every registered plugin, working or not, and the first match wins.
        for (SourcePlugin p : registered) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    /** Looks a plugin up by its id as text, its SAPI data type or its tag; null if none. */
    public synchronized SourcePlugin getSource(String key) {
        if (key == null) {
            return null;
        }
        for (SourcePlugin p : registered) {
            // Any of the three keys matches. Plugins are tried in registration order, so the first
            // match wins.
            if (key.equals(String.valueOf(p.getId())) || key.equals(p.getSapiDataType()) || key.equals(p.getTag())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Forgets the user's data of every plugin (account change): anchors, sync state and tables.
     */
    public void resetAllSources() {
        Vector<RefreshablePlugin> all;
        synchronized (this) {
            // Copies under the lock and resets outside it, so the table work does not block other
            // calls on the manager.
            all = new Vector<RefreshablePlugin>(registered);
            if (familyPlugin != null) {
                all.addElement(familyPlugin);
            }
        }
        for (RefreshablePlugin p : all) {
            // Each plugin has its own try, so one failure leaves the others to be reset.
            try {
                if (p.getSyncSource() != null) {
                    p.getSyncSource().getSyncAnchor().reset();
                }
                RefreshablePluginConfig config = p.getConfig();
                // -1 is not LAST_SYNC_STATUS_OK, so the next sync is a deep one.
                config.setLastSyncStatus(-1);
                config.setServerLastSyncEndTime(0);
                // Runs after the anchor reset, so the reset anchor is what gets stored when this
                // config is bound to the source's config.
                config.saveSourceSyncConfig();
                if (p.getMetadataTable() != null) {
                    p.getMetadataTable().reset();
                }
                if (p instanceof SourcePlugin && ((SourcePlugin) p).getExcludedMetadataTable() != null) {
                    ((SourcePlugin) p).getExcludedMetadataTable().reset();
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot reset source " + p.getTag(), e);
            }
        }
        // The folders table is reset after the plugins, in its own try.
        FoldersPlugin folders = getFoldersSource();
        if (folders != null) {
            try {
                folders.getFoldersTable().reset();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot reset folders", e);
            }
        }
    }
}
