/*
 * Stand-in for the app's backend (https://203.0.113.10/api): friends (/friend/...): a user's page,
 * applications, the friend list and messages between friends.
 */
package com.obrelio.stubs.server;

import com.google.gson.JsonObject;
import com.obrelio.stubs.server.StubServer.Req;

import java.util.ArrayList;
import java.util.List;

import static com.obrelio.stubs.server.StubServer.fail;

class FriendApi {
    static void register(StubServer s) {
        // a User with isFriend for the caller
        s.get("/friend/self", req -> {
            Store.User u = other(req.store, req.need("consumerId"));
            return AccountApi.user(req.store, u, req.viewer());
        });

        // id = the user asked, content = the message
        s.get("/friend/apply", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.User to = other(st, req.need("id"));
            if (to.id == me.id) throw fail("不能添加自己为好友");
            if (st.areFriends(me.id, to.id)) throw fail("你们已经是好友了");
            String content = req.text("content");
            if (content != null && content.length() > 50) throw fail("验证信息不能超过50字");
            st.friendApplies.removeIf(a -> a.from == me.id && a.to == to.id);
            Store.FriendApply a = new Store.FriendApply();
            a.from = me.id;
            a.to = to.id;
            a.content = content;
            a.created = Store.now();
            st.friendApplies.add(a);
            st.notice(to.id, "APPLY_FRIEND", me.id, null, null, content);
            return null;
        });

        // applicants to the caller, newest first; content = their message
        s.get("/friend/checkList", req -> {
            Store st = req.store;
            Store.User me = req.meOrNull();
            if (me == null) return StubServer.emptyPage();
            List<Store.FriendApply> list = new ArrayList<>();
            for (Store.FriendApply a : st.friendApplies) {
                if (a.to == me.id && st.users.containsKey(a.from)) list.add(0, a);
            }
            return StubServer.page(req, list, a -> {
                JsonObject u = AccountApi.user(st, st.users.get(a.from), me);
                u.addProperty("content", a.content);
                return u;
            });
        });

        // id = the applicant
        s.get("/friend/check", req -> {
            Store st = req.store;
            Store.User me = req.me();
            long from = req.need("id");
            Boolean agree = req.bool("isAgree");
            if (agree == null) throw fail("缺少参数：isAgree");
            Store.FriendApply apply = null;
            for (Store.FriendApply a : st.friendApplies) {
                if (a.from == from && a.to == me.id) apply = a;
            }
            if (apply == null) throw fail("申请不存在");
            st.friendApplies.remove(apply);
            if (agree) {
                st.friendApplies.removeIf(a -> a.from == me.id && a.to == from);
                if (!st.areFriends(me.id, from)) {
                    st.friends.computeIfAbsent(me.id, k -> new ArrayList<>()).add(from);
                    st.friends.computeIfAbsent(from, k -> new ArrayList<>()).add(me.id);
                }
                st.notice(from, "AGREED_FRIEND", me.id, null, null, null);
            } else {
                st.notice(from, "REFUSE_FRIEND", me.id, null, null, null);
            }
            return null;
        });

        // the caller's friends, in the order they became friends
        s.get("/friend/memberList", req -> {
            Store st = req.store;
            Store.User me = req.meOrNull();
            if (me == null) return StubServer.emptyPage();
            List<Store.User> list = new ArrayList<>();
            for (Long id : st.friends.getOrDefault(me.id, List.of())) {
                Store.User u = st.users.get(id);
                if (u != null) list.add(u);
            }
            return StubServer.page(req, list, u -> AccountApi.user(st, u, me));
        });

        s.get("/friend/remove", req -> {
            Store st = req.store;
            Store.User me = req.me();
            long id = req.need("id");
            if (!st.areFriends(me.id, id)) throw fail("你们不是好友");
            st.friends.get(me.id).remove(Long.valueOf(id));
            st.friends.get(id).remove(Long.valueOf(me.id));
            st.notice(id, "RELIEVE_FRIEND", me.id, null, null, null);
            return null;
        });

        // a message to a friend
        s.get("/friend/msg", req -> {
            Store st = req.store;
            Store.User me = req.me();
            Store.User to = other(st, req.need("id"));
            String content = req.text("content");
            if (content == null || content.isEmpty()) throw fail("内容不能为空");
            if (content.length() > 50) throw fail("字数不能超过50");
            if (to.id == me.id) throw fail("不能给自己发信息");
            if (!st.areFriends(me.id, to.id)) throw fail("只能给好友发信息");
            st.notice(to.id, "MESSAGE", me.id, null, null, content);
            return null;
        });
    }

    private static Store.User other(Store st, long id) {
        Store.User u = st.users.get(id);
        if (u == null) throw fail("用户不存在");
        return u;
    }
}
