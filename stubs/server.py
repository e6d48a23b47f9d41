#!/usr/bin/env python3
"""Stand-in HTTPS server for the web services the app reads (api.themoviedb.org, image.tmdb.org,
v3-cinemeta.strem.io, api.tvmaze.com, www.omdbapi.com, query.wikidata.org, en/ru.wikipedia.org,
kinopoiskapiunofficial.tech, itunes.apple.com, packs.example, updates.example / app.example and
the poster hosts). One process, routed by the Host header; every answer is computed from
stubs/titles.json. Standard library only. See stubs/README.md."""

import argparse, datetime, hashlib, http.server, io, json, math, os, re, ssl, struct, sys, zipfile, zlib
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ENV = os.environ.get

def key_set(name, default):
    return {k.strip() for k in ENV(name, default).split(",") if k.strip()}

TMDB_KEYS = key_set("STUB_TMDB_KEY", "stub-tmdb-key")
OMDB_KEYS = key_set("STUB_OMDB_KEY", "stub-omdb-key")
KP_KEYS = key_set("STUB_KP_KEY", "stub-kp-key")
UPDATE = {"code": int(ENV("STUB_UPDATE_VERSION_CODE", "2")), "name": ENV("STUB_UPDATE_VERSION_NAME", "1.1"),
          "notes": ENV("STUB_UPDATE_NOTES", "Stand-in update: bug fixes and improvements.")}

DATA = json.load(open(ENV("STUB_TITLES", os.path.join(HERE, "titles.json")), encoding="utf-8"))
TITLES = DATA["titles"]
PROVIDERS = DATA["providers"]
TODAY = datetime.date.today()

# TMDB genre id -> (English name, Russian name, Kinopoisk genres, iTunes primary genre)
GENRES = {
    28: ("Action", "боевик", ["боевик"], "Action & Adventure"),
    12: ("Adventure", "приключения", ["приключения"], "Action & Adventure"),
    16: ("Animation", "мультфильм", ["мультфильм"], "Kids & Family"),
    35: ("Comedy", "комедия", ["комедия"], "Comedy"),
    80: ("Crime", "криминал", ["криминал"], "Thriller"),
    99: ("Documentary", "документальный", ["документальный"], "Documentary"),
    18: ("Drama", "драма", ["драма"], "Drama"),
    10751: ("Family", "семейный", ["семейный"], "Kids & Family"),
    14: ("Fantasy", "фэнтези", ["фэнтези"], "Sci-Fi & Fantasy"),
    36: ("History", "история", ["история"], "Drama"),
    27: ("Horror", "ужасы", ["ужасы"], "Horror"),
    10402: ("Music", "музыка", ["музыка"], "Musicals"),
    9648: ("Mystery", "детектив", ["детектив"], "Thriller"),
    10749: ("Romance", "мелодрама", ["мелодрама"], "Romance"),
    878: ("Science Fiction", "фантастика", ["фантастика"], "Sci-Fi & Fantasy"),
    10770: ("TV Movie", "телевизионный фильм", ["драма"], "Drama"),
    53: ("Thriller", "триллер", ["триллер"], "Thriller"),
    10752: ("War", "военный", ["военный"], "Drama"),
    37: ("Western", "вестерн", ["вестерн"], "Western"),
    10759: ("Action & Adventure", "боевик и приключения", ["боевик", "приключения"], "Action & Adventure"),
    10762: ("Kids", "детский", ["детский"], "Kids & Family"),
    10763: ("News", "новости", ["новости"], "Documentary"),
    10764: ("Reality", "реалити-шоу", ["реальное ТВ"], "Documentary"),
    10765: ("Sci-Fi & Fantasy", "НФ и фэнтези", ["фантастика", "фэнтези"], "Sci-Fi & Fantasy"),
    10766: ("Soap", "мыльная опера", ["драма"], "Drama"),
    10767: ("Talk", "ток-шоу", ["ток-шоу"], "Comedy"),
    10768: ("War & Politics", "война и политика", ["военный"], "Drama"),
}
COUNTRIES = {  # code -> (English/IMDb name, Russian name, Russian adjective, timezone)
    "US": ("United States", "США", "американский", "America/New_York"),
    "GB": ("United Kingdom", "Великобритания", "британский", "Europe/London"),
    "FR": ("France", "Франция", "французский", "Europe/Paris"),
    "DE": ("Germany", "Германия", "немецкий", "Europe/Berlin"),
    "RU": ("Russia", "Россия", "российский", "Europe/Moscow"),
    "KR": ("South Korea", "Корея Южная", "южнокорейский", "Asia/Seoul"),
    "JP": ("Japan", "Япония", "японский", "Asia/Tokyo"),
    "CN": ("China", "Китай", "китайский", "Asia/Shanghai"),
}
LANGUAGES = {"en": "English", "fr": "French", "de": "German", "ru": "Russian", "ko": "Korean",
             "ja": "Japanese", "zh": "Chinese"}
IMDB_GENRE = {"Science Fiction": "Sci-Fi", "Children": "Family", "Anime": "Animation", "Nature": "Documentary",
              "Food": "Reality-TV", "Reality": "Reality-TV"}  # IMDb-style names (OMDb, the IMDb pack)
TVMAZE_GENRE = {"Science Fiction": "Science-Fiction"}

# ---------------------------------------------------------------- title helpers

def year(t):
    return int(t["date"][:4])

def is_tv(t):
    return t["kind"] == "tv"

def ru_page_title(t):
    return t["title_ru"] + (" (телесериал)" if is_tv(t) else " (фильм)")

