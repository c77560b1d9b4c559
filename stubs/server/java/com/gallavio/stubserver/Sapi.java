/*
 * Stands in for the cloud sync server's SAPI (JSON over HTTP): users, sign-in, profile,
 * properties, system information, subscriptions and plans, quota, items with their bytes,
 * labels, sharing and family, all kept in memory. The answers come only from what was seeded
 * from the data files or sent by the callers.
 */
package com.gallavio.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps users, items, labels, shares, families and plans in memory, in maps keyed by username or
 * id. Each request goes through call, which parses the JSON body, refuses calls that lack a needed
 * sign-in or payment, and then routes the "name/action" string through dispatch to the helper for
 * its area. Every JSON answer is wrapped with a responsetime, and every refusal is thrown as a
 * Failure that carries an HTTP status and a code. call is synchronized, so the helpers it reaches
 * handle one request at a time, and tick() stamps the changes that the changes calls compare with
 * "from".
 */
final class Sapi {

    /** An answer: JSON or raw bytes with an HTTP status. */
    static final class Answer {
        int status = 200;
        Object json;
        byte[] bytes;
        String contentType;
    }

    /** A refused call: the HTTP status and the SAPI error code. */
    static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class User {
        String userid, username, password, firstname = "", lastname = "", email = "", phonenumber = "";
        boolean disabled, paid;
        String plan, status = "active";
        long activated, laststatuschange, nextrenewal;
        byte[] picture;
        String familyId;
        /** The user's storage in bytes when set apart from the plan's. */
        Long quota;
        final Map<String, String> properties = new LinkedHashMap<String, String>();
        final Map<String, Long> changed = new HashMap<String, Long>();
        final List<Object> devices = new ArrayList<Object>(), folders = new ArrayList<Object>();
        final Map<String, Object> imports = new LinkedHashMap<String, Object>();
        final Map<String, List<Object>> albums = new LinkedHashMap<String, List<Object>>();
    }

    static final class Item {
        String id, owner, type, name, mimetype, origin = "", folder;
        /** What the server reads from the content: a video's or track's duration (ms), a track's artist and album. */
        final Map<String, Object> tags = new LinkedHashMap<String, Object>();
        byte[] bytes;
        long creationdate, modificationdate, updated, deletedAt;
        boolean trashed, purged;
    }

    static final class Label {
        String id, owner, name, type;
        final LinkedHashSet<String> items = new LinkedHashSet<String>();
    }

    static final class Share {
        String id, owner;
        long created;
        Map<String, Object> fields;
        final List<String> items = new ArrayList<String>();
    }

    static final class Family {
        String id, name, owner;
        long updated;
        final LinkedHashSet<String> members = new LinkedHashSet<String>();
        final Map<String, Map<String, Object>> invites = new LinkedHashMap<String, Map<String, Object>>();
        final Map<String, Map<String, Object>> posted = new LinkedHashMap<String, Map<String, Object>>();
        final Map<String, Long> removed = new LinkedHashMap<String, Long>();
    }

    private static final List<String> PROFILE_CHANGES =
            Arrays.asList("profile", "profilephoto", "subscription", "familystatus");

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Item> items = new LinkedHashMap<String, Item>();
    final Map<String, Label> labels = new LinkedHashMap<String, Label>();
    final Map<String, Share> shares = new LinkedHashMap<String, Share>();
    final Map<String, Family> families = new LinkedHashMap<String, Family>();
    final List<Map<String, Object>> plans = new ArrayList<Map<String, Object>>();
    final List<Object> countries = new ArrayList<Object>(), services = new ArrayList<Object>();
    final List<Object> logs = new ArrayList<Object>();
    /** The one-time sign-in links that system/sso gave: token to the page they open. */
    final Map<String, String> ssoLinks = new HashMap<String, String>();
    String sapiVersion = "";
    private long lastTick;
    private long nextId = 1000;

    /** A strictly increasing server time, so that "changed since" never misses a change. */
    synchronized long tick() {
        // If two ticks fall in the same millisecond, say 5000, the second one returns 5001.
        lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
        return lastTick;
    }

    private String newId() {
        // One counter serves users, items, labels, folders, families and albums, so ids start at
        // 1001 and are never repeated across these kinds.
        return String.valueOf(++nextId);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            // Arguments come in key, value pairs, and each key must be a String; an odd count runs
            // past the end of the array.
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    static Failure fail(int status, String code, String message) {
        return new Failure(status, code, message);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o, String key) {
        Object v = o instanceof Map ? ((Map<String, Object>) o).get(key) : null;
        if (!(v instanceof Map)) {
            throw fail(400, "GEN-1001", "missing object " + key);
        }
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) {
            throw fail(400, "GEN-1001", "expected an object, got " + o);
        }
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> o, String key) {
        Object v = o.get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
    }

