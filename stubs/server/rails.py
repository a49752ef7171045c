"""Place reminders area of the stand-in server: a user's rails (a place and a range around it) for a
friend, the place search over places.json, and the rule that tells the rail's owner when the friend's
uploaded fix arrives within the range (type-3 message) or leaves it (type-4)."""
import json
import math
import os

from server import route, ok, fail, STATE, HOOKS, now_str, user_by_id, add_message, next_id

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.json"), encoding="utf-8") as _f:
    PLACES = json.load(_f)

STATE.setdefault("rails", [])  # RailAddressBean fields + distance, alert_address; status 1 = friend inside


def _place(p):
    """The place fields of a request, or None when the coordinates or the range are not numbers."""
    try:
        float(p.get("longitude")), float(p.get("latitude"))
        distance = int(p.get("distance"))
    except (TypeError, ValueError):
        return None
    place = p.get("place_str") or ""
    return {"place_str": place, "alert_address": p.get("alert_address") or place, "distance": distance,
            "longitude": p["longitude"], "latitude": p["latitude"]}


def _own_rail(p):
    u = user_by_id(p.get("user_id"))
    for r in STATE["rails"]:
        if u is not None and str(r["id"]) == p.get("id") and r["self_user_id"] == u["user_id"]:
            return r
    return None


@route("/usercenter/app/railAdd")
def rail_add(p):
    u, friend = user_by_id(p.get("user_id")), user_by_id(p.get("fred_user_id"))
    if u is None or friend is None:
        return fail("用户不存在")
    place = _place(p)
    if place is None:
        return fail("请选择地址")
    rail = {"id": next_id("rail"), "status": 0, "self_user_id": u["user_id"], "fred_user_id": friend["user_id"],
            "remark": p.get("fred_phone") or friend.get("user_mobile") or "", "create_time": now_str()}
    rail.update(place)
    STATE["rails"].append(rail)
    return ok(rail)


@route("/usercenter/app/railModify")
def rail_modify(p):
    rail, place = _own_rail(p), _place(p)
    if rail is None:
        return fail("提醒不存在")
    if place is None:
        return fail("请选择地址")
    rail.update(place, status=0)
    return ok(rail)


@route("/usercenter/app/railDelete")
def rail_delete(p):
    rail = _own_rail(p)
    if rail is None:
        return fail("提醒不存在")
    STATE["rails"].remove(rail)
    return ok()


@route("/usercenter/app/railList")
def rail_list(p):
    u, friend = user_by_id(p.get("user_id")), user_by_id(p.get("fred_user_id"))
    if u is None or friend is None:
        return fail("用户不存在")
    return ok([r for r in STATE["rails"]
               if r["self_user_id"] == u["user_id"] and r["fred_user_id"] == friend["user_id"]])


def _city(name):
    return (name or "").strip().rstrip("市")


@route("/usercenter/app/searchPoi")
def search_poi(p):
    keyword, city = (p.get("keyword") or "").strip(), _city(p.get("city"))
    if not city:
        return fail("请先输入城市名")
    if not keyword:
        return ok([])
    return ok([x for x in PLACES if keyword in x["name"] and _city(x["address"]["content"][1]["name"]) == city])


def distance_m(lng1, lat1, lng2, lat2):
    """Great-circle (haversine) distance in metres."""
    la1, la2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def on_location(user, lng, lat):
    for rail in STATE["rails"]:
        if rail["fred_user_id"] != user["user_id"]:
            continue
        inside = distance_m(lng, lat, float(rail["longitude"]), float(rail["latitude"])) <= rail["distance"]
        if inside == (rail["status"] == 1):
            continue
        rail["status"] = 1 if inside else 0
        owner = user_by_id(rail["self_user_id"])
        if owner is None:
            continue
        who = rail["remark"] or user.get("user_mobile") or "您的好友"
        text = "%s已%s%s（%d米范围）" % (who, "到达" if inside else "离开", rail["alert_address"], rail["distance"])
        add_message(3 if inside else 4, user, owner, content=text)


HOOKS.setdefault("location", []).append(on_location)