def year_span(t):
    if not is_tv(t):
        return str(year(t))
    end = t["end"][:4] if t.get("end") else ""
    return str(year(t)) if end == str(year(t)) else f"{year(t)}–{end}"

def imdb_votes(t):
    return t["ratings"]["votes"] * 15

def poster_path(t):
    return f"/stub-poster-{t['tmdb']}.jpg"

def kp_genres(t):
    out = []
    for g in t["genre_ids"]:
        for name in GENRES.get(g, ("", "", [], ""))[2]:
            if g == 16 and t["lang"] == "ja":
                out.append("аниме")
            if name not in out:
                out.append(name)
    return out

def title_by(field, value):
    for t in TITLES:
        if str(t.get(field)) == str(value):
            return t
    return None

def tmdb_title(kind, tmdb_id):
    t = title_by("tmdb", tmdb_id)
    return t if t and t["kind"] == kind else None

def text_matches(t, query):
    q = query.strip().lower()
    return bool(q) and any(q in (t.get(f) or "").lower() for f in ("title", "title_ru", "original"))

def sort_titles(items, field, desc=True):
    keyf = {
        "popularity": lambda t: t["popularity"], "vote_average": lambda t: t["ratings"]["tmdb"],
        "vote_count": lambda t: t["ratings"]["votes"], "date": lambda t: t["date"],
        "title": lambda t: t["title"].lower(), "kp": lambda t: t["ratings"]["kp"],
    }[field]
    return sorted(items, key=keyf, reverse=desc)

def paged(items, page, size):
    total = len(items)
    pages = max(1, math.ceil(total / size))
    return items[(page - 1) * size: page * size], pages, total

# ---------------------------------------------------------------- TMDB

TMDB_BAD_KEY = {"status_code": 7, "status_message": "Invalid API key: You must be granted a valid key.", "success": False}
TMDB_NOT_FOUND = {"status_code": 34, "status_message": "The resource you requested could not be found.", "success": False}
TMDB_BAD_PAGE = {"status_code": 22, "status_message": "Invalid page: Pages start at 1 and max at 500. They are expected to be an integer.", "success": False}

def tmdb_lang(req):
    return req.q.get("language", "en-US")[:2].lower()

def tmdb_list_item(t, lang, media_type=False):
    ru = lang == "ru"
    o = {"adult": False, "backdrop_path": f"/stub-backdrop-{t['tmdb']}.jpg", "genre_ids": t["genre_ids"],
         "id": t["tmdb"], "original_language": t["lang"], "overview": t["overview_ru"] if ru else t["overview"],
         "popularity": t["popularity"], "poster_path": poster_path(t),
         "vote_average": t["ratings"]["tmdb"], "vote_count": t["ratings"]["votes"]}
    shown = t["title_ru"] if ru else t["title"]
    if is_tv(t):
        o.update(name=shown, original_name=t["original"], first_air_date=t["date"], origin_country=[t["country"]])
    else:
        o.update(title=shown, original_title=t["original"], release_date=t["date"], video=False)
    if media_type:
        o["media_type"] = t["kind"]
    return o

def tmdb_videos(t, req):
    langs = {tmdb_lang(req)} | {x.strip() for x in req.q.get("include_video_language", "").split(",") if x.strip()}
    out = []
    for v in t["videos"]:
        if v["lang"] not in langs:
            continue
        region = {"en": "US", "ja": "JP", "ko": "KR", "zh": "CN"}.get(v["lang"], v["lang"].upper())
        out.append({"iso_639_1": v["lang"], "iso_3166_1": region, "name": f"{t['title']} | Official {v['type']}",
                    "key": v["key"], "site": "YouTube", "size": 1080, "type": v["type"], "official": True,
                    "published_at": t["date"] + "T10:00:00.000Z", "id": hashlib.md5(v["key"].encode()).hexdigest()[:24]})
    return {"id": t["tmdb"], "results": out}

def tmdb_external_ids(t):
    o = {"id": t["tmdb"], "imdb_id": t["imdb"], "wikidata_id": None, "facebook_id": None,
         "instagram_id": None, "twitter_id": None}
    if is_tv(t):
        o.update(tvdb_id=None, tvrage_id=None, freebase_mid=None, freebase_id=None)
    return o

def tmdb_credits(t):
    person = {"adult": False, "gender": 0, "id": 800000 + t["tmdb"] % 100000, "known_for_department": "Directing",
              "name": t["director"], "original_name": t["director"], "popularity": 1.0, "profile_path": None,
              "credit_id": hashlib.md5(t["director"].encode()).hexdigest()[:24]}
    job = ("Executive Producer", "Production") if is_tv(t) else ("Director", "Directing")
    return {"id": t["tmdb"], "cast": [], "crew": [dict(person, job=job[0], department=job[1])]}

def tmdb_keywords(t):
    words = [{"id": int(hashlib.md5(w.encode()).hexdigest()[:6], 16), "name": w} for w in t.get("keywords", [])]
    return {"id": t["tmdb"], ("results" if is_tv(t) else "keywords"): words}

def tmdb_watch_providers(t):
    results = {}
    for region, kinds in t.get("watch", {}).items():
        entry = {"link": f"https://www.themoviedb.org/{t['kind']}/{t['tmdb']}/watch?locale={region}"}
        for kind, names in kinds.items():
            entry[kind] = [{"logo_path": f"/stub-logo-{PROVIDERS[n]}.jpg", "provider_id": PROVIDERS[n],
                            "provider_name": n, "display_priority": i} for i, n in enumerate(names)]
        results[region] = entry
    return {"id": t["tmdb"], "results": results}

