/*
 * Stores the plug-in's settings as strings in the host's global plug-in settings, with every key
 * under one shared prefix. Each typed getter and setter goes through getSetting and setSetting.
 * Flags are kept as the text "true" or "false" and parsed back. Cleanup rules are kept as JSON
 * text, with one key per cleanup mode.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import jakarta.inject.Inject;

import org.obredor.atlaskerb.rest.resource.api.usercleanup.utils.CleanupMode;
import org.springframework.stereotype.Component;

/**
 * The plug-in's settings, kept as strings in the host's plug-in settings store under one key prefix.
 */
@Component
public class KerbConfManager {
    /**
     * Prepended to every key, so "msTeamsClientId" is stored as
     * "org.obredor.atlaskerb.msTeamsClientId".
     */
    private static final String PREFIX = "org.obredor.atlaskerb.";

    private final PluginSettingsFactory pluginSettingsFactory;

    @Inject
    public KerbConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public String getSetting(String key) {
        // A fresh global settings object is fetched on each call. An absent key gives null, and
        // any other stored value is turned into text with toString.
        Object value = pluginSettingsFactory.createGlobalSettings().get(PREFIX + key);
        return value == null ? null : value.toString();
    }

    /** A null value removes the setting. */
    public void setSetting(String key, String value) {
        // After removal a read gives null again, which the boolean getters read as false.
        if (value == null) pluginSettingsFactory.createGlobalSettings().remove(PREFIX + key);
        else pluginSettingsFactory.createGlobalSettings().put(PREFIX + key, value);
    }

    public String getMsTeamsClientId() {
        return getSetting("msTeamsClientId");
    }

    public void setMsTeamsClientId(String clientId) {
        setSetting("msTeamsClientId", clientId);
    }

    public String getMsTeamsSecret() {
        return getSetting("msTeamsSecret");
    }

    public void setMsTeamsSecret(String secret) {
        setSetting("msTeamsSecret", secret);
    }

    public boolean isMsTeamsSecurityHeadersEnabled() {
        // Boolean.parseBoolean gives false for a missing setting and for any text other than
        // "true" (case ignored), so the feature stays off until it is set.
        return Boolean.parseBoolean(getSetting("msTeamsSecurityHeadersEnabled"));
    }

    public void setMsTeamsSecurityHeadersEnabled(boolean enabled) {
        setSetting("msTeamsSecurityHeadersEnabled", String.valueOf(enabled));
    }

    public boolean isMsTeamsAuthenticationEnabled() {
        return Boolean.parseBoolean(getSetting("msTeamsAuthenticationEnabled"));
    }

    public void setMsTeamsAuthenticationEnabled(boolean enabled) {
        setSetting("msTeamsAuthenticationEnabled", String.valueOf(enabled));
    }

    public String getCleanupRuleJSONString(CleanupMode cleanupMode) {
        // The key ends with the mode's string form, so each cleanup mode keeps its own rule.
        return getSetting("cleanupRule." + cleanupMode);
    }

    public void setCleanupRuleJSONString(String json, CleanupMode cleanupMode) {
        // A null json removes only this mode's rule.
        setSetting("cleanupRule." + cleanupMode, json);
    }
}
