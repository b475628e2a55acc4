#!/usr/bin/env python3
"""Stand-in for the notes server, which can't be had here: a small working replacement of it.

Keeps each user's notes in memory. POST JSON bodies, each with "userid":
  /sync   {"notes": [...]}  stores the notes sent (by "id") and answers with all of the user's notes
  /delete {"id": ...}       removes that note
  /mail   {"email": ...}    composes a message of the user's notes to that address; no mail is sent
                            from here, so it is printed and appended to the outbox file
GET /notes?userid=... answers with the user's notes, GET /outbox with every message composed.
Start: python3 stubs/notes_server.py [port] (8765 by default, on localhost).
"""
import json
import os
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

notes = {}
OUTBOX = os.environ.get('NOTES_OUTBOX', os.path.join(tempfile.gettempdir(), 'notes-outbox.txt'))


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind='application/json'):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/notes':
            user = parse_qs(url.query).get('userid', [''])[0]
            self.answer(200, json.dumps(list(notes.get(user, {}).values())))
        elif url.path == '/outbox':
            text = open(OUTBOX, encoding='utf-8').read() if os.path.exists(OUTBOX) else ''
            self.answer(200, text, 'text/plain; charset=utf-8')
        else:
            self.answer(404, '{}')

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
            user = body['userid']
        except (ValueError, KeyError):
            return self.answer(400, '{"error": "a JSON body with userid is needed"}')
        mine = notes.setdefault(user, {})
        path = urlparse(self.path).path
        if path == '/sync':
            for note in body.get('notes', []):
                mine[str(note['id'])] = note
            self.answer(200, json.dumps(list(mine.values())))
        elif path == '/delete':
            mine.pop(str(body.get('id')), None)
            self.answer(200, '{}')
        elif path == '/mail':
            lines = ['To: %s' % body.get('email', ''), 'Subject: Your notes', '']
            lines += ['- %s' % note.get('title', '') for note in sorted(mine.values(), key=lambda n: str(n['id']))]
            message = '\n'.join(lines) + '\n\n'
            print(message, flush=True)
            with open(OUTBOX, 'a', encoding='utf-8') as outbox:
                outbox.write(message)
            self.answer(200, '{}')
        else:
            self.answer(404, '{}')


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(('localhost', port), Handler).serve_forever()