    static String str(Map<String, Object> o, String key) {
        Object v = o.get(key);
        return v == null ? null : String.valueOf(v);
    }

    // ---------------------------------------------------------------- seeding and users

    User addUser(String username, String password, Map<String, Object> fields) {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw fail(400, "USR-1002", "username and password are required");
        }
        if (users.containsKey(username)) {
            throw fail(409, "USR-1001", "user exists: " + username);
        }
        User u = new User();
        u.userid = newId();
        u.username = username;
        u.password = password;
        updateUser(u, fields);
        if (fields.get("disabled") != null) {
            u.disabled = Boolean.TRUE.equals(fields.get("disabled"));
        }
        // A "plan" key that is present with a null value leaves the user with no plan, while a
        // missing key gives the default plan.
        u.plan = fields.containsKey("plan") ? str(fields, "plan") : defaultPlan();
        if (str(fields, "status") != null) {
            u.status = str(fields, "status");
        }
        u.activated = u.laststatuschange = tick();
        users.put(username, u);
        return u;
    }

    private void updateUser(User u, Map<String, Object> f) {
        if (f.containsKey("firstname")) u.firstname = str(f, "firstname");
        if (f.containsKey("lastname")) u.lastname = str(f, "lastname");
        if (f.containsKey("email")) u.email = str(f, "email");
        if (f.containsKey("phonenumber")) u.phonenumber = str(f, "phonenumber");
        if (f.containsKey("password") && u.password != null && !str(f, "password").isEmpty()) u.password = str(f, "password");
    }

    private String defaultPlan() {
        for (Map<String, Object> p : plans) {
            if (Boolean.TRUE.equals(p.get("default"))) {
                return str(p, "name");
            }
        }
        return null;
    }

    private Map<String, Object> plan(String name) {
        for (Map<String, Object> p : plans) {
            if (p.get("name").equals(name)) {
                return p;
            }
        }
        return null;
    }

    synchronized User checkPassword(String username, String password) {
        User u = users.get(username);
        return u != null && !u.disabled && u.password.equals(password) ? u : null;
    }

    synchronized void setPaid(String username, boolean paid) {
        User u = user(username);
        u.paid = paid;
        if (paid && "payment_required".equals(u.status)) {
            u.status = "active";
            touch(u, "subscription");
        }
    }

    synchronized User user(String username) {
        User u = users.get(username);
        if (u == null) {
            throw new IllegalArgumentException("no user " + username);
        }
        return u;
    }

    private void touch(User u, String what) {
        u.changed.put(what, tick());
    }

    private Map<String, Object> userJson(User u) {
        return m("userid", u.userid, "username", u.username, "firstname", u.firstname, "lastname", u.lastname,
                "email", u.email, "phonenumber", u.phonenumber, "active", !u.disabled);
    }

    // ---------------------------------------------------------------- dispatch

    /**
     * Runs one SAPI call. user is null for the calls that need no sign-in; the caller answered
     * 401/403 already when a needed sign-in failed.
     */
    synchronized Answer call(String name, String action, Map<String, String> p, User user, byte[] body,
            String contentType, String base) {
        Object json = null;
        // Media bodies are raw content bytes and are never parsed as JSON.
        if (body != null && body.length > 0 && !"media".equals(name)) {
            json = Json.parse(new String(body, StandardCharsets.UTF_8));
        }
        String call = name + "/" + action;
        if (user == null && !isPublic(call)) {
            throw fail(401, "HTTP-401", "sign-in needed");
        }
        // A user whose status is payment_required can still reach only the subscription and system
        // calls.
        if (user != null && "payment_required".equals(user.status) && !call.startsWith("subscription")
                && !call.startsWith("system/")) {
            throw fail(402, "HTTP-402", "payment required");
        }
        Answer a = new Answer();
        // A download returns null from dispatch, so a.json stays null and a.bytes carries the
        // answer instead.
        a.json = data(dispatch(call, p, user, json, body, contentType, base, a));
        return a;
    }

    private static String action(String call) {
        return call.substring(call.lastIndexOf('/') + 1);
    }

    /** Item ids given as "1,2", ["1","2"] or [{"id":"1"}]. */
    static List<String> ids(Object v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                out.add(o instanceof Map ? str(asMap(o), "id") : String.valueOf(o));
            }
        } else if (v != null) {
            for (String id : String.valueOf(v).split(",")) {
                if (!id.trim().isEmpty()) {
                    out.add(id.trim());
                }
            }
        }
        return out;
    }

    static boolean isPublic(String call) {
        return call.startsWith("system/") || call.equals("subscription/plan/get") || call.equals("profile/signup/save");
    }

    private Map<String, Object> data(Object data) {
        return data == null ? null : m("responsetime", tick(), "data", data);
    }

    private Object dispatch(String call, Map<String, String> p, User u, Object json, byte[] body,
            String contentType, String base, Answer a) {
        switch (call) {
            case "login/login":
                return m("user", userJson(u));
            case "system/information/get":
                return m("sapiversion", sapiVersion, "servertime", tick());
            case "system/country/get":
                return m("countries", countries);
            case "system/log/save":
                logs.add(obj(json, "data"));
                return m();
            case "system/log/get":
                return m("logs", logs);
            case "system/sso/get": {
                if (u == null) {
                    throw fail(401, "HTTP-401", "sign-in needed");
                }
                String token = UUID.randomUUID().toString();
                ssoLinks.put(token, p.get("url"));
                // base must contain "/sapi"; the sign-in link is built on the part of base before
                // it.
                return m("url", base.substring(0, base.lastIndexOf("/sapi")) + "/sso?token=" + token);
            }
            case "profile/get":
                return m("user", userJson(u));
            case "profile/save":
                updateUser(u, obj(obj(json, "data"), "user"));
                touch(u, "profile");
                return m("user", userJson(u));
            case "profile/signup/save": {
                Map<String, Object> f = obj(obj(json, "data"), "user");
                return m("user", userJson(addUser(str(f, "username"), str(f, "password"), f)));
            }
            case "profile/picture/get":
                return m("picture", u.picture == null ? "" : Base64.getEncoder().encodeToString(u.picture));
            case "profile/picture/save":
                u.picture = Base64.getDecoder().decode(str(obj(json, "data"), "picture"));
                touch(u, "profilephoto");
                return m("picture", Base64.getEncoder().encodeToString(u.picture));
            case "property/get": {
                String names = p.get("names") != null ? p.get("names") : p.get("key");
                Map<String, Object> props = new LinkedHashMap<String, Object>();
                for (Map.Entry<String, String> e : u.properties.entrySet()) {
                    if (names == null || Arrays.asList(names.split(",")).contains(e.getKey())) {
                        props.put(e.getKey(), e.getValue());
                    }
                }
                return m("properties", props);
            }
            case "property/save":
                for (Map.Entry<String, Object> e : obj(obj(json, "data"), "properties").entrySet()) {
                    u.properties.put(e.getKey(), String.valueOf(e.getValue()));
                }
                touch(u, "profile");
                return m("properties", new LinkedHashMap<String, Object>(u.properties));
            case "profile/changes/get":
                return changes(u, p);
            case "profile/quota/get":
                return m("quota", quota(u));
            case "subscription/plan/get": {
                List<Object> out = new ArrayList<Object>();
                for (Map<String, Object> plan : plans) {
                    if (p.get("name") == null || p.get("name").equals(plan.get("name"))) {
                        out.add(plan);
                    }
                }
                return m("plans", out);
            }
            case "subscription/get":
                return m("subscription", subscription(u));
            case "subscription/save":
                return m("subscription", saveSubscription(u, str(obj(obj(json, "data"), "subscription"), "plan")));
            case "subscription/cancel":
                // The plan stays until its renewal date, which then no longer renews.
                subscription(u);
                u.status = "cancelled";
                u.laststatuschange = tick();
                touch(u, "subscription");
                return m("subscription", subscription(u));
            case "device/get":
                return m("devices", u.devices);
            case "folder/get":
                return m("folders", u.folders);
            case "folder/save": {
                Map<String, Object> f = new LinkedHashMap<String, Object>(obj(obj(json, "data"), "folder"));
                f.put("id", newId());
                u.folders.add(f);
                return m("folder", f);
            }
            case "service/get":
                return m("services", services);
            case "service/import/get":
                return m("imports", u.imports);
            case "media/share/get":
            case "media/share/save":
                return share(action(call), u, json, base);
            default:
                if (call.startsWith("service/album/")) {
                    return serviceAlbum(action(call), p, u, json, base);
                }
                if (call.startsWith("media/")) {
                    return media(call.substring(6), p, u, body, contentType, base, a);
                }
                if (call.startsWith("label/")) {
                    return label(call.substring(6), p, u, json);
                }
                if (call.startsWith("family/item/")) {
                    return familyItems(action(call), p, u, json, base);
                }
                if (call.startsWith("family/")) {
                    return family(call.substring(7), p, u, json);
                }
                throw fail(404, "", "no such SAPI call: " + call);
        }
    }

    // ---------------------------------------------------------------- subscription and quota

    private Map<String, Object> subscription(User u) {
        if (u.plan == null) {
            throw fail(404, "SUB-1002", "no subscription");
        }
        Map<String, Object> s = m("plan", u.plan, "status", u.status, "activated", iso(u.activated),
                "laststatuschange", iso(u.laststatuschange));
        if (u.nextrenewal > 0) {
            s.put("nextrenewal", iso(u.nextrenewal));
        }
        return s;
    }

    private Map<String, Object> saveSubscription(User u, String name) {
        Map<String, Object> plan = plan(name);
        if (plan == null || !Boolean.TRUE.equals(plan.get("activateable"))) {
            throw fail(404, "SUB-1003", "no such plan: " + name);
        }
        if (Double.parseDouble(String.valueOf(plan.get("price"))) > 0 && !u.paid) {
            throw fail(402, "HTTP-402", "payment required for plan " + name);
        }
        // Saving a cancelled plan again renews it on its renewal date as before.
        boolean renew = name.equals(u.plan) && "cancelled".equals(u.status);
        u.plan = name;
        u.status = "active";
        u.laststatuschange = tick();
        if (!renew) {
            u.activated = u.laststatuschange;
            String period = str(plan, "period");
            long day = 24L * 3600 * 1000;
            // A monthly plan renews after 30 days and a yearly one after 365; any other period
            // leaves 0, and then subscription() leaves out nextrenewal.
            u.nextrenewal = "month".equals(period) ? u.activated + 30 * day
                    : "year".equals(period) ? u.activated + 365 * day : 0;
        }
        touch(u, "subscription");
        return subscription(u);
    }

    private static String iso(long ms) {
        return java.time.Instant.ofEpochMilli(ms).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    }

    private Map<String, Object> quota(User u) {
        Map<String, Object> plan = u.plan == null ? null : plan(u.plan);
        long total = u.quota != null ? u.quota.longValue()
                : plan == null ? 0 : Long.parseLong(String.valueOf(plan.get("quota")));
        long used = 0, trash = 0;
        for (Item i : items.values()) {
            if (i.owner.equals(u.username) && !i.purged) {
                if (i.trashed) {
                    trash += i.bytes.length;
                } else {
                    used += i.bytes.length;
                }
            }
        }
        // Trashed bytes count against the quota. With a total of 1000, 600 used and 500 in the
        // trash, free is 0 rather than -100.
        return m("quota", total, "used", used, "trash", trash, "free", Math.max(0, total - used - trash));
    }

    // ---------------------------------------------------------------- changes

    private Map<String, Object> changes(User u, Map<String, String> p) {
        long from = p.get("from") == null ? 0 : Long.parseLong(p.get("from"));
        List<String> types = p.get("type") == null ? new ArrayList<String>() : Arrays.asList(p.get("type").split(","));
        List<String> origins = p.get("origin") == null ? null : Arrays.asList(p.get("origin").split(","));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        List<Object> profileChanges = new ArrayList<Object>();
        for (String t : PROFILE_CHANGES) {
            Long when = u.changed.get(t);
            // A profilephoto change is reported whether or not it was asked for in type.
            if (when != null && when > from && (types.contains(t) || t.equals("profilephoto"))) {
                profileChanges.add(m("type", t));
            }
        }
        for (String t : types) {
            if (PROFILE_CHANGES.contains(t)) {
                continue;
            }
            Map<String, Object> c = t.equals("family") ? familyChanges(u, from) : itemChanges(u, t, from, origins);
            if (!list(c, "items").isEmpty() || !list(c, "deleted").isEmpty()) {
                data.put(t, c);
            }
        }
        data.put("changes", profileChanges);
        return data;
    }

    private Map<String, Object> itemChanges(User u, String type, long from, List<String> origins) {
        List<Object> changed = new ArrayList<Object>(), deleted = new ArrayList<Object>();
        for (Item i : items.values()) {
            if (!i.owner.equals(u.username) || !i.type.equals(type)
                    || (origins != null && !i.origin.isEmpty() && !origins.contains(i.origin))) {
                continue;
            }
            if (i.trashed || i.purged) {
                if (i.deletedAt > from) {
                    deleted.add(m("id", i.id));
                }
            } else if (i.updated > from) {
                changed.add(m("id", i.id));
            }
        }
        return m("items", changed, "deleted", deleted);
    }

    // ---------------------------------------------------------------- items

    private Map<String, Object> itemJson(Item i, String base) {
        Map<String, Object> j = m("id", i.id, "type", i.type, "name", i.name, "mimetype", i.mimetype, "size", (long) i.bytes.length,
                "creationdate", i.creationdate, "modificationdate", i.modificationdate, "uploaddate", i.updated,
                "origin", i.origin, "status", i.trashed ? "trashed" : "active",
                "url", base + "/media?action=download&id=" + i.id);
        if (i.folder != null) {
            j.put("folder", Long.valueOf(i.folder));
        }
        j.putAll(i.tags);
        return j;
    }

    private Item ownItem(User u, String id) {
        Item i = items.get(id);
        if (i == null || i.purged || !i.owner.equals(u.username)) {
            throw fail(404, "MED-1001", "no item " + id);
        }
        return i;
    }

    private Object media(String action, Map<String, String> p, User u, byte[] body, String contentType,
            String base, Answer a) {
        String type = p.get("type");
        switch (action) {
            case "upload": {
                Item i = p.get("id") == null ? null : ownItem(u, p.get("id"));
                // Replacing an item credits back its old size: with 100 bytes free and an old item
                // of 50 bytes, the new body may be up to 150 bytes.
                long free = Long.parseLong(String.valueOf(quota(u).get("free"))) + (i == null ? 0 : i.bytes.length);
                if (body.length > free) {
                    throw fail(413, "MED-1002", "storage quota exceeded");
                }
                long now = tick();
                if (i == null) {
                    if (type == null || p.get("name") == null) {
                        throw fail(400, "MED-1003", "type and name are required");
                    }
                    i = new Item();
                    i.id = newId();
                    i.owner = u.username;
                    i.type = type;
                    // the content's own date, as the client gives it; the upload date is "uploaddate"
                    i.creationdate = p.get("modificationdate") == null ? now : Long.parseLong(p.get("modificationdate"));
                    i.origin = p.get("origin") == null ? "" : p.get("origin");
                    items.put(i.id, i);
                }
                if (p.get("name") != null) {
                    i.name = p.get("name");
                }
                if (p.get("folder") != null) {
                    i.folder = String.valueOf(Long.parseLong(p.get("folder")));
                }
                for (String tag : new String[] {"duration", "artist", "album"}) {
                    if (p.get(tag) != null) {
                        i.tags.put(tag, tag.equals("duration") ? (Object) Long.valueOf(p.get(tag)) : p.get(tag));
                    }
                }
                i.mimetype = contentType == null ? "application/octet-stream" : contentType;
                i.bytes = body;
                i.modificationdate = p.get("modificationdate") == null ? now : Long.parseLong(p.get("modificationdate"));
                i.updated = now;
                i.trashed = false;
                return m("item", itemJson(i, base));
            }
            case "download": {
                Item i = items.get(p.get("id"));
                if (i == null || i.purged || !(i.owner.equals(u.username) || postedToFamilyOf(u, i.id))) {
                    throw fail(404, "MED-1001", "no item " + p.get("id"));
                }
                a.bytes = i.bytes;
                a.contentType = i.mimetype;
                return null;
            }
            case "get":
            case "trash": {
                List<Object> out = new ArrayList<Object>();
                for (Item i : items.values()) {
                    if (i.owner.equals(u.username) && !i.purged && i.trashed == action.equals("trash")
                            && (type == null || i.type.equals(type))
                            && (p.get("id") == null || Arrays.asList(p.get("id").split(",")).contains(i.id))) {
                        out.add(itemJson(i, base));
                    }
                }
                return m("items", out);
            }
            case "changes": {
                long from = p.get("from") == null ? 0 : Long.parseLong(p.get("from"));
                boolean family = "family".equals(type);
                Map<String, Object> c = family ? familyChanges(u, from) : itemChanges(u, type, from, null);
                List<Object> full = new ArrayList<Object>();
                for (Object o : list(c, "items")) {
                    String id = str(asMap(o), "id");
                    full.add(family ? familyItemJson(families.get(u.familyId), id, base) : itemJson(items.get(id), base));
                }
                c.put("items", full);
                return c;
            }
            case "delete":
            case "purge": {
                List<Object> done = new ArrayList<Object>();
                for (Item i : new ArrayList<Item>(items.values())) {
                    // Without an id, purge takes every trashed item of the user, while delete
                    // takes none.
                    boolean chosen = p.get("id") == null ? action.equals("purge") && i.trashed
                            : Arrays.asList(p.get("id").split(",")).contains(i.id);
                    if (chosen && i.owner.equals(u.username) && !i.purged) {
                        i.deletedAt = tick();
                        if (action.equals("purge")) {
                            i.purged = true;
                            i.bytes = new byte[0];
                        } else {
                            i.trashed = true;
                        }
                        for (Label l : labels.values()) {
                            l.items.remove(i.id);
                        }
                        for (Family f : families.values()) {
                            if (f.posted.remove(i.id) != null) {
                                f.removed.put(i.id, tick());
                                familyChanged(f);
                            }
                        }
                        done.add(m("id", i.id));
                    }
                }
                return m("deleted", done);
            }
            default:
                throw fail(404, "", "no such SAPI call: media/" + action);
        }
    }

    // ---------------------------------------------------------------- labels and sharing

    private Map<String, Object> labelJson(Label l) {
        List<Object> ids = new ArrayList<Object>();
        for (String id : l.items) {
            ids.add(m("id", id));
        }
        boolean shared = false;
        for (Share s : shares.values()) {
            // A label counts as shared when any share, whoever owns it, names the label's id.
            shared |= l.id.equals(str(s.fields, "labelid"));
        }
        return m("id", l.id, "name", l.name, "type", l.type, "items", ids, "shared", shared);
    }

    private Object label(String action, Map<String, String> p, User u, Object json) {
        switch (action) {
            case "get": {
                List<Object> out = new ArrayList<Object>();
                for (Label l : labels.values()) {
                    if (l.owner.equals(u.username) && (p.get("type") == null || p.get("type").equals(l.type))) {
                        out.add(labelJson(l));
                    }
                }
                return m("labels", out);
            }
            case "save": {
                Map<String, Object> f = obj(obj(json, "data"), "label");
                Label l;
                if (str(f, "id") != null) {
                    l = ownLabel(u, str(f, "id"));
                } else {
                    l = new Label();
                    l.id = newId();
                    l.owner = u.username;
                    labels.put(l.id, l);
                }
                if (str(f, "name") != null) l.name = str(f, "name");
                if (str(f, "type") != null) l.type = str(f, "type");
                if (f.containsKey("items")) {
                    l.items.clear();
                    for (Object o : list(f, "items")) {
                        l.items.add(ownItem(u, str(asMap(o), "id")).id);
                    }
                }
                return m("label", labelJson(l));
            }
            case "delete":
                labels.remove(ownLabel(u, p.get("id")).id);
                return m("deleted", Arrays.asList(m("id", p.get("id"))));
            default:
                throw fail(404, "", "no such SAPI call: label/" + action);
        }
    }

    private Label ownLabel(User u, String id) {
        Label l = labels.get(id);
        if (l == null || !l.owner.equals(u.username)) {
            throw fail(404, "LBL-1001", "no label " + id);
        }
        return l;
    }

    private Map<String, Object> shareJson(Share s, String base) {
        Map<String, Object> j = new LinkedHashMap<String, Object>(s.fields);
        j.put("id", s.id);
        j.put("url", base.replace("/sapi", "/share") + "?id=" + s.id);
        j.put("ids", String.join(",", s.items));
        j.put("created", s.created);
        return j;
    }

    /** Shares items (data.ids) or a label (data.labelid) with recipients or a service. */
    private Object share(String action, User u, Object json, String base) {
        if (action.equals("get")) {
            List<Object> out = new ArrayList<Object>();
            for (Share s : shares.values()) {
                if (s.owner.equals(u.username)) {
                    out.add(shareJson(s, base));
                }
            }
            return m("shares", out);
        }
        Share s = new Share();
        s.fields = new LinkedHashMap<String, Object>(obj(json, "data"));
        s.fields.remove("ids");
        s.id = UUID.randomUUID().toString();
        s.owner = u.username;
        s.created = tick();
        if (str(s.fields, "labelid") != null) {
            s.items.addAll(ownLabel(u, str(s.fields, "labelid")).items);
        }
        for (String id : ids(obj(json, "data").get("ids"))) {
            s.items.add(ownItem(u, id).id);
        }
        if (s.items.isEmpty()) {
            throw fail(400, "SHR-1001", "nothing to share");
        }
        shares.put(s.id, s);
        return m("share", shareJson(s, base));
    }

    /** The albums a user made on an external service, and sharing of items or labels to it. */
    private Object serviceAlbum(String action, Map<String, String> p, User u, Object json, String base) {
        String service = action.equals("get") ? p.get("service") : str(obj(json, "data"), "service");
        if (service == null || !serviceNames().contains(service)) {
            throw fail(404, "SRV-1001", "no such service: " + service);
        }
        List<Object> albums = u.albums.computeIfAbsent(service, k -> new ArrayList<Object>());
        switch (action) {
            case "get":
                return m("albums", albums);
            case "save": {
                Map<String, Object> album = new LinkedHashMap<String, Object>(obj(obj(json, "data"), "album"));
                album.put("id", newId());
                albums.add(album);
                return m("album", album);
            }
            case "share":
                return share("save", u, json, base);
            default:
                throw fail(404, "", "no such SAPI call: service/album/" + action);
        }
    }

    private List<String> serviceNames() {
        List<String> names = new ArrayList<String>();
        for (Object o : services) {
            names.add(str(asMap(o), "name"));
        }
        return names;
    }

    synchronized Share share(String id) {
        return shares.get(id);
    }

    // ---------------------------------------------------------------- family

    private Family familyOf(User u) {
        Family f = u.familyId == null ? null : families.get(u.familyId);
        if (f == null) {
            throw fail(404, "FAM-1001", "not in a family");
        }
        return f;
    }

    private boolean postedToFamilyOf(User u, String itemId) {
        Family f = u.familyId == null ? null : families.get(u.familyId);
        return f != null && f.posted.containsKey(itemId);
    }

    private void familyChanged(Family f) {
        f.updated = tick();
        for (String member : f.members) {
            touch(users.get(member), "familystatus");
        }
    }

    private List<Object> members(Family f) {
        List<Object> out = new ArrayList<Object>();
        for (String name : f.members) {
            Map<String, Object> j = userJson(users.get(name));
            j.put("role", name.equals(f.owner) ? "owner" : "member");
            out.add(j);
        }
        return out;
    }

    private Map<String, Object> familyJson(Family f) {
        return m("id", f.id, "name", f.name, "owner", users.get(f.owner).userid, "members", members(f),
                "invites", new ArrayList<Object>(f.invites.values()));
    }

    private Object family(String call, Map<String, String> p, User u, Object json) {
        Map<String, Object> data = json == null ? new LinkedHashMap<String, Object>() : obj(json, "data");
        Family mine = u.familyId == null ? null : families.get(u.familyId);
        if (call.equals("save") || call.equals("create")) {
            if (mine != null) {
                throw fail(409, "FAM-1003", "already in a family");
            }
            Family f = new Family();
            f.id = newId();
            f.owner = u.username;
            f.name = str(data, "name") != null ? str(data, "name") : (u.firstname + " " + u.lastname).trim();
            f.members.add(u.username);
            families.put(f.id, f);
            u.familyId = f.id;
            familyChanged(f);
            return m("family", familyJson(f));
        }
        if (call.equals("invite/accept")) {
            String token = str(data, "token") != null ? str(data, "token") : p.get("token");
            Family f = null;
            for (Family candidate : families.values()) {
                if (candidate.invites.containsKey(token)) {
                    f = candidate;
                }
            }
            if (f == null) {
                throw fail(404, "FAM-1002", "no such invitation");
            }
            if (mine != null) {
                throw fail(409, "FAM-1003", "already in a family");
            }
            f.invites.remove(token);
            f.members.add(u.username);
            u.familyId = f.id;
            familyChanged(f);
            return m("family", familyJson(f));
        }
        if (call.equals("invite/get")) {
            List<Object> out = new ArrayList<Object>();
            for (Family f : families.values()) {
                for (Map<String, Object> inv : f.invites.values()) {
                    if (f == mine || (!u.email.isEmpty() && u.email.equalsIgnoreCase(str(inv, "email")))) {
                        out.add(inv);
                    }
                }
            }
            return m("invites", out);
        }
        Family f = familyOf(u);
        boolean owner = f.owner.equals(u.username);
        switch (call) {
            case "get":
                return m("family", familyJson(f));
            case "member/get":
                return m("members", members(f));
            case "invite/send": {
                requireOwner(owner);
                List<Object> sent = new ArrayList<Object>();
                for (String email : ids(data.get("emails"))) {
                    Map<String, Object> inv = m("email", email, "token", UUID.randomUUID().toString(),
                            "familyid", f.id, "familyname", f.name, "from", u.userid, "created", tick(),
                            "status", "pending");
                    f.invites.values().removeIf(old -> email.equalsIgnoreCase(str(old, "email")));
                    f.invites.put(str(inv, "token"), inv);
                    sent.add(inv);
                }
                familyChanged(f);
                return m("invites", sent);
            }
            case "invite/delete": {
                requireOwner(owner);
                List<String> emails = ids(data.get("emails"));
                f.invites.values().removeIf(inv -> emails.contains(str(inv, "email")));
                familyChanged(f);
                return m("family", familyJson(f));
            }
            case "member/delete":
            case "leave": {
                String who = call.equals("leave") ? u.username : usernameOf(str(data, "userid"));
                if (!who.equals(u.username)) {
                    requireOwner(owner);
                }
                if (who.equals(f.owner) || !f.members.contains(who)) {
                    throw fail(409, "FAM-1005", "the owner deletes the family instead of leaving it");
                }
                // familyChanged runs before the removal, so the departing member is also told of
                // the change.
                familyChanged(f);
                f.members.remove(who);
                users.get(who).familyId = null;
                for (Map<String, Object> post : new ArrayList<Map<String, Object>>(f.posted.values())) {
                    if (who.equals(post.get("postedby"))) {
                        f.posted.remove(str(post, "id"));
                        f.removed.put(str(post, "id"), tick());
                    }
                }
                return m("family", familyJson(f));
            }
            case "delete":
                requireOwner(owner);
                familyChanged(f);
                for (String member : f.members) {
                    users.get(member).familyId = null;
                }
                families.remove(f.id);
                return m("deleted", Arrays.asList(m("id", f.id)));
            default:
                throw fail(404, "", "no such SAPI call: family/" + call);
        }
    }

    private String usernameOf(String userid) {
        for (User u : users.values()) {
            if (u.userid.equals(userid)) {
                return u.username;
            }
        }
        throw fail(404, "USR-1003", "no user " + userid);
    }

    private static void requireOwner(boolean owner) {
        if (!owner) {
            throw fail(409, "FAM-1004", "only the family owner can do this");
        }
    }

    private Map<String, Object> familyChanges(User u, long from) {
        List<Object> changed = new ArrayList<Object>(), deleted = new ArrayList<Object>();
        Family f = u.familyId == null ? null : families.get(u.familyId);
        if (f != null) {
            for (Map<String, Object> post : f.posted.values()) {
                if ((Long) post.get("posted") > from) {
                    changed.add(m("id", post.get("id")));
                }
            }
            for (Map.Entry<String, Long> e : f.removed.entrySet()) {
                if (e.getValue() > from) {
                    deleted.add(m("id", e.getKey()));
                }
            }
        }
        return m("items", changed, "deleted", deleted);
    }

    /** A posted item: the item, who posted it and when, as owner (user id) and media type. */
    private Map<String, Object> familyItemJson(Family f, String id, String base) {
        Map<String, Object> post = f.posted.get(id);
        Item i = items.get(id);
        Map<String, Object> j = itemJson(i, base);
        j.put("postedby", users.get(str(post, "postedby")).userid);
        j.put("posteddate", post.get("posted"));
        j.put("owner", j.get("postedby"));
        j.put("mediatype", i.type);
        return j;
    }

    private Object familyItems(String action, Map<String, String> p, User u, Object json, String base) {
        Family f = familyOf(u);
        List<String> ids = ids(json != null ? obj(json, "data").get("ids") : p.get("id"));
        List<Object> done = new ArrayList<Object>();
        switch (action) {
            case "get":
                for (String id : f.posted.keySet()) {
                    done.add(familyItemJson(f, id, base));
                }
                return m("items", done);
            case "post":
            case "save":
                for (String id : ids) {
                    Item i = ownItem(u, id);
                    f.posted.put(i.id, m("id", i.id, "postedby", u.username, "posted", tick()));
                    f.removed.remove(i.id);
                    done.add(m("id", i.id));
                }
                familyChanged(f);
                return m("items", done);
            case "import":
                for (String id : ids) {
                    // The copy shares the byte array of the posted item and is marked with the
                    // origin "family".
                    Item from = f.posted.containsKey(id) ? items.get(id) : null;
                    if (from == null || from.purged) {
                        throw fail(404, "MED-1001", "no family item " + id);
                    }
                    if (from.bytes.length > Long.parseLong(String.valueOf(quota(u).get("free")))) {
                        throw fail(413, "MED-1002", "storage quota exceeded");
                    }
                    Item copy = new Item();
                    copy.id = newId();
                    copy.owner = u.username;
                    copy.type = from.type;
                    copy.name = from.name;
                    copy.mimetype = from.mimetype;
                    copy.bytes = from.bytes;
                    copy.creationdate = from.creationdate;
                    copy.modificationdate = from.modificationdate;
                    copy.origin = "family";
                    copy.updated = tick();
                    items.put(copy.id, copy);
                    done.add(itemJson(copy, base));
                }
                return m("items", done);
            case "delete":
            case "remove":
                for (String id : ids) {
                    Map<String, Object> post = f.posted.get(id);
                    // Only the member who posted an item, or the family owner, can take it down;
                    // other ids are skipped without an error.
                    if (post != null && (u.username.equals(post.get("postedby")) || f.owner.equals(u.username))) {
                        f.posted.remove(id);
                        f.removed.put(id, tick());
                        done.add(m("id", id));
                    }
                }
                familyChanged(f);
                return m("deleted", done);
            default:
                throw fail(404, "", "no such SAPI call: family/item/" + action);
        }
    }
}
