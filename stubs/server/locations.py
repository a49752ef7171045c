"""Locations area of the stand-in server: fix upload (track points and each user's last location)
and track queries."""
import time

from server import route, ok, fail, STATE, HOOKS, now_str, user_by_id, next_id

STATE.setdefault("paths", [])  # track points: PathBean fields + "ts" (ms)


@route("/usercenter/app/uploadLocation")
def upload_location(p):
    u = user_by_id(p.get("user_id"))
    if u is None:
        return fail("用户不存在")
    try:
        lng, lat = float(p.get("longitude")), float(p.get("latitude"))
    except (TypeError, ValueError):
        return fail("位置无效")
    when = now_str()
    STATE["paths"].append({"id": next_id("path"), "user_id": u["user_id"], "longitude": p["longitude"],
                           "latitude": p["latitude"], "create_time": when, "ts": int(time.time() * 1000)})
    u.update(longitude=p["longitude"], latitude=p["latitude"], place_str=p.get("address"), last_time=when)
    for hook in HOOKS.get("location", []):
        hook(u, lng, lat)
    return ok()


def can_look(viewer, owner):
    """Own track, or a friend whose look flag on the viewer's side is 1 (allowed)."""
    if viewer == owner:
        return True
    for f in STATE.get("friends", []):
        if f["host_user_id"] == viewer and f["guest_user_id"] == owner:
            return f["host_look_guest"] == 1
        if f["guest_user_id"] == viewer and f["host_user_id"] == owner:
            return f["guest_look_host"] == 1
    return False


@route("/usercenter/app/trackList")
def track_list(p):
    u, friend = user_by_id(p.get("user_id")), user_by_id(p.get("friend_id"))
    if u is None or friend is None:
        return fail("用户不存在")
    if not can_look(u["user_id"], friend["user_id"]):
        return fail("对方未允许您查看轨迹")
    try:
        start, end = int(p.get("start_time")), int(p.get("end_time"))
    except (TypeError, ValueError):
        return fail("时间无效")
    points = sorted((x for x in STATE["paths"] if x["user_id"] == friend["user_id"] and start <= x["ts"] <= end),
                    key=lambda x: (x["ts"], x["id"]))
    return ok([{k: x[k] for k in ("id", "user_id", "longitude", "latitude", "create_time")} for x in points])
