/*
 * Stand-in for the app's backend (https://203.0.113.10/api): the account calls under /insecure
 * (verification codes, register, sign-in, self, profile, password, head image, notices).
 */
package com.obrelio.stubs.server;

import com.google.gson.JsonObject;
import com.obrelio.stubs.server.StubServer.Json;
import com.obrelio.stubs.server.StubServer.Req;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static com.obrelio.stubs.server.StubServer.fail;

class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer s) {
        // {c: phone, t: 0 register / 1 reset}
        s.post("/insecure/sms/verify_code", req -> {
            Store st = req.store;
            String phone = phone(req.text("c"));
            String t = req.text("t");
            boolean known = st.userByPhone(phone) != null;
            if ("0".equals(t) && known) throw fail("该手机号已注册");
            if ("1".equals(t) && !known) throw fail("该手机号未注册");
            if (!"0".equals(t) && !"1".equals(t)) throw fail("参数错误：t");
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            st.smsCodes.put(phone, code);
            st.smsOutbox.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return null;
        });

        // {c, v, p}
        s.post("/insecure/register", req -> {
            Store st = req.store;
            String phone = phone(req.text("c"));
            String pw = password(req.str("p"));
            if (st.userByPhone(phone) != null) throw fail("该手机号已注册");
            checkCode(st, phone, req.text("v"));
            Store.User u = new Store.User();
            u.id = st.newId();
            u.phone = phone;
            u.password = pw;
            u.nickName = "用户" + phone.substring(phone.length() - 4);
            u.created = Store.now();
            st.users.put(u.id, u);
            st.smsCodes.remove(phone);
            return null;
        });

        // {c, v, p, cp}
        s.post("/insecure/forget", req -> {
            Store st = req.store;
            String phone = phone(req.text("c"));
            String pw = password(req.str("p"));
            if (!pw.equals(req.str("cp"))) throw fail("两次密码输入不一致");
            Store.User u = st.userByPhone(phone);
            if (u == null) throw fail("该手机号未注册");
            checkCode(st, phone, req.text("v"));
            u.password = pw;
            st.smsCodes.remove(phone);
            return null;
        });

        // {c: phone, p: password} -> the token
        s.post("/insecure/signin", req -> {
            Store st = req.store;
            String phone = req.text("c");
            String pw = req.str("p");
            Store.User u = phone == null ? null : st.userByPhone(phone);
            if (u == null || pw == null || !u.password.equals(pw)) {
                throw new StubServer.ApiError(261, "用户名或密码错误");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            st.tokens.put(token, u.id);
            return token;
        });

        s.get("/insecure/self", req -> self(req.store, req.me()));

        // {nickName, address, sex}
        s.post("/insecure/update", req -> {
            Store.User me = req.me();
            String nick = req.text("nickName");
            String address = req.text("address");
            Long sex = req.lng("sex");
            if (nick != null && nick.isEmpty()) throw fail("昵称不能为空");
            if (nick != null && nick.length() > 8) throw fail("昵称不能超过8个字");
            if (address != null && address.length() > 25) throw fail("地址不能超过25个字");
            if (sex != null && (sex < 0 || sex > 2)) throw fail("性别参数错误");
            if (nick != null) me.nickName = nick;
            if (address != null) me.address = address;
            if (sex != null) me.sex = sex.intValue();
            return self(req.store, me);
        });

        // {oldPwd, pwd, confirmedPwd, type}
        s.post("/insecure/resetPassword", req -> {
            Store.User me = req.me();
            String old = req.str("oldPwd");
            if (old == null || !old.equals(me.password)) throw new StubServer.ApiError(257, "原密码错误");
            String pw = password(req.str("pwd"));
            if (!pw.equals(req.str("confirmedPwd"))) throw fail("两次密码输入不一致");
            me.password = pw;
            return null;
        });

        // multipart imgFile -> Image, now the caller's head image
        s.post("/insecure/uploadImg", req -> {
            Store.User me = req.me();
            List<Multipart.Part> parts = req.files("imgFile");
            if (parts.isEmpty()) throw fail("请选择图片");
            Multipart.Part p = parts.get(0);
            Store.Image img = req.store.storeFile(p.body, p.filename, p.contentType);
            if (img == null) throw fail("只能上传图片");
            me.image = img;
            return image(img);
        });

        // the caller's notices, newest first; listing marks them read
        s.get("/insecure/adviceList", req -> {
            Store.User me = req.meOrNull();
            if (me == null) return StubServer.emptyPage();
            List<Store.Notice> list = new ArrayList<>();
            for (Store.Notice n : req.store.notices) {
                if (n.userId == me.id) list.add(0, n);
            }
            JsonObject page = StubServer.page(req, list, n -> notice(req.store, n));
            for (Store.Notice n : list) n.read = true;
            return page;
        });

        s.get("/insecure/cleanAdvice", req -> {
            Store.User me = req.me();
            req.store.notices.removeIf(n -> n.userId == me.id);
            return null;
        });
    }

