# Stand-in servers for the DrameTor app, all on one local port (127.0.0.1 only, stdlib only):
# the app's own backend (root paths of ApiService.kt, /stream, /ws/suggest), the h5 download/search
# API (/h5), a TMDB-style catalogue (/tmdb/3), the stream resolver (/atlantic/*), subtitles (/subs),
# a MangaDex-style API (/mangadex, /mangadex-uploads), generated images (/images) and HLS (/hls).
# Test controls live under /_stub/. Answers are computed from the JSON files in stubs/data/.
# Start: python3 stubs/server.py --port 8765   (prints "stubs listening on http://127.0.0.1:PORT").
# Controls: GET /_stub/state; POST /_stub/fail {"path","status","times","retry_after"};
#           POST /_stub/set {"ranges"|"stream_seconds"|"stream_bps"|"version_code"|"version_name"|"force_min_code"|"version_notes"|"notification"
#                            |"novels_per_page" (caps the novel pages' size)|"slow" ({path: seconds before answering})};
#           POST /_stub/reset.
import argparse
import base64
import hashlib
import io
import json
import math
import os
import re
import secrets
import struct
import threading
import time
import uuid
import functools
import wave
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


CAT = load("catalogue.json")["titles"]
DISCOVER = load("discover.json")["rows"]
PD = load("pdramas.json")["items"]
NOVELS = load("novels.json")["items"]
PREMIUM = load("premium.json")
NOTIFICATION = load("notification.json")["notification"]
HLS_SEGS = {s["name"]: (s["duration"], base64.b64decode(s["b64"])) for s in load("hls.json")["segments"]}
BY_SID = {e["sid"]: e for e in CAT}
BY_DP = {e["dp"]: e for e in CAT}
BY_TMDB = {e["tmdb_id"]: e for e in CAT}
NOVEL_BY_ID = {n["id"]: n for n in NOVELS}
CHAPTERS = {c["id"]: (n, c) for n in NOVELS for c in n["chapters"]}
PD_BY_URL = {p["url"]: p for p in PD}
TMDB_GENRES = {"Action": 28, "Adventure": 12, "Animation": 16, "Comedy": 35, "Crime": 80, "Drama": 18,
               "Fantasy": 14, "Horror": 27, "Mystery": 9648, "Romance": 10749, "Sci-Fi": 878,
               "Thriller": 53, "Western": 37}
ADULT_WORDS = ("hentai", "adult", "midnight")

# ── generated media ──────────────────────────────────────────────────────────


def make_wav(seconds=6, rate=8000):
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * 440 * i / rate)))
                               for i in range(seconds * rate)))
    return buf.getvalue()


