# Stand-in for the app's servers (www.app-host.example, www.wager-app.example), for tests and the start command.
"""Usage: python3 stubs/server.py --data stubs/sample-data.json --certdir target/stub

Serves every route on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, DIR/server.pem + DIR/server.key).
All state (tokens, bets, friends, crash reports, modes) lives in memory; /_stub/reset reloads the data file.
"""
import argparse
import base64
import json
import os
import random
import secrets
import signal
import ssl
import struct
import sys
import threading
import time
import zlib
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PAGE = 30
CLOSE_WARNING = 172800
GREY = '#9e9e9e'


class HttpError(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status, self.error = status, error


def outcome(a, b):
    return '1' if a > b else '0' if a == b else '2'


def to_int(value):
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def date(t):
    return time.strftime('%Y-%m-%dT%H:%M:%S+0000', time.gmtime(t))


def page_of(pos):
    return (pos - 1) // PAGE + 1 if pos else 1


def page_rows(rows, page):
    return rows[(page - 1) * PAGE:page * PAGE]


@lru_cache(maxsize=None)
def png(color):
    """32x32 PNG of one solid colour, base64-encoded."""
    rgb = bytes.fromhex(color.lstrip('#'))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    pixels = (b'\x00' + rgb * 32) * 32
    raw = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 32, 32, 8, 2, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(pixels)) + chunk(b'IEND', b''))
    return base64.b64encode(raw).decode('ascii')


def make_bet(row):
    """Normalise a bet row (data file or saved form); None when it holds no pick at all."""
    res = {k: str(row[k]) for k in ('res1', 'res2', 'res1_n2') if row.get(k) not in (None, '')}
    if not res:
        return None
    r1, r2 = to_int(res.get('res1')), to_int(res.get('res2'))
    if 'res1_n2' not in res and r1 is not None and r2 is not None:
        res['res1_n2'] = outcome(r1, r2)
    return {k: res.get(k, '') for k in ('res1', 'res2', 'res1_n2')}