    // ---------------------------------------------------------------- rules
    private static String phone(String phone) {
        if (phone == null || phone.isEmpty()) throw fail("请填写手机号");
        if (!phone.matches("^0?1[34578]\\d{9}$")) throw fail("请填写正确的手机号");
        return phone;
    }

    private static String password(String pw) {
        if (pw == null || !pw.matches("^[a-zA-Z0-9]{6,16}$")) throw fail("密码必须为6~16位字母或数字");
        return pw;
    }

    private static void checkCode(Store st, String phone, String code) {
        if (code == null || code.isEmpty()) throw fail("验证码不能为空");
        if (!code.equals(st.smsCodes.get(phone))) throw fail("验证码错误");
    }

    // ---------------------------------------------------------------- answers
    static JsonObject image(Store.Image img) {
        if (img == null) return null;
        return Json.obj("fileName", img.fileName, "filePath", img.filePath,
                "originalName", img.originalName, "existed", img.existed);
    }

    /** A User as others see it; isFriend for viewer, communityRole 0. */
    static JsonObject user(Store st, Store.User u, Store.User viewer) {
        return Json.obj("id", u.id, "nickName", u.nickName, "image", image(u.image), "sex", u.sex,
                "address", u.address, "isFriend", viewer != null && st.areFriends(viewer.id, u.id),
                "communityRole", 0);
    }

    /** ConsumerResponse {id, image, nickName}. */
    static JsonObject consumer(Store st, Long userId) {
        Store.User u = userId == null ? null : st.users.get(userId);
        if (u == null) return null;
        return Json.obj("id", u.id, "image", image(u.image), "nickName", u.nickName);
    }

    /** The caller's own User, with cellNo and the counts of the mine screen. */
    static JsonObject self(Store st, Store.User u) {
        JsonObject o = user(st, u, null);
        o.addProperty("cellNo", u.phone);
        Set<Long> answered = new HashSet<>();
        for (Store.Respond r : st.responds.values()) {
            if (r.userId == u.id && st.questions.containsKey(r.questionId)) answered.add(r.questionId);
        }
        Set<Long> participated = new HashSet<>(answered);
        for (Store.Comment c : st.comments.values()) {
            if (c.userId == u.id && st.questions.containsKey(c.questionId)) participated.add(c.questionId);
        }
        int published = 0;
        for (Store.Question q : st.questions.values()) {
            if (q.authorId != null && q.authorId == u.id) published++;
        }
        int joined = 0, created = 0;
        for (Store.Community c : st.communities.values()) {
            int role = st.role(c, u.id);
            if (role == 1) created++;
            if (role > 0) joined++;
        }
        int applies = 0;
        for (Store.FriendApply a : st.friendApplies) {
            if (a.to == u.id) applies++;
        }
        o.addProperty("questionNo", published);
        o.addProperty("participationNo", participated.size());
        o.addProperty("respondNo", answered.size());
        o.addProperty("joinCommunityNo", joined);
        o.addProperty("communityNo", created);
        o.addProperty("friendNo", st.friends.getOrDefault(u.id, List.of()).size());
        o.addProperty("friendApplyNo", applies);
        o.addProperty("adviceNo", st.unreadNotices(u.id));
        return o;
    }

    /** SysMsg; the actor's current nickname where the actor still exists. */
    static JsonObject notice(Store st, Store.Notice n) {
        String name = n.consumerId != null && st.users.containsKey(n.consumerId) ? st.displayName(n.consumerId) : n.consumerName;
        return Json.obj("id", n.id, "type", n.type, "consumerId", n.consumerId, "consumerName", name,
                "communityId", n.communityId, "communityName", n.communityName,
                "questionId", n.questionId, "questionName", n.questionName,
                "msg", n.msg, "content", null, "created", n.created);
    }
}
