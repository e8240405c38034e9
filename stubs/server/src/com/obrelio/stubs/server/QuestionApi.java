/*
 * Stand-in for the app's backend (https://203.0.113.10/api): the operator's lists (/theme/list,
 * /question/reasons/list), questions (/question/...), answers and comments (/reply/...).
 */
package com.obrelio.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrelio.stubs.server.StubServer.Json;
import com.obrelio.stubs.server.StubServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.obrelio.stubs.server.StubServer.fail;

class QuestionApi {
    static void register(StubServer s) {
        s.get("/theme/list", req -> {
            List<Object> list = new ArrayList<>();
            for (Store.Theme t : req.store.themes) list.add(Json.obj("id", t.id, "name", t.name));
            return list;
        });

        s.get("/question/reasons/list", req -> {
            List<Object> list = new ArrayList<>();
            for (Store.Reason r : req.store.reasons) list.add(Json.obj("id", r.id, "name", r.name, "created", r.created));
            return list;
        });

        s.get("/question/list", QuestionApi::list);
        s.post("/question/create", QuestionApi::create);
        s.get("/question/detail", req -> detail(req.store, question(req.store, req.need("questionId")), req.viewer()));

        // answers, oldest first, each with its comments
        s.get("/question/questionRespondList", req -> {
            Store st = req.store;
            Store.Question q = question(st, req.need("questionId"));
            return StubServer.page(req, st.respondsOf(q.id), r -> respond(st, r));
        });

        // comments on the question itself (REPLY), oldest first, each with the comments under it
        s.get("/question/questionReplyList", req -> {
            Store st = req.store;
            Store.Question q = question(st, req.need("questionId"));
            List<Store.Comment> list = new ArrayList<>();
            for (Store.Comment c : st.comments.values()) {
                if (c.questionId == q.id && "REPLY".equals(c.type)) list.add(c);
            }
            return StubServer.page(req, list, c -> reply(st, c));
        });

        s.post("/reply/addRespond", QuestionApi::addRespond);
        s.post("/reply/addComment", QuestionApi::addComment);

        s.get("/reply/removeRespond", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Respond r = st.responds.get(req.need("id"));
            if (r == null) throw fail("回答不存在");
            manager(st, st.questions.get(r.questionId), me);
            r.active = false;
            return null;
        });

