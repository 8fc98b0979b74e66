// Stand-in for the app's backend (https://www.app-backend.example/andromeda/api/), which cannot
// be had here: an in-memory HTTP server on loopback doing the work of every call the app makes.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A small in-memory HTTP server on loopback built on the JDK's com.sun.net.httpserver. It keeps
 * what it is sent and computes every answer from that.
 *
 * It serves:
 * - POST /andromeda/api/PATH with form or multipart fields, answering JSON with
 *   "status" 1, or 0 and a "msg": init, user/login, user/register, user/load, user/edit,
 *   user/update, user/upgrade, user/follow, user/unfollow, user/followinglist,
 *   user/followerlist, timeline/feed, timeline/user, timeline/all, timeline/tag,
 *   timeline/activity, timeline/post, timeline/item, timeline/like, timeline/comment,
 *   timeline/delete. Items carry the field names of the app's model classes.
 * - GET /files/NAME: uploaded pictures (the "path" of posts, the "profile" of accounts), with
 *   the bytes exactly as uploaded.
 * - Twitter's OAuth 1.0a endpoints for twitter4j under /oauth/ (see TwitterOAuth).
 *
 * It starts with the brand account, uid "1" (brand@example.com, password "brand"); every other
 * account comes from user/register, with uids "2", "3", ... An account linked to Facebook by
 * user/upgrade is known by its Facebook id from then on; its earlier uid still answers.
 * Run on its own: java backend.BackendServer, port from -Dbackend.port (default 8080).
 */
public class BackendServer {