class Store:
    """Everything the servers know; every public method runs under self.lock."""

    def __init__(self, path):
        self.path = path
        self.lock = threading.RLock()
        self.load()

    def now(self):
        return time.time() + self.app.get('server_clock_offset', 0)

    # ---- loading -------------------------------------------------------------------------------
    def load(self):
        with open(self.path, encoding='utf-8') as f:
            d = json.load(f)
        self.data, self.app, self.client = d, d.get('app', {}), d['client']
        base = self.now()
        self.users = {u['id']: dict(u) for u in d['users']}
        g = d.get('generated_users')
        if g:
            for i in range(g['count']):
                uid = g['from_id'] + i
                self.users[uid] = {'id': uid, 'username': f"{g['prefix']}{i + 1}",
                                   'nickname': f"{g['prefix'].capitalize()} {i + 1}", 'password': g['password']}
        self.colors = {('leagues', x['id']): x.get('color', GREY) for x in d.get('leagues', [])}
        self.colors.update({('teams', x['id']): x.get('color', GREY) for x in d.get('teams', [])})
        team_names = {x['id']: x.get('name', '') for x in d.get('teams', [])}
        self.comps = {c['id']: c for c in d['competitions']}
        self.lists, self.matches = {}, {}
        for bl in d['bet_lists']:
            lst = {'id': bl['id'], 'name': bl['name'], 'comp': self.comps[bl['competition']],
                   'close': base + bl['close_in'],
                   'validated': base - bl['validated_ago'] if 'validated_ago' in bl else None, 'matches': []}
            lst['bet_mode'] = lst['comp']['bet_mode']
            for m in bl['matches']:
                match = {'id': m['id'], 'list': lst, 'team1': m['team1'], 'team2': m['team2'],
                         'name1': m.get('name1', team_names.get(m['team1'], '')),
                         'name2': m.get('name2', team_names.get(m['team2'], '')),
                         'start': base + m['start_in'], 'score1': m.get('score1'), 'score2': m.get('score2')}
                lst['matches'].append(match)
                self.matches[m['id']] = match
            self.lists[lst['id']] = lst
        self.bets = {mid: {} for mid in self.matches}  # match id -> user id -> bet
        for row in d.get('bets', []):
            self.bets[row['match_id']][row['user_id']] = make_bet(row)
        if g:
            for lid in d.get('generated_bets_on', []):
                for m in self.lists[lid]['matches']:
                    for uid in range(g['from_id'], g['from_id'] + g['count']):
                        self.bets[m['id']][uid] = self.generated_bet(uid, m)
        self.friends = {frozenset(p) for p in d.get('friends', [])}
        self.invitations = {tuple(p) for p in d.get('invitations', [])}
        self.tokens, self.crash_reports = {}, []
        self.maintenance = self.down = False

    @staticmethod
    def generated_bet(uid, m):
        """Deterministic pick spread around the real score (or an even guess when none is known)."""
        rnd = random.Random(uid * 100003 + m['id'])
        spread = 2 if m['list']['bet_mode'] == 0 else 8
        s1 = m['score1'] if m['score1'] is not None else spread
        s2 = m['score2'] if m['score2'] is not None else spread
        r1, r2 = max(0, s1 + rnd.randint(-spread, spread)), max(0, s2 + rnd.randint(-spread, spread))
        if m['list']['bet_mode'] == 0:
            return {'res1': '', 'res2': '', 'res1_n2': outcome(r1, r2)}
        return make_bet({'res1': r1, 'res2': r2})

    # ---- scoring and rankings --------------------------------------------------------------------
    @staticmethod
    def bet_score(m, bet):
        if m['list']['validated'] is None:
            return 0
        result = outcome(m['score1'], m['score2'])
        if m['list']['bet_mode'] == 0:
            return 10 if bet['res1_n2'] == result else 0
        r1, r2 = to_int(bet['res1']), to_int(bet['res2'])
        if r1 is None or r2 is None or outcome(r1, r2) != result:
            return 0
        return max(0, 25 - abs(r1 - m['score1']) - abs(r2 - m['score2']))

    def list_scores(self, lst):
        scores = {}
        for m in lst['matches']:
            for uid, bet in self.bets[m['id']].items():
                scores[uid] = scores.get(uid, 0) + self.bet_score(m, bet)
        return scores

    def comp_scores(self, cid):
        scores = {}
        for lst in self.lists.values():
            if lst['comp']['id'] == cid:
                for uid, s in self.list_scores(lst).items():
                    scores[uid] = scores.get(uid, 0) + s
        return scores

    @staticmethod
    def ranking(scores, scope=None):
        """User ids ordered by score desc then id asc, optionally kept to the ids in scope."""
        return sorted((u for u in scores if scope is None or u in scope), key=lambda u: (-scores[u], u))

    @staticmethod
    def position(order, uid):
        return order.index(uid) + 1 if uid in order else 0

    # ---- friends -----------------------------------------------------------------------------------
    def friends_of(self, uid):
        return sorted(x for pair in self.friends if uid in pair for x in pair if x != uid)

    def circle(self, uid):
        return {uid, *self.friends_of(uid)}

    def user_obj(self, uid):
        u = self.users[uid]
        return {'id': uid, 'username': u['username'], 'nickname': u.get('nickname', '')}

    def common(self, uid):
        return {'user_id': uid, 'friends_number': len(self.friends_of(uid)),
                'lastAppRelease': self.app.get('lastAppRelease', 0),
                'androidMinVersion': self.app.get('androidMinVersion', 0), 'server_time': int(self.now())}

    # ---- objects -----------------------------------------------------------------------------------
    def user_bets(self, lst, uid):
        rows = []
        for m in lst['matches']:
            bet = self.bets[m['id']].get(uid)
            if bet:
                rows.append({'id_bet_match': str(m['id']), **bet, 'score': self.bet_score(m, bet)})
        return {'id_bet_list': lst['id'], 'score': sum(r['score'] for r in rows), 'bets': rows,
                'user': self.user_obj(uid)}

    def match_obj(self, m):
        lst, bets = m['list'], self.bets[m['id']].values()
        closed = self.now() >= lst['close']
        picks = [self.pick(lst, b) for b in bets]
        obj = {'id': m['id'], 'id_bet_list': lst['id'], 'etat': 30 if lst['validated'] else 20 if closed else 0,
               'start_time': date(m['start']), 'name1': m['name1'], 'name2': m['name2'],
               'idEquipe1': m['team1'], 'idEquipe2': m['team2'], 'nb_res1': picks.count('1'),
               'nb_res_n': picks.count('0'), 'nb_res2': picks.count('2'), 'validated': lst['validated'] is not None}
        if obj['validated']:
            obj.update(score1=m['score1'], score2=m['score2'])
        return obj

    @staticmethod
    def pick(lst, bet):
        """The 1/N/2 pick a bet stands for; in score mode the scores decide."""
        r1, r2 = to_int(bet['res1']), to_int(bet['res2'])
        if lst['bet_mode'] == 1 and r1 is not None and r2 is not None:
            return outcome(r1, r2)
        return bet['res1_n2']

    def betlist_obj(self, lst, uid, with_matches=False):
        comp = lst['comp']
        mine = [m for m in lst['matches'] if uid in self.bets[m['id']]]
        obj = {'id': lst['id'], 'name': lst['name'], 'etat': 1 if lst['validated'] else 0,
               'bet_mode': lst['bet_mode'], 'close_time': date(lst['close'])}
        if lst['validated']:
            obj['validation_time'] = date(lst['validated'])
        obj.update({'user_completed_state': 1 if len(mine) == len(lst['matches']) else 0,
                    'poids': 0, 'bet_special_mode': 0,
                    'competition': {k: comp[k] for k in ('id', 'name', 'id_sport', 'id_league', 'bet_mode')},
                    'user_bets': [self.user_bets(lst, uid)] if mine else [], 'tags': {}})
        if lst['validated']:
            scores = self.list_scores(lst)
            obj['tags'] = {'classement_my_pos': self.position(self.ranking(scores), uid),
                           'classement_friends_my_pos': self.position(self.ranking(scores, self.circle(uid)), uid)}
        if with_matches:
            obj['bet_match'] = [self.match_obj(m) for m in lst['matches']]
        return obj

    def betlist_reply(self, lst, uid):
        scores = self.list_scores(lst)
        order, friends_order = self.ranking(scores), self.ranking(scores, self.circle(uid))
        pos, fpos = self.position(order, uid), self.position(friends_order, uid)
        page = page_of(pos)
        return {'bet_list': self.betlist_obj(lst, uid, True),
                'classement': {'nb_users': len(order), 'my_pos': pos, 'my_score': scores.get(uid, 0),
                               'friends_nb_users': len(friends_order), 'friends_my_pos': fpos,
                               'bet_mode': lst['bet_mode']},
                'classement_list': [self.user_bets(lst, u) for u in page_rows(order, page)], 'page': page,
                'classement_friends_list': [self.user_bets(lst, u) for u in page_rows(friends_order, 1)],
                'friends_page': 1}

    def comp_classement(self, cid, uid, scope_friends=False):
        """(summary, ranking) of a competition, in the all-users or me+friends scope."""
        scores, circle = self.comp_scores(cid), self.circle(uid)
        order, friends_order = self.ranking(scores), self.ranking(scores, circle)
        fpos = self.position(friends_order, uid)
        if scope_friends:
            order = friends_order
        summary = {'nb_users': len(order), 'my_pos': self.position(order, uid), 'my_score': scores.get(uid, 0),
                   'bet_mode': self.comps[cid]['bet_mode'], 'friends_position': fpos,
                   'friends_number': len(circle) - 1}
        return summary, [(u, scores[u]) for u in order]

    # ---- lookups -----------------------------------------------------------------------------------
    def find(self, table, value):
        key = to_int(value)
        if key not in table:
            raise HttpError(404, 'not_found')
        return table[key]

    @staticmethod
    def page_param(params, default):
        page = to_int(params.get('page'))
        return page if page and page > 0 else default

    # ---- routes --------------------------------------------------------------------------------------
    def token(self, p):
        user = next((u for u in self.users.values()
                     if u['username'] == p.get('username') and u['password'] == p.get('password')), None)
        if (p.get('grant_type') != 'password' or p.get('client_id') != self.client['id']
                or p.get('client_secret') != self.client['secret'] or user is None):
            raise HttpError(400, 'invalid_grant')
        access = secrets.token_hex(20)
        self.tokens[access] = user['id']
        return {'access_token': access, 'refresh_token': secrets.token_hex(20), 'expires_in': 3600,
                'token_type': 'bearer'}

    def home(self, uid, p):
        return {'bet_lists': [self.betlist_obj(lst, uid) for lst in self.lists.values()],
                'competitions_classement_lists': {str(c): self.comp_classement(c, uid)[0] for c in self.comps},
                'friends_invite_opened': sum(1 for _, to in self.invitations if to == uid),
                'version_logo_league': self.app.get('version_logo_league', 0),
                'version_logo_teams': {str(c): comp.get('version_logo_teams', 0) for c, comp in self.comps.items()}}

    def betlist(self, uid, p):
        return self.betlist_reply(self.find(self.lists, p.get('bet_id')), uid)

    def betlist_save(self, uid, p):
        lst = self.find(self.lists, p.get('bet_id'))
        try:
            rows = json.loads(p.get('matchs') or '[]')
            assert isinstance(rows, list) and all(isinstance(r, dict) for r in rows)
        except (ValueError, AssertionError):
            raise HttpError(400, 'bad_request')
        if lst['validated'] is None and self.now() < lst['close']:
            ids = {m['id'] for m in lst['matches']}
            for row in rows:
                mid = to_int(row.get('id_bet_match'))
                bet = make_bet({'res1': row.get('res1'), 'res2': row.get('res2'), 'res1_n2': row.get('res1N2')})
                if mid in ids and bet:
                    self.bets[mid][uid] = bet
        return self.betlist_reply(lst, uid)

    def competition_classement(self, uid, p):
        comp = self.find(self.comps, p.get('competition_id'))
        summary, rows = self.comp_classement(comp['id'], uid, p.get('mode') == '1')
        page = self.page_param(p, page_of(summary['my_pos']))
        return {'classement': summary, 'page': page, 'bet_mode': comp['bet_mode'],
                'classement_list': [{'score': s, 'user': self.user_obj(u)} for u, s in page_rows(rows, page)]}

    def betlist_classement(self, uid, p):
        lst = self.find(self.lists, p.get('id_betlist'))
        page = self.page_param(p, 1)
        order = self.ranking(self.list_scores(lst))
        return {'classement_list': [self.user_bets(lst, u) for u in page_rows(order, page)], 'page': page,
                'bet_mode': lst['bet_mode']}

    def logos(self, uid, p):
        sprite = p.get('sprite')
        if sprite == 'leagues':
            ids = {c['id_league'] for c in self.comps.values()}
        elif sprite == 'teams':
            cid = self.find(self.comps, p.get('competition_id'))['id']
            ids = {t for m in self.matches.values() if m['list']['comp']['id'] == cid
                   for t in (m['team1'], m['team2'])}
        else:
            raise HttpError(400, 'bad_request')
        return {'logos': {str(i): png(self.colors.get((sprite, i), GREY)) for i in sorted(ids)}}

    def notifications(self, uid, p):
        now, notes = self.now(), []
        for lst in self.lists.values():
            if lst['validated'] is None and now < lst['close'] <= now + CLOSE_WARNING:
                mode = 0
            elif lst['validated'] is not None and any(uid in self.bets[m['id']] for m in lst['matches']):
                mode = 1
            else:
                continue
            notes.append({'id': mode * 100000 + lst['id'], 'mode': mode, 'notification_time': date(now),
                          'bet_list': self.betlist_obj(lst, uid)})
        return {'notifications': notes}

    def friends_api(self, uid, p):
        action = p.get('action')
        if action == '10':
            pattern = p.get('pattern', '').lower()
            found = [u for u in sorted(self.users) if pattern and u != uid and (
                pattern in self.users[u]['username'].lower() or pattern in self.users[u].get('nickname', '').lower())]
            return {'users_found': [self.user_obj(u) for u in found]}
        if action == '11':
            return self.manage_friend(uid, p.get('friend_action'), p)
        if action == '12':
            return {'invite_received': [self.user_obj(a) for a, b in sorted(self.invitations) if b == uid],
                    'friends': [self.user_obj(u) for u in self.friends_of(uid)],
                    'invite_ongoing': [self.user_obj(b) for a, b in sorted(self.invitations) if a == uid]}
        raise HttpError(400, 'unknown_action')

    def manage_friend(self, uid, friend_action, p):
        other = to_int(p.get('user_id') if friend_action == '0' else p.get('id'))
        if other not in self.users or other == uid:
            raise HttpError(400, 'bad_request')
        pair = frozenset((uid, other))
        if friend_action == '0':
            if pair not in self.friends:
                self.invitations.add((uid, other))
        elif friend_action == '10':
            if (other, uid) in self.invitations:
                self.invitations.discard((other, uid))
                self.friends.add(pair)
        elif friend_action == '-10':
            self.invitations -= {(other, uid), (uid, other)}
            self.friends.discard(pair)
        else:
            raise HttpError(400, 'bad_request')
        return {'result': 0}

    def state(self):
        bets = [{'user_id': u, 'bet_list_id': self.matches[mid]['list']['id'], 'match_id': mid, **b}
                for mid, by_user in self.bets.items() for u, b in sorted(by_user.items())]
        return {'bets': bets, 'friends': sorted(sorted(p) for p in self.friends),
                'invitations': sorted([a, b] for a, b in self.invitations),
                'crash_reports': self.crash_reports, 'tokens': dict(self.tokens)}

    AUTH_ROUTES = {'/api/home': home, '/api/betlist': betlist, '/api/betlist/save': betlist_save,
                   '/api/competition/classement': competition_classement,
                   '/api/betlist/classement': betlist_classement, '/api/logos': logos,
                   '/api/notifications': notifications, '/xapi/betlists': friends_api}

    def app_request(self, method, path, p):
        """(status, JSON object or text) for an app route."""
        with self.lock:
            try:
                if self.maintenance:
                    raise HttpError(503, 'maintenance')
                if path not in self.AUTH_ROUTES and path not in ('/oauth/v2/token', '/log_android_error.php'):
                    raise HttpError(404, 'not_found')
                if method != 'POST':
                    raise HttpError(405, 'method_not_allowed')
                if path == '/log_android_error.php':
                    self.crash_reports.append(p)
                    return 200, 'OK'
                if path == '/oauth/v2/token':
                    return 200, self.token(p)
                uid = self.tokens.get(p.get('access_token', ''))
                if uid is None:
                    raise HttpError(401, 'invalid_token')
                return 200, {**self.AUTH_ROUTES[path](self, uid, p), **self.common(uid)}
            except HttpError as e:
                return e.status, {'error': e.error}

    def control(self, method, path, body):
        with self.lock:
            if path == '/_stub/state' and method == 'GET':
                return 200, self.state()
            if method != 'POST' or path not in ('/_stub/reset', '/_stub/config', '/_stub/revoke'):
                return 404, {'error': 'not_found'}
            if path == '/_stub/reset':
                try:  # a bad file leaves the current state untouched
                    fresh = Store(self.path)
                    vars(self).update({k: v for k, v in vars(fresh).items() if k != 'lock'})
                except (OSError, ValueError, KeyError, TypeError) as e:
                    return 500, {'error': f'reload failed: {e!r}'}
            elif path == '/_stub/revoke':
                self.tokens.clear()
            else:
                try:
                    conf = json.loads(body or b'{}')
                    assert isinstance(conf, dict)
                except (ValueError, AssertionError):
                    return 400, {'error': 'bad_request'}
                self.maintenance = bool(conf.get('maintenance', self.maintenance))
                self.down = bool(conf.get('down', self.down))
                self.app.update(conf.get('app', {}))
            return 200, {'ok': True, 'maintenance': self.maintenance, 'down': self.down}


