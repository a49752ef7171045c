"""Emergency contacts area of the stand-in server: a user's contacts (by phone, with the account that
holds that phone) and the call for help, a type-2 message to each contact with an account plus the
sender's own copy."""
import re

from server import route, ok, fail, STATE, user_by_id, user_by_mobile, add_message, now_str

STATE.setdefault("urgent", [])  # {user_id, fred_phone, create_time}


def _contacts(u):
    """UrgentBean JSON of u's contacts: fred_id is the id of the account holding the phone, else 0."""
    out = []
    for c in STATE["urgent"]:
        if c["user_id"] == u["user_id"]:
            holder = user_by_mobile(c["fred_phone"])
            out.append({"fred_id": holder["user_id"] if holder else 0, "fred_phone": c["fred_phone"]})
    return out


@route("/usercenter/app/urgentAdd")
def urgent_add(p):
    u = user_by_id(p.get("user_id"))
    if u is None:
        return fail("用户不存在")
    phone = (p.get("fred_phone") or "").strip()
    if not re.fullmatch(r"[0-9]{11}", phone):
        return fail("请输入11位手机号码")
    if any(c["fred_phone"] == phone for c in _contacts(u)):
        return fail("该紧急联系人已添加")
    STATE["urgent"].append({"user_id": u["user_id"], "fred_phone": phone, "create_time": now_str()})
    return ok()


@route("/usercenter/app/urgentList")
def urgent_list(p):
    u = user_by_id(p.get("user_id"))
    if u is None:
        return fail("用户不存在")
    return ok(_contacts(u))


@route("/usercenter/app/urgentDelete")
def urgent_delete(p):
    u = user_by_id(p.get("user_id"))
    if u is None:
        return fail("用户不存在")
    for c in STATE["urgent"]:
        if c["user_id"] == u["user_id"] and c["fred_phone"] == p.get("fred_phone"):
            STATE["urgent"].remove(c)
            return ok()
    return fail("紧急联系人不存在")


@route("/usercenter/app/sendHelp")
def send_help(p):
    u = user_by_id(p.get("user_id"))
    if u is None:
        return fail("用户不存在")
    contacts = _contacts(u)
    if not contacts:
        return fail("请先添加紧急联系人")
    who = u.get("user_mobile") or "您的好友"
    where = u.get("place_str") or ""
    for c in contacts:
        if c["fred_id"]:
            add_message(2, u, user_by_id(c["fred_id"]), content="%s向您发出紧急求助%s，请尽快联系TA" %
                        (who, "，最后位置：" + where if where else ""))
    add_message(2, u, u, content="您已向%d位紧急联系人发出求助" % len(contacts))
    return ok()
