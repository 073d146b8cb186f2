"""The site's map filters (stand-in for www.campsites.example/filters/NAME).

answer(path, data_dir) gives the JSON [{"id": n}, ...] of the experiences in the data folder's
experiences file that match the filter named by the path's last segment:
"free" (free places), "deals" (places with deals), or else a category name ("camping-grounds"...).
Paths outside /filters/ get None.
"""
import json
import os

EXPERIENCES = 'system/mobile/map-experiences-ios.mobile.json'


def matches(name, e):
	if name == 'free':
		return bool(e.get('free'))
	if name == 'deals':
		return bool(e.get('deals'))
	return name in (e.get('categories') or [])


def answer(path, data_dir):
	segments = path.split('?')[0].strip('/').split('/')
	if len(segments) != 2 or segments[0] != 'filters':
		return None
	with open(os.path.join(data_dir, EXPERIENCES), encoding='utf-8') as f:
		top = json.load(f)
	# The file is an object whose first value is the experiences array, as the app reads it.
	experiences = next(iter(top.values()), None) or []
	ids = [{'id': e['id']} for e in experiences if matches(segments[1], e)]
	return 'application/json', json.dumps(ids).encode('utf-8')