def tmdb_related(t):
    """Recommendations: same kind, sharing at least one genre; most shared genres first."""
    mine = set(t["genre_ids"])
    others = [o for o in TITLES if o["kind"] == t["kind"] and o is not t and mine & set(o["genre_ids"])]
    return sorted(others, key=lambda o: (-len(mine & set(o["genre_ids"])), -o["popularity"]))

def tmdb_details(t, req):
    lang = tmdb_lang(req)
    o = tmdb_list_item(t, lang)
    del o["genre_ids"]
    o["genres"] = [{"id": g, "name": (GENRES[g][1] if lang == "ru" else GENRES[g][0])}
                   for g in t["genre_ids"] if g in GENRES]
    name, name_ru, _, _ = COUNTRIES[t["country"]]
    o.update(homepage="", tagline="", status="Released",
             production_countries=[{"iso_3166_1": t["country"], "name": name_ru if lang == "ru" else name}],
             spoken_languages=[{"iso_639_1": t["lang"], "english_name": LANGUAGES[t["lang"]], "name": LANGUAGES[t["lang"]]}])
    if is_tv(t):
        o.update(episode_run_time=[t["runtime"]], number_of_seasons=t["seasons"], number_of_episodes=t["episodes"],
                 in_production=not t.get("end"), last_air_date=t.get("end") or TODAY.isoformat(),
                 status="Ended" if t.get("end") else "Returning Series", type="Scripted",
                 created_by=[{"id": 800000 + t["tmdb"] % 100000, "name": t["director"], "gender": 0, "profile_path": None}])
    else:
        o.update(runtime=t["runtime"], imdb_id=t["imdb"], budget=0, revenue=0,
                 status="Released" if t["date"] <= TODAY.isoformat() else "Post Production")
    for part in req.q.get("append_to_response", "").split(","):
        extra = tmdb_sub(t, req, part.strip())
        if extra is not None:
            o[part.strip()] = extra
    return o

def tmdb_sub(t, req, name):
    """The /{kind}/{id}/{name} answers that append_to_response can also embed; None for other names."""
    if name in ("recommendations", "similar"):
        return tmdb_page([tmdb_list_item(x, tmdb_lang(req), name == "recommendations") for x in tmdb_related(t)],
                         int(req.q.get("page", "1")))
    subs = {"videos": lambda: tmdb_videos(t, req), "external_ids": lambda: tmdb_external_ids(t),
            "credits": lambda: tmdb_credits(t), "keywords": lambda: tmdb_keywords(t),
            "watch/providers": lambda: tmdb_watch_providers(t)}
    return subs[name]() if name in subs else None

def tmdb_page(items, page, size=20):
    rows, pages, total = paged(items, page, size)
    return {"page": page, "results": rows, "total_pages": pages, "total_results": total}

def tmdb_discover(kind, req):
    q = req.q
    items = [t for t in TITLES if t["kind"] == kind]

    def ids(name):
        raw = q.get(name, "")
        any_of = "|" in raw
        vals = {int(x) for x in re.split(r"[|,]", raw) if x.strip().lstrip("-").isdigit()}
        return vals, any_of

    with_genres, any_of = ids("with_genres")
    if with_genres:
        items = [t for t in items if (with_genres & set(t["genre_ids"]) if any_of else with_genres <= set(t["genre_ids"]))]
    without, _ = ids("without_genres")
    items = [t for t in items if not without & set(t["genre_ids"])]
    for param, field in (("with_original_language", "lang"), ("with_origin_country", "country")):
        if q.get(param):
            wanted = {x.strip().lower() for x in re.split(r"[|,]", q[param])}
            items = [t for t in items if t[field].lower() in wanted]
    date_keys = ("first_air_date", "air_date") if kind == "tv" else ("primary_release_date", "release_date")
    for dk in date_keys:
        if q.get(dk + ".gte"):
            items = [t for t in items if t["date"] >= q[dk + ".gte"]]
        if q.get(dk + ".lte"):
            items = [t for t in items if t["date"] <= q[dk + ".lte"]]
    for yk in ("year", "primary_release_year", "first_air_date_year"):
        if q.get(yk, "").isdigit():
            items = [t for t in items if year(t) == int(q[yk])]
    numeric = {"vote_count": lambda t: t["ratings"]["votes"], "vote_average": lambda t: t["ratings"]["tmdb"],
               "with_runtime": lambda t: t["runtime"]}
    for name, get in numeric.items():
        for op in ("gte", "lte"):
            raw = q.get(f"{name}.{op}", "")
            if not re.fullmatch(r"-?\d+(\.\d+)?", raw):
                continue
            limit = float(raw)
            items = [t for t in items if (get(t) >= limit if op == "gte" else get(t) <= limit)]
    field, _, direction = q.get("sort_by", "popularity.desc").rpartition(".")
    field = {"primary_release_date": "date", "release_date": "date", "first_air_date": "date", "name": "title",
             "original_title": "title", "original_name": "title", "revenue": "popularity"}.get(field, field)
    if field not in ("popularity", "vote_average", "vote_count", "date", "title"):
        field = "popularity"
    return sort_titles(items, field, direction != "asc")

def tmdb_fixed_list(kind, name):
    items = [t for t in TITLES if t["kind"] == kind]
    recent = (TODAY - datetime.timedelta(days=400)).isoformat()
    if name == "top_rated":
        return sort_titles([t for t in items if t["ratings"]["votes"] >= 150], "vote_average")
    if name == "now_playing":
        items = [t for t in items if recent <= t["date"] <= TODAY.isoformat()]
    elif name == "upcoming":
        items = [t for t in items if t["date"] > TODAY.isoformat()]
    elif name in ("airing_today", "on_the_air"):
        items = [t for t in items if not t.get("end")]
    return sort_titles(items, "popularity")

