#!/usr/bin/env python3
"""Stand-in for the app's website (BuildConfig.SITE_URL), written from the app's calls alone.

Not the real site: a small working replacement for runs and tests on this machine. Conversations live
in memory; https with the self-signed certificate stubs/start.sh makes.
  GET  /api/app-config              {relayUrl, signupToken, acceptNew}
  POST /api/contact {name, shop, channel, phone, message, source, diagnostics} -> {id, secret}
  GET  /api/conversation?id=&secret= -> {name, status, messages: [{from: you|easypos, text, at}]}
  POST /api/conversation {id, secret, text} -> the conversation
  GET  /rules/<file>                the files of stubs/rules/ (a rules file and its .sig)
For tests and the README's runs, the team's side (not part of the site's interface):
  POST /admin/reply {id, text}      a team reply in conversation id
  POST /admin/config {...}          changes what app-config answers
Usage: site.py PORT CERT KEY RELAY_URL [SIGNUP_TOKEN]
"""
import json
import os
import secrets
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

RULES_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "rules")

lock = threading.Lock()
conversations = {}     # id -> {secret, name, status, messages}
config = {"relayUrl": sys.argv[4] if len(sys.argv) > 4 else "",
          "signupToken": sys.argv[5] if len(sys.argv) > 5 else "stub-signup-token",
          "acceptNew": True}


def now_ms():
    return int(time.time() * 1000)


def public(convo):
    return {"name": convo["name"], "status": convo["status"], "messages": convo["messages"]}


class Site(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("site: " + (fmt % args) + "\n")

    def send_json(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else (json.dumps(body) + "\n").encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def json_body(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return None

    def find(self, cid, secret):
        convo = conversations.get(cid or "")
        return convo if convo and secrets.compare_digest(convo["secret"], secret or "") else None

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/api/app-config":
            return self.send_json(200, config)
        if url.path == "/api/conversation":
            q = parse_qs(url.query)
            with lock:
                convo = self.find(q.get("id", [""])[0], q.get("secret", [""])[0])
                if convo is None:
                    return self.send_json(404, {"error": "No such conversation."})
                return self.send_json(200, public(convo))
        if url.path.startswith("/rules/"):
            path = os.path.join(RULES_DIR, os.path.basename(url.path))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.send_json(200, f.read(), "application/octet-stream")
        self.send_json(404, {"error": "not found"})

    def do_POST(self):
        url = urlparse(self.path)
        req = self.json_body()
        if req is None:
            return self.send_json(400, {"error": "Bad request"})
        if url.path == "/api/contact":
            if not str(req.get("message", "")).strip() or not str(req.get("name", "")).strip():
                return self.send_json(400, {"error": "Please write your name and a message."})
            cid, secret = secrets.token_hex(8), secrets.token_urlsafe(24)
            with lock:
                conversations[cid] = {"secret": secret, "name": req["name"], "status": "open",
                                      "messages": [{"from": "you", "text": req["message"], "at": now_ms()}]}
            return self.send_json(200, {"id": cid, "secret": secret})
        if url.path == "/api/conversation":
            with lock:
                convo = self.find(req.get("id"), req.get("secret"))
                if convo is None:
                    return self.send_json(404, {"error": "No such conversation."})
                if not str(req.get("text", "")).strip():
                    return self.send_json(400, {"error": "The message is empty."})
                convo["messages"].append({"from": "you", "text": req["text"], "at": now_ms()})
                return self.send_json(200, public(convo))
        if url.path == "/admin/reply":
            with lock:
                convo = conversations.get(req.get("id", ""))
                if convo is None:
                    return self.send_json(404, {"error": "No such conversation."})
                convo["messages"].append({"from": "easypos", "text": req.get("text", ""), "at": now_ms()})
                return self.send_json(200, public(convo))
        if url.path == "/admin/config":
            config.update(req)
            return self.send_json(200, config)
        self.send_json(404, {"error": "not found"})


def main():
    port, cert, key = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    ThreadingHTTPServer.request_queue_size = 64  # every test's app keeps its own connections open
    server = ThreadingHTTPServer(("localhost", port), Site)
    server.daemon_threads = True
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    # The handshake runs in each request's own thread, so one slow client never holds up the others.
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print(f"site stand-in on https://localhost:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
