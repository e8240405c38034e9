/*
 * Stand-in for the app's backend (https://203.0.113.10/api): circles (/community/...): search,
 * detail, create, joining and approval, roles, members, messages, certification, dissolving.
 */
package com.obrelio.stubs.server;

import com.google.gson.JsonObject;
import com.obrelio.stubs.server.StubServer.Json;
import com.obrelio.stubs.server.StubServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.obrelio.stubs.server.StubServer.fail;

class CommunityApi {
    static void register(StubServer s) {
        // name (contains) and themeId; newest first
        s.get("/community/list", req -> {
            Store st = req.store;
            Store.User viewer = req.viewer();
            String name = req.text("name");
            Long themeId = req.lng("themeId");
            List<Store.Community> list = new ArrayList<>();
            for (Store.Community c : st.communities.values()) {
                if (name != null && !name.isEmpty()
                        && !c.name.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) continue;
                if (themeId != null && themeId > 0 && !c.themeIds.contains(themeId.intValue())) continue;
                list.add(0, c);
            }
            return StubServer.page(req, list, c -> response(st, c, viewer));
        });

        s.get("/community/detail", req -> detail(req.store, community(req.store, req.need("id")), req.viewer()));

        // {name, description, themeIds, check}
        s.post("/community/create", req -> {
            Store st = req.store;
            Store.User me = req.me();
            String name = req.text("name");
            String desc = req.text("description");
            if (name == null || name.isEmpty()) throw fail("名称不能为空");
            if (name.length() > 10) throw fail("名称不能超过10字");
            if (desc == null || desc.isEmpty()) throw fail("描述不能为空");
            if (desc.length() > 200) throw fail("描述文字不能超过200字");
            List<Integer> themeIds = new ArrayList<>();
            for (String t : req.all("themeIds")) {
                int id;
                try {
                    id = (int) Double.parseDouble(t.trim());
                } catch (NumberFormatException e) {
                    throw fail("类别错误");
                }
                if (st.themes.stream().noneMatch(x -> x.id == id)) throw fail("类别不存在");
                if (!themeIds.contains(id)) themeIds.add(id);
            }
            if (themeIds.isEmpty()) throw fail("请至少选择一种类别");
            Boolean check = req.bool("check");
            Store.Community c = new Store.Community();
            c.id = st.newId();
            c.name = name;
            c.description = desc;
            c.themeIds = themeIds;
            c.applyCheck = check == null || check;
            c.creatorId = me.id;
            c.created = Store.now();
            c.roles.put(me.id, 1);
            st.communities.put(c.id, c);
            return detail(st, c, me);
        });

        // circles the caller created, newest first
        s.get("/community/created", req -> {
            Store st = req.store;
            Store.User me = req.meOrNull();
            if (me == null) return StubServer.emptyPage();
            List<Store.Community> list = new ArrayList<>();
            for (Store.Community c : st.communities.values()) {
                if (c.creatorId == me.id) list.add(0, c);
            }
            return StubServer.page(req, list, c -> response(st, c, me));
        });

        // circles consumerId (default the caller) belongs to (creator, manager or member), newest first
        s.get("/community/join", req -> {
            Store st = req.store;
            Long uid = req.lng("consumerId");
            Store.User viewer;
            if (uid == null) {
                viewer = req.meOrNull();
                if (viewer == null) return StubServer.emptyPage();
                uid = viewer.id;
            } else {
                viewer = req.viewer();
            }
            List<Store.Community> list = new ArrayList<>();
            for (Store.Community c : st.communities.values()) {
                if (st.role(c, uid) > 0) list.add(0, c);
            }
            return StubServer.page(req, list, c -> response(st, c, viewer));
        });

        s.get("/community/apply", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("id"));
            if (st.role(c, me.id) != 0) throw fail("你已经是圈子成员了");
            if (c.pending.containsKey(me.id)) throw fail("已申请，请等待审核");
            if (c.roles.size() >= st.communityCapacity) throw fail("圈子人数已满");
            if (c.applyCheck) {
                c.pending.put(me.id, Store.now());
                for (Map.Entry<Long, Integer> e : c.roles.entrySet()) {
                    if (e.getValue() == 1 || e.getValue() == 2) {
                        st.notice(e.getKey(), "APPLY_JOIN_COMMUNITY", me.id, null, c, null);
                    }
                }
                return "check";
            }
            c.roles.put(me.id, 3);
            return "already";
        });

        // pending applicants (creator or managers), oldest first
        s.get("/community/checkList", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("id"));
            manager(st, c, me);
            List<Store.User> list = new ArrayList<>();
            for (Long id : c.pending.keySet()) {
                Store.User u = st.users.get(id);
                if (u != null) list.add(u);
            }
            return StubServer.page(req, list, u -> AccountApi.user(st, u, me));
        });

        s.get("/community/check", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("id"));
            manager(st, c, me);
            long uid = req.need("consumerId");
            Boolean agree = req.bool("isAgree");
            if (agree == null) throw fail("缺少参数：isAgree");
            if (!c.pending.containsKey(uid)) throw fail("申请不存在");
            if (agree && c.roles.size() >= st.communityCapacity) throw fail("圈子人数已满");
            c.pending.remove(uid);
            if (agree) {
                c.roles.put(uid, 3);
                st.notice(uid, "AGREED_JOIN_COMMUNITY", me.id, null, c, null);
            } else {
                st.notice(uid, "REFUSE_JOIN_COMMUNITY", me.id, null, c, null);
            }
            return null;
        });

        // members with communityRole: creator, managers, then members, each in joining order
        s.get("/community/memberList", req -> {
            Store st = req.store;
            Store.User viewer = req.viewer();
            Store.Community c = community(st, req.need("id"));
            List<Long> ids = new ArrayList<>();
            for (int role = 1; role <= 3; role++) {
                for (Map.Entry<Long, Integer> e : c.roles.entrySet()) {
                    if (e.getValue() == role && st.users.containsKey(e.getKey())) ids.add(e.getKey());
                }
            }
            return StubServer.page(req, ids, id -> {
                JsonObject u = AccountApi.user(st, st.users.get(id), viewer);
                u.addProperty("communityRole", c.roles.get(id));
                return u;
            });
        });

        // without consumerId: the caller leaves; with it: the creator or a manager kicks
        s.get("/community/removeConsumer", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("id"));
            Long uid = req.lng("consumerId");
            int myRole = st.role(c, me.id);
            if (uid == null || uid == me.id) {
                if (myRole == 0) throw fail("你不是圈子成员");
                if (myRole == 1) throw fail("圈主不能退出圈子，可以解散圈子");
                c.roles.remove(me.id);
                st.notice(c.creatorId, "QUIT_COMMUNITY", me.id, null, c, null);
                return null;
            }
            int role = st.role(c, uid);
            if (role == 0) throw fail("该用户不是圈子成员");
            if (!(myRole == 1 && role != 1) && !(myRole == 2 && role == 3)) throw fail("无权踢出该成员");
            c.roles.remove(uid);
            st.notice(uid, "KICK_COMMUNITY", me.id, null, c, null);
            return null;
        });

        s.get("/community/setAdministration", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("id"));
            manager(st, c, me);
            long uid = req.need("consumerId");
            int role = st.role(c, uid);
            if (role == 0) throw fail("该用户不是圈子成员");
            if (role != 3) throw fail("该成员已是管理员");
            c.roles.put(uid, 2);
            st.notice(uid, "COMMUNITY_SET_ADMINISTRATION", me.id, null, c, null);
            return null;
        });

        s.get("/community/removeAdministration", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("id"));
            if (st.role(c, me.id) != 1) throw fail("只有圈主可以取消管理员");
            long uid = req.need("consumerId");
            if (st.role(c, uid) != 2) throw fail("该成员不是管理员");
            c.roles.put(uid, 3);
            st.notice(uid, "COMMUNITY_REMOVE_ADMINISTRATION", me.id, null, c, null);
            return null;
        });

        s.get("/community/updateDesc", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("id"));
            if (st.role(c, me.id) == 0) throw fail("只有圈子成员可以修改描述");
            String desc = req.text("description");
            if (desc == null || desc.isEmpty()) throw fail("描述不能为空");
            if (desc.length() > 200) throw fail("描述不能超过200字");
            Boolean check = req.bool("isApplyCheck");
            c.description = desc;
            if (check != null) c.applyCheck = check;
            return null;
        });

        // a MESSAGE to every other member
        s.get("/community/sendMsg2All", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("id"));
            manager(st, c, me);
            String msg = req.text("message");
            if (msg == null || msg.isEmpty()) throw fail("内容不能为空");
            if (msg.length() > 50) throw fail("内容不能超过50字");
            for (Long uid : c.roles.keySet()) st.notice(uid, "MESSAGE", me.id, null, c, msg);
            return null;
        });

        // CommunityAuth, or null when nothing was sent
        s.get("/community/auth/detail", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("id"));
            manager(st, c, me);
            return auth(c);
        });

        // multipart id?, communityId, name, phone, imgFile: the creator asks, the operator approves
        s.post("/community/auth", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("communityId"));
            if (st.role(c, me.id) != 1) throw fail("只有圈主可以申请认证");
            if (c.auth != null && "CERTIFICATION".equals(c.auth.status)) throw fail("圈子已认证");
            String name = req.text("name");
            String phone = req.text("phone");
            if (name == null || name.isEmpty()) throw fail("请填写公司名称");
            if (phone == null || phone.isEmpty()) throw fail("请填写联系电话");
            if (!phone.matches("^0?1[34578]\\d{9}$") && !phone.matches("^0\\d{2,3}-?\\d{5,9}$")) {
                throw fail("请填写正确的联系电话");
            }
            List<Multipart.Part> files = req.files("imgFile");
            String image = c.auth == null ? null : c.auth.image;
            if (!files.isEmpty()) {
                Multipart.Part p = files.get(0);
                Store.Image img = st.storeFile(p.body, p.filename, p.contentType);
                if (img == null) throw fail("只能上传图片");
                image = img.filePath;
            }
            if (image == null) throw fail("请选择营业执照图片");
            Store.Auth a = c.auth == null ? new Store.Auth() : c.auth;
            if (c.auth == null) a.id = st.newId();
            a.name = name;
            a.phone = phone;
            a.image = image;
            a.status = "PENDING_AUDIT";
            a.created = Store.now();
            c.auth = a;
            return auth(c);
        });

        // the creator, with his account password; the members are told
        s.get("/community/dissolve", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.Community c = community(st, req.need("id"));
            if (st.role(c, me.id) != 1) throw fail("只有圈主可以解散圈子");
            String pw = req.str("password");
            if (pw == null || !pw.equals(me.password)) throw fail("密码错误");
            for (Long uid : c.roles.keySet()) st.notice(uid, "DISSOLVE_JOIN_COMMUNITY", me.id, null, c, null);
            st.removeCommunity(c);
            return null;
        });
    }

    // ---------------------------------------------------------------- rules
    private static Store.Community community(Store st, long id) {
        Store.Community c = st.communities.get(id);
        if (c == null) throw fail("圈子不存在");
        return c;
    }

    private static void manager(Store st, Store.Community c, Store.User me) {
        int role = st.role(c, me.id);
        if (role != 1 && role != 2) throw fail("只有圈主或管理员可以操作");
    }

    private static String authStatus(Store.Community c) {
        return c.auth == null ? "NO_SUBMITTED" : c.auth.status;
    }

    // ---------------------------------------------------------------- answers
    /** CommunityResponse; status for the viewer: rough / check / already. */
    static JsonObject response(Store st, Store.Community c, Store.User viewer) {
        String status = "rough";
        if (viewer != null && st.role(c, viewer.id) != 0) status = "already";
        else if (viewer != null && c.pending.containsKey(viewer.id)) status = "check";
        return Json.obj("id", c.id, "name", c.name, "description", c.description, "themeIds", c.themeIds,
                "status", status, "count", c.roles.size(), "total", st.communityCapacity,
                "consumer", st.displayName(c.creatorId), "created", Store.formatTime(c.created),
                "auth", authStatus(c));
    }

    /** CommunityDetail; checkMemberNo only for the creator and managers. */
    static JsonObject detail(Store st, Store.Community c, Store.User viewer) {
        int role = st.role(c, viewer == null ? null : viewer.id);
        List<String> themeNames = new ArrayList<>();
        for (Integer id : c.themeIds) {
            for (Store.Theme t : st.themes) {
                if (t.id == id) themeNames.add(t.name);
            }
        }
        Store.User creator = st.users.get(c.creatorId);
        return Json.obj("id", c.id, "created", c.created, "name", c.name, "memberNo", c.roles.size(),
                "themeName", themeNames, "isApplyCheck", c.applyCheck, "description", c.description,
                "auth", authStatus(c), "communityRole", role,
                "checkMemberNo", role == 1 || role == 2 ? c.pending.size() : 0,
                "consumer", creator == null ? null : AccountApi.user(st, creator, viewer));
    }

    /** CommunityAuth {id, communityId, name, phone, image, auth, created}, or null. */
    static JsonObject auth(Store.Community c) {
        Store.Auth a = c.auth;
        if (a == null) return null;
        return Json.obj("id", a.id, "communityId", c.id, "name", a.name, "phone", a.phone, "image", a.image,
                "auth", a.status, "created", Store.formatTime(a.created));
    }
}
