#!/usr/bin/env python3
"""Stand-in for the app's data server and site (data.campsites.example, www.campsites.example).

Serves the files of the data folder over HTTPS, answering Range requests with 206.
A path with no file is handed to filters.answer() (the site's computed pages), where present.
Usage: server.py DATA_DIR CERT KEY [PORT [IP]]
"""
import os
import re
import ssl
import sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.abspath(sys.argv[1])
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
try:
	import filters
except ImportError:
	filters = None


class Handler(SimpleHTTPRequestHandler):

	def __init__(self, *args, **kwargs):
		super().__init__(*args, directory=DATA, **kwargs)

	def do_GET(self):
		path = self.translate_path(self.path)
		if os.path.isdir(path):
			index = os.path.join(path, 'index.html')
			path = index if os.path.isfile(index) else path
		if not os.path.isfile(path):
			answer = filters.answer(self.path, DATA) if filters else None
			if answer is None:
				self.send_error(404)
				return
			content_type, body = answer
			self.send_response(200)
			self.send_header('Content-Type', content_type)
			self.send_header('Content-Length', str(len(body)))
			self.end_headers()
			self.wfile.write(body)
			return
		size = os.path.getsize(path)
		start, end = 0, size - 1
		m = re.match(r'bytes=(\d*)-(\d*)$', self.headers.get('Range', ''))
		if m and (m.group(1) or m.group(2)):
			if m.group(1):
				start = int(m.group(1))
				end = int(m.group(2)) if m.group(2) else size - 1
			else:
				start = max(0, size - int(m.group(2)))
			if start >= size:
				self.send_response(416)
				self.send_header('Content-Range', 'bytes */%d' % size)
				self.end_headers()
				return
			end = min(end, size - 1)
			self.send_response(206)
			self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, size))
		else:
			self.send_response(200)
		self.send_header('Content-Type', self.guess_type(path))
		self.send_header('Content-Length', str(end - start + 1))
		self.send_header('Accept-Ranges', 'bytes')
		self.end_headers()
		with open(path, 'rb') as f:
			f.seek(start)
			self.wfile.write(f.read(end - start + 1))


if __name__ == '__main__':
	port = int(sys.argv[4]) if len(sys.argv) > 4 else 443
	ip = sys.argv[5] if len(sys.argv) > 5 else '127.0.0.1'
	httpd = ThreadingHTTPServer((ip, port), Handler)
	context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	context.load_cert_chain(sys.argv[2], sys.argv[3])
	httpd.socket = context.wrap_socket(httpd.socket, server_side=True)
	httpd.serve_forever()
