#!/usr/bin/env python3
# Stand-in for the Zalo web chat (zalo.url) and for the chat service's query API (service.url),
# holding its state in memory. Usage: python3 chat_server.py [PORT]; port 0 picks a free one,
# and the port is printed. The other side of the chat, for users and tests:
#   POST /account/confirm                      confirms the sign-in, as the phone would
#   POST /api/receive {"name": N, "text": T}   friend or group N sends T
#   POST /api/request {"name": N}              N sends a friend request
#   GET  /api/state                            conversations, pending requests and friends
# The chat service: POST /query {"query": Q, ...} answers Q itself as the speech.
import json, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

state = {"signedIn": False, "conversations": [], "requests": [], "friends": []}
lock = threading.Lock()

LOGIN_PAGE = """<!DOCTYPE html><html><head><meta charset="utf-8"><meta http-equiv="refresh" content="2">
<title>Sign in</title></head><body><p>Confirm the sign-in on your phone.</p>
<input name="phone_num" placeholder="Phone number"></body></html>"""

CHAT_PAGE = """<!DOCTYPE html><html><head><meta charset="utf-8"><title>Chat</title></head><body>
<button id="message-tab">Tin nhắn</button><button id="contact-tab">Danh bạ</button>
<div id="messages">
 <div class="conv-label-title">Phân loại</div>
 <div class="label-list-item" data-unread="0">Tất cả tin nhắn</div>
 <div class="label-list-item" data-unread="1">Tin nhắn chưa đọc</div>
 <div id="conversationListId"></div>
 <div id="chat"></div><input id="richInput">
</div>
<div id="contacts" style="display:none"></div>
<script>
let state = {conversations: [], requests: []}, open = null;
const post = (path, body) => fetch(path, {method: "POST", body: JSON.stringify(body)});
const div = (cls, text) => { const d = document.createElement("div"); d.className = cls; d.textContent = text; return d; };
function drawList(unreadOnly) {
  const list = document.getElementById("conversationListId");
  list.replaceChildren();
  for (const c of state.conversations.filter(c => !unreadOnly || c.unread > 0)) {
    const item = div("item", "");
    const last = c.messages[c.messages.length - 1];
    item.append(div("item-title-name", c.name), div("item-message", last ? last.text : ""));
    item.onclick = () => {
      open = c.name; c.unread = 0; post("/api/read", {name: c.name});
      document.getElementById("chat").replaceChildren(...c.messages.map(m => div("msg", m.from + ": " + m.text)));
    };
    list.append(item);
  }
}
function drawContacts() {
  const pane = document.getElementById("contacts");
  pane.replaceChildren(...state.requests.map(name => {
    const row = div("request", name + " ");
    const button = document.createElement("button");
    button.className = "fr-button"; button.textContent = "Đồng ý";
    button.onclick = () => {
      post("/api/accept", {name}); row.remove();
      const dialog = div("dialog", "Đã kết bạn với " + name + " ");
      const close = document.createElement("button");
      close.id = "groupNameBtn"; close.textContent = "Đóng"; close.onclick = () => dialog.remove();
      dialog.append(close); document.body.append(dialog);
    };
    row.append(button);
    return row;
  }));
}
function show(messages) {
  document.getElementById("messages").style.display = messages ? "" : "none";
  document.getElementById("contacts").style.display = messages ? "none" : "";
}
document.getElementById("message-tab").onclick = () => show(true);
document.getElementById("contact-tab").onclick = () => { drawContacts(); show(false); };
for (const f of document.getElementsByClassName("label-list-item")) f.onclick = () => drawList(f.dataset.unread === "1");
document.getElementById("richInput").onkeydown = e => {
  if (e.key !== "Enter" || open === null) return;
  post("/api/send", {name: open, text: e.target.value}); e.target.value = "";
};
async function poll() { state = await (await fetch("/api/state")).json(); }
poll().then(() => drawList(false));
setInterval(poll, 500);
</script></body></html>"""


def conversation(name):
    for c in state["conversations"]:
        if c["name"] == name:
            return c
    c = {"name": name, "unread": 0, "messages": []}
    state["conversations"].insert(0, c)
    return c


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *_):
        pass

    def reply(self, status, body, content_type="application/json; charset=utf-8", location=None):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        if location:
            self.send_header("Location", location)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        with lock:
            if self.path == "/api/state":
                return self.reply(200, state)
            if self.path == "/" and state["signedIn"]:
                return self.reply(200, CHAT_PAGE, "text/html; charset=utf-8")
            if self.path == "/account/login" and not state["signedIn"]:
                return self.reply(200, LOGIN_PAGE, "text/html; charset=utf-8")
            if self.path in ("/", "/account/login"):
                return self.reply(302, "", location="/account/login" if self.path == "/" else "/")
            self.reply(404, {"error": "not found"})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        with lock:
            if self.path == "/query":
                if not body.get("query"):
                    return self.reply(400, {"status": {"code": 400, "errorType": "bad_request"}})
                return self.reply(200, {"result": {"fulfillment": {"speech": body["query"]}}})
            if self.path == "/account/confirm":
                state["signedIn"] = True
            elif self.path == "/api/receive":
                c = conversation(body["name"])
                c["messages"].append({"from": body["name"], "text": body["text"]})
                c["unread"] += 1
            elif self.path == "/api/request":
                state["requests"].append(body["name"])
            elif self.path == "/api/read":
                conversation(body["name"])["unread"] = 0
            elif self.path == "/api/send":
                conversation(body["name"])["messages"].append({"from": "me", "text": body["text"]})
            elif self.path == "/api/accept" and body["name"] in state["requests"]:
                state["requests"].remove(body["name"])
                state["friends"].append(body["name"])
            else:
                return self.reply(404, {"error": "not found"})
            self.reply(200, {"ok": True})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()
