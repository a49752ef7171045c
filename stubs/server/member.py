"""Stand-in server, membership area: plans, orders (Alipay, WeChat, Lakala), the payment
platform's notify (test-only: it alone marks an order paid), order query, the free trial, the
app switches, the WeChat pay channel and the address the server sees. In memory, in STATE."""
import hashlib
import sys
import json
import time
from datetime import datetime, timedelta
from urllib.parse import urlencode

from server import route, ok, fail, STATE, now_str, user_by_id, user_json, next_id

# level, describe, expire (days), now_price, original_price; level 4 is the lifelong plan.
PLANS = [(1, "月卡", 30, 18.0, 28.0), (2, "半年", 180, 38.0, 58.0), (3, "年卡", 365, 58.0, 88.0),
         (4, "终身", 36500, 78.0, 98.0)]
APPID = "wx_stub_appid"
STATE.setdefault("member", {
    "orders": {},
    "switches": {"agreementSwitch": False, "alertSwitch": {"state": True, "time": 600},
                 "freetrialSwitch": {"state": True, "time": 3600}},
    "wechat": "wechat",
})
M = STATE["member"]
FMT = "%Y-%m-%d %H:%M:%S"


def _user(p):
    try:
        return user_by_id(int(p.get("user_id") or p.get("userId") or ""))
    except ValueError:
        return None


@route("/weilaixing/charge/memberList")
def member_list(p):
    return ok([{"id": lv, "level": lv, "name": "VIP", "describe": d, "expire": days,
                "now_price": now, "original_price": old} for lv, d, days, now, old in PLANS])


def _order(p, kind):
    # body: name_level_userId_channel_payType_stamp_userType (OpenMemberViewModel.getPayBean)
    parts = (p.get("body") or "").split("_")
    try:
        level, uid = int(parts[-6]), int(parts[-5])
    except (IndexError, ValueError):
        return None, fail("订单参数错误")
    plan = next((x for x in PLANS if x[0] == level), None)
    u = user_by_id(uid)
    if plan is None or u is None:
        return None, fail("会员套餐或用户不存在")
    order = {"order_no": "%s%d%06d" % (kind, int(time.time()), next_id("order")), "user_id": uid,
             "level": level, "kind": kind, "amount": p.get("total_amount") or str(plan[3]),
             "subject": p.get("subject") or plan[1], "paid": False, "create_time": now_str()}
    M["orders"][order["order_no"]] = order
    return order, None


def _sign(d):
    s = "&".join("%s=%s" % (k, d[k]) for k in sorted(d)) + "&key=stub-merchant-key"
    return hashlib.md5(s.encode()).hexdigest().upper()


@route("/usercenter/payment/aliPaymentAndroid")
def ali_pay(p):
    o, err = _order(p, "ALI")
    if err:
        return err
    biz = json.dumps({"out_trade_no": o["order_no"], "total_amount": o["amount"],
                      "subject": o["subject"], "product_code": "QUICK_MSECURITY_PAY"},
                     ensure_ascii=False)
    d = {"app_id": "stub_alipay_app", "method": "alipay.trade.app.pay", "charset": "utf-8",
         "timestamp": o["create_time"], "version": "1.0", "biz_content": biz,
         "notify_url": "http://api.example/usercenter/payment/notify"}
    d["sign"] = _sign(d)
    return ok({"order_no": o["order_no"], "str": urlencode(d)})


@route("/usercenter/payment/weixinPaymentAndroid")
def wx_pay(p):
    if M["wechat"] == "not":
        return fail("微信支付暂不可用")
    o, err = _order(p, "WX")
    if err:
        return err
    r = {"appid": APPID, "partnerid": "1900000000", "prepayid": "wx" + o["order_no"],
         "noncestr": hashlib.md5(o["order_no"].encode()).hexdigest()[:16],
         "timestamp": str(int(time.time())), "package": "Sign=WXPay"}
    r["sign"] = _sign(r)
    return ok({"order_no": o["order_no"], "notify_url": "http://api.example/usercenter/payment/notify",
               "app_response": r})


@route("/usercenter/payment/lakalaPaymentAndroid")
def lakala_pay(p):
    if M["wechat"] != "lakala":
        return fail("拉卡拉支付暂不可用")
    o, err = _order(p, "LKL")
    if err:
        return err
    # The Lakala cashier runs as a WeChat mini program; the path carries the order.
    return ok({"order_no": o["order_no"], "appid": APPID, "username": "gh_lakala_cashier",
               "path": "pages/pay/index?order_no=%s&amount=%s" % (o["order_no"], o["amount"])})


@route("/usercenter/payment/notify")
def notify(p):
    """The payment platform's notify (only a test calls it): marks the order paid, once."""
    o = M["orders"].get(p.get("order_no") or p.get("out_trade_no") or "")
    if o is None:
        return fail("订单不存在")
    if o["paid"]:
        return ok(o, "已支付")
    u = user_by_id(o["user_id"])
    if u is None:
        return fail("用户不存在")
    o["paid"], o["pay_time"] = True, now_str()
    days = next(x[2] for x in PLANS if x[0] == o["level"])
    if o["level"] == 4:
        u["user_forever"] = 1
    else:
        try:
            start = max(datetime.now(), datetime.strptime(u.get("user_vipExpire") or "", FMT))
        except ValueError:
            start = datetime.now()
        u["user_vipExpire"] = (start + timedelta(days=days)).strftime(FMT)
    return ok(o, "支付成功")


@route("/usercenter/payment/orderQuery")
def order_query(p):
    o = M["orders"].get(p.get("order_no") or "")
    if o is None:
        return fail("订单不存在")
    return ok({"order_no": o["order_no"], "paid": o["paid"], "user": user_json(user_by_id(o["user_id"]))})


@route("/usercenter/app/tryTrial")
def try_trial(p):
    u = _user(p)
    if u is None:
        return fail("用户不存在")
    sw = M["switches"]["freetrialSwitch"]
    if not sw["state"]:
        return fail("暂未开放试用")
    if u.get("user_trialExpire"):
        return fail("您已经试用过了")
    u["user_trialExpire"] = int(time.time() * 1000) + int(sw["time"]) * 1000
    return ok(user_json(u), "试用开通成功")


@route("/usercenter/app/adConfig")
def ad_config(p):
    return ok(M["switches"])


@route("/usercenter/app/wePaySwitch")
def we_pay_switch(p):
    return ok(M["wechat"])


@route("/usercenter/app/ip")
def ip(p):
    # The client address of the request being handled (the core's request handler).
    f = sys._getframe()
    while f is not None:
        addr = getattr(f.f_locals.get("self"), "client_address", None)
        if addr:
            return ok(addr[0])
        f = f.f_back
    return fail("未知地址")


@route("/test/switches")
def test_switches(p):
    """Test-only: change the server's settings (the switches and the WeChat channel)."""
    sw = M["switches"]
    on = lambda v: v in ("1", "true", "True")
    if "agreementSwitch" in p:
        sw["agreementSwitch"] = on(p["agreementSwitch"])
    for k in ("alertSwitch", "freetrialSwitch"):
        if k in p:
            sw[k]["state"] = on(p[k])
        if k + "_time" in p:
            sw[k]["time"] = int(p[k + "_time"])
    if p.get("wechat") in ("not", "wechat", "lakala"):
        M["wechat"] = p["wechat"]
    return ok({"switches": sw, "wechat": M["wechat"]})
