#!/usr/bin/env python3
"""Stand-in for the app's own servers, http://api.example and http://position.example.

A small working server: Python 3 standard library, one process, all data in memory, handlers
run one at a time under one lock. Both hosts reach it: the app's setting `findlocation.server`
(a Java system property, e.g. http://127.0.0.1:4321) replaces their scheme and host.

Start:  python3 stubs/server/server.py PORT     (0 picks a free port; the first line printed
        is `listening on PORT`)

This core keeps the accounts (visitor, SMS and one-click login) and the stand-in SMS gateway,
whose last code per phone is that phone's inbox (GET/POST /test/sms?mobile=X, for tests and
tries). The area modules (friends, locations, rails, urgent, member, my) register their own
endpoints with @route.
"""
import importlib
import json
import random
import sys
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlparse

ROUTES = {}
STATE = {"users": {}, "messages": [], "ids": {}, "devices": {}, "sms": {}}
HOOKS = {"location": []}
LOCK = threading.Lock()


def route(path):
    def register(f):
        ROUTES[path] = f
        return f
    return register


def ok(data=None, msg="成功"):
    return {"code": 200, "msg": msg, "data": data}


def fail(msg, code=400):
    return {"code": code, "msg": msg, "data": None}


def now_str():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def next_id(kind):
    STATE["ids"][kind] = STATE["ids"].get(kind, 0) + 1
    return STATE["ids"][kind]


def user_by_id(user_id):
    try:
        return STATE["users"].get(int(user_id))
    except (TypeError, ValueError):
        return None


def user_by_mobile(mobile):
    return next((u for u in STATE["users"].values() if mobile and u["user_mobile"] == mobile), None)


def user_json(u):
    return dict(u)


def add_message(type, sendout_user, receive_user, status=0, content=""):
    m = {"id": next_id("message"), "receive_user_id": receive_user["user_id"],
         "sendout_user_id": sendout_user["user_id"], "status": status, "type": type,
         "receive_phone": receive_user["user_mobile"] or "", "sendout_phone": sendout_user["user_mobile"] or "",
         "content": content, "create_time": now_str(), "update_time": now_str()}
    STATE["messages"].append(m)
    return m


def new_user(unique, mobile=None):
    u = {"user_id": next_id("user"), "user_mobile": mobile, "user_unique": unique or "",
         "user_vipExpire": "", "user_forever": 0, "user_trialExpire": 0,
         "longitude": "0", "latitude": "0", "place_str": None, "last_time": ""}
    STATE["users"][u["user_id"]] = u
    return u


def device_user(unique):
    """This device's visitor account, with no mobile: made on first use, and made anew once a
    mobile has been bound to the last one (that account is then found by its mobile)."""
    u = user_by_id(STATE["devices"].get(unique or ""))
    if u is None or u["user_mobile"]:
        u = new_user(unique)
        STATE["devices"][unique or ""] = u["user_id"]
    return u


def mobile_login(p, mobile):
    """The account holding mobile; else the mobile is bound to this device's visitor account."""
    u = user_by_mobile(mobile)
    if u is None:
        u = device_user(p.get("user_unique"))
        u["user_mobile"] = mobile
    return ok(user_json(u))


def is_mobile(m):
    return len(m) == 11 and m.isdigit()


@route("/usercenter/app/sendCode")
def send_code(p):
    mobile = p.get("mobile", "")
    if not is_mobile(mobile):
        return fail("手机号格式错误")
    STATE["sms"][mobile] = "%06d" % random.randrange(1000000)
    return ok(msg="验证码已发送")


@route("/usercenter/app/bindMobile")
def bind_mobile(p):
    mobile = p.get("mobile", "")
    code = STATE["sms"].get(mobile)
    if code is None or p.get("code_key") != code:
        return fail("验证码错误")
    del STATE["sms"][mobile]
    return mobile_login(p, mobile)


@route("/usercenter/app/keyLogin")
def key_login(p):
    # the one-click SDK stand-in's token is "phone:<number the device reports>"
    token = p.get("ali_token", "")
    mobile = token[len("phone:"):].replace("+86", "", 1) if token.startswith("phone:") else ""
    if not is_mobile(mobile):
        return fail("一键登录失败，请使用验证码登录")
    return mobile_login(p, mobile)


@route("/usercenter/app/visitorLogin")
def visitor_login(p):
    u = user_by_id(p.get("user_id")) or device_user(p.get("user_unique"))
    return ok(user_json(u))


@route("/test/sms")
def test_sms(p):
    code = STATE["sms"].get(p.get("mobile", ""))
    return ok(code) if code else fail("没有验证码")


class Handler(BaseHTTPRequestHandler):
    def answer(self, body=b""):
        url = urlparse(self.path)
        p = dict(parse_qsl(url.query, keep_blank_values=True))
        p.update(parse_qsl(body.decode("utf-8"), keep_blank_values=True))
        f = ROUTES.get(url.path)
        status = 200 if f else 404
        try:
            with LOCK:
                res = f(p) if f else fail("没有这个接口", 404)
        except Exception as e:  # the app gets the reason like any other failure
            traceback.print_exc()
            status, res = 500, fail("服务器错误: %r" % e, 500)
        out = json.dumps(res, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def log_message(self, *args):
        pass


def main():
    sys.modules["server"] = sys.modules["__main__"]
    for name in ("friends", "locations", "rails", "urgent", "member", "my"):
        try:
            importlib.import_module(name)
        except ModuleNotFoundError as e:
            if e.name != name:
                raise
    httpd = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    httpd.daemon_threads = True
    print("listening on %d" % httpd.server_address[1], flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
