#!/usr/bin/env python3
"""Stand-in for the relay (an ntfy-style message broker), written from the app's calls alone.

Not the real relay: a small working replacement for runs and tests on this machine. It keeps every
message and account in memory and speaks https with the self-signed certificate stubs/start.sh makes.
  POST /<topic>                      publish the text body (Bearer token optional; an unknown one: 401)
  GET  /<topic>/json?since=all|<unix seconds>|<message id>
                                     newline-delimited JSON: open, cached messages after `since`,
                                     then live messages and a keepalive every KEEPALIVE seconds
  GET  /v1/account                   the account of the Bearer key, 401 for an unknown key
  POST /v1/signup {name, phone, signupToken} -> {key, shop}, or 4xx {error}; the new account is unpaid
  GET  /v1/health                    {"healthy": true}
For tests and the README's runs (not part of the relay's interface):
  POST /admin/account {key, state, shop?, paidUntil?, graceUntil?, daysLeft?, contact?}
                                     creates or changes an account (state: active|grace|expired|blocked;
                                     a new account without one is unpaid: expired). Only tests pay one.
Usage: relay.py PORT CERT KEY [SIGNUP_TOKEN]
"""
import datetime
import json
import re
import secrets
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

KEEPALIVE = 30
TOPIC = re.compile(r"^[A-Za-z0-9_-]{1,64}$")

lock = threading.Condition()
messages = []          # every published message, oldest first: {id, time, event, topic, message}
accounts = {}          # key -> account fields
signup_token = sys.argv[4] if len(sys.argv) > 4 else "stub-signup-token"


def account_json(acc):
    today = datetime.date.today()
    out = dict(acc)
    out.setdefault("today", today.isoformat())
    if out.get("daysLeft") is None and out.get("paidUntil"):
        try:
            out["daysLeft"] = (datetime.date.fromisoformat(out["paidUntil"]) - today).days
        except ValueError:
            pass
    return out


class Relay(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("relay: " + (fmt % args) + "\n")

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.startswith("Bearer ") else None

    def send_json(self, code, body):
        data = (json.dumps(body) + "\n").encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def known_or_none(self):
        """False when a Bearer key is given that the relay doesn't know."""
        key = self.bearer()
        return key is None or key in accounts

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/v1/health":
            return self.send_json(200, {"healthy": True})
        if url.path == "/v1/account":
            key = self.bearer()
            if key not in accounts:
                return self.send_json(401, {"error": "unknown key"})
            return self.send_json(200, account_json(accounts[key]))
        parts = url.path.strip("/").split("/")
        if len(parts) == 2 and parts[1] == "json" and TOPIC.match(parts[0]):
            if not self.known_or_none():
                return self.send_json(401, {"error": "unknown key"})
            since = parse_qs(url.query).get("since", ["all"])[0]
            return self.stream(parts[0], since)
        self.send_json(404, {"error": "not found"})

    def stream(self, topic, since):
        with lock:
            if since == "all":
                start = 0
            elif since.isdigit():
                start = next((i for i, m in enumerate(messages) if m["time"] > int(since)), len(messages))
            else:
                ids = [m["id"] for m in messages]
                start = ids.index(since) + 1 if since in ids else 0
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson")
        self.end_headers()

        def send(event):
            self.wfile.write((json.dumps(event) + "\n").encode())
            self.wfile.flush()

        try:
            send({"id": secrets.token_hex(6), "time": int(time.time()), "event": "open", "topic": topic})
            position = start
            while True:
                with lock:
                    if position >= len(messages):
                        lock.wait(KEEPALIVE)
                    fresh = messages[position:]
                    position = len(messages)
                mine = [m for m in fresh if m["topic"] == topic]
                for m in mine:
                    send(m)
                if not fresh:
                    send({"id": secrets.token_hex(6), "time": int(time.time()), "event": "keepalive", "topic": topic})
        except (BrokenPipeError, ConnectionResetError, ssl.SSLError, OSError):
            pass

    def do_POST(self):
        url = urlparse(self.path)
        if url.path == "/v1/signup":
            try:
                req = json.loads(self.body() or b"{}")
            except ValueError:
                return self.send_json(400, {"error": "Bad request"})
            if req.get("signupToken") != signup_token:
                return self.send_json(403, {"error": "This app isn't allowed to sign up shops."})
            if not str(req.get("name", "")).strip():
                return self.send_json(400, {"error": "The shop name is required."})
            key = "tk_" + "".join(secrets.choice("abcdefghijklmnopqrstuvwxyz0123456789") for _ in range(29))
            with lock:
                accounts[key] = {"state": "expired", "shop": req["name"].strip(), "paidUntil": "",
                                 "graceUntil": "", "contact": str(req.get("phone", "")).strip()}
            return self.send_json(200, {"key": key, "shop": req["name"].strip()})
        if url.path == "/admin/account":
            req = json.loads(self.body() or b"{}")
            with lock:
                acc = accounts.setdefault(req.pop("key"), {"state": "expired", "shop": ""})
                acc.update(req)
            return self.send_json(200, {"ok": True})
        topic = url.path.strip("/")
        if not TOPIC.match(topic):
            return self.send_json(404, {"error": "not found"})
        if not self.known_or_none():
            return self.send_json(401, {"error": "unknown key"})
        text = self.body().decode("utf-8", "replace")
        with lock:
            m = {"id": secrets.token_hex(6), "time": int(time.time()), "event": "message", "topic": topic,
                 "message": text}
            messages.append(m)
            lock.notify_all()
        self.send_json(200, m)


def main():
    port, cert, key = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    ThreadingHTTPServer.request_queue_size = 64  # every test's app keeps its own connections open
    server = ThreadingHTTPServer(("localhost", port), Relay)
    server.daemon_threads = True
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    # The handshake runs in each request's own thread, so one slow client never holds up the others.
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print(f"relay stand-in on https://localhost:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