def handle_tmdb(req):
    parts = [p for p in req.path.split("/") if p]
    if not parts or parts[0] != "3":
        return 404, TMDB_NOT_FOUND
    parts = parts[1:]
    auth = req.headers.get("Authorization", "")
    key = req.q.get("api_key") or (auth[7:].strip() if auth.startswith("Bearer ") else "")
    if key not in TMDB_KEYS:
        return 401, TMDB_BAD_KEY
    try:
        page = int(req.q.get("page", "1"))
    except ValueError:
        page = 0
    if not 1 <= page <= 500:
        return 400, TMDB_BAD_PAGE
    lang = tmdb_lang(req)
    kinds = ("movie", "tv")
    if parts == ["configuration"]:
        return 200, {"images": {"base_url": "http://image.tmdb.org/t/p/", "secure_base_url": "https://image.tmdb.org/t/p/",
                                "backdrop_sizes": ["w300", "w780", "w1280", "original"], "logo_sizes": ["w45", "w92", "w154", "original"],
                                "poster_sizes": ["w92", "w154", "w185", "w342", "w500", "w780", "original"],
                                "profile_sizes": ["w45", "w185", "original"], "still_sizes": ["w92", "w300", "original"]},
                     "change_keys": ["genres", "images", "overview", "title", "videos"]}
    if len(parts) == 2 and parts[0] == "discover" and parts[1] in kinds:
        return 200, tmdb_page([tmdb_list_item(t, lang) for t in tmdb_discover(parts[1], req)], page)
    if len(parts) == 2 and parts[0] == "search" and parts[1] in kinds + ("multi",):
        found = [t for t in TITLES if (parts[1] == "multi" or t["kind"] == parts[1]) and text_matches(t, req.q.get("query", ""))]
        return 200, tmdb_page([tmdb_list_item(t, lang, parts[1] == "multi") for t in sort_titles(found, "popularity")], page)
    if len(parts) == 3 and parts[0] == "trending" and parts[1] in kinds + ("all",):
        found = [t for t in TITLES if parts[1] in ("all", t["kind"])]
        return 200, tmdb_page([tmdb_list_item(t, lang, True) for t in sort_titles(found, "popularity")], page)
    if len(parts) == 2 and parts[0] == "find":
        t = title_by("imdb", parts[1]) if req.q.get("external_source", "imdb_id") == "imdb_id" else None
        res = {"movie_results": [], "person_results": [], "tv_results": [], "tv_episode_results": [], "tv_season_results": []}
        if t:
            res["tv_results" if is_tv(t) else "movie_results"].append(tmdb_list_item(t, lang, True))
        return 200, res
    if len(parts) == 2 and parts[0] in kinds and parts[1] in ("top_rated", "popular", "now_playing", "upcoming",
                                                              "airing_today", "on_the_air"):
        return 200, tmdb_page([tmdb_list_item(t, lang) for t in tmdb_fixed_list(parts[0], parts[1])], page)
    if len(parts) >= 2 and parts[0] in kinds and parts[1].isdigit():
        t = tmdb_title(parts[0], int(parts[1]))
        if t is None:
            return 404, TMDB_NOT_FOUND
        body = tmdb_details(t, req) if len(parts) == 2 else tmdb_sub(t, req, "/".join(parts[2:]))
        if body is not None:
            return 200, body
    return 404, TMDB_NOT_FOUND

# ---------------------------------------------------------------- Cinemeta (Stremio)

CINEMETA_PAGE = 50

def cinemeta_meta(t):
    country = COUNTRIES[t["country"]][0]
    trailers = [{"source": v["key"], "type": "Trailer"} for v in t["videos"] if v["type"] == "Trailer"][:1]
    return {"id": t["imdb"], "imdb_id": t["imdb"], "type": "series" if is_tv(t) else "movie", "name": t["title"],
            "poster": f"https://images.metahub.space/poster/medium/{t['imdb']}/img",
            "background": f"https://images.metahub.space/background/medium/{t['imdb']}/img",
            "logo": f"https://images.metahub.space/logo/medium/{t['imdb']}/img",
            "description": t["overview"], "releaseInfo": year_span(t), "year": year_span(t),
            "released": t["date"] + "T00:00:00.000Z", "runtime": f"{t['runtime']} min", "genres": t["genres"],
            "imdbRating": f"{t['ratings']['imdb']:.1f}", "popularity": t["popularity"],
            "director": [t["director"]], "cast": [], "country": "USA" if country == "United States" else country,
            "language": LANGUAGES[t["lang"]], "trailers": trailers,
            "trailerStreams": [{"title": t["title"], "ytId": x["source"]} for x in trailers]}

def handle_cinemeta(req):
    m = re.fullmatch(r"/catalog/(movie|series)/([^/]+?)(?:/([^/]*))?\.json", unquote(req.path))
    if not m or m.group(2) not in ("top", "imdbRating", "year"):
        return 404, {"err": "not found"}
    ctype, cid, extra = m.groups()
    kind = "tv" if ctype == "series" else "movie"
    extras = {k: v[-1] for k, v in parse_qs(extra or "", keep_blank_values=True).items()}
    items = [t for t in TITLES if t["kind"] == kind]
    if extras.get("genre"):
        g = extras["genre"].strip().lower()
        items = [t for t in items if g in (x.lower() for x in t["genres"])]
    if extras.get("search"):
        items = [t for t in items if text_matches(t, extras["search"])]
    items = sort_titles(items, "vote_average" if cid == "imdbRating" else "date" if cid == "year" else "popularity")
    skip = int(extras["skip"]) if extras.get("skip", "").isdigit() else 0
    return 200, {"metas": [cinemeta_meta(t) for t in items[skip: skip + CINEMETA_PAGE]]}

