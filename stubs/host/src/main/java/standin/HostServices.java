/*
 * Every lookup and change goes to maps that the constructor fills, so changes last only as long as
 * this object. One instance serves at once as the user manager, the Crowd services, the settings
 * store and the cache manager.
 */
package standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's services that the plug-in imports: users, groups and directories (Crowd), the SAL user
 * manager, application properties and plug-in settings, the cache and event publishing. All of it is held in
 * memory and seeded from the host's data file (host-data.json).
 */
public class HostServices implements UserManager, CrowdService, CrowdDirectoryService, ApplicationProperties,
        PluginSettingsFactory, PluginSettings, CacheManager, EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(HostServices.class);
    private static final String LAST_LOGIN_ATTRIBUTE = "lastAuthenticated";

    private final String displayName;
    private final File home;
    private final String adminGroup;
    private final List<Object> licensedGroups;
    private final Map<Long, Directory> directories = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, StoredUser> users = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    record StoredDirectory(Long getId, String getName, Set<OperationType> getAllowedOperations) implements Directory {
    }

    record StoredGroup(String getName) implements Group {
    }

    static final class StoredUser extends ImmutableUser implements UserWithAttributes {
        final String password;
        final Set<String> groups;
        final Map<String, String> attributes;

        StoredUser(User user, String password, Set<String> groups, Map<String, String> attributes) {
            super(user.getDirectoryId(), user.getName(), user.getDisplayName(), user.getEmailAddress(), user.isActive());
            this.password = password;
            this.groups = groups;
            this.attributes = attributes;
        }

        @Override
        public String getValue(String key) {
            return attributes.get(key);
        }
    }

    public HostServices(JSONObject data, File home) {
        this.home = home;
        displayName = data.getString("displayName");
        adminGroup = data.getString("adminGroup");
        licensedGroups = data.getJSONArray("licensedGroups").toList();
        for (Object item : data.getJSONArray("directories")) {
            JSONObject directory = (JSONObject) item;
            directories.put(directory.getLong("id"), new StoredDirectory(directory.getLong("id"), directory.getString("name"),
                    directory.optBoolean("writable") ? EnumSet.of(OperationType.UPDATE_USER) : EnumSet.noneOf(OperationType.class)));
        }
        data.getJSONArray("groups").forEach(name -> groups.put((String) name, new StoredGroup((String) name)));
        data.getJSONArray("users").forEach(item -> {
            JSONObject user = (JSONObject) item;
            String name = user.getString("name");
            Set<String> memberships = ConcurrentHashMap.newKeySet();
            user.optJSONArray("groups", new JSONArray()).forEach(group -> memberships.add((String) group));
            Map<String, String> attributes = new ConcurrentHashMap<>();
            if (user.has("lastLoginDaysAgo"))
                attributes.put(LAST_LOGIN_ATTRIBUTE, String.valueOf(System.currentTimeMillis() - user.getLong("lastLoginDaysAgo") * 24 * 3600 * 1000));
            users.put(name, new StoredUser(new ImmutableUser(user.getLong("directory"), name, user.optString("displayName", name),
                    user.optString("email", ""), user.optBoolean("active", true)), user.getString("password"), memberships, attributes));
        });
        JSONObject pluginSettings = data.optJSONObject("pluginSettings", new JSONObject());
        pluginSettings.keySet().forEach(key -> settings.put(key, pluginSettings.get(key).toString()));
    }

    /** The host's own log-in check (HTTP Basic): an active user with that password; records the log-in time. */
    public boolean authenticate(String username, String password) {
        StoredUser user = users.get(username);
        if (user == null || !user.isActive() || !user.password.equals(password)) return false;
        user.attributes.put(LAST_LOGIN_ATTRIBUTE, String.valueOf(System.currentTimeMillis()));
        return true;
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();
        return principal == null ? null : getUserProfile(principal.getName());
    }

    @Override
    public UserProfile getUserProfile(String username) {
        // The user key here is the username itself, whereas the real host can give a user a key
        // that differs from the name.
        return getUser(username) == null ? null : new UserProfile(new UserKey(username), username);
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return userKey != null && isUserMemberOfGroup(userKey.getStringValue(), adminGroup);
    }

    @Override
    public boolean isLicensed(UserKey userKey) {
        StoredUser user = userKey == null ? null : users.get(userKey.getStringValue());
        return user != null && user.isActive() && user.groups.stream().anyMatch(licensedGroups::contains);
    }

    @Override
    public User getUser(String name) {
        return users.get(name);
    }

    @Override
    public UserWithAttributes getUserWithAttributes(String name) {
        return users.get(name);
    }

    @Override
    public Group getGroup(String name) {
        return groups.get(name);
    }

    @Override
    public List<User> findAllUsers() {
        synchronized (users) {
            return new ArrayList<>(users.values());
        }
    }

    @Override
    public List<Group> findAllGroups() {
        return new ArrayList<>(groups.values());
    }

    @Override
    public boolean isUserMemberOfGroup(String userName, String groupName) {
        StoredUser user = users.get(userName);
        return user != null && user.groups.contains(groupName);
    }

    @Override
    public boolean addUserToGroup(User user, Group group) {
        return users.get(user.getName()).groups.add(group.getName());
    }

    @Override
    public boolean removeUserFromGroup(User user, Group group) {
        return users.get(user.getName()).groups.remove(group.getName());
    }

    @Override
    public User updateUser(User user) {
        StoredUser stored = users.get(user.getName());
        if (stored == null) throw new IllegalArgumentException("No user " + user.getName());
        Directory directory = directories.get(stored.getDirectoryId());
        // A read-only directory throws UnsupportedOperationException here, where Crowd's
        // updateUser signals this with its checked OperationNotPermittedException.
        if (!directory.getAllowedOperations().contains(OperationType.UPDATE_USER))
            throw new UnsupportedOperationException("Directory " + directory.getName() + " is read-only");
        StoredUser updated = new StoredUser(user, stored.password, stored.groups, stored.attributes);
        users.put(user.getName(), updated);
        return updated;
    }

    @Override
    public List<Directory> findAllDirectories() {
        return new ArrayList<>(directories.values());
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public File getHomeDirectory() {
        return home;
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return settings.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        // Any object is accepted and held only in memory, while SAL's plug-in settings take only
        // strings, lists, maps and properties and store them persistently.
        return settings.put(key, value);
    }

    @Override
    public Object remove(String key) {
        return settings.remove(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name) {
        return (Cache<K, V>) caches.computeIfAbsent(name, cacheName -> new Cache<K, V>() {
            private final Map<K, V> values = new ConcurrentHashMap<>();

            @Override
            public V get(K key) {
                return values.get(key);
            }

            @Override
            public void put(K key, V value) {
                values.put(key, value);
            }
        });
    }

    @Override
    public void publish(Object event) {
        // Events are only logged and no listener receives them, unlike the real event publisher,
        // which dispatches them to registered listeners.
        log.info("Event published: {}", event);
    }
}