        s.get("/reply/removeComment", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Comment c = st.comments.get(req.need("id"));
            if (c == null) throw fail("评论不存在");
            manager(st, st.questions.get(c.questionId), me);
            c.active = false;
            return null;
        });

        s.post("/question/publish", QuestionApi::publish);

        // the author's view of the answers, filtered by the words in them
        s.get("/question/searchCorrectRespond", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Question q = question(st, req.need("questionId"));
            if (q.authorId == null || q.authorId != me.id) throw fail("只有出题人可以设置中奖答案");
            String kw = req.text("keywords");
            List<String> words = new ArrayList<>();
            if (kw != null) {
                for (String w : kw.split("\\s+")) {
                    if (!w.isEmpty()) words.add(w.toLowerCase(Locale.ROOT));
                }
            }
            List<Store.Respond> list = new ArrayList<>();
            for (Store.Respond r : st.respondsOf(q.id)) {
                String text = (r.content == null ? "" : r.content).toLowerCase(Locale.ROOT);
                if (words.stream().allMatch(text::contains)) list.add(r);
            }
            return StubServer.page(req, list, r -> respond(st, r));
        });

        // respondIds repeated: the author marks those answers winning
        s.get("/question/selectCorrectRespond", req -> {
            Store st = req.store;
            Store.User me = req.me();
            List<String> ids = req.all("respondIds");
            if (ids.isEmpty()) throw fail("请选择中奖答案");
            List<Store.Respond> chosen = new ArrayList<>();
            for (String id : ids) {
                Store.Respond r;
                try {
                    r = st.responds.get(Long.parseLong(id.trim()));
                } catch (NumberFormatException e) {
                    r = null;
                }
                if (r == null) throw fail("回答不存在");
                Store.Question q = st.questions.get(r.questionId);
                if (q == null || q.authorId == null || q.authorId != me.id) throw fail("只有出题人可以设置中奖答案");
                if (!r.active) throw fail("该回答已被删除");
                chosen.add(r);
            }
            for (Store.Respond r : chosen) {
                if (!r.winning) st.win(st.questions.get(r.questionId), r);
            }
            return null;
        });

        s.get("/question/setTop", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Question q = question(st, req.need("questionId"));
            Boolean top = req.bool("isTop");
            if (top == null) throw fail("缺少参数：isTop");
            manager(st, q, me);
            q.stick = top;
            return null;
        });

        // {id, Type QUESTION/RESPOND/COMMENT, consumerId, content, resaonsId}
        s.post("/question/report", req -> {
            Store st = req.store;
            Store.User me = req.me();
            String type = req.text("Type");
            long id = req.need("id");
            boolean exists;
            if ("QUESTION".equals(type)) exists = st.questions.containsKey(id);
            else if ("RESPOND".equals(type)) exists = st.responds.containsKey(id);
            else if ("COMMENT".equals(type)) exists = st.comments.containsKey(id);
            else throw fail("举报类型错误");
            if (!exists) throw fail("举报的内容不存在");
            List<Integer> reasons = new ArrayList<>();
            for (String r : req.all("resaonsId")) {
                for (Store.Reason known : st.reasons) {
                    if (String.valueOf(known.id).equals(r.trim()) || r.trim().equals(known.id + ".0")) reasons.add(known.id);
                }
            }
            if (reasons.isEmpty()) throw fail("请至少选择一项原因");
            String content = req.str("content");
            if (content != null && content.length() > 50) throw fail("补充内容不能超过50字");
            st.reports.add(Json.obj("id", st.newId(), "reporterId", me.id, "targetId", id, "Type", type,
                    "consumerId", req.lng("consumerId"), "content", content, "resaonsId", reasons,
                    "created", Store.now()));
            return null;
        });

        // {content, phone}
        s.post("/question/saveFeedback", req -> {
            Store st = req.store;
            Store.User me = req.viewer();
            String content = req.text("content");
            if (content == null || content.isEmpty()) throw fail("内容不能为空");
            String phone = req.text("phone");
            if (phone == null || phone.isEmpty()) throw fail("手机号码不能为空");
            st.feedbacks.add(Json.obj("id", st.newId(), "consumerId", me == null ? null : me.id,
                    "phone", phone, "content", content, "created", Store.now()));
            return null;
        });

        // questions by consumerId (default the caller), newest first
        s.get("/question/publishList", req -> {
            Store st = req.store;
            Long uid = subject(req);
            if (uid == null) return StubServer.emptyPage();
            List<Store.Question> list = new ArrayList<>();
            for (Store.Question q : st.questions.values()) {
                if (uid.equals(q.authorId)) list.add(0, q);
            }
            return StubServer.page(req, list, q -> simple(st, q));
        });

        // questions the user answered, latest answer first
        s.get("/question/respondList", req -> {
            Long uid = subject(req);
            if (uid == null) return StubServer.emptyPage();
            return touched(req, uid, true, false);
        });

        // questions the caller commented on, latest comment first
        s.get("/question/commentList", req -> {
            Store.User me = req.meOrNull();
            if (me == null) return StubServer.emptyPage();
            return touched(req, me.id, false, true);
        });

        // questions the user answered or commented on
        s.get("/question/participationList", req -> {
            Long uid = subject(req);
            if (uid == null) return StubServer.emptyPage();
            return touched(req, uid, true, true);
        });
    }

    // ---------------------------------------------------------------- list
    private static Object list(Req req) {
        Store st = req.store;
        String channel = req.text("channel");
        String category = req.text("category");
        Boolean chosen = req.bool("isChosen");
        String title = req.text("title");
        Long communityId = req.lng("communityId");
        Long themeId = req.lng("themeId");
        Double lon = req.dbl("longitude"), lat = req.dbl("latitude"), dist = req.dbl("distance");
        List<Store.Question> list = new ArrayList<>();
        for (Store.Question q : st.questions.values()) {
            if (channel != null && !channel.isEmpty() && !channel.equals(q.channel)) continue;
            if (category != null && !category.isEmpty() && !category.equals(q.category)) continue;
            if (Boolean.TRUE.equals(chosen) && !q.isChosen) continue;
            if (title != null && !title.isEmpty()
                    && !q.title.toLowerCase(Locale.ROOT).contains(title.toLowerCase(Locale.ROOT))) continue;
            if (communityId != null && communityId > 0 && !communityId.equals(q.communityId)) continue;
            if (themeId != null && themeId > 0 && !q.themeIds.contains(themeId.intValue())) continue;
            if (dist != null && dist > 0) {
                if (lon == null || lat == null || q.longitude == null || q.latitude == null) continue;
                if (metres(lat, lon, q.latitude, q.longitude) > dist) continue;
            }
            list.add(q);
        }
        Comparator<Store.Question> newest = Comparator.comparingLong((Store.Question q) -> q.created)
                .thenComparingLong(q -> q.id).reversed();
        Comparator<Store.Question> order;
        String byCount = req.text("orderRespondCount"), byLeft = req.text("orderLeftTime");
        if (byCount != null && !byCount.isEmpty()) {
            order = Comparator.comparingInt((Store.Question q) -> st.activeRespondCount(q.id));
            if ("DESC".equalsIgnoreCase(byCount)) order = order.reversed();
        } else if (byLeft != null && !byLeft.isEmpty()) {
            // the end time; a question with no end has the most time left
            order = Comparator.comparingLong((Store.Question q) -> q.stopTime > 0 ? q.stopTime : Long.MAX_VALUE);
            if ("DESC".equalsIgnoreCase(byLeft)) order = order.reversed();
        } else {
            order = Comparator.comparing((Store.Question q) -> !q.stick);
        }
        list.sort(order.thenComparing(newest));
        return StubServer.page(req, list, q -> simple(st, q));
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** consumerId, default the caller; null when neither (the empty page). */
    private static Long subject(Req req) {
        Long uid = req.lng("consumerId");
        if (uid != null) return uid;
        Store.User me = req.meOrNull();
        return me == null ? null : me.id;
    }

    private static JsonObject touched(Req req, long uid, boolean answers, boolean comments) {
        Store st = req.store;
        Map<Long, Long> latest = new LinkedHashMap<>();
        if (answers) {
            for (Store.Respond r : st.responds.values()) {
                if (r.userId == uid) latest.merge(r.questionId, r.created * 1_000_000 + r.id, Math::max);
            }
        }
        if (comments) {
            for (Store.Comment c : st.comments.values()) {
                if (c.userId == uid) latest.merge(c.questionId, c.created * 1_000_000 + c.id, Math::max);
            }
        }
        List<Store.Question> list = new ArrayList<>();
        latest.entrySet().stream().sorted(Map.Entry.<Long, Long>comparingByValue().reversed()).forEach(e -> {
            Store.Question q = st.questions.get(e.getKey());
            if (q != null) list.add(q);
        });
        return StubServer.page(req, list, q -> simple(st, q));
    }

    // ---------------------------------------------------------------- create
    private static Object create(Req req) {
        Store st = req.store;
        Store.User me = req.me();
        String channel = req.text("channel");
        if (!"SQUARE".equals(channel) && !"COMMUNITY".equals(channel)) throw fail("频道错误");
        String title = req.text("title");
        String content = req.str("content");
        if (title == null || title.isEmpty()) throw fail("标题不能为空");
        if (title.length() > 40) throw fail("标题不能超过40字");
        if (content == null || content.trim().isEmpty()) throw fail("内容不能为空");
        if (content.length() > 500) throw fail("内容不能超过500字");
        List<Integer> themeIds = new ArrayList<>();
        for (String t : req.all("themeIds")) {
            int id;
            try {
                id = Integer.parseInt(t.trim());
            } catch (NumberFormatException e) {
                throw fail("类别错误");
            }
            if (st.themes.stream().noneMatch(x -> x.id == id)) throw fail("类别不存在");
            if (!themeIds.contains(id)) themeIds.add(id);
        }
        if (themeIds.isEmpty()) throw fail("请至少选择一种类别");
        String category = req.text("category");
        if (!"OPEN".equals(category) && !"CLOSED".equals(category)) throw fail("题型错误");
        List<String> options = req.all("option");
        Long checkOption = req.lng("checkOption");
        String checkValue = req.str("checkValue");
        if ("CLOSED".equals(category)) {
            if (options.size() < 2) throw fail("请至少设置两个选项");
            if (options.size() > 26) throw fail("选项太多");
            for (String o : options) {
                if (o.trim().isEmpty()) throw fail("请输入选项内容");
                if (o.length() > 20) throw fail("选项内容不能超过20字");
            }
            if (checkOption != null && checkOption != -1 && (checkOption < 1 || checkOption > options.size())) {
                throw fail("正确选项不存在");
            }
        } else if (checkValue != null && checkValue.length() > 250) {
            throw fail("预设答案不能超过250字");
        }
        Long stop = req.lng("stopTime");
        Long communityId = null;
        Store.Community community = null;
        if ("COMMUNITY".equals(channel)) {
            communityId = req.lng("communityId");
            community = communityId == null ? null : st.communities.get(communityId);
            if (community == null) throw fail("圈子不存在");
            if (st.role(community, me.id) == 0) throw fail("只有圈子成员可以发布题目");
        }
        List<Multipart.Part> imgs = req.files("imgFile");
        List<String> descriptions = req.all("description");
        List<Store.Image> stored = new ArrayList<>();
        for (Multipart.Part p : imgs) {
            Store.Image img = st.storeFile(p.body, p.filename, p.contentType);
            if (img == null) throw fail("只能上传图片");
            stored.add(img);
        }

        Store.Question q = new Store.Question();
        q.id = st.newId();
        q.channel = channel;
        q.title = title;
        q.content = content;
        q.category = category;
        q.themeIds = themeIds;
        q.authorId = me.id;
        q.communityId = communityId;
        q.created = Store.now();
        q.stopTime = stop == null || stop <= 0 ? 0 : stop;
        q.longitude = req.dbl("longitude");
        q.latitude = req.dbl("latitude");
        if ("CLOSED".equals(category)) {
            for (String o : options) st.addOption(q, o.trim());
            if (checkOption != null && checkOption >= 1) q.standardOptionId = (long) q.options.get(checkOption.intValue() - 1).id;
        } else if (checkValue != null && !checkValue.trim().isEmpty() && !"null".equals(checkValue)) {
            q.standardValue = checkValue.trim();
        }
        for (int i = 0; i < stored.size(); i++) {
            Store.Media m = new Store.Media();
            m.path = stored.get(i).filePath;
            String d = i < descriptions.size() ? descriptions.get(i).trim() : "";
            m.description = d.isEmpty() ? null : d;
            q.images.add(m);
        }
        st.questions.put(q.id, q);
        return simple(st, q);
    }

    // ---------------------------------------------------------------- answers, comments
    // {questinId, content or optionId}
    private static Object addRespond(Req req) {
        Store st = req.store;
        Store.User me = req.me();
        Long qid = req.lng("questinId");
        if (qid == null) qid = req.lng("questionId");
        if (qid == null) throw fail("缺少参数：questinId");
        Store.Question q = question(st, qid);
        if (st.ended(q) || q.published) throw fail("题目已结束");
        if (q.authorId != null && q.authorId == me.id) throw fail("不能回答自己的题目");
        Store.Respond r = new Store.Respond();
        if ("CLOSED".equals(q.category)) {
            Long optionId = req.lng("optionId");
            if (optionId == null || q.options.stream().noneMatch(o -> o.id == optionId)) throw fail("请选择一个选项");
            r.optionId = optionId;
        } else {
            String content = req.str("content");
            if (content == null || content.trim().isEmpty()) throw fail("请输入内容");
            if (content.length() > 250) throw fail("内容不能超过250字");
            r.content = content.trim();
        }
        r.id = st.newId();
        r.questionId = q.id;
        r.userId = me.id;
        r.created = Store.now();
        st.responds.put(r.id, r);
        st.notice(q.authorId, "ANSWER", me.id, q, null, r.content);
        return respond(st, r);
    }

    // {questionId, type REPLY | COMMENT (respondId or commentId), content, fromConsumerId}
    private static Object addComment(Req req) {
        Store st = req.store;
        Store.User me = req.me();
        Store.Question q = question(st, req.need("questionId"));
        String type = req.text("type");
        String content = req.str("content");
        if (content == null || content.trim().isEmpty()) throw fail("请输入内容");
        if (content.length() > 50) throw fail("内容不能超过50字");
        Long fromId = req.lng("fromConsumerId");
        if (fromId != null && !st.users.containsKey(fromId)) throw fail("回复的用户不存在");
        Store.Comment c = new Store.Comment();
        Map<Long, String> tell = new LinkedHashMap<>();
        if (fromId != null) tell.put(fromId, "COMMENT_USER");
        if ("REPLY".equals(type)) {
            c.type = "REPLY";
            if (q.authorId != null) tell.putIfAbsent(q.authorId, "COMMENT_QUESTION");
        } else if ("COMMENT".equals(type)) {
            c.type = "COMMENT";
            Long respondId = req.lng("respondId"), commentId = req.lng("commentId");
            if (respondId != null) {
                Store.Respond r = st.responds.get(respondId);
                if (r == null || r.questionId != q.id) throw fail("回答不存在");
                if (!r.active) throw fail("该回答已被删除");
                c.respondId = r.id;
                tell.putIfAbsent(r.userId, "COMMENT_RESPOND");
            } else if (commentId != null) {
                Store.Comment parent = st.comments.get(commentId);
                if (parent == null || parent.questionId != q.id) throw fail("评论不存在");
                if (!parent.active) throw fail("该评论已被删除");
                // a comment under a comment hangs under the same top row
                c.respondId = parent.respondId;
                c.parentId = "REPLY".equals(parent.type) ? parent.id : parent.parentId;
                tell.putIfAbsent(parent.userId, "COMMENT_REPLY");
            } else {
                throw fail("缺少评论对象");
            }
        } else {
            throw fail("评论类型错误");
        }
        c.id = st.newId();
        c.questionId = q.id;
        c.userId = me.id;
        c.fromUserId = fromId;
        c.content = content.trim();
        c.created = Store.now();
        st.comments.put(c.id, c);
        for (Map.Entry<Long, String> e : tell.entrySet()) {
            st.notice(e.getKey(), e.getValue(), me.id, q, null, c.content);
        }
        return comment(st, c);
    }

    // {questionId, checkOptionId or checkValue}
    private static Object publish(Req req) {
        Store st = req.store;
        Store.User me = req.me();
        Store.Question q = question(st, req.need("questionId"));
        if (q.authorId == null || q.authorId != me.id) throw fail("只有出题人可以公布答案");
        if (q.published) throw fail("答案已公布");
        if ("CLOSED".equals(q.category)) {
            Long optionId = req.lng("checkOptionId");
            if (optionId == null || q.options.stream().noneMatch(o -> o.id == optionId)) throw fail("请选择一个正确选项");
            q.standardOptionId = optionId;
        } else {
            String value = req.str("checkValue");
            if (value == null || value.trim().isEmpty()) throw fail("请输入答案");
            if (value.length() > 250) throw fail("答案不能超过250字");
            q.standardValue = value.trim();
        }
        long now = Store.now();
        if (q.stopTime == 0 || q.stopTime > now) q.stopTime = now;
        q.published = true;
        st.markWinners(q);
        return null;
    }

    // ---------------------------------------------------------------- rules
    static Store.Question question(Store st, long id) {
        Store.Question q = st.questions.get(id);
        if (q == null) throw fail("题目不存在");
        return q;
    }

    /** The creator or a manager of the question's circle. */
    private static void manager(Store st, Store.Question q, Store.User me) {
        Store.Community c = q == null || q.communityId == null ? null : st.communities.get(q.communityId);
        int role = st.role(c, me.id);
        if (role != 1 && role != 2) throw fail("只有圈主或管理员可以操作");
    }

    // ---------------------------------------------------------------- answers
    /** QuestionSimple; the Booleans are never null. */
    static JsonObject simple(Store st, Store.Question q) {
        List<String> images = new ArrayList<>();
        for (Store.Media m : q.images) images.add(m.path);
        return Json.obj("id", q.id, "title", q.title, "content", q.content, "images", images,
                "hasReward", q.hasReward, "isClassic", q.isClassic, "stick", q.stick,
                "category", q.category, "respondCount", st.activeRespondCount(q.id), "created", q.created,
                "stopTime", q.stopTime, "consumer", st.displayName(q.authorId));
    }

    static JsonObject detail(Store st, Store.Question q, Store.User viewer) {
        boolean owner = viewer != null && q.authorId != null && q.authorId == viewer.id;
        JsonArray images = new JsonArray();
        for (Store.Media m : q.images) images.add(Json.obj("path", m.path, "description", m.description));
        JsonArray options = new JsonArray();
        for (Store.Option o : q.options) options.add(Json.obj("id", o.id, "code", o.code, "content", o.content));
        JsonObject standard = null;
        if ((owner || q.published) && (q.standardOptionId != null || q.standardValue != null)) {
            standard = Json.obj("checkOptionId", q.standardOptionId, "checkValue", q.standardValue);
        }
        Store.Community c = q.communityId == null ? null : st.communities.get(q.communityId);
        return Json.obj("id", q.id, "title", q.title, "content", q.content, "images", images, "options", options,
                "awardName", q.awardName, "created", q.created, "stopTime", q.stopTime,
                "consumer", AccountApi.consumer(st, q.authorId), "category", q.category,
                "standardAnswer", standard, "isOwner", owner,
                "communityRole", st.role(c, viewer == null ? null : viewer.id),
                "communityId", q.communityId, "communityOwnerId", c == null ? null : c.creatorId);
    }

    /** RespondResponse of an answer, with the comments under it. */
    static JsonObject respond(Store st, Store.Respond r) {
        List<Object> cs = new ArrayList<>();
        for (Store.Comment c : st.comments.values()) {
            if ("COMMENT".equals(c.type) && Long.valueOf(r.id).equals(c.respondId)) cs.add(comment(st, c));
        }
        return Json.obj("id", r.id, "content", r.content, "created", r.created, "isWinning", r.winning,
                "active", r.active, "optionId", r.optionId, "consumer", AccountApi.consumer(st, r.userId),
                "comments", cs);
    }

    /** RespondResponse of a comment on the question (REPLY), with the comments under it. */
    static JsonObject reply(Store st, Store.Comment reply) {
        List<Object> cs = new ArrayList<>();
        for (Store.Comment c : st.comments.values()) {
            if ("COMMENT".equals(c.type) && Long.valueOf(reply.id).equals(c.parentId)) cs.add(comment(st, c));
        }
        return Json.obj("id", reply.id, "content", reply.content, "created", reply.created, "isWinning", false,
                "active", reply.active, "owner", AccountApi.consumer(st, reply.userId), "comments", cs);
    }

    /** CommentResponse {id, active, content, created, owner, fromConsumer}. */
    static JsonObject comment(Store st, Store.Comment c) {
        return Json.obj("id", c.id, "active", c.active, "content", c.content, "created", c.created,
                "owner", AccountApi.consumer(st, c.userId), "fromConsumer", AccountApi.consumer(st, c.fromUserId));
    }
}
