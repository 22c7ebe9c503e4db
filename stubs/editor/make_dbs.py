#!/usr/bin/env python3
"""Stand-in for the diagram editor's two SQLite files, not the editor's own data.

Builds, for each editor version of res/values/arrays.xml (editor_versions), the files that
ESDWebView copies from the assets folder <version>/ and reads:
  editor_resource_prod.db  items(path, mimeType, content): easel.html under the path ESDWebView
                           looks up for file:///android_asset/appFiles/<version>/easel.html
  ESDtemplates.db          template(templateId, groupName, svgString) and
                           ftstemplate(templateId, name, description, keywords), from TEMPLATES
Usage: make_dbs.py <assets dir>   (run by the build, pom.xml)
"""
import os
import sqlite3
import sys

VERSIONS = ("V7", "V7.6")

TEMPLATES = [
    (1, "Roads", "Straight road", "Two-lane road", "road lane",
     '<svg xmlns="http://www.w3.org/2000/svg"><rect x="0" y="250" width="800" height="100" fill="#888"/>'
     '<line x1="0" y1="300" x2="800" y2="300" stroke="#fff" stroke-dasharray="20 20" stroke-width="4"/></svg>'),
    (2, "Roads", "Crossroads", "Four-way intersection", "road intersection junction",
     '<svg xmlns="http://www.w3.org/2000/svg"><rect x="0" y="250" width="800" height="100" fill="#888"/>'
     '<rect x="350" y="0" width="100" height="600" fill="#888"/></svg>'),
    (3, "Vehicles", "Car", "Car seen from above", "car vehicle",
     '<svg xmlns="http://www.w3.org/2000/svg"><rect x="380" y="280" width="60" height="30" rx="6" fill="#36c"/></svg>'),
]


def build(path, script, rows):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript(script)
    for sql, values in rows:
        db.execute(sql, values)
    db.commit()
    db.close()


def main(assets):
    here = os.path.dirname(os.path.abspath(__file__))
    with open(os.path.join(here, "easel.html"), "rb") as f:
        page = f.read()
    for version in VERSIONS:
        out = os.path.join(assets, version)
        os.makedirs(out, exist_ok=True)
        build(os.path.join(out, "editor_resource_prod.db"),
              "CREATE TABLE items (path TEXT PRIMARY KEY, mimeType TEXT, content BLOB);",
              [("INSERT INTO items (path, mimeType, content) VALUES (?, ?, ?)",
                ("android_asset/appFiles/%s/easel.html" % version, "text/html", page))])
        rows = []
        for tid, group, name, description, keywords, svg in TEMPLATES:
            rows.append(("INSERT INTO template (templateId, groupName, svgString) VALUES (?, ?, ?)",
                         (tid, group, svg)))
            rows.append(("INSERT INTO ftstemplate (templateId, name, description, keywords) VALUES (?, ?, ?, ?)",
                         (tid, name, description, keywords)))
        build(os.path.join(out, "ESDtemplates.db"),
              "CREATE TABLE template (templateId INTEGER PRIMARY KEY, groupName TEXT, svgString TEXT);"
              "CREATE TABLE ftstemplate (templateId INTEGER PRIMARY KEY, name TEXT, description TEXT, keywords TEXT);",
              rows)


if __name__ == "__main__":
    main(sys.argv[1])