    static final String API = "/andromeda/api/";
    /** Items per page of the paged timelines. */
    static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] DEVICE_FIELDS = {"dvtype", "dvversion", "dvtoken", "tidtw", "tidtwsc", "tidfb"};

    /** A call refused with status 0 and this message. */
    private static class Refusal extends RuntimeException {
        Refusal(String msg) {
            super(msg);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final TwitterOAuth twitter = new TwitterOAuth();

    /** Accounts by their internal id; the public uid is the "uid" field. */
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<String, Map<String, String>>();
    /** Internal id by every name an account answers to: id, uid, Facebook id. */
    private final Map<String, String> aliases = new HashMap<String, String>();
    private final List<Map<String, String>> posts = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> likes = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> comments = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> follows = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> mentions = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> events = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private final Map<String, Form.Upload> files = new HashMap<String, Form.Upload>();
    private int nextAccount = 1;
    private int nextId = 1;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "backend-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext(API, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Form.Upload upload;
                synchronized (BackendServer.this) {
                    upload = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
                }
                if (upload == null)
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 200, upload.type, upload.bytes);
            }
        });
        server.createContext("/oauth/", twitter);
        addAccount("email", "brand@example.com", "brand", "Brand", "");
    }

    /** Starts a server on loopback; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(Integer.getInteger("backend.port", 8080));
        System.out.println("Backend stand-in running at " + backend.baseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The app's base URL for this server, ending in /andromeda/api/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + API;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- state for tests

    /** A copy of the stored fields of the account with this uid, Facebook id or email. */
    public synchronized Map<String, String> account(String uidOrEmail) {
        Map<String, String> account = find(uidOrEmail);
        if (account == null)
            account = byEmail(uidOrEmail);
        return account == null ? null : new LinkedHashMap<String, String>(account);
    }

    /** Copies of the stored posts, oldest first, each with its "likes" and "comments" counts. */
    public synchronized List<Map<String, String>> posts() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map<String, String> post : posts) {
            Map<String, String> copy = new LinkedHashMap<String, String>(post);
            copy.put("likes", String.valueOf(where(likes, "gid", post.get("gid")).size()));
            copy.put("comments", String.valueOf(where(comments, "gid", post.get("gid")).size()));
            result.add(copy);
        }
        return result;
    }

    /** Copies of the comments stored for a post, oldest first. */
    public synchronized List<Map<String, String>> comments(String gid) {
        return copies(where(comments, "gid", gid));
    }

    public synchronized boolean likes(String uid, String gid) {
        Map<String, String> account = find(uid);
        return account != null && !where(likes, "gid", gid, "user", account.get("id")).isEmpty();
    }

    public synchronized boolean follows(String uid, String fid) {
        Map<String, String> account = find(uid);
        Map<String, String> followed = find(fid);
        return account != null && followed != null && isFollowing(account.get("id"), followed.get("id"));
    }

    /** The bytes served at a URL this server handed out, or null. */
    public synchronized byte[] file(String url) {
        int at = url.lastIndexOf("/files/");
        Form.Upload upload = at < 0 ? null : files.get(url.substring(at + 7));
        return upload == null ? null : upload.bytes.clone();
    }

    /** The Twitter access token issued by /oauth/access_token: secret, user_id, screen_name. */
    public Map<String, String> twitterAccess(String token) {
        return twitter.access(token);
    }

    /** The fields of every request received on an API path (such as "init"), oldest first. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> result = copies(where(requests, "path", path));
        for (Map<String, String> request : result)
            request.remove("path");
        return result;
    }

    // ---------------------------------------------------------------- HTTP

    private void handleApi(HttpExchange exchange) throws IOException {
        Form form = Form.parse(exchange);
        String path = exchange.getRequestURI().getPath().substring(API.length());
        Map<String, Object> reply;
        synchronized (this) {
            Map<String, String> logged = new LinkedHashMap<String, String>(form.fields);
            logged.put("path", path);
            requests.add(logged);
            try {
                reply = api(path, form);
            } catch (Refusal refusal) {
                reply = obj("status", 0, "msg", refusal.getMessage());
            }
        }
        if (reply == null)
            send(exchange, 404, "text/plain", ("No such call: " + path).getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Answers one API call, or null for a path that is not served. */
    private Map<String, Object> api(String path, Form f) {
        switch (path) {
            case "init": return init(f);
            case "user/login": return login(f);
            case "user/register": return register(f);
            case "user/load": return load(f);
            case "user/edit": return edit(f);
            case "user/update": return update(f);
            case "user/upgrade": return upgrade(f);
            case "user/follow": return follow(f, true);
            case "user/unfollow": return follow(f, false);
            case "user/followinglist": return followList(f, "user", "target");
            case "user/followerlist": return followList(f, "target", "user");
            case "timeline/feed": return timeline(f, "feed");
            case "timeline/user": return timeline(f, "user");
            case "timeline/all": return timeline(f, "all");
            case "timeline/tag": return tags(f);
            case "timeline/activity": return activity(f);
            case "timeline/post": return post(f);
            case "timeline/item": return ok("data", timelineItem(post(f.get("gid"))));
            case "timeline/like": return like(f);
            case "timeline/comment": return comment(f);
            case "timeline/delete": return delete(f);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- user/*

    private Map<String, Object> init(Form f) {
        Map<String, String> account = user(f.get("uid"));
        storeDevice(account, f);
        return ok("uid", account.get("uid"));
    }

    private Map<String, Object> login(Form f) {
        Map<String, String> account;
        if ("email".equals(f.get("task"))) {
            account = byEmail(f.get("email"));
            if (account == null || !account.get("password").equals(f.get("password")))
                throw new Refusal("Invalid email or password");
        } else {
            account = f.get("fbid").isEmpty() ? null : find(f.get("fbid"));
            if (account == null || !f.get("fbid").equals(account.get("fbid")))
                throw new Refusal("This Facebook account is not registered");
        }
        storeDevice(account, f);
        return ok("uid", account.get("uid"), "name", account.get("name"));
    }

    private Map<String, Object> register(Form f) {
        String fbid = f.get("fbid");
        if (f.get("email").trim().isEmpty() || f.get("password").isEmpty() || f.get("name").trim().isEmpty())
            throw new Refusal("Email, password and name are required");
        if (byEmail(f.get("email")) != null)
            throw new Refusal("This email is already registered");
        if (!fbid.isEmpty() && aliases.containsKey(fbid))
            throw new Refusal("This Facebook account is already registered");
        String task = f.get("task").isEmpty() ? "email" : f.get("task");
        Map<String, String> account = addAccount(task, f.get("email").trim(), f.get("password"), f.get("name").trim(), fbid);
        storeDevice(account, f);
        return ok("uid", account.get("uid"), "name", account.get("name"));
    }

    /** The profile of vid (else uid), with counts and whether uid follows it. */
    private Map<String, Object> load(Form f) {
        Map<String, String> account = user(f.get("uid"));
        Map<String, String> viewed = f.get("vid").isEmpty() ? account : user(f.get("vid"));
        String id = viewed.get("id");
        Map<String, Object> data = obj("id", id, "email", viewed.get("email"), "task", viewed.get("task"),
                "post", String.valueOf(where(posts, "owner", id).size()),
                "follower", String.valueOf(where(follows, "target", id).size()),
                "following", String.valueOf(where(follows, "user", id).size()),
                "follow", viewed != account && isFollowing(account.get("id"), id) ? 1 : 0,
                "created", date(viewed.get("time")),
                "connect_fb", Integer.parseInt(viewed.get("connect_fb")),
                "connect_tw", Integer.parseInt(viewed.get("connect_tw")));
        return ok("data", person(data, viewed));
    }

    /** Stores the fields sent; "data" holds those that changed, "image" the new picture's URL. */
    private Map<String, Object> edit(Form f) {
        Map<String, String> account = user(f.get("uid"));
        String name = f.fields.get("name");
        String email = f.fields.get("email");
        Form.Upload image = f.files.get("imgprofile");
        if (name != null && name.trim().isEmpty())
            throw new Refusal("Name cannot be blank");
        if (email != null && email.trim().isEmpty())
            throw new Refusal("Email cannot be blank");
        if (email != null && byEmail(email) != null && byEmail(email) != account)
            throw new Refusal("This email is already registered");
        Map<String, Object> data = obj();
        if (name != null && !name.trim().equals(account.get("name"))) {
            account.put("name", name.trim());
            data.put("name", name.trim());
        }
        if (email != null && !email.trim().equals(account.get("email"))) {
            account.put("email", email.trim());
            data.put("email", email.trim());
        }
        if (!f.get("newpass").isEmpty())
            account.put("password", f.get("newpass"));
        if (image != null && image.bytes.length > 0) {
            account.put("profile", storeFile(image));
            data.put("image", account.get("profile"));
        }
        return ok("data", data);
    }

    private Map<String, Object> update(Form f) {
        Map<String, String> account = user(f.get("uid"));
        storeDevice(account, f);
        return ok("connect_tw", Integer.parseInt(account.get("connect_tw")), "connect_fb", Integer.parseInt(account.get("connect_fb")));
    }

    /** Links a Facebook id; the account is known by it from then on. */
    private Map<String, Object> upgrade(Form f) {
        Map<String, String> account = user(f.get("uid"));
        String fbid = f.get("fbid");
        if (fbid.isEmpty())
            throw new Refusal("Facebook id is required");
        if (aliases.containsKey(fbid) && !aliases.get(fbid).equals(account.get("id")))
            throw new Refusal("This Facebook account is linked to another user");
        account.put("fbid", fbid);
        account.put("uid", fbid);
        account.put("connect_fb", "1");
        aliases.put(fbid, account.get("id"));
        return ok("uid", fbid);
    }

    private Map<String, Object> follow(Form f, boolean follow) {
        Map<String, String> account = user(f.get("uid"));
        Map<String, String> target = user(f.get("fid"));
        if (account == target)
            throw new Refusal("You cannot follow yourself");
        List<Map<String, String>> existing = where(follows, "user", account.get("id"), "target", target.get("id"));
        if (follow && !existing.isEmpty())
            throw new Refusal("You already follow " + target.get("name"));
        if (!follow && existing.isEmpty())
            throw new Refusal("You do not follow " + target.get("name"));
        if (follow) {
            follows.add(record("user", account.get("id"), "target", target.get("id")));
            addEvent("follow", account.get("id"), target.get("id"), "", "started following you");
        } else {
            follows.removeAll(existing);
        }
        return ok("follow", follow ? 1 : 0);
    }

    /** The accounts on the other side of uid's follows (FollowingItem/FollowerItem), newest first. */
    private Map<String, Object> followList(Form f, String side, String other) {
        Map<String, String> account = user(f.get("uid"));
        List<Object> data = new ArrayList<Object>();
        for (Map<String, String> record : newestFirst(where(follows, side, account.get("id")))) {
            Map<String, String> user = accounts.get(record.get(other));
            Map<String, Object> item = obj("id", record.get("id"), "email", user.get("email"), "task", user.get("task"));
            data.add(person(stamp(item, record), user));
        }
        return ok("data", data);
    }

    // ---------------------------------------------------------------- timeline/*

    /** feed: uid's posts and those of the accounts uid follows; user: uid's; all: public ones. */
    private Map<String, Object> timeline(Form f, String kind) {
        Map<String, String> account = kind.equals("all") ? null : user(f.get("uid"));
        List<Object> items = new ArrayList<Object>();
        for (Map<String, String> post : newestFirst(posts)) {
            String owner = post.get("owner");
            boolean shown;
            if (kind.equals("all"))
                shown = "1".equals(post.get("public"));
            else
                shown = owner.equals(account.get("id")) || (kind.equals("feed") && isFollowing(account.get("id"), owner));
            if (shown)
                items.add(timelineItem(post));
        }
        return kind.equals("all") ? ok("data", items) : page(items, f.get("p"));
    }

    /** Posts whose caption or comments mention uid (TagItem), one a post, newest mention first. */
    private Map<String, Object> tags(Form f) {
        Map<String, String> account = user(f.get("uid"));
        List<Object> items = new ArrayList<Object>();
        List<String> seen = new ArrayList<String>();
        for (Map<String, String> mention : newestFirst(where(mentions, "user", account.get("id")))) {
            if (seen.contains(mention.get("gid")))
                continue;
            seen.add(mention.get("gid"));
            Map<String, Object> item = obj("id", mention.get("id"), "type", mention.get("source"), "status", "1",
                    "description", mention.get("text"), "path", post(mention.get("gid")).get("path"), "gid", mention.get("gid"));
            item.put("created", date(mention.get("time")));
            items.add(person(item, accounts.get(mention.get("by"))));
        }
        return page(items, f.get("p"));
    }

    /** Likes, comments, follows and mentions addressed to uid (ActivityItem), newest first. */
    private Map<String, Object> activity(Form f) {
        Map<String, String> account = user(f.get("uid"));
        List<Object> items = new ArrayList<Object>();
        for (Map<String, String> event : newestFirst(where(events, "target", account.get("id")))) {
            String path = event.get("gid").isEmpty() ? "" : post(event.get("gid")).get("path");
            Map<String, Object> item = obj("id", event.get("id"), "type", event.get("type"), "description", event.get("description"),
                    "status", "1", "path", path, "yid", account.get("uid"), "gid", event.get("gid"));
            items.add(person(stamp(item, event), accounts.get(event.get("user"))));
        }
        return ok("data", items);
    }

    private Map<String, Object> post(Form f) {
        Map<String, String> account = user(f.get("uid"));
        Form.Upload image = f.files.get("img");
        if (image == null || image.bytes.length == 0)
            throw new Refusal("No picture was sent");
        Map<String, String> post = record("owner", account.get("id"), "caption", f.get("caption"),
                "public", f.fields.containsKey("public") ? f.get("public") : "1",
                "ptw", f.get("ptw").isEmpty() ? "0" : f.get("ptw"), "pfb", f.get("pfb").isEmpty() ? "0" : f.get("pfb"));
        post.put("gid", post.get("id"));
        post.put("path", storeFile(image));
        posts.add(post);
        addMentions(account, post.get("gid"), f.get("caption"), "caption");
        return ok("gid", post.get("gid"), "data", timelineItem(post));
    }

    private Map<String, Object> like(Form f) {
        Map<String, String> account = user(f.get("uid"));
        Map<String, String> post = post(f.get("gid"));
        if (!where(likes, "gid", post.get("gid"), "user", account.get("id")).isEmpty())
            throw new Refusal("You already like this photo");
        likes.add(record("gid", post.get("gid"), "user", account.get("id")));
        addEvent("like", account.get("id"), post.get("owner"), post.get("gid"), "liked your photo");
        return ok("count", where(likes, "gid", post.get("gid")).size());
    }

    private Map<String, Object> comment(Form f) {
        Map<String, String> account = user(f.get("uid"));
        Map<String, String> post = post(f.get("gid"));
        String message = f.get("message");
        if (message.trim().isEmpty())
            throw new Refusal("Comment cannot be blank");
        Map<String, String> comment = record("gid", post.get("gid"), "user", account.get("id"), "message", message);
        comments.add(comment);
        addEvent("comment", account.get("id"), post.get("owner"), post.get("gid"), "commented on your photo: " + message);
        addMentions(account, post.get("gid"), message, "comment");
        return ok("count", where(comments, "gid", post.get("gid")).size(), "data", commentItem(comment));
    }

    /** Deletes a post of uid with its likes, comments, mentions, events and picture. */
    private Map<String, Object> delete(Form f) {
        Map<String, String> post = post(f.get("gid"));
        Map<String, String> account = find(f.get("uid"));
        if (account == null || !account.get("id").equals(post.get("owner")))
            throw new Refusal("Only the owner can delete this post");
        String gid = post.get("gid");
        posts.remove(post);
        for (List<Map<String, String>> records : List.of(likes, comments, mentions, events))
            records.removeAll(where(records, "gid", gid));
        files.remove(post.get("path").substring(post.get("path").lastIndexOf('/') + 1));
        return ok("gid", gid);
    }

    // ---------------------------------------------------------------- items

    /** A TimelineItem: the post, its owner, like{data,count} and comment{data,count}, newest first. */
    private Map<String, Object> timelineItem(Map<String, String> post) {
        Map<String, String> owner = accounts.get(post.get("owner"));
        Map<String, Object> item = obj("gid", post.get("gid"), "caption", post.get("caption"), "path", post.get("path"),
                "task", owner.get("task"));
        List<Object> likeData = new ArrayList<Object>();
        for (Map<String, String> like : newestFirst(where(likes, "gid", post.get("gid"))))
            likeData.add(person(stamp(obj("id", like.get("id")), like), accounts.get(like.get("user"))));
        List<Object> commentData = new ArrayList<Object>();
        for (Map<String, String> comment : newestFirst(where(comments, "gid", post.get("gid"))))
            commentData.add(commentItem(comment));
        item.put("like", obj("data", likeData, "count", likeData.size()));
        item.put("comment", obj("data", commentData, "count", commentData.size()));
        return person(stamp(item, post), owner);
    }

    private Map<String, Object> commentItem(Map<String, String> comment) {
        Map<String, Object> item = obj("id", comment.get("id"), "description", comment.get("message"));
        return person(stamp(item, comment), accounts.get(comment.get("user")));
    }

    /** Page p (from "0") of the items; "next" is the following page while there is one. */
    private static Map<String, Object> page(List<Object> items, String p) {
        int page;
        try {
            page = Math.max(0, Integer.parseInt(p.trim()));
        } catch (NumberFormatException e) {
            page = 0;
        }
        int from = Math.min(items.size(), page * PAGE_SIZE);
        int to = Math.min(items.size(), from + PAGE_SIZE);
        Map<String, Object> reply = ok("data", new ArrayList<Object>(items.subList(from, to)));
        if (to < items.size())
            reply.put("next", String.valueOf(page + 1));
        return reply;
    }

    /** Adds an account's public uid, name and profile picture to an item. */
    private static Map<String, Object> person(Map<String, Object> item, Map<String, String> account) {
        item.put("uid", account.get("uid"));
        item.put("name", account.get("name"));
        item.put("profile", account.get("profile"));
        return item;
    }

    /** Adds a record's time to an item as "created" and "timeago". */
    private static Map<String, Object> stamp(Map<String, Object> item, Map<String, String> record) {
        item.put("created", date(record.get("time")));
        item.put("timeago", timeago(record.get("time")));
        return item;
    }

    /** A JSON object of the given key/value pairs, in order. */
    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    /** A reply with status 1 and the given pairs. */
    private static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> reply = obj("status", 1);
        reply.putAll(obj(pairs));
        return reply;
    }

    private static String date(String millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(millis)), ZoneId.systemDefault()).format(DATE);
    }

    /** "just now", "5 minutes ago", "1 hour ago", ... from a stored time in milliseconds. */
    static String timeago(String millis) {
        long seconds = Math.max(0, (System.currentTimeMillis() - Long.parseLong(millis)) / 1000);
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (seconds < 60)
            return "just now";
        long n = minutes < 60 ? minutes : hours < 24 ? hours : days < 7 ? days : days < 30 ? days / 7 : days < 365 ? days / 30 : days / 365;
        String unit = minutes < 60 ? "minute" : hours < 24 ? "hour" : days < 7 ? "day" : days < 30 ? "week" : days < 365 ? "month" : "year";
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    /** Writes maps, lists, strings, numbers, booleans and null as JSON. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map || value instanceof List) {
            boolean isMap = value instanceof Map;
            out.append(isMap ? '{' : '[');
            for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                if (out.length() > 1)
                    out.append(',');
                if (isMap)
                    out.append(json(String.valueOf(((Map.Entry<?, ?>) item).getKey()))).append(':')
                            .append(json(((Map.Entry<?, ?>) item).getValue()));
                else
                    out.append(json(item));
            }
            out.append(isMap ? '}' : ']');
        } else {
            String s = value.toString();
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\')
                    out.append('\\').append(c);
                else if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    out.append(String.format("\\u%04x", (int) c));
                else
                    out.append(c);
            }
            out.append('"');
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- store

    private Map<String, String> addAccount(String task, String email, String password, String name, String fbid) {
        String id = String.valueOf(nextAccount++);
        Map<String, String> account = strings("id", id, "uid", id, "task", task, "email", email, "password", password,
                "name", name, "fbid", fbid, "profile", "", "time", String.valueOf(System.currentTimeMillis()),
                "connect_tw", "0", "connect_fb", fbid.isEmpty() ? "0" : "1");
        for (String key : DEVICE_FIELDS)
            account.put(key, "");
        accounts.put(id, account);
        aliases.put(id, id);
        if (!fbid.isEmpty())
            aliases.put(fbid, id);
        return account;
    }

    /** Keeps the device and token fields that were sent; a token marks its network connected. */
    private static void storeDevice(Map<String, String> account, Form f) {
        for (String key : DEVICE_FIELDS) {
            if (!f.get(key).isEmpty())
                account.put(key, f.get(key));
        }
        if (!f.get("tidtw").isEmpty())
            account.put("connect_tw", "1");
        if (!f.get("tidfb").isEmpty())
            account.put("connect_fb", "1");
    }

    private Map<String, String> find(String uid) {
        String id = uid == null ? null : aliases.get(uid);
        return id == null ? null : accounts.get(id);
    }

    /** The account a uid names; refused when there is none. */
    private Map<String, String> user(String uid) {
        Map<String, String> account = find(uid);
        if (account == null)
            throw new Refusal("User not found");
        return account;
    }

    /** The post with this gid; refused when there is none. */
    private Map<String, String> post(String gid) {
        List<Map<String, String>> found = where(posts, "gid", gid);
        if (found.isEmpty())
            throw new Refusal("This post no longer exists");
        return found.get(0);
    }

    private Map<String, String> byEmail(String email) {
        for (Map<String, String> account : accounts.values()) {
            if (account.get("email").equalsIgnoreCase(email.trim()))
                return account;
        }
        return null;
    }

    private boolean isFollowing(String user, String target) {
        return !where(follows, "user", user, "target", target).isEmpty();
    }

    /** The records whose fields have the given key/value pairs. */
    private static List<Map<String, String>> where(List<Map<String, String>> records, String... pairs) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        outer:
        for (Map<String, String> record : records) {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (!pairs[i + 1].equals(record.get(pairs[i])))
                    continue outer;
            }
            result.add(record);
        }
        return result;
    }

    private static List<Map<String, String>> newestFirst(List<Map<String, String>> records) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (int i = records.size() - 1; i >= 0; i--)
            result.add(records.get(i));
        return result;
    }

    private static List<Map<String, String>> copies(List<Map<String, String>> records) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map<String, String> record : records)
            result.add(new LinkedHashMap<String, String>(record));
        return result;
    }

    /** A new record with a fresh id, the current time and the given key/value pairs. */
    private Map<String, String> record(String... pairs) {
        Map<String, String> record = strings("id", String.valueOf(nextId++), "time", String.valueOf(System.currentTimeMillis()));
        record.putAll(strings(pairs));
        return record;
    }

    static Map<String, String> strings(String... pairs) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            result.put(pairs[i], pairs[i + 1]);
        return result;
    }

    /** An activity event from user to target; none when they are the same account. */
    private void addEvent(String type, String user, String target, String gid, String description) {
        if (!user.equals(target))
            events.add(record("type", type, "user", user, "target", target, "gid", gid, "description", description));
    }

    /**
     * Records each account whose name follows an '@' in the text (the longest name that fits,
     * case ignored, not followed by a letter or digit) and tells it by an activity event.
     */
    private void addMentions(Map<String, String> by, String gid, String text, String source) {
        List<String> done = new ArrayList<String>();
        for (int at = text.indexOf('@'); at >= 0; at = text.indexOf('@', at + 1)) {
            Map<String, String> best = null;
            for (Map<String, String> account : accounts.values()) {
                String name = account.get("name");
                int end = at + 1 + name.length();
                if (name.isEmpty() || !text.regionMatches(true, at + 1, name, 0, name.length()))
                    continue;
                if (end < text.length() && Character.isLetterOrDigit(text.charAt(end)))
                    continue;
                if (best == null || name.length() > best.get("name").length())
                    best = account;
            }
            if (best == null || done.contains(best.get("id")))
                continue;
            done.add(best.get("id"));
            mentions.add(record("gid", gid, "user", best.get("id"), "by", by.get("id"), "text", text, "source", source));
            addEvent("mention", by.get("id"), best.get("id"), gid, "mentioned you: " + text);
        }
    }

    /** Keeps an uploaded file and returns the URL it is served at. */
    private String storeFile(Form.Upload upload) {
        String ext = "bin";
        int dot = upload.filename.lastIndexOf('.');
        if (dot >= 0 && upload.filename.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
            ext = upload.filename.substring(dot + 1).toLowerCase();
        else if (upload.type.matches("image/[a-z0-9]{1,5}"))
            ext = upload.type.substring(6);
        String name = "f" + (nextId++) + "." + ext;
        files.put(name, upload);
        return "http://127.0.0.1:" + getPort() + "/files/" + name;
    }
}
