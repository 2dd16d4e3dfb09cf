#!/usr/bin/env python3
"""Stand-in for the app's API server (the real one can't be had here).

Usage: python3 stubs/api_server.py [port]   (port: the one in res/values/strings.xml api_base_url, 18765)
Serves on 127.0.0.1 what network/ApiClient.kt calls. Accounts come from data/accounts.json and live in
memory; every captcha request makes a new code, printed on stdout as `captcha <account> <code>`.
Answers are {"code", "msg", "data"}; code 200 is success.
"""
import json, os, random, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


accounts = load("accounts.json")
captchas = {}  # account -> (type, code)


def find(account):
    return next((a for a in accounts if account in (a["phone"], a["email"])), None)


def public(user):
    return {k: v for k, v in user.items() if k != "password"} | {"token": ""}


def check_captcha(account, kind, code):
    return code and captchas.get(account) == (kind, code) and captchas.pop(account)


def common_captcha(form, user):
    account, kind = form.get("account", ""), form.get("type", "")
    if kind == "1" and not find(account):
        return 404, "账号不存在", None
    if kind == "2" and find(account):
        return 409, "该账号已被绑定", None
    code = "%06d" % random.randrange(1000000)
    captchas[account] = (kind, code)
    print("captcha", account, code, flush=True)
    return 200, "ok", {}


def user_forget_password(form, user):
    account = find(form.get("account", ""))
    if not account:
        return 404, "账号不存在", None
    if not check_captcha(form["account"], "1", form.get("captcha")):
        return 400, "验证码错误", None
    account["password"] = form.get("password", "")
    return 200, "ok", {}


def user_update_username(form, user):
    if not user:
        return 401, "请先登录", None
    account = form.get("account", "")
    if not check_captcha(account, "2", form.get("captcha")):
        return 400, "验证码错误", None
    user["email" if "@" in account else "phone"] = account
    return 200, "ok", public(user)


ROUTES = {
    "/common/config": lambda form, user: (200, "ok", load("config.json")),
    "/common/version": lambda form, user: (200, "ok", load("version.json")),
    "/common/captcha": common_captcha,
    "/user/forgetPassword": user_forget_password,
    "/user/updateUsername": user_update_username,
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.startswith("/files/"):
            name = os.path.basename(self.path)
            if not os.path.isfile(os.path.join(DATA, name)):
                return self.send_error(404)
            with open(os.path.join(DATA, name), "rb") as f:
                return self.reply(f.read(), "image/png")
        self.do_POST()

    def do_POST(self):
        route = ROUTES.get(self.path.split("?")[0])
        if not route:
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        form = {k: v[0] for k, v in parse_qs(body).items()}
        token = self.headers.get("token")
        user = next((a for a in accounts if token and a["token"] == token), None)
        code, msg, data = route(form, user)
        text = json.dumps({"code": code, "msg": msg, "data": data}, ensure_ascii=False)
        # Links in the data files name this server as "{base}".
        self.reply(text.replace("{base}", "http://" + self.headers["Host"]).encode(), "application/json")

    def reply(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 18765), Handler)
    print("listening", server.server_address[1], flush=True)
    server.serve_forever()
