/*
 * Stand-in for the app's backend (https://203.0.113.10/api), which can't be had: the in-memory model,
 * the seed the operator would set (themes, report reasons, OFFICIAL questions) and the notices.
 * Written from the app's callers; every answer is computed from what was sent before.
 */
package com.obrelio.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All state of the stand-in. Callers hold the Store's lock (StubServer does) while using it. */
public class Store {
    // ---------------------------------------------------------------- model
    public static class User {
        long id;
        String phone, password, nickName, address;
        Integer sex;
        Image image;
        long created;
    }

    public static class Image {
        String fileName, filePath, originalName;
        boolean existed;
    }

    /** An uploaded file, served back at {@link #url}. */
    public static class StoredFile {
        String name, contentType, originalName, url, sha1;
        byte[] bytes;
    }

    public static class Option {
        int id;
        String code, content;
    }

    public static class Media {
        String path, description;
    }

    public static class Question {
        long id;
        String channel, title, content, category;
        List<Integer> themeIds = new ArrayList<>();
        List<Option> options = new ArrayList<>();
        List<Media> images = new ArrayList<>();
        Long authorId; // null: the operator's (OFFICIAL)
        Long communityId;
        long created;
        long stopTime; // ms, 0 = no end
        Double longitude, latitude;
        boolean stick, isChosen, isClassic, hasReward;
        String awardName;
        Long standardOptionId;
        String standardValue;
        boolean published; // the standard answer is public and the winners are marked
    }

    public static class Respond {
        long id, questionId, userId, created;
        String content;
        Long optionId;
        boolean winning, active = true;
    }

    public static class Comment {
        long id, questionId, userId, created;
        String type; // REPLY (on the question) or COMMENT
        Long respondId, parentId; // COMMENT: under this answer, or under this REPLY
        Long fromUserId; // the person replied to
        String content;
        boolean active = true;
    }

    public static class Community {
        long id, creatorId, created;
        String name, description;
        List<Integer> themeIds = new ArrayList<>();
        boolean applyCheck;
        Map<Long, Integer> roles = new LinkedHashMap<>(); // userId -> 1 creator / 2 manager / 3 member, in joining order
        Map<Long, Long> pending = new LinkedHashMap<>(); // applicant -> when
        Auth auth;
    }

    public static class Auth {
        long id, created;
        String name, phone, image, status;
    }

    public static class FriendApply {
        long from, to, created;
        String content;
    }

    public static class Notice {
        long id, userId, created;
        String type, consumerName, communityName, questionName, msg;
        Long consumerId, communityId, questionId;
        boolean read;
    }

    public static class Reason {
        int id;
        String name, created;
    }

    public static class Theme {
        int id;
        String name;
    }

    // ---------------------------------------------------------------- state
    long nextId = 1;
    int nextOptionId = 1;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>(); // phone -> latest valid code
    final Map<String, String> smsOutbox = new HashMap<>(); // phone -> last code sent (what tests read)
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final Map<Long, Question> questions = new LinkedHashMap<>();
    final Map<Long, Respond> responds = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Map<Long, Community> communities = new LinkedHashMap<>();
    final List<FriendApply> friendApplies = new ArrayList<>();
    final Map<Long, List<Long>> friends = new HashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<JsonObject> reports = new ArrayList<>();
    final List<JsonObject> feedbacks = new ArrayList<>();
    final List<Theme> themes = new ArrayList<>();
    final List<Reason> reasons = new ArrayList<>();
    int communityCapacity = 100;

