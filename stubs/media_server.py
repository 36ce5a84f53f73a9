#!/usr/bin/env python3
"""Stand-in for the internet media servers that res/values/arrays.xml names (http://localhost:8765):
a SHOUTcast v1 radio station (the live stream /stream and its status page /7.html), a web server
for remote audio files (/files/<name>) and a podcast host (the RSS 2.0 feed /feed.xml).

Every answer is computed from the Ogg Vorbis files in stubs/media (their tags and lengths) and from
the station's own state (the listeners it counts, the track on air). Python 3 standard library only.

    python3 stubs/media_server.py [--port 8765] [--max-listeners 32] [--bitrate KBPS]
"""
import argparse
import email.utils
import html
import os
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr

MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media")


def read_track(path):
	"""Name, bytes, seconds and Vorbis comment tags (TITLE, ARTIST, ALBUM, DATE) of one Ogg Vorbis file."""
	with open(path, "rb") as f:
		data = f.read()
	ident = data.index(b"\x01vorbis")
	rate = struct.unpack_from("<I", data, ident + 12)[0]
	last_page = data.rindex(b"OggS")
	samples = struct.unpack_from("<q", data, last_page + 6)[0]
	pos = data.index(b"\x03vorbis") + 7
	pos += 4 + struct.unpack_from("<I", data, pos)[0]  # vendor string
	tags = {}
	for _ in range(struct.unpack_from("<I", data, pos)[0]):
		length = struct.unpack_from("<I", data, pos + 4)[0]
		key, _, value = data[pos + 8:pos + 8 + length].decode("utf-8", "replace").partition("=")
		tags[key.upper()] = value
		pos += 4 + length
	name = os.path.basename(path)
	return {"name": name, "data": data, "seconds": samples / rate, "mtime": os.path.getmtime(path),
			"title": tags.get("TITLE", name), "artist": tags.get("ARTIST", ""),
			"album": tags.get("ALBUM", ""), "year": tags.get("DATE", "")}


class Station:
	"""Plays the tracks one after another from its start time; counts the listeners of /stream."""

	def __init__(self, tracks, max_listeners, bitrate):
		self.tracks = tracks
		self.max_listeners = max_listeners
		seconds = sum(t["seconds"] for t in tracks)
		self.bitrate = bitrate or round(sum(len(t["data"]) for t in tracks) * 8 / seconds / 1000)
		self.start = time.time()
		self.lock = threading.Lock()
		self.current = self.peak = 0
		self.clients = set()

	def on_air(self):
		"""The track playing now by the station's clock."""
		offset = (time.time() - self.start) % sum(t["seconds"] for t in self.tracks)
		for track in self.tracks:
			if offset < track["seconds"]:
				return track
			offset -= track["seconds"]
		return self.tracks[-1]

	def join(self, client):
		with self.lock:
			if self.current >= self.max_listeners:
				return False
			self.current += 1
			self.peak = max(self.peak, self.current)
			self.clients.add(client)
			return True

	def leave(self):
		with self.lock:
			self.current -= 1

	def status_line(self):
		track = self.on_air()
		title = track["artist"] + " - " + track["title"] if track["artist"] else track["title"]
		with self.lock:
			values = [self.current, 1, self.peak, self.max_listeners, len(self.clients), self.bitrate]
		return ",".join(str(v) for v in values) + "," + title


def solid_png(size, rgb):
	"""A size x size PNG of one colour: the podcast's cover."""
	def chunk(kind, body):
		return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
	rows = (b"\x00" + bytes(rgb) * size) * size
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
			+ chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
	station = None

	def send(self, body, content_type, code=200):
		self.send_response(code)
		self.send_header("Content-Type", content_type)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_GET(self):
		path = self.path.split("?")[0]
		tracks = {t["name"]: t for t in self.station.tracks}
		if path.startswith("/files/") and path[7:] in tracks:
			self.send(tracks[path[7:]]["data"], "audio/ogg")
		elif path == "/stream":
			self.stream()
		elif path == "/7.html":
			body = "<html><body>" + html.escape(self.station.status_line(), quote=False) + "</body></html>"
			self.send(body.encode("utf-8"), "text/html; charset=utf-8")
		elif path == "/feed.xml":
			self.send(self.feed().encode("utf-8"), "application/rss+xml; charset=utf-8")
		elif path == "/cover.png":
			self.send(solid_png(64, (51, 102, 170)), "image/png")
		else:
			self.send(b"Not found", "text/plain", 404)

	def stream(self):
		"""The station as a live stream with no length: each track whole, sent at its playing pace."""
		if not self.station.join(self.client_address[0]):
			self.send(b"Server full", "text/plain", 503)
			return
		try:
			self.send_response(200)
			self.send_header("Content-Type", "audio/ogg")
			self.send_header("icy-br", str(self.station.bitrate))
			self.end_headers()
			while True:
				track = self.station.on_air()
				data, pieces = track["data"], max(1, int(track["seconds"] * 4))
				for i in range(pieces):
					self.wfile.write(data[len(data) * i // pieces:len(data) * (i + 1) // pieces])
					self.wfile.flush()
					time.sleep(track["seconds"] / pieces)
		except (BrokenPipeError, ConnectionResetError):
			pass
		finally:
			self.station.leave()

	def feed(self):
		base = "http://" + self.headers.get("Host", "localhost:%d" % self.server.server_port)
		items = "".join(
			"<item><title>%s</title><description>%s</description><pubDate>%s</pubDate>"
			"<guid>%s</guid><enclosure url=%s length=\"%d\" type=\"audio/ogg\"/></item>\n" % (
				escape(t["title"]), escape("%s, from %s (%s), %.1f seconds" % (t["artist"], t["album"], t["year"], t["seconds"])),
				email.utils.formatdate(t["mtime"], usegmt=True), escape(base + "/files/" + t["name"]),
				quoteattr(base + "/files/" + t["name"]), len(t["data"]))
			for t in self.station.tracks)
		artists = sorted({t["artist"] for t in self.station.tracks if t["artist"]})
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				"<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
				"<title>%s</title><itunes:author>%s</itunes:author><description>%d episodes</description>"
				"<link>%s/feed.xml</link><category>Audio</category>"
				"<image><url>%s/cover.png</url><title>%s</title><link>%s/feed.xml</link></image>\n%s</channel></rss>\n") % (
			escape(", ".join(sorted({t["album"] for t in self.station.tracks}))), escape(", ".join(artists)),
			len(self.station.tracks), base, base, escape(", ".join(artists)), base, items)

	def log_message(self, fmt, *args):
		pass


def main():
	parser = argparse.ArgumentParser(description="Media stand-in: live stream, 7.html, files and RSS feed.")
	parser.add_argument("--port", type=int, default=8765)
	parser.add_argument("--max-listeners", type=int, default=32)
	parser.add_argument("--bitrate", type=int, default=0, help="kbps for 7.html (default: computed from the files)")
	args = parser.parse_args()
	tracks = [read_track(os.path.join(MEDIA, n)) for n in sorted(os.listdir(MEDIA)) if n.endswith(".ogg")]
	Handler.station = Station(tracks, args.max_listeners, args.bitrate)
	server = ThreadingHTTPServer(("", args.port), Handler)
	print("Serving %d tracks on http://localhost:%d (/stream, /7.html, /files/<name>, /feed.xml)" % (len(tracks), args.port), flush=True)
	server.serve_forever()


if __name__ == "__main__":
	main()
