#!/usr/bin/env python3
"""Build step: pins the app's resources to the ids of the committed R.java.

Usage: public_xml.py R.java RES_DIR
Writes RES_DIR/values/ids.xml (every R.id, so layouts' @+id get R.java's numbers) and
RES_DIR/values/public.xml (every resource defined under RES_DIR that R.java names).
"""
import os, re, sys
import xml.etree.ElementTree as ET

VALUE_TAGS = {'string': 'string', 'string-array': 'array', 'integer-array': 'array', 'array': 'array',
	'color': 'color', 'attr': 'attr'}


def r_ids(path):
	ids, kind = {}, None
	for line in open(path, encoding='utf-8'):
		m = re.match(r'\s*public static final class (\w+)', line)
		if m:
			kind = m.group(1)
			continue
		m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
		if m and kind != 'styleable':
			ids.setdefault(kind, {})[m.group(1)] = m.group(2)
	return ids


def defined(res):
	found = set()
	for folder in sorted(os.listdir(res)):
		kind = folder.split('-')[0]
		for name in os.listdir(os.path.join(res, folder)):
			if kind != 'values':
				found.add((kind, name.split('.')[0]))
				continue
			for el in ET.parse(os.path.join(res, folder, name)).getroot().iter():
				if el.tag in VALUE_TAGS and 'name' in el.attrib:
					found.add((VALUE_TAGS[el.tag], el.get('name')))
				elif el.tag == 'item' and 'type' in el.attrib:
					found.add((el.get('type'), el.get('name')))
	return found


def main():
	ids = r_ids(sys.argv[1])
	res = sys.argv[2]
	values = os.path.join(res, 'values')
	os.makedirs(values, exist_ok=True)
	with open(os.path.join(values, 'ids.xml'), 'w', encoding='utf-8') as f:
		f.write('<resources>\n')
		for name in sorted(ids['id']):
			f.write('\t<item type="id" name="%s"/>\n' % name)
		f.write('</resources>\n')
	found = sorted(defined(res))
	with open(os.path.join(values, 'public.xml'), 'w', encoding='utf-8') as f:
		f.write('<resources>\n')
		for kind, name in found:
			if name in ids.get(kind, {}):
				f.write('\t<public type="%s" name="%s" id="%s"/>\n' % (kind, name, ids[kind][name]))
			else:
				print('public_xml: %s/%s is not in R.java' % (kind, name), file=sys.stderr)
		f.write('</resources>\n')


if __name__ == '__main__':
	main()