    long newId() {
        return nextId++;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String formatTime(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    // ---------------------------------------------------------------- seed
    /** Reads the operator's data; a missing file leaves the lists empty. */
    void loadSeed(Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            System.out.println("stand-in backend: no seed file (" + file + "), themes, reasons and OFFICIAL questions are empty");
            return;
        }
        JsonObject seed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        long now = now();
        if (seed.has("communityCapacity")) communityCapacity = seed.get("communityCapacity").getAsInt();
        for (JsonElement e : arr(seed, "themes")) {
            Theme t = new Theme();
            t.id = e.getAsJsonObject().get("id").getAsInt();
            t.name = e.getAsJsonObject().get("name").getAsString();
            themes.add(t);
        }
        for (JsonElement e : arr(seed, "reasons")) {
            Reason r = new Reason();
            r.id = e.getAsJsonObject().get("id").getAsInt();
            r.name = e.getAsJsonObject().get("name").getAsString();
            r.created = formatTime(now);
            reasons.add(r);
        }
        for (JsonElement e : arr(seed, "officialQuestions")) {
            JsonObject o = e.getAsJsonObject();
            Question q = new Question();
            q.id = newId();
            q.channel = "OFFICIAL";
            q.title = o.get("title").getAsString();
            q.content = str(o, "content");
            q.category = o.has("category") ? o.get("category").getAsString() : "OPEN";
            for (JsonElement t : arr(o, "themeIds")) q.themeIds.add(t.getAsInt());
            double agoHours = o.has("createdHoursAgo") ? o.get("createdHoursAgo").getAsDouble() : 0;
            q.created = now - (long) (agoHours * 3600_000L);
            q.stopTime = o.has("stopInHours") && !o.get("stopInHours").isJsonNull()
                    ? now + (long) (o.get("stopInHours").getAsDouble() * 3600_000L) : 0;
            q.isChosen = bool(o, "isChosen");
            q.isClassic = bool(o, "isClassic");
            q.awardName = str(o, "awardName");
            q.hasReward = o.has("hasReward") ? bool(o, "hasReward") : q.awardName != null && !q.awardName.isEmpty();
            List<JsonElement> opts = arr(o, "options");
            for (JsonElement oe : opts) addOption(q, oe.getAsString());
            if (o.has("standardOption")) { // 1-based, like the app's checkOption
                int i = o.get("standardOption").getAsInt();
                if (i >= 1 && i <= q.options.size()) q.standardOptionId = (long) q.options.get(i - 1).id;
            }
            q.standardValue = str(o, "standardValue");
            q.published = bool(o, "published");
            questions.put(q.id, q);
        }
    }

    Option addOption(Question q, String content) {
        Option op = new Option();
        op.id = nextOptionId++;
        op.code = String.valueOf((char) ('A' + q.options.size()));
        op.content = content;
        q.options.add(op);
        return op;
    }

    private static List<JsonElement> arr(JsonObject o, String name) {
        List<JsonElement> list = new ArrayList<>();
        if (o.has(name) && o.get(name).isJsonArray()) {
            for (JsonElement e : (JsonArray) o.get(name)) list.add(e);
        }
        return list;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() && o.get(name).getAsBoolean();
    }

    // ---------------------------------------------------------------- users, files
    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) return u;
        }
        return null;
    }

    String displayName(Long userId) {
        User u = userId == null ? null : users.get(userId);
        return u == null ? null : u.nickName;
    }

    boolean areFriends(long a, long b) {
        return friends.getOrDefault(a, List.of()).contains(b);
    }

    /** Keeps the bytes; the same content uploaded again is the same file ("existed"). */
    Image storeFile(byte[] bytes, String originalName, String partType) {
        String sha1;
        try {
            sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Image img = new Image();
        img.originalName = originalName;
        for (StoredFile f : files.values()) {
            if (f.sha1.equals(sha1)) {
                img.fileName = f.name;
                img.filePath = f.url;
                img.existed = true;
                return img;
            }
        }
        String type = imageType(bytes, partType, originalName);
        if (type == null) return null;
        StoredFile f = new StoredFile();
        f.name = newId() + "." + type.substring(type.indexOf('/') + 1).replace("jpeg", "jpg");
        f.contentType = type;
        f.originalName = originalName;
        f.bytes = bytes;
        f.sha1 = sha1;
        f.url = StubServer.BASE_URL + "/files/" + f.name;
        files.put(f.name, f);
        img.fileName = f.name;
        img.filePath = f.url;
        img.existed = false;
        return img;
    }

    /** The image's media type from its first bytes, else from the part's type or name; null if not an image. */
    static String imageType(byte[] b, String partType, String name) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E') return "image/webp";
        if (b.length > 2 && b[0] == 'B' && b[1] == 'M') return "image/bmp";
        if (partType != null && partType.toLowerCase().startsWith("image/")) return partType.toLowerCase().split(";")[0].trim();
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        return null;
    }

    // ---------------------------------------------------------------- questions
    boolean ended(Question q) {
        return q.stopTime > 0 && q.stopTime <= now();
    }

    /**
     * A question that has ended with a standard answer set is settled once: the answer becomes
     * public and the matching answers win. Run before every call, so it needs no timer.
     */
    void settleEnded() {
        for (Question q : questions.values()) {
            if (!q.published && ended(q) && (q.standardOptionId != null || notEmpty(q.standardValue))) {
                q.published = true;
                markWinners(q);
            }
        }
    }

    /** Marks the answers matching the standard answer (the same option; for OPEN the same text). */
    void markWinners(Question q) {
        for (Respond r : respondsOf(q.id)) {
            if (!r.active || r.winning) continue;
            boolean match = "CLOSED".equals(q.category)
                    ? q.standardOptionId != null && q.standardOptionId.equals(r.optionId)
                    : notEmpty(q.standardValue) && r.content != null
                      && r.content.trim().equalsIgnoreCase(q.standardValue.trim());
            if (match) win(q, r);
        }
    }

    void win(Question q, Respond r) {
        r.winning = true;
        notice(r.userId, "WINNING", q.authorId, q, null, null);
    }

    List<Respond> respondsOf(long questionId) {
        List<Respond> list = new ArrayList<>();
        for (Respond r : responds.values()) {
            if (r.questionId == questionId) list.add(r);
        }
        return list;
    }

    int activeRespondCount(long questionId) {
        int n = 0;
        for (Respond r : responds.values()) {
            if (r.questionId == questionId && r.active) n++;
        }
        return n;
    }

    int role(Community c, Long userId) {
        if (c == null || userId == null) return 0;
        return c.roles.getOrDefault(userId, 0);
    }

    /** A dissolved circle takes its questions, their answers and comments along. */
    void removeCommunity(Community c) {
        communities.remove(c.id);
        List<Long> gone = new ArrayList<>();
        for (Question q : questions.values()) {
            if (c.id == (q.communityId == null ? -1 : q.communityId)) gone.add(q.id);
        }
        for (Long id : gone) {
            questions.remove(id);
            responds.values().removeIf(r -> r.questionId == id);
            comments.values().removeIf(cm -> cm.questionId == id);
        }
    }

    // ---------------------------------------------------------------- notices
    /** Leaves user a notice of an event done by actor (null: the operator); nothing for oneself. */
    Notice notice(Long userId, String type, Long actorId, Question q, Community c, String msg) {
        if (userId == null || userId.equals(actorId) || !users.containsKey(userId)) return null;
        Notice n = new Notice();
        n.id = newId();
        n.userId = userId;
        n.type = type;
        n.consumerId = actorId;
        n.consumerName = displayName(actorId);
        if (q != null) {
            n.questionId = q.id;
            n.questionName = q.title;
        }
        if (c != null) {
            n.communityId = c.id;
            n.communityName = c.name;
        }
        n.msg = msg;
        n.created = now();
        notices.add(n);
        return n;
    }

    int unreadNotices(long userId) {
        int n = 0;
        for (Notice x : notices) {
            if (x.userId == userId && !x.read) n++;
        }
        return n;
    }

    static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
