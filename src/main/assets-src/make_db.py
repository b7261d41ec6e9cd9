#!/usr/bin/env python3
"""Makes src/main/assets/hbmdd: the local book database (table t_book, as bean Book maps it).

cover, pointURL and zipDownURL are stored as Book decrypts them: AES/ECB/PKCS5Padding with the
key "4BI4sKdQto+0=" (UTF-8, padded with '*' to 16 bytes), Base64 without line breaks.
Run from the project root: python3 src/main/assets-src/make_db.py
"""
import os
import sqlite3
import subprocess

KEY = "4BI4sKdQto+0=".encode("utf-8")[:16].ljust(16, b"*")
OUT = "src/main/assets/hbmdd"
BASE = "http://www.books.example/books/sum1/"

BOOKS = [  # id, name, source, subject, grade, part, localPathFlag, zipVerCode
    (5, "人教版PEP英语三上", "人教版PEP", "英语", "三年级", "上", "p331", 1),
    (6, "人教版PEP英语三下", "人教版PEP", "英语", "三年级", "下", "p332", 1),
    (21, "人教版语文一上", "人教版", "语文", "一年级", "上", "p411", 1),
    (133, "北师大版数学一上", "北师大版", "数学", "一年级", "上", "b511", 1),
]


def encrypt(text):
    if not text:
        return ""
    out = subprocess.run(["openssl", "enc", "-aes-128-ecb", "-K", KEY.hex(), "-base64", "-A"],
                         input=text.encode("utf-8"), capture_output=True, check=True).stdout
    return out.decode("ascii").strip()


if os.path.exists(OUT):
    os.remove(OUT)
db = sqlite3.connect(OUT)
db.execute('CREATE TABLE "t_book" ("id" INTEGER PRIMARY KEY, "name" TEXT, "cover" TEXT, "source" TEXT,'
           ' "subject" TEXT, "grade" TEXT, "part" TEXT, "localPathFlag" TEXT, "pointURL" TEXT,'
           ' "zipDownURL" TEXT, "zipVerCode" INTEGER, "zipVerCodeLocal" INTEGER, "downFlag" INTEGER,'
           ' "lockFlag" TEXT, "isPublish" INTEGER, "LastPage" INTEGER, "PageCount" INTEGER)')
for book_id, name, source, subject, grade, part, flag, ver in BOOKS:
    db.execute("INSERT INTO t_book VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
               (book_id, name, encrypt(""), source, subject, grade, part, flag, encrypt(""),
                encrypt(BASE + "free-" + flag + ".zip"), ver, 0, 0, "", 1, 0, 0))
db.execute("PRAGMA user_version = 1")
db.commit()
db.close()
