#!/usr/bin/env python3
"""Stand-in for the SDK's backend, which can't be had: a small local server to try the jobs with.

Start:  python3 stubs/server.py PORT [CONFIG] [RECORD_FILE]
  PORT         port to listen on, on 127.0.0.1
  CONFIG       JSON file answered to `init` (default: config.json beside this file); read on every request
  RECORD_FILE  each request is appended here as one JSON line (default: stub-received.jsonl in the temp dir)
Point the SDK at it: Plotline.init(context, apiKey, userId, "http://127.0.0.1:PORT/").

Paths (POST, JSON body, as Network/ApiService.java declares them):
  init                  -> the config; "${BASE}" in it becomes this server's address as the client reached it
  getTriggeredCampaigns -> {"data": ...} with the first flow, journey flow, study or journey of the config that
                           the request's ids name (flowIds, journeyFlowIds, studyIds, journeyIds), else NONE
  sendEvents            -> {"status": "success", "data": {"updatedWidgets": []}}
  getSignedUrl          -> {"data": {"url": BASE/upload/<clientPageId>.png?signature=stub}}
  the others            -> {"data": {}}
GET /media/<file> serves the files of stubs/media; PUT /upload/<file> stores the body in the temp dir.
"""
import json
import os
import sys
import tempfile
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, 'media')
UPLOADS = os.path.join(tempfile.gettempdir(), 'stub-uploads')
API = {'init', 'registerEvent', 'sendAttributes', 'sendAnswer', 'getSignedUrl', 'registerPage',
       'getTriggeredCampaigns', 'sendFlowAction', 'sendEvents', 'registerPushToken',
       'sendNotificationPermission', 'sendNotificationEvent', 'removePageCaptureUser', 'updateFeatureFlags'}
TYPES = {'.png': 'image/png', '.json': 'application/json', '.wav': 'audio/wav', '.mp4': 'video/mp4'}


def load_config(base):
    with open(CONFIG, encoding='utf-8') as f:
        return json.loads(f.read().replace('${BASE}', base))


def triggered_campaign(config, request):
    """The campaign the request names, in the shape Track reads (campaignType plus its data)."""
    flows = {f['flowId']: f for f in config.get('flows', [])}
    journeys = {j['journeyId']: j for j in config.get('journeys', [])}
    for journey in journeys.values():
        if 'nextFlow' in journey:
            flows.setdefault(journey['nextFlow']['flowId'], journey['nextFlow'])
    studies = {s['studyId']: s for s in config.get('studies', [])}
    for flow_id in request.get('flowIds', []):
        if flow_id in flows:
            return {'campaignType': 'FLOW', 'flowData': flows[flow_id]}
    for pair in request.get('journeyFlowIds', []):
        if pair.get('flowId') in flows:
            return {'campaignType': 'FLOW', 'flowData': dict(flows[pair['flowId']], journeyId=pair.get('journeyId'))}
    for study_id in request.get('studyIds', []):
        if study_id in studies:
            return {'campaignType': 'STUDY', 'studyData': studies[study_id]}
    for journey_id in request.get('journeyIds', []):
        if 'nextFlow' in journeys.get(journey_id, {}):
            return {'campaignType': 'JOURNEY', 'journeyData': {'nextFlow': journeys[journey_id]['nextFlow']}}
    return {'campaignType': 'NONE'}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body, content_type='application/json', note=''):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print('%s %s %s -> %d %s' % (time.strftime('%H:%M:%S'), self.command, self.path, status, note), flush=True)

    def record(self, body):
        entry = {'time': time.time(), 'method': self.command, 'path': self.path, 'headers': dict(self.headers), 'body': body}
        with open(RECORD, 'a', encoding='utf-8') as f:
            f.write(json.dumps(entry) + '\n')

    def read_body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_GET(self):
        name = os.path.basename(self.path.split('?')[0])
        path = os.path.join(MEDIA, name)
        if not self.path.startswith('/media/') or not os.path.isfile(path):
            return self.reply(404, {'error': 'not found'})
        with open(path, 'rb') as f:
            self.reply(200, f.read(), TYPES.get(os.path.splitext(name)[1], 'application/octet-stream'))

    def do_PUT(self):
        data = self.read_body()
        if not self.path.startswith('/upload/'):
            return self.reply(404, {'error': 'not found'})
        os.makedirs(UPLOADS, exist_ok=True)
        target = os.path.join(UPLOADS, os.path.basename(self.path.split('?')[0]))
        with open(target, 'wb') as f:
            f.write(data)
        self.record({'storedAs': target, 'bytes': len(data)})
        self.reply(200, b'', 'text/plain', '(%d bytes -> %s)' % (len(data), target))

    def do_POST(self):
        raw = self.read_body()
        name = self.path.split('?')[0].rstrip('/').rsplit('/', 1)[-1]
        if name not in API:
            return self.reply(404, {'error': 'unknown path'})
        try:
            body = json.loads(raw or b'{}')
        except ValueError:
            body = raw.decode('utf-8', 'replace')
        self.record(body)
        base = 'http://' + (self.headers.get('Host') or '127.0.0.1:%d' % PORT)
        try:
            if name == 'init':
                return self.reply(200, load_config(base))
            if name == 'getTriggeredCampaigns':
                data = triggered_campaign(load_config(base), body if isinstance(body, dict) else {})
                return self.reply(200, {'data': data}, note=data['campaignType'])
        except (OSError, ValueError, KeyError) as e:
            return self.reply(500, {'error': 'config: %s' % e})
        if name == 'sendEvents':
            return self.reply(200, {'status': 'success', 'data': {'updatedWidgets': []}})
        if name == 'getSignedUrl':
            page = os.path.basename(str(body.get('clientPageId', 'page'))) if isinstance(body, dict) else 'page'
            return self.reply(200, {'data': {'url': '%s/upload/%s.png?signature=stub' % (base, page)}})
        self.reply(200, {'data': {}})


if __name__ == '__main__':
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    PORT = int(sys.argv[1])
    CONFIG = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, 'config.json')
    RECORD = sys.argv[3] if len(sys.argv) > 3 else os.path.join(tempfile.gettempdir(), 'stub-received.jsonl')
    load_config('http://127.0.0.1:%d' % PORT)
    print('stand-in backend on http://127.0.0.1:%d/  config %s  recording to %s' % (PORT, CONFIG, RECORD), flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