# ---------------------------------------------------------------- TVMaze

def tvmaze_show(t):
    sid = t["tvmaze"]
    slug = re.sub(r"[^a-z0-9]+", "-", t["title"].lower()).strip("-")
    name, _, _, tz = COUNTRIES[t["country"]]
    return {"id": sid, "url": f"https://www.tvmaze.com/shows/{sid}/{slug}", "name": t["title"],
            "type": t.get("tvmaze_type", "Scripted"), "language": LANGUAGES[t["lang"]],
            "genres": [TVMAZE_GENRE.get(g, g) for g in t["genres"]], "status": "Ended" if t.get("end") else "Running",
            "runtime": t["runtime"], "averageRuntime": t["runtime"], "premiered": t["date"], "ended": t.get("end"),
            "officialSite": None, "schedule": {"time": "21:00", "days": ["Sunday"]},
            "rating": {"average": t["ratings"]["imdb"]}, "weight": min(100, int(t["popularity"])),
            "network": {"id": 1000 + sid, "name": f"{name} Channel One",
                        "country": {"name": name, "code": t["country"], "timezone": tz}, "officialSite": None},
            "webChannel": None, "dvdCountry": None,
            "externals": {"tvrage": None, "thetvdb": None, "imdb": t["imdb"]},
            "image": {"medium": f"https://static.tvmaze.com/uploads/images/medium_portrait/0/{sid}.jpg",
                      "original": f"https://static.tvmaze.com/uploads/images/original_untouched/0/{sid}.jpg"},
            "summary": f"<p><b>{t['title']}</b>: {t['overview']}</p>", "updated": 1700000000 + sid,
            "_links": {"self": {"href": f"https://api.tvmaze.com/shows/{sid}"}}}

TVMAZE_NOT_FOUND = {"name": "Not Found", "message": "Page not found.", "code": 0, "status": 404}

def handle_tvmaze(req):
    shows = sorted((t for t in TITLES if t.get("tvmaze")), key=lambda t: t["tvmaze"])
    if req.path == "/shows":
        page = int(req.q["page"]) if req.q.get("page", "0").isdigit() else 0
        if page > max(t["tvmaze"] for t in shows) // 250:
            return 404, TVMAZE_NOT_FOUND
        return 200, [tvmaze_show(t) for t in shows if page * 250 <= t["tvmaze"] < (page + 1) * 250]
    m = re.fullmatch(r"/shows/(\d+)", req.path)
    if m:
        t = title_by("tvmaze", m.group(1))
        return (200, tvmaze_show(t)) if t else (404, TVMAZE_NOT_FOUND)
    return 404, TVMAZE_NOT_FOUND

# ---------------------------------------------------------------- OMDb

def omdb_record(t):
    r = t["ratings"]
    ratings = [{"Source": "Internet Movie Database", "Value": f"{r['imdb']:.1f}/10"}]
    if "rt" in r:
        ratings.append({"Source": "Rotten Tomatoes", "Value": f"{r['rt']}%"})
    if "mc" in r:
        ratings.append({"Source": "Metacritic", "Value": f"{r['mc']}/100"})
    d = datetime.date.fromisoformat(t["date"])
    o = {"Title": t["title"], "Year": year_span(t), "Rated": "PG-13", "Released": d.strftime("%d %b %Y"),
         "Runtime": f"{t['runtime']} min", "Genre": ", ".join(IMDB_GENRE.get(g, g) for g in t["genres"]),
         "Director": "N/A" if is_tv(t) else t["director"], "Writer": t["director"] if is_tv(t) else "N/A",
         "Actors": "N/A", "Plot": t["overview"], "Language": LANGUAGES[t["lang"]],
         "Country": COUNTRIES[t["country"]][0], "Awards": "N/A",
         "Poster": f"https://image.tmdb.org/t/p/w500{poster_path(t)}", "Ratings": ratings,
         "Metascore": str(r["mc"]) if "mc" in r else "N/A", "imdbRating": f"{r['imdb']:.1f}",
         "imdbVotes": f"{imdb_votes(t):,}", "imdbID": t["imdb"], "Type": "series" if is_tv(t) else "movie"}
    if is_tv(t):
        o["totalSeasons"] = str(t["seasons"])
    else:
        o.update(DVD="N/A", BoxOffice="N/A", Production="N/A", Website="N/A")
    o["Response"] = "True"
    return o

def handle_omdb(req):
    key = req.q.get("apikey", "")
    if not key:
        return 401, {"Response": "False", "Error": "No API key provided."}
    if key not in OMDB_KEYS:
        return 401, {"Response": "False", "Error": "Invalid API key!"}
    if req.q.get("i"):
        t = title_by("imdb", req.q["i"].strip())
        return 200, omdb_record(t) if t else {"Response": "False", "Error": "Incorrect IMDb ID."}
    return 200, {"Response": "False", "Error": "Incorrect IMDb ID."}

# ---------------------------------------------------------------- Kinopoisk (kinopoiskapiunofficial.tech)

