#!/usr/bin/env python3
"""Builds book_words.db: the word tables of the sample book (bookId 5) that the word screens read
(en_word, en_sentence, cn_word). Text fields the beans decrypt are stored as util.AesUtil.encryptEcb
writes them: AES/ECB/PKCS5 with the key "4BI4sKdQto+0=" padded to 16 bytes with '*', Base64.
Audio columns hold short WAV clips. Run: python3 make_book_words.py (writes beside itself)."""
import base64, io, math, os, sqlite3, struct, wave
from cryptography.hazmat.primitives import padding
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes

KEY = "4BI4sKdQto+0="
BOOK = 5


def enc(text):
    if not text:
        return ""
    key = (KEY.encode()[:16]).ljust(16, b"*")
    padder = padding.PKCS7(128).padder()
    data = padder.update(text.encode()) + padder.finalize()
    encryptor = Cipher(algorithms.AES(key), modes.ECB()).encryptor()
    return base64.b64encode(encryptor.update(data) + encryptor.finalize()).decode()


def wav(freq, ms=120):
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
        w.writeframes(bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / 8000)) for i in range(8 * ms)))
    return out.getvalue()


EN_WORDS = [  # index, unit, seq, english, chinese, evo, similar, error, page, bold
    ("w01", 1, 1, "apple", "苹果", "ˈæpl", "w02,w03,w04", 0, 3, 1),
    ("w02", 1, 2, "banana", "香蕉", "bəˈnɑːnə", "w01,w03,w04", 1, 3, 0),
    ("w03", 1, 3, "cat", "猫", "kæt", "w01,w02,w04", 0, 4, 0),
    ("w04", 1, 4, "ice-cream", "冰淇淋", "ˌaɪs ˈkriːm", "w01,w02,w03", 0, 0, 0),
    ("w05", 2, 1, "egg", "鸡蛋", "eɡ", "w06,w07,w08", 1, 6, 0),
    ("w06", 2, 2, "fish", "鱼", "fɪʃ", "w05,w07,w08", 0, 6, 0),
    ("w07", 2, 3, "China", "中国", "ˈtʃaɪnə", "w05,w06,w08", 0, 7, 0),
    ("w08", 2, 4, "hand", "手", "hænd", "w05,w06,w07", 0, 7, 0),
]
SENTENCES = [  # index, unit, seq, english, chinese, answer, similar, error, page
    ("s01", 1, 1, "I like apples.", "我喜欢苹果。", "like", "s02,s03,s04", 0, 3),
    ("s02", 1, 2, "This is a cat.", "这是一只猫。", "This", "s01,s03,s04", 1, 4),
    ("s03", 2, 1, "I have an egg.", "我有一个鸡蛋。", "[FRONT]I", "s01,s02,s04", 0, 6),
    ("s04", 2, 2, "Wash your hands.", "洗洗你的手。", "Wash", "s01,s02,s03", 0, 7),
]
# Distractors of cn_word (similar) never hold a row's antonym or synonym, which the antonym question shows as its answer.
CN_WORDS = [  # index, unit, seq, lesson, char, pinyin, strokes, word, synonym, antonym, sentence, shizi, xiezi, similar, error, page
    ("c01", 1, 1, "1 天地人", "天", "tiān", 4, "天空", "", "地", "天空很蓝。", 1, 1, "c03,c04,c07", 0, 2),
    ("c02", 1, 2, "1 天地人", "地", "dì", 6, "大地", "", "天", "大地很大。", 1, 0, "c03,c04,c07", 1, 2),
    ("c03", 1, 3, "1 天地人", "人", "rén", 2, "大人", "", "", "大人在家。", 1, 1, "c01,c02,c04", 0, 2),
    ("c04", 1, 4, "2 金木水火土", "水", "shuǐ", 4, "水果", "", "火", "我爱吃水果。", 1, 1, "c01,c02,c03", 0, 3),
    ("c05", 1, 5, "2 金木水火土", "火", "huǒ", 4, "火车", "", "水", "火车开了。", 0, 1, "c06,c07,c08", 0, 3),
    ("c06", 2, 1, "3 口耳目", "口", "kǒu", 3, "门口", "嘴", "", "他在门口。", 1, 1, "c05,c07,c08", 1, 5),
    ("c07", 2, 2, "3 口耳目", "耳", "ěr", 6, "耳朵", "", "", "小兔耳朵长。", 1, 0, "c05,c06,c08", 0, 5),
    ("c08", 2, 3, "3 口耳目", "目", "mù", 5, "目光", "眼", "", "他的目光很亮。", 0, 1, "c05,c06,c07", 0, 0),
]


def build(path):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript("""
    CREATE TABLE en_word ("index" TEXT PRIMARY KEY, bookId INTEGER, unitId INTEGER, sequence INTEGER,
      english TEXT, chinese TEXT, evo TEXT, pic BLOB, errorFlag INTEGER, isBold INTEGER, similarOptions TEXT,
      audioCh BLOB, audioE BLOB, pageNum INTEGER);
    CREATE TABLE en_sentence ("index" TEXT PRIMARY KEY, bookId INTEGER, unitId INTEGER, sequence INTEGER,
      chinese TEXT, english TEXT, answer TEXT, errorFlag INTEGER, similarOptions TEXT,
      audioCh BLOB, audioE BLOB, pageNum INTEGER);
    CREATE TABLE cn_word ("index" TEXT PRIMARY KEY, bookId INTEGER, unitId INTEGER, sequence INTEGER,
      lessonName TEXT, character TEXT, pinyin TEXT, strokeNum INTEGER, word TEXT, synonym TEXT, antonym TEXT,
      sentence TEXT, errorFlag INTEGER, isShizi INTEGER, isXiezi INTEGER, similarOptions TEXT,
      audioCh BLOB, audioE BLOB, pageNum INTEGER);
    """)
    for n, (i, u, s, en, cn, evo, sim, err, page, bold) in enumerate(EN_WORDS):
        db.execute("INSERT INTO en_word VALUES (?,?,?,?,?,?,?,NULL,?,?,?,?,?,?)",
                   (i, BOOK, u, s, enc(en), enc(cn), enc(evo), err, bold, enc(sim), wav(330 + 20 * n), wav(440 + 20 * n), page))
    for n, (i, u, s, en, cn, ans, sim, err, page) in enumerate(SENTENCES):
        db.execute("INSERT INTO en_sentence VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                   (i, BOOK, u, s, enc(cn), enc(en), enc(ans), err, enc(sim), wav(300 + 20 * n), wav(500 + 20 * n), page))
    for n, (i, u, s, les, ch, py, st, w, syn, ant, sen, sz, xz, sim, err, page) in enumerate(CN_WORDS):
        db.execute("INSERT INTO cn_word VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                   (i, BOOK, u, s, les, enc(ch), enc(py), st, enc(w), syn, ant, enc(sen), err, sz, xz, enc(sim),
                    None, wav(600 + 20 * n), page))
    db.commit()
    db.close()


if __name__ == "__main__":
    build(os.path.join(os.path.dirname(os.path.abspath(__file__)), "book_words.db"))