class Handler(BaseHTTPRequestHandler):
    store = None  # set in main()

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if path.startswith('/_stub/'):
            return self.reply(*self.store.control(self.command, path, body))
        if self.store.down:
            self.log_line('closed')
            self.close_connection = True
            return
        form = parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True)
        self.reply(*self.store.app_request(self.command, path, {k: v[-1] for k, v in form.items()}))

    do_GET = do_POST

    def reply(self, status, payload):
        if isinstance(payload, str):
            data, kind = payload.encode('utf-8'), 'text/plain; charset=utf-8'
        else:
            data, kind = json.dumps(payload, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8'
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_line(self, status):
        sys.stderr.write(f"{self.command} {self.headers.get('Host', '-')} {self.path} {status}\n")

    def log_request(self, code='-', size='-'):
        self.log_line(code)

    def log_message(self, fmt, *args):
        sys.stderr.write(f'{self.address_string()} {fmt % args}\n')


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument('--data', required=True)
    ap.add_argument('--certdir', required=True)
    ap.add_argument('--host', default='127.0.0.1')
    args = ap.parse_args()
    Handler.store = Store(args.data)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(args.certdir, 'server.pem'), os.path.join(args.certdir, 'server.key'))
    plain, secure = ThreadingHTTPServer((args.host, 80), Handler), ThreadingHTTPServer((args.host, 443), Handler)
    # The TLS handshake runs in each request's thread, so a slow client cannot stall the listener.
    secure.socket = ctx.wrap_socket(secure.socket, server_side=True, do_handshake_on_connect=False)
    for server in (plain, secure):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    sys.stderr.write(f'stub servers on {args.host}:80 and {args.host}:443\n')

    def stop(*_):
        raise KeyboardInterrupt

    for sig in (signal.SIGINT, signal.SIGTERM):  # also when started with '&' (SIGINT ignored)
        signal.signal(sig, stop)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass
    finally:
        for server in (plain, secure):
            server.shutdown()
            server.server_close()


if __name__ == '__main__':
    main()