KP_COLLECTIONS = {
    "TOP_POPULAR_ALL": (lambda t: True, "popularity"),
    "TOP_POPULAR_MOVIES": (lambda t: not is_tv(t), "popularity"),
    "TOP_250_MOVIES": (lambda t: not is_tv(t), "kp"),
    "TOP_250_TV_SHOWS": (is_tv, "kp"),
    "POPULAR_SERIES": (is_tv, "popularity"),
    "CLOSES_RELEASES": (lambda t: year(t) >= TODAY.year - 1, "date"),
    "FAMILY": (lambda t: 10751 in t["genre_ids"], "popularity"),
    "LOVE_THEME": (lambda t: 10749 in t["genre_ids"] or "Romance" in t["genres"], "popularity"),
}

def kp_type(t):
    if not is_tv(t):
        return "FILM"
    if t.get("tvmaze_type") == "Reality":
        return "TV_SHOW"
    return "MINI_SERIES" if t["seasons"] == 1 else "TV_SERIES"

def kp_item(t):
    kp = t["kp"]
    return {"kinopoiskId": kp, "imdbId": t["imdb"], "nameRu": t["title_ru"],
            "nameEn": None if t["lang"] == "ru" else t["title"], "nameOriginal": t["original"],
            "countries": [{"country": COUNTRIES[t["country"]][1]}], "genres": [{"genre": g} for g in kp_genres(t)],
            "ratingKinopoisk": t["ratings"]["kp"], "ratingImdb": t["ratings"]["imdb"], "year": year(t),
            "type": kp_type(t), "posterUrl": f"https://kinopoiskapiunofficial.tech/images/posters/kp/{kp}.jpg",
            "posterUrlPreview": f"https://kinopoiskapiunofficial.tech/images/posters/kp_small/{kp}.jpg",
            "coverUrl": None, "logoUrl": None, "description": t["overview_ru"], "ratingAgeLimits": "age16"}

def handle_kinopoisk(req):
    if req.path.startswith("/images/"):
        return handle_image(req)
    if req.headers.get("X-API-KEY", "").strip() not in KP_KEYS:
        return 401, {"message": "You don't have permissions. See https://kinopoiskapiunofficial.tech"}
    if req.path == "/api/v2.2/films/collections":
        kind = req.q.get("type", "TOP_POPULAR_ALL")
        if kind not in KP_COLLECTIONS:
            return 400, {"message": f"Unknown collection type: {kind}"}
        page = int(req.q["page"]) if req.q.get("page", "1").isdigit() else 0
        if page < 1:
            return 400, {"message": "page must be greater than 0"}
        keep, order = KP_COLLECTIONS[kind]
        rows, pages, total = paged(sort_titles([t for t in TITLES if keep(t)], order), page, 20)
        return 200, {"total": total, "totalPages": pages, "items": [kp_item(t) for t in rows]}
    m = re.fullmatch(r"/api/v2\.2/films/(\d+)", req.path)
    if m:
        t = title_by("kp", m.group(1))
        if t is None:
            return 404, {"message": "Film not found"}
        o = kp_item(t)
        o.update(kinopoiskHDId=None, webUrl=f"https://www.kinopoisk.ru/film/{t['kp']}/",
                 filmLength=t["runtime"], slogan=None, shortDescription=t["overview_ru"].split(",")[0].rstrip(".") + ".",
                 ratingKinopoiskVoteCount=t["ratings"]["votes"] * 10, ratingImdbVoteCount=imdb_votes(t),
                 serial=is_tv(t), shortFilm=False, completed=bool(t.get("end")) if is_tv(t) else False,
                 startYear=year(t) if is_tv(t) else None,
                 endYear=int(t["end"][:4]) if is_tv(t) and t.get("end") else None)
        return 200, o
    return 404, {"message": "Not found"}

# ---------------------------------------------------------------- iTunes Search

def itunes_track(t, ru):
    tid = t["itunes"]
    art = f"https://is1-ssl.mzstatic.com/image/thumb/Video/stub{tid}/source"
    text = t["overview_ru"] if ru else t["overview"]
    return {"wrapperType": "track", "kind": "feature-movie", "trackId": tid, "artistName": t["director"],
            "trackName": t["title_ru"] if ru else t["title"], "trackCensoredName": t["title_ru"] if ru else t["title"],
            "trackViewUrl": f"https://itunes.apple.com/{'ru' if ru else 'us'}/movie/id{tid}",
            "artworkUrl30": f"{art}/30x30bb.jpg", "artworkUrl60": f"{art}/60x60bb.jpg", "artworkUrl100": f"{art}/100x100bb.jpg",
            "collectionPrice": 399.0, "trackPrice": 399.0, "trackRentalPrice": 149.0,
            "releaseDate": t["date"] + "T07:00:00Z", "collectionExplicitness": "notExplicit", "trackExplicitness": "notExplicit",
            "trackTimeMillis": t["runtime"] * 60000 + 12345, "country": "RUS" if ru else "USA", "currency": "RUB" if ru else "USD",
            "primaryGenreName": GENRES[t["genre_ids"][0]][3], "contentAdvisoryRating": "16+",
            "shortDescription": text, "longDescription": text}

def handle_itunes(req):
    q = req.q
    if req.path == "/search":
        term, attr = q.get("term", "").strip().lower(), q.get("attribute", "")
        found = [t for t in TITLES if t.get("itunes")] if q.get("media", "all") in ("movie", "all") else []
        if attr == "genreTerm":
            found = [t for t in found if term and GENRES[t["genre_ids"][0]][3].lower() == term]
        elif attr in ("movieTerm", "titleTerm"):
            found = [t for t in found if text_matches(t, term)]
        elif attr in ("artistTerm", "directorTerm"):
            found = [t for t in found if term and term in t["director"].lower()]
        else:
            found = [t for t in found if text_matches(t, term) or (term and term in t["director"].lower())]
        limit = int(q["limit"]) if q.get("limit", "").isdigit() else 50
        found = sort_titles(found, "popularity")[: max(1, min(200, limit))]
    else:
        return 404, {"errorMessage": "Invalid request"}
    ru = q.get("lang", "").lower().startswith("ru") or q.get("country", "").upper() == "RU"
    return 200, {"resultCount": len(found), "results": [itunes_track(t, ru) for t in found]}

