# Stand-in server, "my" area (the My tab): feedback and account deletion.
# Part of stubs/server (see server.py); in-memory, standard library only.
from server import route, ok, fail, STATE, now_str, user_by_id, next_id


@route("/usercenter/app/feedback")
def feedback(p):
    content = (p.get("content") or "").strip()
    if not content:
        return fail("请输入反馈内容")
    item = {"id": next_id("feedback"), "user_id": p.get("user_id"), "content": content,
            "contact": p.get("contact") or "", "create_time": now_str()}
    STATE.setdefault("feedback", []).append(item)
    return ok(item)


@route("/usercenter/app/deleteAccount")
def delete_account(p):
    u = user_by_id(p.get("user_id"))
    if u is None:
        return fail("用户不存在")
    uid = u["user_id"]
    del STATE["users"][uid]
    # The account's friendships and messages go with it.
    friends = STATE.get("friends", [])
    friends[:] = [f for f in friends if uid not in (f["host_user_id"], f["guest_user_id"])]
    messages = STATE.get("messages", [])
    messages[:] = [m for m in messages if uid not in (m["sendout_user_id"], m["receive_user_id"])]
    return ok()
