"""Stand-in for the app server's friends area: friend list, friend requests (type-1 messages),
delete, look permission, remarks, the message list and the share text. In memory, in STATE."""
from urllib.parse import quote

from server import route, ok, fail, STATE, now_str, user_by_id, user_by_mobile, add_message, next_id

STATE.setdefault("friends", [])


def _user(p, key="user_id"):
    return user_by_id(p.get(key))


def _relation(a, b):
    """The friendship of users a and b (ids) and whether a is its host."""
    for r in STATE["friends"]:
        if (r["host_user_id"], r["guest_user_id"]) == (a, b):
            return r, True
        if (r["host_user_id"], r["guest_user_id"]) == (b, a):
            return r, False
    return None, False


def _pair(p):
    u, f = _user(p), _user(p, "friend_id")
    if u is None:
        return None, False, fail("用户不存在")
    r, host = _relation(u["user_id"], f["user_id"]) if f else (None, False)
    return r, host, None if r else fail("对方不是您的好友")


@route("/usercenter/app/friendList")
def friend_list(p):
    u = _user(p)
    if u is None:
        return fail("用户不存在")
    out = []
    for r in STATE["friends"]:
        if u["user_id"] not in (r["host_user_id"], r["guest_user_id"]):
            continue
        fid = r["guest_user_id"] if r["host_user_id"] == u["user_id"] else r["host_user_id"]
        f = user_by_id(fid) or {}
        out.append(dict(r, user_id=fid, user_mobile=f.get("user_mobile") or "",
                        longitude=f.get("longitude") or "0", latitude=f.get("latitude") or "0",
                        place_str=f.get("place_str"), create_time=f.get("last_time") or r["create_time"]))
    return ok(out)


@route("/usercenter/app/addFriend")
def add_friend(p):
    u = _user(p)
    if u is None:
        return fail("用户不存在")
    f = user_by_mobile(p.get("mobile", ""))
    if f is None:
        return fail("该手机号还未注册，请邀请对方下载使用")
    if f["user_id"] == u["user_id"]:
        return fail("不能添加自己为好友")
    if _relation(u["user_id"], f["user_id"])[0]:
        return fail("对方已经是您的好友")
    pair = {u["user_id"], f["user_id"]}
    if any(m["type"] == 1 and m["status"] == 1 and {m["sendout_user_id"], m["receive_user_id"]} == pair
           for m in STATE["messages"]):
        return fail("已有待处理的好友请求，请等待对方处理")
    return ok(add_message(1, u, f, status=1))


@route("/usercenter/app/dealFriendRequest")
def deal_friend_request(p):
    u = _user(p)
    m = next((m for m in STATE["messages"] if str(m["id"]) == p.get("message_id")), None)
    if u is None or m is None or m["type"] != 1 or m["receive_user_id"] != u["user_id"]:
        return fail("好友请求不存在")
    if m["status"] != 1:
        return fail("该请求已处理")
    status = int(p.get("status") or 0)
    if status not in (2, 3):
        return fail("参数错误")
    if status == 2 and not _relation(m["sendout_user_id"], u["user_id"])[0]:
        STATE["friends"].append({
            "id": next_id("friend"), "host_user_id": m["sendout_user_id"], "guest_user_id": u["user_id"],
            "host_remark_guest": "", "guest_remark_host": "", "host_look_guest": 1, "guest_look_host": 1,
            "create_time": now_str()})
    m["status"], m["update_time"] = status, now_str()
    return ok(m)


@route("/usercenter/app/deleteFriend")
def delete_friend(p):
    r, _, err = _pair(p)
    if err:
        return err
    STATE["friends"].remove(r)
    return ok()


@route("/usercenter/app/setLookPermission")
def set_look_permission(p):
    """What the friend may see of the user: 1 allowed, 2 denied."""
    r, host, err = _pair(p)
    if err:
        return err
    if p.get("look") not in ("1", "2"):
        return fail("参数错误")
    r["guest_look_host" if host else "host_look_guest"] = int(p["look"])
    return ok()


@route("/usercenter/app/modifyRemark")
def modify_remark(p):
    r, host, err = _pair(p)
    if err:
        return err
    r["host_remark_guest" if host else "guest_remark_host"] = p.get("remark", "")
    return ok()


def _messages(uid):
    return sorted((m for m in STATE["messages"] if uid in (m["sendout_user_id"], m["receive_user_id"])),
                  key=lambda m: (m["create_time"], m["id"]), reverse=True)


@route("/usercenter/app/messageList")
def message_list(p):
    u = _user(p)
    return ok(_messages(u["user_id"])) if u else fail("用户不存在")


@route("/usercenter/app/lastMessage")
def last_message(p):
    """The newest news for the user: a message received, or an answer to one the user sent."""
    u = _user(p)
    if u is None:
        return fail("用户不存在")
    news = [m for m in _messages(u["user_id"])
            if m["receive_user_id"] == u["user_id"] or (m["type"] == 1 and m["status"] in (2, 3))]
    return ok(max(news, key=lambda m: (m["update_time"], m["id"])) if news else None)


@route("/usercenter/app/shareText")
def share_text(p):
    name = p.get("user_pkg_chn") or "定位"
    return ok("%s：查看家人好友位置，点击下载 http://api.example/usercenter/app/download?package=%s"
              % (name, quote(p.get("user_package", ""))))