# ---------------------------------------------------------------- Wikipedia (MediaWiki action API)

def wiki_page_id(t, lang):
    return (4000000 if lang == "ru" else 3000000) + t["tmdb"] % 100000 + (50000 if is_tv(t) else 0)

def wiki_extract(t, lang):
    kind_ru = "телесериал" if is_tv(t) else "фильм"
    if lang == "ru":
        orig = f"ориг. {t['original']}, англ. {t['title']}" if t["original"] != t["title"] else f"англ. {t['title']}"
        return (f"«{t['title_ru']}» ({orig}) — {COUNTRIES[t['country']][2]} {kind_ru} {year(t)} года "
                f"в жанре {', '.join(GENRES[g][1] for g in t['genre_ids'])}. Режиссёр — {t['director']}.\n{t['overview_ru']}")
    kind_en = "television series" if is_tv(t) else "film"
    return f"{t['title']} is a {year(t)} {kind_en} directed by {t['director']}.\n{t['overview']}"

def wiki_normalize(title):
    title = title.replace("_", " ").strip()
    return title[:1].upper() + title[1:]

def wiki_lookup(title, lang):
    """(title, canonical page title) for a normalized title; other known names act as redirects."""
    for t in TITLES:
        page = ru_page_title(t) if lang == "ru" else t["title"]
        aliases = {page.lower(), (t["title_ru"] if lang == "ru" else t["original"]).lower()}
        if title == page or title.lower() in aliases:
            return t, page
    return None, title

def handle_wiki(req):
    lang = req.host.split(".")[0]
    q = req.q
    if req.path != "/w/api.php" or q.get("action") != "query":
        return 400, {"error": {"code": "badvalue", "info": "Only action=query is available in the stand-in."}}
    query = {}
    if q.get("list") == "search":
        words = [w for w in re.findall(r"\w+", q.get("srsearch", "").lower()) if len(w) > 2]
        stop = {"фильм", "сериал", "телесериал", "film", "series", "the"}
        hits = []
        for t in TITLES:
            names = [t["title_ru"], t["title"], t["original"]]
            text = " ".join(names + [wiki_extract(t, lang)]).lower()
            score = sum(10 for n in names if n.lower() in q.get("srsearch", "").lower())
            score += sum(1 for w in words if w not in stop and w in text)
            if score > 0:
                hits.append((score, t))
        hits.sort(key=lambda h: (-h[0], -h[1]["popularity"]))
        limit = int(q["srlimit"]) if q.get("srlimit", "").isdigit() else 10
        query["searchinfo"] = {"totalhits": len(hits)}
        query["search"] = [{"ns": 0, "title": ru_page_title(t) if lang == "ru" else t["title"], "pageid": wiki_page_id(t, lang),
                            "size": 4000, "wordcount": 600, "snippet": t["overview_ru" if lang == "ru" else "overview"][:80],
                            "timestamp": "2024-01-01T00:00:00Z"} for _, t in hits[:limit]]
    if q.get("titles"):
        props = set(q.get("prop", "").split("|"))
        pages, normalized, redirects = [], [], []
        for requested in q["titles"].split("|")[:50]:
            norm = wiki_normalize(requested)
            if norm != requested:
                normalized.append({"fromencoded": False, "from": requested, "to": norm})
            t, title = wiki_lookup(norm, lang)
            if t is None:
                pages.append({"ns": 0, "title": norm, "missing": True})
                continue
            if title != norm:  # other known names are redirects to the article
                redirects.append({"from": norm, "to": title})
            page = {"pageid": wiki_page_id(t, lang), "ns": 0, "title": title}
            if "langlinks" in props and lang == "en" and q.get("lllang", "ru") == "ru":
                page["langlinks"] = [{"lang": "ru", "title": ru_page_title(t)}]
            if "extracts" in props:
                page["extract"] = wiki_extract(t, lang)
            pages.append(page)
        if normalized:
            query["normalized"] = normalized
        if redirects:
            query["redirects"] = redirects
        query["pages"] = pages if q.get("formatversion") == "2" else {str(p.get("pageid", -1 - i)): p for i, p in enumerate(pages)}
    return 200, {"batchcomplete": True, "query": query}

# ---------------------------------------------------------------- Wikidata SPARQL

def handle_wikidata(req):
    if req.path not in ("/sparql", "/bigdata/namespace/wdq/sparql"):
        return 404, {"error": "not found"}
    sparql = req.q.get("query", "")
    lm = re.search(r'LANG\(\?itemLabel\)\s*=\s*"(\w+)"', sparql)
    lang = lm.group(1) if lm else "ru"
    rows = []
    for imdb in dict.fromkeys(re.findall(r'"(tt\d+)"', sparql)):
        t = title_by("imdb", imdb)
        if t is None:
            continue
        label = t["title_ru"] if lang == "ru" else t["title"]
        desc = (f"{'телесериал' if is_tv(t) else 'фильм'} {year(t)} года" if lang == "ru"
                else f"{year(t)} {'television series' if is_tv(t) else 'film'} by {t['director']}")
        rows.append({"imdb": {"type": "literal", "value": imdb},
                     "itemLabel": {"xml:lang": lang, "type": "literal", "value": label},
                     "itemDescription": {"xml:lang": lang, "type": "literal", "value": desc}})
    body = {"head": {"vars": ["imdb", "itemLabel", "itemDescription"]}, "results": {"bindings": rows}}
    return 200, body, "application/sparql-results+json; charset=utf-8"