def make_png(key, w=120, h=180):
    d = hashlib.md5(key.encode()).digest()
    c1, c2 = bytes(d[0:3]), bytes(d[3:6])
    rows = b"".join(b"\x00" + ((c1 if (y // 20) % 2 == 0 else c2) * w) for y in range(h))

    def chunk(t, body):
        return struct.pack(">I", len(body)) + t + body + struct.pack(">I", zlib.crc32(t + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def make_apk():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("README.txt", "Stand-in update package served by the local stubs; not installable.\n")
    return buf.getvalue()


WAV = make_wav()


@functools.lru_cache(maxsize=4)
def wav_of(seconds, rate=8000):
    """A longer (or shorter) tone for /stream, e.g. one large enough to be fetched in ranges."""
    return make_wav(seconds, rate)


# A released movie's stream lasts at least this long (the app takes a shorter one for an unreleased
# title), at a low sample rate that keeps it small.
MOVIE_SECONDS, MOVIE_RATE = 150, 4000
APK = make_apk()
PNG_CACHE = {}


def png_for(key, w, h):
    k = (key, w, h)
    if k not in PNG_CACHE:
        PNG_CACHE[k] = make_png(key, w, h)
    return PNG_CACHE[k]


def vtt_for(title, lang):
    words = {"en": "Hello", "fr": "Bonjour", "sw": "Habari"}.get(lang, "Hello")
    return ("WEBVTT\n\n00:00:00.500 --> 00:00:02.500\n%s — %s\n\n00:00:03.000 --> 00:00:05.500\n[%s subtitles]\n"
            % (words, title, lang)).encode()

# ── state ────────────────────────────────────────────────────────────────────


DEFAULT_SETTINGS = {"ranges": True, "stream_seconds": 6, "stream_bps": 0, "version_code": 1, "version_name": "1.0.0", "force_min_code": 0,
                    "version_notes": "Bug fixes.", "notification": NOTIFICATION, "novels_per_page": 0, "slow": {}}
LOCK = threading.Lock()
STATE = {}


def reset_state():
    with LOCK:
        STATE.clear()
        STATE.update({"crashes": [], "heartbeats": [], "requests": [], "resolve_logs": [], "checkouts": [],
                      "verifies": [], "hits": {}, "last_query": {}, "fail_rules": [], "h5_tokens": [],
                      "settings": json.loads(json.dumps(DEFAULT_SETTINGS))})


reset_state()


class ApiError(Exception):
    def __init__(self, status, code, detail="", extra=None, headers=None):
        super().__init__(code)
        self.status, self.code, self.detail, self.extra, self.headers = status, code, detail, extra or {}, headers or {}

# ── catalogue helpers ────────────────────────────────────────────────────────


def poster(key):
    return "{base}/images/poster/%s.png" % quote(key.replace(":", "-"), safe="")


def movie_item(e):
    it = {"sid": e["sid"], "dp": e["dp"], "t": e["t"], "y": e["y"], "r": e["r"], "p": poster(e["sid"]),
          "type": e["type"], "genre": ", ".join(e["genres"]), "country": e["country"], "vj": e.get("vj", ""),
          "desc": e["desc"], "g": e["genres"]}
    if e.get("seasons"):
        it["totalEpisodes"] = sum(s["maxEp"] for s in e["seasons"])
    if e["sid"].startswith("ug:"):
        it["provider"], it["provider_label"] = "ugandawood", "Ugandawood"
    return it


def pd_sid(p):
    return "pd:%s:%s" % (p["platform"], p["id"])


def pd_item(p):
    return {"sid": pd_sid(p), "dp": "pd/%s/%s" % (p["platform"], p["id"]), "t": p["title"], "y": p["year"],
            "r": p["rating"], "p": poster(pd_sid(p)), "type": 7, "genre": ", ".join(p["genres"]),
            "country": p["country"], "platform": p["platform"], "url": p["url"], "g": p["genres"],
            "totalEpisodes": p["total"], "desc": "%s (%d episodes)" % (p["title"], p["total"]),
            "videoUrl": "{base}/stream?sid=%s&ep=1&r=720" % quote(pd_sid(p), safe="")}


def words(s):
    return [w for w in re.split(r"[^0-9a-z]+", (s or "").lower()) if w]


def haystack(e):
    return " ".join([e["t"], " ".join(e["genres"]), e["country"], " ".join(e["kinds"]), e.get("vj", "")]).lower()


def search_titles(q):
    ws = words(q)
    if not ws:
        return []
    in_title = [e for e in CAT if all(w in e["t"].lower() for w in ws)]
    rest = [e for e in CAT if e not in in_title and all(w in haystack(e) for w in ws)]
    return in_title + rest


def kind_list(kind):
    k = (kind or "").strip().lower()
    rows = {name.lower(): name for name in DISCOVER}
    if k in rows:
        return row_entries(DISCOVER[rows[k]])
    alias = {"movie": "movies", "tv": "series", "k-drama": "korean", "kdrama": "korean", "c-drama": "chinese",
             "sci-fi": "scifi", "coming_soon": "comingsoon", "ugandan": "ugandawood", "cdrama": "chinese",
             "midnight": "adult"}
    if alias.get(k, k) in rows:
        return row_entries(DISCOVER[rows[alias.get(k, k)]])
    return [e for e in CAT if k in e["kinds"] or k in [g.lower() for g in e["genres"]]]


def row_entries(rule):
    if isinstance(rule, list):
        return [BY_SID[s] for s in rule if s in BY_SID]
    out = []
    for e in CAT:
        if rule.get("unreleased"):
            ok = e.get("unreleased", False)
        elif rule.get("all"):
            ok = not e.get("adult") and not e.get("unreleased")
        else:
            ok = not e.get("unreleased")
            if "type" in rule:
                ok = ok and e["type"] == rule["type"] and not e.get("adult")
            if "genre" in rule:
                ok = ok and rule["genre"] in e["genres"] and not e.get("adult")
            if "kind" in rule:
                ok = ok and rule["kind"] in e["kinds"]
        if ok:
            out.append(e)
    return out


def to_int(v, name, default):
    if v is None or v == "":
        return default
    try:
        return int(v)
    except ValueError:
        raise ApiError(400, "bad_request", "%s must be an integer" % name)


def page_slice(items, page, per, first=1):
    per = max(1, min(per, 100))
    start = (page - first) * per
    if start < 0:
        raise ApiError(400, "bad_request", "page must be >= %d" % first)
    return items[start:start + per], start + per < len(items)


def ep_num(v):
    try:
        return int(v)
    except (TypeError, ValueError):
        return 1


def gate_reason(e, dp, se, ep):
    """Server-side gate: adult titles and series episodes beyond S1 E1-E2 need premium."""
    if any(w in (dp or "").lower() for w in ADULT_WORDS) or (e is not None and e.get("adult")):
        return "adult content requires premium"
    if (se not in (None, "") or ep not in (None, "")) and (ep_num(se or 1) > 1 or ep_num(ep or 1) > 2):
        return "episodes after S1 E2 require premium"
    return None


def find_pd(sid):
    m = re.match(r"^pd:([^:]+):(.+)$", sid or "")
    if m:
        for p in PD:
            if p["platform"] == m.group(1) and p["id"] == m.group(2):
                return p
    return None


def need(q, *names):
    for n in names:
        if not q.get(n):
            raise ApiError(400, "bad_request", "missing query parameter: %s" % n)


def stream_url(sid, dp, se, ep, res, key=False):
    u = "{base}/stream?" + ("key=YOUR_STREAM_KEY&" if key else "") + "sid=" + quote(sid, safe="")
    if dp:
        u += "&dp=" + quote(dp, safe="")
    if se:
        u += "&se=" + quote(str(se), safe="")
    if ep:
        u += "&ep=" + quote(str(ep), safe="")
    return u + "&r=%d" % res


def size_for(e, res):
    minutes = (e or {}).get("minutes", 20)
    return int(minutes * 60 * {1080: 450000, 720: 250000, 480: 120000, 360: 70000}[res])

# ── app backend ──────────────────────────────────────────────────────────────


def api_discover(h, q):
    page, per = to_int(q.get("page"), "page", 0), to_int(q.get("perPage"), "perPage", 24)
    out = {}
    for name, rule in DISCOVER.items():
        out[name] = [movie_item(e) for e in page_slice(row_entries(rule), page, per, first=0)[0]]
    return out


def api_search(h, q):
    need(q, "q")
    page, per = to_int(q.get("page"), "page", 1), to_int(q.get("perPage"), "perPage", 20)
    items, more = page_slice(search_titles(q["q"]), page, per)
    return {"items": [movie_item(e) for e in items], "page": page, "hasMore": more}


def suggest(qs, limit):
    ql = qs.strip().lower()
    if not ql:
        return []
    starts = [e["t"] for e in CAT if e["t"].lower().startswith(ql)]
    inside = [e["t"] for e in CAT if ql in e["t"].lower() and e["t"] not in starts]
    return (starts + inside + [e["t"] for e in search_titles(qs) if e["t"] not in starts + inside])[:limit]


def api_suggest(h, q):
    need(q, "q")
    return {"ok": True, "suggestions": suggest(q["q"], max(1, to_int(q.get("limit"), "limit", 8)))}


def api_category(h, q):
    need(q, "kind")
    page, per = to_int(q.get("page"), "page", 1), to_int(q.get("limit"), "limit", 24)
    items, more = page_slice(kind_list(q["kind"]), page, per)
    return {"kind": q["kind"], "page": page, "items": [movie_item(e) for e in items], "hasMore": more}


def api_detail(h, q):
    need(q, "dp")
    e = BY_DP.get(q["dp"]) or BY_SID.get(q.get("sid", ""))
    if e is None:
        p = find_pd(q.get("sid"))
        if p is None:
            raise ApiError(404, "not_available", "no title with dp=%s" % q["dp"])
        return {"sid": pd_sid(p), "title": p["title"], "subjectType": 2, "year": p["year"], "rating": p["rating"],
                "duration": "2m", "country": p["country"], "genres": ", ".join(p["genres"]),
                "desc": pd_item(p)["desc"], "poster": poster(pd_sid(p)), "seasons": [{"n": 1, "maxEp": p["total"]}]}
    m = e["minutes"]
    return {"sid": e["sid"], "title": e["t"], "subjectType": e["type"], "year": e["y"], "rating": e["r"],
            "duration": ("%dh %02dm" % (m // 60, m % 60)) if m >= 60 else "%dm" % m, "country": e["country"],
            "genres": ", ".join(e["genres"]), "desc": e["desc"], "poster": poster(e["sid"]),
            "seasons": e.get("seasons", [])}


def lookup_playable(q):
    e = BY_SID.get(q["sid"]) or BY_DP.get(q["dp"])
    p = None if e else find_pd(q["sid"])
    if e is None and p is None:
        raise ApiError(404, "not_available", "unknown title sid=%s" % q["sid"])
    return e, p


def check_episode(e, p, se, ep):
    if e is not None and e.get("seasons") and (se or ep):
        s, n = ep_num(se or 1), ep_num(ep or 1)
        season = next((x for x in e["seasons"] if x["n"] == s), None)
        if season is None or not 1 <= n <= season["maxEp"]:
            raise ApiError(404, "not_available", "S%d E%d does not exist" % (s, n))
    if p is not None and ep and not 1 <= ep_num(ep) <= p["total"]:
        raise ApiError(404, "not_available", "episode %s does not exist" % ep)


def api_permit(h, q):
    need(q, "sid", "dp")
    e = BY_SID.get(q["sid"]) or BY_DP.get(q["dp"])
    reason = gate_reason(e, q["dp"], q.get("se"), q.get("ep"))
    if reason:
        return {"ok": True, "permit": False, "reason": "premium_required", "detail": reason}
    return {"ok": True, "permit": True, "reason": None, "detail": None}


def api_play(h, q):
    need(q, "sid", "dp")
    e, p = lookup_playable(q)
    se, ep = q.get("se"), q.get("ep")
    check_episode(e, p, se, ep)
    reason = gate_reason(e, q["dp"], se, ep)
    if reason:
        raise ApiError(403, "premium_required", reason)
    ress = [1080, 720, 480] if e is not None and e["type"] == 1 else [720, 480]
    quals = [{"res": r, "direct": stream_url(q["sid"], q["dp"], se, ep, r),
              "proxied": stream_url(q["sid"], q["dp"], se, ep, r, key=True), "size": str(size_for(e, r))}
             for r in ress]
    sub = quote(q["sid"].replace(":", "-"), safe="")
    caps = [{"lan": l, "lang": n, "url": "{base}/subs/file/%s/%s.vtt" % (sub, l)}
            for l, n in (("en", "English"), ("fr", "French"))]
    return {"qualities": quals, "resolution": ress[0], "captions": caps, "error": None}


def api_resolve_config(h, q):
    return {"ok": True, "base_api": "{base}/h5", "auth_path": "/app/get-latest-app-pkgs",
            "auth_query": {"appName": "stubapp"}, "download_path": "/subject/download",
            "user_agent": "DrameTorStub/1.0", "client_info": "{\"timezone\":\"UTC\"}",
            "origin": "{base}", "referer": "{base}/"}


def store(kind, fields, required=()):
    def handler(h, q):
        body = h.json_body()
        for r in required:
            if body.get(r) in (None, ""):
                raise ApiError(400, "bad_request", "missing field: %s" % r)
        rec = {k: body.get(k) for k in fields}
        rec["ts"] = int(time.time() * 1000)
        with LOCK:
            STATE[kind].append(rec)
        return {"ok": True}
    return handler


def pdramas(h, q):
    need(q, "genre")
    g, plat, limit = q["genre"].lower(), q.get("platform"), max(1, to_int(q.get("limit"), "limit", 12))
    out = [p for p in PD if (not plat or plat in ("all", p["platform"]))
           and (g in ("all", "") or g in p["genres"] or g in p["title"].lower())]
    return {"items": [{"title": p["title"], "platform": p["platform"], "thumb": poster(pd_sid(p)), "url": p["url"]}
                      for p in out[:limit]]}


def find_pd_url(q):
    need(q, "platform", "url")
    p = PD_BY_URL.get(q["url"].split("#")[0])
    if p is None or p["platform"] != q["platform"]:
        raise ApiError(404, "episodes_failed", "unknown drama url on platform %s" % q["platform"])
    return p


def pd_episodes(h, q):
    p = find_pd_url(q)
    return {"total": p["total"], "episodes": [{"n": n, "title": "Episode %d" % n, "url": "%s#ep%d" % (p["url"], n)}
                                              for n in range(1, p["total"] + 1)]}


def pd_resolve(h, q):
    p = find_pd_url(q)
    ep = to_int(q.get("ep"), "ep", 1)
    if not 1 <= ep <= p["total"]:
        raise ApiError(404, "not_available", "episode %d does not exist" % ep)
    if ep > max(1, math.ceil(p["total"] * 0.2)):
        raise ApiError(403, "premium_required", "episode %d is beyond the free episodes" % ep)
    if p["platform"] == "shortwave":
        return {"platform": p["platform"], "ep": ep, "is_m3u8": True,
                "file_url": "{base}/hls/%s/%d/master.m3u8" % (quote(pd_sid(p).replace(":", "-")), ep)}
    return {"platform": p["platform"], "ep": ep, "is_m3u8": False,
            "file_url": stream_url(pd_sid(p), "", None, ep, 720)}


def api_shorts(h, q):
    page, per = to_int(q.get("page"), "page", 1), to_int(q.get("per_page"), "per_page", 12)
    if page > 15:
        return {"items": [], "page": page, "hasMore": False}
    items, more = page_slice(PD, page, per)
    return {"items": [pd_item(p) for p in items], "page": page, "hasMore": more and page < 15}

# premium


def country(code):
    code = (code or PREMIUM["default_country"]).upper()
    return next((c for c in PREMIUM["countries"] if c["code"] == code), None)


def country_head(c):
    return {k: c[k] for k in ("code", "name", "flag", "currency", "phone_prefix", "phone_hint")}


def premium_status(h, q):
    return {"ok": True, "user_id": to_int(q.get("user_id"), "user_id", 0), "device_id": q.get("device_id", ""),
            "premium": False, "premium_until": None}


def premium_plans(h, q):
    c = country(q.get("country")) or country(None)
    methods = [{k: PREMIUM["methods"][m][k] for k in ("id", "name", "badge", "icon", "label")} for m in c["methods"]]
    return {"country": c["code"], "country_name": c["name"], "flag": c["flag"], "currency": c["currency"],
            "phone_prefix": c["phone_prefix"], "phone_hint": c["phone_hint"], "plans": c["plans"],
            "methods": methods, "features": PREMIUM["features"]}


def premium_countries(h, q):
    return {"countries": [country_head(c) for c in PREMIUM["countries"]]}


def premium_checkout(h, q):
    b = h.json_body()
    c = country(b.get("country"))
    if c is None:
        raise ApiError(400, "bad_request", "unknown country", {"ok": False})
    plan = next((p for p in c["plans"] if p["id"] == b.get("plan_id")), None)
    if plan is None:
        raise ApiError(400, "bad_request", "unknown plan_id for %s" % c["code"], {"ok": False})
    if b.get("method") not in c["methods"]:
        raise ApiError(400, "bad_request", "method not offered in %s" % c["code"], {"ok": False})
    m = PREMIUM["methods"][b["method"]]
    phone = re.sub(r"[^0-9+]", "", str(b.get("phone") or ""))
    if m["flow"] == "ussd" and len(phone.lstrip("+")) < 9:
        raise ApiError(400, "phone_required", "a mobile money number is required", {"ok": False})
    tx = "TX" + secrets.token_hex(6).upper()
    out = {"ok": True, "tx_ref": tx, "currency": c["currency"], "amount": plan["price"], "checkout_url": "",
           "ussd_push": False, "usdt_pay": False, "pay_address": "", "pay_amount": 0.0, "pay_memo": ""}
    if m["flow"] == "ussd":
        out.update(ussd_push=True, instruction="A payment prompt was sent to %s. Enter your PIN to pay %s." %
                   (phone, plan["price_display"]))
    elif m["flow"] == "usdt":
        usd = round(plan["price"] / PREMIUM["usdt"]["usd_rate"].get(c["currency"], 1), 2)
        out.update(usdt_pay=True, pay_address=PREMIUM["usdt"]["address"], pay_amount=usd, pay_memo=tx,
                   instruction="Send exactly %.2f USDT (TRC20) with memo %s." % (usd, tx))
    else:
        out.update(checkout_url="{base}/pay/checkout?tx_ref=" + tx,
                   instruction="Complete the card payment on the checkout page.")
    with LOCK:
        STATE["checkouts"].append({"request": b, "response": out, "ts": int(time.time() * 1000)})
    return out


def premium_verify(h, q):
    b = h.json_body()
    if not b.get("tx_ref"):
        raise ApiError(400, "bad_request", "missing field: tx_ref")
    with LOCK:
        known = any(c["response"]["tx_ref"] == b["tx_ref"] for c in STATE["checkouts"])
        STATE["verifies"].append({"request": b, "known": known, "ts": int(time.time() * 1000)})
    if not known:
        raise ApiError(404, "not_found", "unknown tx_ref", {"ok": False, "active": False, "message": "Unknown payment"})
    return {"ok": True, "active": False, "message": "Payment pending"}


def app_version(h, q):
    s = STATE["settings"]
    return {"ok": True, "version_code": s["version_code"], "version_name": s["version_name"],
            "apk_url": "{base}/apk/drametor-%s.apk" % s["version_name"], "notes": s["version_notes"],
            "force_min_code": s["force_min_code"]}


def app_notification(h, q):
    n = STATE["settings"]["notification"]
    return {"ok": n is not None, "notification": n}

# novels


def novel_item(n):
    return {"id": n["id"], "source": n["source"], "title": n["title"], "cover": poster("novel-" + n["id"]),
            "year": n["year"], "status": n["status"], "genres": n["genres"], "desc": n["desc"]}


def novels_trending(h, q):
    page, limit = to_int(q.get("page"), "page", 1), to_int(q.get("limit"), "limit", 20)
    items, more = page_slice(NOVELS, page, min(limit, STATE["settings"]["novels_per_page"] or limit))
    return {"trending": [novel_item(n) for n in items], "hasMore": more, "page": page}


def novels_search(h, q):
    need(q, "q")
    ws = words(q["q"])
    hits = [n for n in NOVELS if ws and all(w in (n["title"] + " " + " ".join(n["genres"])).lower() for w in ws)]
    return {"items": [novel_item(n) for n in hits], "hasMore": False}


def novel_detail(source):
    def handler(h, q):
        need(q, "id")
        n = NOVEL_BY_ID.get(q["id"])
        if n is None or n["source"] != source:
            raise ApiError(404, "not_available", "no %s title with id=%s" % (source, q["id"]))
        cover = poster("novel-" + n["id"])
        return {"id": n["id"], "source": source, "title": n["title"], "cover": cover, "coverUrl": cover,
                "description": n["desc"], "desc": n["desc"], "status": n["status"], "year": n["year"],
                "tags": n["genres"], "genres": n["genres"], "url": "{base}/novels/%s?id=%s" % (source, n["id"]),
                "chapters": [{"id": c["id"], "number": c["number"], "title": c["title"], "pages": c["pages"],
                              "url": "{base}/novels/chapter?id=" + quote(c["id"])} for c in n["chapters"]]}
    return handler


def chapter_pages(only_source=None):
    def handler(h, q):
        need(q, "id")
        hit = CHAPTERS.get(q["id"])
        if hit is None or (only_source and hit[0]["source"] != only_source):
            raise ApiError(404, "not_available", "no chapter with id=%s" % q["id"])
        c = hit[1]
        return {"pages": [{"primary": "{base}/images/pages/%s/%d.png" % (quote(c["id"]), i),
                           "fallback": "{base}/images/pages/%s/%d.png?saver=1" % (quote(c["id"]), i)}
                          for i in range(1, c["pages"] + 1)]}
    return handler


STOP = set("a an the and or of for to in on with me some any show find give recommend want like watch movie movies "
           "film films series please about is are i you something what good best".split())


def api_ai(h, q):
    b = h.json_body()
    prompt = str(b.get("prompt") or "").strip()
    if not prompt:
        raise ApiError(400, "bad_request", "prompt is required", {"text": ""})
    ws = [w for w in words(prompt) if w not in STOP and len(w) > 2]
    scored = []
    for e in CAT:
        if e.get("adult"):
            continue
        hay = set(words(haystack(e) + " " + e["desc"]))
        score = sum(1 for w in ws if w in hay or (w.endswith("s") and w[:-1] in hay))
        if score:
            scored.append((-score, -float(e["r"] or 0), e))
    scored.sort(key=lambda x: (x[0], x[1]))
    if not scored:
        return {"text": "Nothing in the catalogue matched the words: %s." % (", ".join(ws) or prompt), "error": None}
    picks = [s[2] for s in scored[:5]]
    lines = ["- %s (%s, %s, %s)" % (e["t"], e["y"], "series" if e["type"] == 2 else "movie", ", ".join(e["genres"]))
             for e in picks]
    return {"text": "Titles matching \"%s\":\n%s" % (", ".join(ws), "\n".join(lines)), "error": None}

# ── h5 download/search API ───────────────────────────────────────────────────


def h5_auth(h, q):
    tok = secrets.token_hex(16)
    with LOCK:
        STATE["h5_tokens"].append(tok)
    h.extra_headers.append(("Set-Cookie", "token=%s; Path=/; HttpOnly" % tok))
    return {"code": 0, "message": "ok", "data": {"appName": q.get("appName", ""), "pkgs": []}}


def h5_check_token(h):
    m = re.match(r"(?i)^bearer\s+(.+)$", h.headers.get("authorization", "").strip())
    if not m or m.group(1).strip() not in STATE["h5_tokens"]:
        raise ApiError(401, "unauthorized", "missing or unknown bearer token", {"code": 401})


def h5_download(h, q):
    h5_check_token(h)
    need(q, "subjectId")
    e = BY_SID.get(q["subjectId"])
    if e is None or e.get("unreleased"):
        return {"code": 0, "message": "ok", "data": {"downloads": []}}
    se, ep = q.get("se"), q.get("ep")
    if e.get("seasons"):
        season = next((x for x in e["seasons"] if x["n"] == ep_num(se)), None) if se and ep else None
        if season is None or not 1 <= ep_num(ep) <= season["maxEp"]:
            return {"code": 0, "message": "ok", "data": {"downloads": []}}
    ress = [1080, 720, 480] if e["type"] == 1 else [720, 480, 360]
    return {"code": 0, "message": "ok", "data": {"downloads": [
        {"url": stream_url(e["sid"], e["dp"], se, ep, r), "resolution": r,
         "size": max(size_for(e, r), 16 * 1024 * 1024)} for r in ress]}}


def h5_play_info(h, q):
    """The streams of a title, or of episode se/ep of a show (se=0/ep=0 for a movie)."""
    h5_check_token(h)
    need(q, "subjectId")
    e = BY_SID.get(q["subjectId"])
    se, ep = q.get("se", "0"), q.get("ep", "0")
    if e is None or e.get("unreleased") or (e.get("seasons") and ep_num(ep) < 1):
        return {"code": 0, "message": "ok", "data": {"streams": []}}
    se, ep = (se, ep) if e.get("seasons") else (None, None)
    return {"code": 0, "message": "ok", "data": {"streams": [
        {"url": stream_url(e["sid"], e["dp"], se, ep, r), "resolutions": str(r), "size": size_for(e, r)}
        for r in ([1080, 720] if e["type"] == 1 else [720, 480])]}}


def h5_search(h, q):
    h5_check_token(h)
    b = h.json_body()
    page, per = to_int(b.get("page"), "page", 1), to_int(b.get("perPage"), "perPage", 20)
    st = to_int(b.get("subjectType"), "subjectType", 0)
    hits = [e for e in search_titles(str(b.get("keyword") or "")) if st in (0, e["type"])]
    items, more = page_slice(hits, page, per)
    return {"code": 0, "message": "ok", "data": {"items": [
        {"subjectId": e["sid"], "title": e["t"], "detailPath": e["dp"], "cover": {"url": poster(e["sid"])},
         "genre": ",".join(e["genres"]), "releaseDate": e["y"] + "-01-15", "imdbRatingValue": e["r"],
         "countryName": e["country"], "subjectType": e["type"]} for e in items],
        "pager": {"page": page, "perPage": per, "hasMore": more, "totalCount": len(hits)}}}

# ── TMDB-style catalogue, resolver, subtitles ────────────────────────────────


def tmdb_type(e):
    return "tv" if e["type"] == 2 else "movie"


def tmdb_row(e):
    r = {"id": e["tmdb_id"], "media_type": tmdb_type(e), "genre_ids": [TMDB_GENRES[g] for g in e["genres"] if g in TMDB_GENRES],
         "adult": bool(e.get("adult")), "poster_path": "/%s.png" % e["tmdb_id"], "vote_average": float(e["r"] or 0),
         "overview": e["desc"], "popularity": float(e["r"] or 0) * 10}
    if e["type"] == 2:
        r.update(name=e["t"], first_air_date=e["y"] + "-03-01")
    else:
        r.update(title=e["t"], release_date=e["y"] + "-03-01")
    return r


def tmdb_list(h, q, entries):
    if q.get("include_adult", "false").lower() != "true":
        entries = [e for e in entries if not e.get("adult")]
    page = max(1, to_int(q.get("page"), "page", 1))
    items, _ = page_slice(entries, page, 20)
    return {"page": page, "results": [tmdb_row(e) for e in items], "total_results": len(entries),
            "total_pages": max(1, math.ceil(len(entries) / 20))}


def tmdb_route(h, q, rest):
    parts = [p for p in rest.split("/") if p]
    released = [e for e in CAT if not e.get("unreleased")]
    by_rating = sorted(released, key=lambda e: -float(e["r"] or 0))
    if len(parts) == 3 and parts[0] == "trending" and parts[1] in ("movie", "tv", "all"):
        return tmdb_list(h, q, [e for e in by_rating if parts[1] == "all" or tmdb_type(e) == parts[1]])
    if parts == ["movie", "now_playing"]:
        return tmdb_list(h, q, sorted([e for e in released if e["type"] == 1], key=lambda e: e["y"], reverse=True))
    if len(parts) == 2 and parts[0] == "discover" and parts[1] in ("movie", "tv"):
        ents = [e for e in by_rating if tmdb_type(e) == parts[1]]
        if q.get("with_genres"):
            want = {to_int(x, "with_genres", 0) for x in re.split(r"[,|]", q["with_genres"]) if x}
            ents = [e for e in ents if want & {TMDB_GENRES.get(g) for g in e["genres"]}]
        return tmdb_list(h, q, ents)
    if len(parts) == 2 and parts[0] == "search" and parts[1] in ("multi", "movie", "tv"):
        need(q, "query")
        return tmdb_list(h, q, [e for e in search_titles(q["query"]) if parts[1] == "multi" or tmdb_type(e) == parts[1]])
    if len(parts) >= 2 and parts[0] in ("movie", "tv") and parts[1].isdigit():
        e = BY_TMDB.get(int(parts[1]))
        if e is None or tmdb_type(e) != parts[0]:
            raise ApiError(404, "not_found", "The resource you requested could not be found.",
                           {"success": False, "status_code": 34})
        if len(parts) == 2:
            d = tmdb_row(e)
            d.update(genres=[{"id": TMDB_GENRES.get(g, 0), "name": g} for g in e["genres"]],
                     production_countries=[{"name": e["country"]}], imdb_id=e["imdb_id"], runtime=e["minutes"])
            if e["type"] == 2:
                d.update(seasons=[{"season_number": s["n"], "episode_count": s["maxEp"]} for s in e["seasons"]],
                         number_of_seasons=len(e["seasons"]), episode_run_time=[e["minutes"]])
            return d
        if parts[2:] == ["external_ids"]:
            return {"id": e["tmdb_id"], "imdb_id": e["imdb_id"]}
        if parts[2:] in (["recommendations"], ["similar"]):
            gs = set(e["genres"])
            rel = [x for x in by_rating if x is not e and tmdb_type(x) == tmdb_type(e) and gs & set(x["genres"])]
            if parts[2] == "similar":
                rel = [x for x in rel if x["country"] == e["country"]] + [x for x in rel if x["country"] != e["country"]]
            return tmdb_list(h, q, rel)
    raise ApiError(404, "not_found", "no such catalogue path", {"success": False, "status_code": 34})


def tmdb_lookup(tid, typ):
    try:
        e = BY_TMDB.get(int(tid))
    except (TypeError, ValueError):
        raise ApiError(400, "bad_request", "tmdb id must be an integer")
    if e is None or (typ and typ != tmdb_type(e)) or e.get("unreleased"):
        return None
    return e


def hls_url(e, s, ep):
    return "{base}/hls/at-%d/%d-%d/master.m3u8" % (e["tmdb_id"], s, ep)


def atlantic_resolve(h, q):
    need(q, "tmdbId")
    e = tmdb_lookup(q["tmdbId"], q.get("type"))
    if e is None:
        return {"found": False, "sources": {}, "url": ""}
    s, ep = ep_num(q.get("seasonId", 1)), ep_num(q.get("episodeId", 1))
    return {"found": True, "sources": {"Vixsrc": {"url": hls_url(e, s, ep)}, "Mirror": {"url": hls_url(e, s, ep) + "?m=1"}},
            "url": hls_url(e, s, ep)}


def atlantic_fallback(h, q):
    need(q, "tmdb")
    e = tmdb_lookup(q["tmdb"], q.get("type"))
    if e is None:
        raise ApiError(404, "not_found", "no stream for tmdb=%s" % q["tmdb"])
    return {"url": hls_url(e, ep_num(q.get("season", 1)), ep_num(q.get("episode", 1)))}


def subs_api(h, q):
    need(q, "tmdbId")
    e = tmdb_lookup(q["tmdbId"], None)
    if e is None:
        return {"imdbId": "", "subtitles": []}
    tag = "at-%d-%s-%s" % (e["tmdb_id"], q.get("season", "0"), q.get("episode", "0"))
    return {"imdbId": e["imdb_id"], "subtitles": [
        {"url": "{base}/subs/file/%s/%s.vtt" % (tag, l), "langCode": l, "language": n}
        for l, n in (("en", "English"), ("fr", "French"), ("sw", "Swahili"))]}

# ── MangaDex-style API ───────────────────────────────────────────────────────


def md_manga(n):
    return {"id": n["id"], "type": "manga", "attributes": {
        "title": {"en": n["title"]}, "year": int(n["year"]), "status": n["status"],
        "description": {"en": n["desc"]}, "contentRating": "safe",
        "tags": [{"id": str(uuid.uuid5(uuid.NAMESPACE_URL, g)), "type": "tag", "attributes": {"name": {"en": g}}}
                 for g in n["genres"]]},
        "relationships": [{"id": str(uuid.uuid5(uuid.NAMESPACE_URL, "cover-" + n["id"])), "type": "cover_art",
                           "attributes": {"fileName": "cover-%s.jpg" % n["id"][:8]}}]}


MD = [n for n in NOVELS if n["source"] == "mangadex"]


def mangadex_route(h, q, rest):
    parts = [p for p in rest.split("/") if p]
    if parts == ["manga"]:
        ents = MD
        if "title" in q:
            ws = words(q["title"])
            ents = [n for n in MD if all(w in n["title"].lower() for w in ws)]
        limit, offset = max(1, min(to_int(q.get("limit"), "limit", 10), 100)), max(0, to_int(q.get("offset"), "offset", 0))
        return {"result": "ok", "response": "collection", "data": [md_manga(n) for n in ents[offset:offset + limit]],
                "limit": limit, "offset": offset, "total": len(ents)}
    if len(parts) in (2, 3) and parts[0] == "manga":
        n = NOVEL_BY_ID.get(parts[1])
        if n is None or n["source"] != "mangadex":
            raise ApiError(404, "not_found", "Manga not found", {"result": "error"})
        if len(parts) == 2:
            return {"result": "ok", "response": "entity", "data": md_manga(n)}
        if parts[2] == "feed":
            limit, offset = max(1, min(to_int(q.get("limit"), "limit", 100), 500)), max(0, to_int(q.get("offset"), "offset", 0))
            chs = n["chapters"][offset:offset + limit]
            return {"result": "ok", "response": "collection", "limit": limit, "offset": offset, "total": len(n["chapters"]),
                    "data": [{"id": c["id"], "type": "chapter", "attributes": {
                        "chapter": c["number"], "title": c["title"], "pages": c["pages"], "translatedLanguage": "en",
                        "volume": None}} for c in chs]}
    if len(parts) == 3 and parts[:2] == ["at-home", "server"]:
        hit = CHAPTERS.get(parts[2])
        if hit is None or hit[0]["source"] != "mangadex":
            raise ApiError(404, "not_found", "Chapter not found", {"result": "error"})
        c = hit[1]
        return {"result": "ok", "baseUrl": "{base}/images/md", "chapter": {
            "hash": hashlib.md5(c["id"].encode()).hexdigest(),
            "data": ["%d-%s.png" % (i, c["id"][:8]) for i in range(1, c["pages"] + 1)],
            "dataSaver": ["%d-%s-s.png" % (i, c["id"][:8]) for i in range(1, c["pages"] + 1)]}}
    raise ApiError(404, "not_found", "no such path", {"result": "error"})

# ── routing ──────────────────────────────────────────────────────────────────


GET = {
    "/discover": api_discover, "/mbsearch": api_search, "/mbsearch/suggest": api_suggest,
    "/mbcategory": api_category, "/mbdetail": api_detail, "/play": api_play, "/resolve/permit": api_permit,
    "/resolve/config": api_resolve_config, "/shorts": api_shorts, "/pdramas": pdramas,
    "/pd/episodes": pd_episodes, "/pd/resolve": pd_resolve, "/premium/status": premium_status,
    "/premium/plans": premium_plans, "/premium/countries": premium_countries, "/app/version": app_version,
    "/app/notification": app_notification, "/novels/trending": novels_trending, "/novels/search": novels_search,
    "/novels/mangafire": novel_detail("mangafire"), "/novels/royalroad": novel_detail("royalroad"),
    "/novels/mangadex": novel_detail("mangadex"), "/novels/mangafire/chapter": chapter_pages("mangafire"),
    "/novels/chapter": chapter_pages(), "/h5/app/get-latest-app-pkgs": h5_auth, "/h5/subject/download": h5_download,
    "/h5/subject/play-info": h5_play_info,
    "/atlantic/resolve": atlantic_resolve, "/atlantic/fallback": atlantic_fallback, "/subs": subs_api,
    "/health": lambda h, q: {"ok": True},
}
POST = {
    "/resolve/log": store("resolve_logs", ("stage", "sid", "code", "message", "app"), ("stage",)),
    "/app/crash": store("crashes", ("report", "app", "device"), ("report",)),
    "/app/heartbeat": store("heartbeats", ("device_id", "device_model", "sdk", "app_version", "build", "email", "user_id"),
                            ("device_id",)),
    "/app/request": store("requests", ("title", "notes", "device_id", "email"), ("title",)),
    "/premium/checkout": premium_checkout, "/premium/verify": premium_verify, "/ai": api_ai,
    "/h5/subject/search": h5_search,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "DrameTorStub/1.0"

    def log_message(self, fmt, *args):
        pass

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def json_body(self):
        if self._body is None:
            try:
                self._body = json.loads(self._raw.decode("utf-8") or "{}")
            except ValueError:
                raise ApiError(400, "bad_json", "request body is not JSON")
            if not isinstance(self._body, dict):
                raise ApiError(400, "bad_json", "request body must be a JSON object")
        return self._body

    def send(self, status, body, ctype, headers=(), bps=0):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in list(headers) + self.extra_headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            step = max(1, bps // 10) if bps else max(1, len(body))  # bps: at most that many bytes a second
            for i in range(0, len(body), step):
                if i:
                    time.sleep(0.1)
                self.wfile.write(body[i:i + step])

    def send_json(self, status, obj, headers=()):
        text = json.dumps(obj, ensure_ascii=False, separators=(",", ":")).replace("{base}", self.base())
        self.send(status, text.encode("utf-8"), "application/json; charset=utf-8", headers)

    def do_GET(self):
        self.dispatch()

    def do_HEAD(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def dispatch(self):
        self._body, self.extra_headers = None, []
        n = int(self.headers.get("Content-Length") or 0)
        self._raw = self.rfile.read(n) if n > 0 else b""
        u = urlsplit(self.path)
        path = "/" + u.path.strip("/") if u.path != "/" else "/"
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        try:
            if path.startswith("/_stub/"):
                return self.control(path)
            with LOCK:
                STATE["hits"][path] = STATE["hits"].get(path, 0) + 1
                STATE["last_query"][path] = q
                rule = next((r for r in STATE["fail_rules"] if path.startswith(r["path"]) and r["times"] > 0), None)
                if rule:
                    rule["times"] -= 1
                slow = STATE["settings"]["slow"].get(path, 0)
            time.sleep(slow)
            if rule:
                hdr = [("Retry-After", str(rule["retry_after"]))] if rule.get("retry_after") is not None else []
                return self.send_json(rule["status"], {"error": "injected", "detail": "failure injected by /_stub/fail"}, hdr)
            self.route(path, q)
        except ApiError as e:
            body = {"error": e.code, "detail": e.detail}
            body.update(e.extra)
            self.send_json(e.status, body, list(e.headers.items()))
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True
        except Exception as e:  # keep the server up; report as an upstream error
            self.send_json(500, {"error": "upstream", "detail": "%s: %s" % (type(e).__name__, e)})

    def route(self, path, q):
        table = POST if self.command == "POST" else GET
        if path in table:
            return self.send_json(200, table[path](self, q))
        if self.command == "POST":
            if path in GET:
                raise ApiError(405, "method_not_allowed", "use GET for %s" % path)
            raise ApiError(404, "not_found", "no such path: %s" % path)
        if path in POST:
            raise ApiError(405, "method_not_allowed", "use POST for %s" % path)
        if path == "/stream":
            return self.stream(q)
        if path == "/ws/suggest":
            return self.websocket()
        if path.startswith("/tmdb/3/"):
            return self.send_json(200, tmdb_route(self, q, path[len("/tmdb/3/"):]))
        if path.startswith("/mangadex/"):
            return self.send_json(200, mangadex_route(self, q, path[len("/mangadex/"):]))
        if path.startswith("/images/") or path.startswith("/mangadex-uploads/covers/"):
            big = path.startswith("/images/pages/") or path.startswith("/images/md/")
            w, h = (360, 540) if big else (120, 180)
            if "saver" in q or "/data-saver/" in path:
                w, h = w // 2, h // 2
            return self.send(200, png_for(path, w, h), "image/png", [("Cache-Control", "max-age=3600")])
        if path.startswith("/subs/file/") and path.endswith(".vtt"):
            parts = path.split("/")
            sid = parts[3].replace("-", ":", 1) if len(parts) > 4 else ""
            e = BY_SID.get(sid) or BY_SID.get(parts[3] if len(parts) > 4 else "")
            title = e["t"] if e else parts[3]
            return self.send(200, vtt_for(title, parts[-1][:-4]), "text/vtt; charset=utf-8")
        if path.startswith("/hls/"):
            return self.hls(path)
        if path == "/pay/checkout":
            return self.checkout_page(q)
        if path.startswith("/apk/") and path.endswith(".apk"):
            return self.send(200, APK, "application/vnd.android.package-archive")
        raise ApiError(404, "not_found", "no such path: %s" % path)

    # /stream: the generated WAV with byte ranges
    def stream(self, q):
        need(q, "sid")
        if not (q["sid"] in BY_SID or find_pd(q["sid"]) or (q.get("dp") and q["dp"] in BY_DP)):
            raise ApiError(404, "not_available", "unknown sid=%s" % q["sid"])
        e = BY_SID.get(q["sid"]) or BY_DP.get(q.get("dp"))
        seconds = int(STATE["settings"]["stream_seconds"])
        if e is not None and e.get("type") == 1 and not e.get("unreleased") and seconds < MOVIE_SECONDS:
            wav = wav_of(MOVIE_SECONDS, MOVIE_RATE)
        else:
            wav = WAV if seconds == 6 else wav_of(seconds)
        total = len(wav)
        base_hdr = [("Accept-Ranges", "bytes")] if STATE["settings"]["ranges"] else []
        rng = self.headers.get("Range")
        if not rng or not STATE["settings"]["ranges"]:
            return self.send(200, wav, "audio/wav", base_hdr, STATE["settings"]["stream_bps"])
        m = re.match(r"^bytes=(\d*)-(\d*)$", rng.strip())
        if not m or (m.group(1) == "" and m.group(2) == ""):
            return self.send(416, b"", "audio/wav", base_hdr + [("Content-Range", "bytes */%d" % total)])
        if m.group(1) == "":
            start, end = max(0, total - int(m.group(2))), total - 1
        else:
            start = int(m.group(1))
            end = min(int(m.group(2)), total - 1) if m.group(2) else total - 1
        if start >= total or end < start:
            return self.send(416, b"", "audio/wav", base_hdr + [("Content-Range", "bytes */%d" % total)])
        return self.send(206, wav[start:end + 1], "audio/wav",
                         base_hdr + [("Content-Range", "bytes %d-%d/%d" % (start, end, total))], STATE["settings"]["stream_bps"])

    def hls(self, path):
        parts = path.split("/")  # /hls/<title>/<episode>/master.m3u8, .../<variant>/<file>, .../subs/<lang>.m3u8
        if len(parts) not in (5, 6):
            raise ApiError(404, "not_found", "no such HLS path")
        tag, name = parts[2], parts[-1]
        if tag.startswith("at-"):
            try:
                ok = tmdb_lookup(tag[3:], None) is not None
            except ApiError:
                ok = False
        else:
            ok = find_pd(tag.replace("-", ":", 2)) is not None
        if not ok:
            raise ApiError(404, "not_available", "unknown stream %s" % tag)
        mpegurl = "application/vnd.apple.mpegurl"
        if len(parts) == 5 and name == "master.m3u8":
            body = ("#EXTM3U\n#EXT-X-VERSION:3\n"
                    '#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="English",LANGUAGE="en",DEFAULT=NO,AUTOSELECT=NO,'
                    'URI="subs/en.m3u8"\n'
                    '#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360,CODECS="avc1.42c00c,mp4a.40.2",SUBTITLES="subs"\n'
                    'v360/index.m3u8\n'
                    '#EXT-X-STREAM-INF:BANDWIDTH=180000,RESOLUTION=320x180,CODECS="avc1.42c00c,mp4a.40.2",SUBTITLES="subs"\n'
                    'v180/index.m3u8\n')
            return self.send(200, body.encode(), mpegurl)
        total = sum(d for d, _ in HLS_SEGS.values())
        if len(parts) == 6 and parts[4] == "subs" and name.endswith(".m3u8"):
            body = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:%.3f,\n"
                    "%s/subs/file/%s/%s.vtt\n#EXT-X-ENDLIST\n" % (math.ceil(total), total, self.base(), tag, name[:-5]))
            return self.send(200, body.encode(), mpegurl)
        if len(parts) == 6 and parts[4] in ("v360", "v180") and name == "index.m3u8":
            body = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-MEDIA-SEQUENCE:0\n" % math.ceil(
                max(d for d, _ in HLS_SEGS.values()))
            body += "".join("#EXTINF:%.3f,\n%s\n" % (HLS_SEGS[s][0], s) for s in sorted(HLS_SEGS)) + "#EXT-X-ENDLIST\n"
            return self.send(200, body.encode(), mpegurl)
        if len(parts) == 6 and parts[4] in ("v360", "v180") and name in HLS_SEGS:
            return self.send(200, HLS_SEGS[name][1], "video/mp2t")
        raise ApiError(404, "not_found", "no such HLS file")

    def checkout_page(self, q):
        with LOCK:
            c = next((c for c in STATE["checkouts"] if c["response"]["tx_ref"] == q.get("tx_ref")), None)
        if c is None:
            raise ApiError(404, "not_found", "unknown tx_ref")
        r = c["response"]
        html = ("<!doctype html><html><head><meta charset='utf-8'><title>Checkout %s</title></head><body>"
                "<h1>Card checkout (local stand-in)</h1><p>Transaction %s: %s %s for plan %s.</p>"
                "<p>Status: pending. No real payment is taken here.</p></body></html>"
                % (r["tx_ref"], r["tx_ref"], r["currency"], r["amount"], c["request"].get("plan_id", "")))
        return self.send(200, html.encode(), "text/html; charset=utf-8")

    # /ws/suggest: RFC 6455 text frames
    def websocket(self):
        key = self.headers.get("Sec-WebSocket-Key")
        if "websocket" not in (self.headers.get("Upgrade") or "").lower() or not key:
            raise ApiError(426, "upgrade_required", "connect with a WebSocket client", {},
                           {"Upgrade": "websocket"})
        accept = base64.b64encode(hashlib.sha1((key.strip() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept.decode())
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        msg, msg_op = b"", None
        while True:
            frame = self.ws_read()
            if frame is None:
                return
            fin, op, payload = frame
            if op == 8:
                self.ws_send(8, payload[:2])
                return
            if op == 9:
                self.ws_send(10, payload)
                continue
            if op in (1, 2):
                msg, msg_op = payload, op
            elif op == 0:
                msg += payload
            else:
                continue
            if not fin or msg_op != 1:
                continue
            try:
                obj = json.loads(msg.decode("utf-8"))
                qs = str(obj.get("q", "")) if isinstance(obj, dict) else ""
                if not isinstance(obj, dict) or "q" not in obj:
                    raise ValueError
                out = {"q": qs, "suggestions": suggest(qs, 8)}
            except ValueError:
                out = {"error": "bad_request", "detail": "send {\"q\": \"...\"}"}
            self.ws_send(1, json.dumps(out, ensure_ascii=False).encode("utf-8"))

    def ws_read(self):
        try:
            hdr = self.rfile.read(2)
            if len(hdr) < 2:
                return None
            fin, op = hdr[0] & 0x80, hdr[0] & 0x0F
            masked, n = hdr[1] & 0x80, hdr[1] & 0x7F
            if n == 126:
                n = struct.unpack(">H", self.rfile.read(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", self.rfile.read(8))[0]
            if n > 1 << 20:
                return None
            mask = self.rfile.read(4) if masked else b"\0\0\0\0"
            data = self.rfile.read(n)
            return bool(fin), op, bytes(b ^ mask[i % 4] for i, b in enumerate(data))
        except (OSError, struct.error):
            return None

    def ws_send(self, op, payload):
        n = len(payload)
        head = bytes([0x80 | op]) + (bytes([n]) if n < 126 else
                                     bytes([126]) + struct.pack(">H", n) if n < 65536 else
                                     bytes([127]) + struct.pack(">Q", n))
        try:
            self.wfile.write(head + payload)
            self.wfile.flush()
        except OSError:
            pass

    # /_stub/ controls
    def control(self, path):
        if path == "/_stub/state" and self.command in ("GET", "HEAD"):
            with LOCK:
                snap = json.loads(json.dumps({k: v for k, v in STATE.items() if k != "h5_tokens"}))
            return self.send_json(200, snap)
        if self.command != "POST":
            raise ApiError(405, "method_not_allowed", "use POST for %s" % path)
        if path == "/_stub/reset":
            reset_state()
            return self.send_json(200, {"ok": True})
        b = self.json_body()
        if path == "/_stub/fail":
            if not str(b.get("path", "")).startswith("/"):
                raise ApiError(400, "bad_request", "path must start with /")
            rule = {"path": b["path"], "status": to_int(b.get("status"), "status", 500),
                    "times": to_int(b.get("times"), "times", 1), "retry_after": b.get("retry_after")}
            with LOCK:
                STATE["fail_rules"] = [r for r in STATE["fail_rules"] if r["path"] != rule["path"]] + [rule]
            return self.send_json(200, {"ok": True, "rule": rule})
        if path == "/_stub/set":
            allowed = set(DEFAULT_SETTINGS)
            bad = [k for k in b if k not in allowed]
            if bad:
                raise ApiError(400, "bad_request", "unknown settings: %s" % ", ".join(bad))
            with LOCK:
                STATE["settings"].update(b)
                s = dict(STATE["settings"])
            return self.send_json(200, {"ok": True, "settings": s})
        raise ApiError(404, "not_found", "no such control: %s" % path)


def main():
    ap = argparse.ArgumentParser(description="Local stand-in servers for the DrameTor app")
    ap.add_argument("--port", type=int, default=8765)
    args = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.daemon_threads = True
    print("stubs listening on http://127.0.0.1:%d" % srv.server_port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