# ---------------------------------------------------------------- IMDb pack, update feed, images

def handle_pack(req):
    if not req.path.endswith("/imdb_pack.json"):
        return 404, {"error": "not found"}
    return 200, [{"id": t["imdb"], "t": t["title"], "o": t["original"], "y": year(t),
                  "g": ",".join(IMDB_GENRE.get(g, g) for g in t["genres"]), "r": t["ratings"]["imdb"],
                  "v": imdb_votes(t), "tv": 1 if is_tv(t) else 0} for t in TITLES]

def make_apk():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr("AndroidManifest.xml", f"<!-- stand-in APK, versionCode {UPDATE['code']} -->\n")
        z.writestr("classes.dex", b"dex\n035\0" + bytes(2048))
        z.writestr("META-INF/STUB.txt", f"Stand-in update {UPDATE['name']} ({UPDATE['code']}) from stubs/server.py\n")
    return buf.getvalue()

APK = b""  # made in main(), once the version is known

def handle_updates(req):
    if req.path in ("/feed/version.json", "/version.json"):
        return 200, {"versionCode": UPDATE["code"], "versionName": UPDATE["name"],
                     "apkUrl": f"https://{req.headers.get('Host') or req.host}/apk/latest.apk", "notes": UPDATE["notes"]}
    if req.path.endswith(".apk"):
        return 200, APK, "application/vnd.android.package-archive"
    return 404, {"error": "not found"}

def png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))

def handle_image(req):
    digest = hashlib.md5(req.path.encode()).digest()
    rgb = tuple(64 + b % 160 for b in digest[:3])
    small = "/w45/" in req.path or "logo" in req.path
    return 200, png(45, 45, rgb) if small else png(200, 300, rgb), "image/png"

# ---------------------------------------------------------------- HTTP plumbing

HANDLERS = {
    "api.themoviedb.org": handle_tmdb, "v3-cinemeta.strem.io": handle_cinemeta, "api.tvmaze.com": handle_tvmaze,
    "www.omdbapi.com": handle_omdb, "omdbapi.com": handle_omdb, "query.wikidata.org": handle_wikidata,
    "en.wikipedia.org": handle_wiki, "ru.wikipedia.org": handle_wiki,
    "kinopoiskapiunofficial.tech": handle_kinopoisk, "itunes.apple.com": handle_itunes,
    "packs.example": handle_pack, "raw.githubusercontent.com": handle_pack,
    "updates.example": handle_updates, "app.example": handle_updates,
    "image.tmdb.org": handle_image, "images.metahub.space": handle_image,
    "static.tvmaze.com": handle_image, "is1-ssl.mzstatic.com": handle_image,
}

class Request:
    def __init__(self, host, path, query, headers):
        self.host, self.path, self.headers = host, path, headers
        self.q = {k: v[-1] for k, v in parse_qs(query, keep_blank_values=True).items()}  # last value wins

class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "stub/1.0"

    def answer(self, send_body):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        handler = HANDLERS.get(host)
        if handler is None:
            result = (404, {"error": f"stub: no stand-in for host '{host}'"})
        else:
            try:
                result = handler(Request(host, url.path, url.query, self.headers))
            except Exception as e:  # a bug in a stand-in answers 500, like a failing service would
                result = (500, {"error": f"stub error: {e!r}"})
        status, body = result[0], result[1]
        ctype = result[2] if len(result) > 2 else "application/json; charset=utf-8"
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if send_body:
            self.wfile.write(body)

    def do_GET(self):
        self.answer(True)

    def do_HEAD(self):
        self.answer(False)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (self.log_date_time_string(), self.headers.get("Host", "-") if hasattr(self, "headers") else "-", fmt % args))

class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        err = sys.exc_info()[1]
        if not isinstance(err, (ssl.SSLError, ConnectionError, TimeoutError)):
            super().handle_error(request, client_address)

def main():
    ap = argparse.ArgumentParser(description=__doc__)
    ap.add_argument("--bind", default=ENV("STUB_BIND", "127.0.0.1"))
    ap.add_argument("--port", type=int, default=int(ENV("STUB_PORT", "443")))
    ap.add_argument("--cert", default=ENV("STUB_CERT", os.path.join(HERE, "out", "cert.pem")))
    ap.add_argument("--key", default=ENV("STUB_CERT_KEY", os.path.join(HERE, "out", "key.pem")))
    ap.add_argument("--version-code", type=int, help="update feed versionCode (STUB_UPDATE_VERSION_CODE)")
    ap.add_argument("--version-name", help="update feed versionName (STUB_UPDATE_VERSION_NAME)")
    args = ap.parse_args()
    global APK
    if args.version_code is not None:
        UPDATE["code"] = args.version_code
    if args.version_name is not None:
        UPDATE["name"] = args.version_name
    APK = make_apk()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    ctx.set_alpn_protocols(["http/1.1"])
    server = Server((args.bind, args.port), Handler)
    # The handshake runs in the request thread (first read), so one slow client cannot block accept().
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write(f"stand-in HTTPS server on {args.bind}:{args.port}, {len(TITLES)} titles, "
                     f"update feed versionCode={UPDATE['code']} versionName={UPDATE['name']}\n")
    sys.stderr.flush()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
