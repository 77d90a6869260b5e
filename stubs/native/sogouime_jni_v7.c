/*
 * Stand-in for the native input engine library sogouime_jni_v7 (engine/IMEInterface).
 * Tables are UTF-8 text, one entry per line, tokens split by spaces:
 *   sgim_py.bin, user files, cell files: "pin'yin word word..."   sys_en.bin: "word word..."
 *   sgim_bh.bin and the handwriting dictionary: "strokes char char..." (1 across, 2 down,
 *   3 left-falling, 4 dot, 5 turning)   sgim_hz.bin: "SimplifiedTraditional" pairs.
 * User words: <user>/sgim_usr.bin, contacts: <user>/sgim_cm.bin, cell: <cell>/sgim_cell.bin;
 * the user files are written only when their words changed since they were loaded or saved.
 * .scel: UTF-8 text, lines name, category, intro, example, then "pin'yin word..." lines.
 * handleInput(-40, i) picks candidate i of the whole list; getCandidateInfo takes the same index.
 * handleInput(-255, i) puts code i (a spelling of the phone keys) in place of the keys it spells.
 * A key the engine leaves alone (space, enter, backspace with nothing composing) returns 0.
 * Left/right (0xf170/0xf171) move the composing cursor (getComposingInfo 1) and a letter goes in there;
 * other keys put it at the end. The stroke keyboard's "*" (40966) stands for any one stroke.
 * A phrase built from successive picks is learned as a user word.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

#define F(t, n) JNIEXPORT t JNICALL Java_com_sohu_inputmethod_engine_IMEInterface_##n
#define MAXE 4096
#define MAXC 512

typedef struct { char key[32]; jchar w[16]; char n, type, tab; } Entry; /* tab 0 py, 1 en, 2 bh, 3 hw, 4 cht */
typedef struct { short e, used, off; } Cand;

static Entry E[MAXE];
static int nE, userOpen, changed;
static char userDir[256], cellDir[256], hwPath[256];
static int mode = 2 << 16 | 2, fuzzy, predict = 1, cht, jianpin, caps;
static char in[64];
static int nin, selUsed, nsel, nstk, stk[16][3];
static char pkey[128]; /* the keys of the words picked so far, each followed by ' */
static jchar sel[64], out[64];
static int nout, committed, back;
static Cand C[MAXC];
static int nC, page, psize = 16, nCodes;
static char codes[16][8];
static short S[MAXE];
static const jchar STROKE[] = {0x4e00, 0x4e28, 0x4e3f, 0x4e36, 0x4e59};
static const char *PHONE[] = {"", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

static int u8(const char *s, int n, jchar *d, int max) {
    int i = 0, k = 0;
    while (i < n && k < max) {
        unsigned c = (unsigned char) s[i++];
        if (c >= 0xe0 && i + 1 < n) { c = (c & 15) << 12 | (s[i] & 63) << 6 | (s[i + 1] & 63); i += 2; }
        else if (c >= 0xc0 && i < n) { c = (c & 31) << 6 | (s[i] & 63); i++; }
        d[k++] = c;
    }
    return k;
}

static void put8(FILE *f, const jchar *w, int n) {
    for (int i = 0; i < n; i++) {
        unsigned c = w[i];
        if (c < 0x80) fputc(c, f);
        else if (c < 0x800) fprintf(f, "%c%c", 0xc0 | c >> 6, 0x80 | (c & 63));
        else fprintf(f, "%c%c%c", 0xe0 | c >> 12, 0x80 | (c >> 6 & 63), 0x80 | (c & 63));
    }
}

static int add(const char *key, const char *t, int len, int type, int tab) {
    if (nE >= MAXE) return -1;
    Entry *e = &E[nE];
    snprintf(e->key, sizeof e->key, "%.*s", key ? 31 : len, key ? key : t);
    for (char *p = e->key; !key && *p; p++) if (*p >= 'A' && *p <= 'Z') *p += 32;
    e->n = u8(t, len, e->w, 15);
    e->type = type;
    e->tab = tab;
    return nE++;
}

static int load(const char *p, long len, int type, int tab, int skip) {
    const char *end = p + len, *nl, *t;
    char key[32];
    int words = 0;
    for (; p < end; p = nl + 1) {
        int first = tab != 1 && tab != 4;
        if (!(nl = memchr(p, '\n', end - p))) nl = end;
        if (skip && skip--) continue;
        while (p < nl) {
            while (p < nl && (*p == ' ' || *p == '\t' || *p == '\r')) p++;
            for (t = p; p < nl && *p != ' ' && *p != '\t' && *p != '\r'; p++);
            if (p == t) break;
            if (first) snprintf(key, sizeof key, "%.*s", (int) (p - t), t);
            else if (tab < 0 || add(tab == 1 || tab == 4 ? NULL : key, t, p - t, type, tab) >= 0) words++;
            first = 0;
        }
    }
    return words;
}

static char *readAll(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    char *b;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    fseek(f, 0, SEEK_SET);
    b = malloc(*len + 1);
    *len = fread(b, 1, *len, f);
    fclose(f);
    return b;
}

static void loadFile(const char *dir, const char *name, int type, int tab) {
    char path[512];
    long len;
    char *b;
    snprintf(path, sizeof path, *name ? "%s/%s" : "%s", dir, name);
    if ((b = readAll(path, &len))) { load(b, len, type, tab, 0); free(b); }
}

static void drop(int type, int tab) {
    int k = 0;
    for (int i = 0; i < nE; i++) if (!(type ? E[i].type == type : E[i].tab == tab)) E[k++] = E[i];
    nE = k;
}

static void clear(void) {
    nin = selUsed = nsel = nstk = nC = page = nCodes = back = 0;
    in[0] = pkey[0] = 0;
}

static void initUser(void) {
    clear();
    drop(2, 0); drop(3, 0); drop(4, 0);
    loadFile(userDir, "sgim_usr.bin", 2, 0);
    loadFile(userDir, "sgim_cm.bin", 4, 0);
    loadFile(cellDir, "sgim_cell.bin", 3, 0);
    userOpen = 1;
    changed = 0;
}

static void save1(const char *name, int type) {
    char path[512];
    FILE *f;
    snprintf(path, sizeof path, "%s/%s", userDir, name);
    mkdir(userDir, 0755);
    if (!(f = fopen(path, "w"))) return;
    for (int i = 0; i < nE; i++) {
        if (E[i].type != type || E[i].tab) continue;
        fprintf(f, "%s ", E[i].key);
        put8(f, E[i].w, E[i].n);
        fputc('\n', f);
    }
    fclose(f);
}

static void save(void) {
    if (!userOpen || !changed) return;
    save1("sgim_usr.bin", 2);
    save1("sgim_cm.bin", 4);
    changed = 0;
}

static jchar cv(jchar c) {
    for (int i = 0; cht && i < nE; i++) if (E[i].tab == 4 && E[i].w[0] == c) return E[i].w[1];
    return c;
}

static int raw(int i, jchar *d) {
    Cand *c = &C[i];
    int k;
    if (c->e < 0) { for (k = 0; k < nin; k++) d[k] = in[k]; return nin; }
    for (k = 0; k + c->off < E[c->e].n; k++) d[k] = E[c->e].w[k + c->off];
    return k;
}

static int word(int i, jchar *d) {
    int n = raw(i, d);
    for (int k = 0; k < n; k++) d[k] = caps && d[k] >= 'a' && d[k] <= 'z' ? d[k] - 32 : cv(d[k]);
    return n;
}

static void addCand(int e, int used, int off) {
    jchar a[64], b[64];
    int n, i;
    if (nC >= MAXC) return;
    C[nC].e = e; C[nC].used = used; C[nC].off = off;
    n = raw(nC, a);
    for (i = 0; i < nC; i++) if (raw(i, b) == n && !memcmp(a, b, n * sizeof(jchar))) return;
    nC++;
}

static int fz(int a, int b) {
    if (a == b || b == '*') return 1;
    if (b >= '2' && b <= '9') return strchr(PHONE[b - '0'], a) != NULL;
    if (a > b) { int t = a; a = b; b = t; }
    return (a == 'l' && b == 'n' && fuzzy & 0x8) || (a == 'f' && b == 'h' && fuzzy & 0x10)
        || (a == 'l' && b == 'r' && fuzzy & 0x20) || (a == 'g' && b == 'k' && fuzzy & 0x40);
}

/* may the letter x after the matched c2 c1 c0 be left out (zh/z, ang/an...) */
static int skip(int c2, int c1, int c0, int x) {
    if (x == 'h') return (c0 == 'z' && fuzzy & 1) || (c0 == 'c' && fuzzy & 2) || (c0 == 's' && fuzzy & 4);
    return x == 'g' && c0 == 'n' && ((c1 == 'a' && (fuzzy & 0x80 || (c2 == 'i' && fuzzy & 0x400)
        || (c2 == 'u' && fuzzy & 0x800))) || (c1 == 'e' && fuzzy & 0x100) || (c1 == 'i' && fuzzy & 0x200));
}

/* input chars used when key is a prefix of s, -1 when s is a proper prefix of key, -2 else;
 * an apostrophe in s must fall on a syllable boundary of key */
static int match(const char *k, const char *s) {
    const char *p = s, *q;
    int c2 = 0, c1 = 0, c0 = 0, n = 0;
    for (;;) {
        if (*k == '\'') { k++; n = 0; continue; }
        if (*k && *p && fz(*k, *p)) { c2 = c1; c1 = c0; c0 = *k++; p++; n++; continue; }
        if (*k && skip(c2, c1, c0, *k)) { k++; continue; }
        if (*p >= 'a' && skip(c2, c1, c0, *p)) { p++; continue; }
        if (*p == '\'' && (!n || !*k)) { p++; continue; }
        if (!*k) return p - s;
        if (!*p) return -1;
        if (jianpin && (n == 1 || (n == 2 && c0 == 'h')) && (q = strchr(k, '\''))) { k = q; continue; }
        return -2;
    }
}

static void refresh(void) {
    static const char order[] = {0, 3, 0, 2, 1};
    const char *r = in + selUsed;
    int t = mode & 0xff, tab = t == 1 ? 1 : t == 3 ? 2 : 0, rl = strlen(r), i, s, m, d = 0;
    nC = page = nCodes = 0;
    if (!*r) return;
    if (t == 1 && !(in[0] >= '0' && in[0] <= '9')) addCand(-1, nin, 0);
    for (i = 0; i < nE; i++) {
        m = E[i].tab == tab ? match(E[i].key, r) : -2;
        S[i] = m == rl ? 0 : m == -1 ? 1 : m >= 0 && !tab ? 2 + rl - m : -1;
        if (S[i] >= 0) S[i] = S[i] * 4 + order[(int) E[i].type];
    }
    for (s = 0; s < (rl + 3) * 4; s++)
        for (i = 0; i < nE; i++) if (S[i] == s) addCand(i, s < 8 ? rl : rl - (s / 4 - 2), 0);
    if (mode >> 16 != 1 || t != 2) return;
    while (r[d] && r[d] != '\'') d++;
    for (i = 0; i < nE && nCodes < 16; i++) {
        char c[8];
        int k = 0, j;
        if (S[i] < 0) continue;
        while (k < d && k < 7 && E[i].key[k] && E[i].key[k] != '\'') { c[k] = E[i].key[k]; k++; }
        c[k] = 0;
        for (j = 0; j < nCodes && strcmp(codes[j], c); j++);
        if (j == nCodes) strcpy(codes[nCodes++], c);
    }
}

static int compose(jchar *d) {
    int k = 0, i, t = mode & 0xff;
    for (i = 0; i < nsel; i++) d[k++] = cv(sel[i]);
    for (i = selUsed; i < nin && k < 63; i++)
        d[k++] = t == 3 && in[i] >= '1' && in[i] <= '5' ? STROKE[in[i] - '1'] : caps && t == 1 && in[i] >= 'a' ? in[i] - 32 : in[i];
    return k;
}

static int status(void) {
    return (nin || nsel ? 1 : 0) | (nC ? 2 : 0) | (nCodes ? 4 : 0);
}

/* adds a word of this type (2 user, 4 contacts) unless it is there already; -1 when full */
static int learn(const char *key, const jchar *w, int n, int type) {
    for (int i = 0; i < nE; i++)
        if (!E[i].tab && E[i].type == type && !strcmp(E[i].key, key) && E[i].n == n
                && !memcmp(w, E[i].w, n * sizeof(jchar))) return 0;
    if (nE >= MAXE || n > 15) return -1;
    snprintf(E[nE].key, sizeof E[nE].key, "%s", key);
    memcpy(E[nE].w, w, n * sizeof(jchar));
    E[nE].n = n;
    E[nE].type = type;
    E[nE++].tab = 0;
    changed = 1;
    return 0;
}

static int commit(const jchar *w, int n) {
    nout = compose(out);
    nout = nout > nsel ? nsel : nout;
    for (int i = 0; i < n && nout < 63; i++) out[nout++] = w[i];
    clear();
    committed = 1;
    return 0x10;
}

static int pick(int i) {
    jchar w[64];
    int n = selUsed;
    if (i < 0 || i >= nC) return 0;
    if (nin && C[i].e >= 0 && !E[C[i].e].tab && C[i].used < nin - selUsed && nstk < 16 && nsel < 40) {
        for (selUsed += C[i].used; in[selUsed] == '\''; selUsed++);
        stk[nstk][2] = strlen(pkey);
        snprintf(pkey + stk[nstk][2], sizeof pkey - stk[nstk][2], "%s'", E[C[i].e].key);
        stk[nstk][1] = selUsed - n;
        nsel += stk[nstk++][0] = raw(i, sel + nsel);
        refresh();
        return status();
    }
    if (nsel && C[i].e >= 0 && !E[C[i].e].tab) {
        char key[160];
        memcpy(w, sel, nsel * sizeof(jchar));
        snprintf(key, sizeof key, "%s%s", pkey, E[C[i].e].key);
        learn(key, w, nsel + raw(i, w + nsel), 2);
    }
    return commit(w, word(i, w));
}

static int pickCode(int i) {
    int n, k;
    if (i < 0 || i >= nCodes) return 0;
    n = strlen(codes[i]);
    memcpy(in + selUsed, codes[i], n);
    if (in[k = selUsed + n] && in[k] != '\'' && nin < 32) { memmove(in + k + 1, in + k, nin++ - k + 1); in[k] = '\''; }
    refresh();
    return status() | 1;
}

static int handle(int code, int count) {
    int t = mode & 0xff, kb = mode >> 16, ok, b = back;
    committed = back = 0;
    switch (code) {
    case 0xf170: back = b + (b < nin - selUsed); return status();
    case 0xf171: back = b - (b > 0); return status();
    case -221: page = 0; return status() | 8;
    case -222: if ((page + 1) * psize >= nC) return 0; page++; return 10;
    case -223: if (page == 0) return 0; page--; return 10;
    case -254: refresh(); return status();
    case -40: return pick(count);
    case -255: return pickCode(count);
    case 32: if (nin && nC) return pick(page * psize); /* fall through */
    case 10: if (!nin) return 0; nout = compose(out); clear(); committed = 1; return 0x10;
    case -5:
        if (!nin) return 0;
        if (nstk) { nstk--; nsel -= stk[nstk][0]; selUsed -= stk[nstk][1]; pkey[stk[nstk][2]] = 0; }
        else in[--nin] = 0;
        if (!nin) clear(); else refresh();
        return status() | 1;
    case -29: code = '\''; break;
    }
    if (code >= 40960 && code <= 40969) code = code == 40961 && t == 2 ? '\'' : code == 40966 && t == 3 ? '*' : code - 40960 + '0';
    if (code == '\'') ok = t == 2 && nin && in[nin - 1] != '\'';
    else if (code == '*') ok = t == 3;
    else if (code >= 'a' && code <= 'z') ok = t == 1 || t == 2;
    else if (code >= '0' && code <= '9') ok = t == 3 ? code >= '1' && code <= '5' : kb == 1 && (t == 1 || t == 2) && code >= '2';
    else return 0;
    if (!ok) return code >= '1' && code <= '9' && nin ? pick(page * psize + code - '1') : 0;
    if (nin >= 32) return status();
    if (!nin) clear();
    memmove(in + nin - b + 1, in + nin - b, b + 1);
    in[nin++ - b] = code;
    back = b;
    refresh();
    return status() | 1;
}

static int pinyin(const jchar *w, int n, char *d, int max) {
    int k = 0, i, j;
    for (i = 0; i < n; i++) {
        for (j = 0; j < nE && !(E[j].tab == 0 && E[j].n == 1 && E[j].w[0] == w[i]); j++);
        if (j == nE || k + strlen(E[j].key) + 2 > max) return -1;
        k += sprintf(d + k, i ? "'%s" : "%s", E[j].key);
    }
    return k;
}

static void str(JNIEnv *env, jstring s, char *d, int max) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(d, max, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void bytes(JNIEnv *env, jbyteArray a, char *d, int max) {
    int n = (*env)->GetArrayLength(env, a);
    n = n < max ? n : max - 1;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) d);
    d[n] = 0;
}

static void openPaths(JNIEnv *env, jstring u, jstring c) {
    nE = 0;
    str(env, u, userDir, sizeof userDir);
    str(env, c, cellDir, sizeof cellDir);
}

F(void, native_1setup)(JNIEnv *env, jobject o) {
    mode = 2 << 16 | 2;
    fuzzy = cht = jianpin = caps = 0;
    predict = 1;
    clear();
}
F(void, native_1finalize)(JNIEnv *env, jobject o) { }

F(jint, open__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject o,
        jstring u, jstring c, jstring s) {
    char sys[256];
    openPaths(env, u, c);
    str(env, s, sys, sizeof sys);
    loadFile(sys, "sgim_py.bin", 1, 0);
    loadFile(sys, "sys_en.bin", 1, 1);
    loadFile(sys, "sgim_bh.bin", 1, 2);
    loadFile(sys, "sgim_hz.bin", 1, 4);
    initUser();
    return 0;
}

F(jint, open__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2_3Ljava_io_FileDescriptor_2_3J_3J)(
        JNIEnv *env, jobject o, jstring u, jstring c, jstring s, jobjectArray fds, jlongArray offs, jlongArray lens) {
    static const int use[][2] = {{5, 0}, {9, 1}, {1, 2}, {4, 4}};
    jfieldID id = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
    openPaths(env, u, c);
    for (int i = 0; i < 4; i++) {
        int k = use[i][0];
        jlong off, len;
        jobject fd = (*env)->GetObjectArrayElement(env, fds, k);
        (*env)->GetLongArrayRegion(env, offs, k, 1, &off);
        (*env)->GetLongArrayRegion(env, lens, k, 1, &len);
        char *b = malloc(len + 1);
        len = pread((*env)->GetIntField(env, fd, id), b, len, off);
        if (len > 0) load(b, len, 1, use[i][1], 0);
        free(b);
    }
    initUser();
    return 0;
}

F(void, init)(JNIEnv *env, jobject o) { initUser(); }

F(void, release__Z)(JNIEnv *env, jobject o, jboolean force) {
    save();
    drop(2, 0); drop(3, 0); drop(4, 0);
    userOpen = 0;
    clear();
}

F(void, release__)(JNIEnv *env, jobject o) {
    save();
    nE = userOpen = 0;
    clear();
}

F(void, saveUserDict)(JNIEnv *env, jobject o) { save(); }

F(jint, handleInputNative)(JNIEnv *env, jobject o, jint code, jint count) { return handle(code, count); }

F(jint, getCandidatesNative)(JNIEnv *env, jobject o, jcharArray pool, jint cap, jint max, jint opt) {
    int len = (*env)->GetArrayLength(env, pool), pos = 0, k = 0, n, i;
    jchar w[64];
    if (opt == 4) {
        for (i = 0; i < nCodes && k < max; i++, k++) {
            for (n = 0; codes[i][n]; n++) w[n] = codes[i][n];
            w[n] = 0;
            (*env)->SetCharArrayRegion(env, pool, pos, n + 1, w);
            pos += n + 1;
        }
        return k;
    }
    if (max > 0) psize = max;
    for (i = page * psize; i < nC && k < max; i++, k++) {
        n = word(i, w);
        if (pos + n + 1 > len) break;
        w[n] = 0;
        (*env)->SetCharArrayRegion(env, pool, pos, n + 1, w);
        pos += n + 1;
    }
    return k;
}

F(jint, getComposingTextNative)(JNIEnv *env, jobject o, jcharArray chars, jint cap) {
    jchar d[64];
    int n = committed ? nout : compose(d);
    if (committed) memcpy(d, out, n * sizeof(jchar));
    n = n < cap - 1 ? n : cap - 1;
    d[n] = 0;
    (*env)->SetCharArrayRegion(env, chars, 0, n + 1, d);
    return n;
}

F(jint, setModeNative)(JNIEnv *env, jobject o, jint m) {
    mode = m;
    clear();
    return 0;
}

F(void, resetNative)(JNIEnv *env, jobject o) { clear(); }

F(jint, legendWordNoPyNative)(JNIEnv *env, jobject o, jcharArray codes, jint count, jint type) {
    jchar c;
    clear();
    if (!predict || count <= 0) return 0;
    (*env)->GetCharArrayRegion(env, codes, count - 1, 1, &c);
    for (int i = 0; cht && i < nE; i++) if (E[i].tab == 4 && E[i].w[1] == c) c = E[i].w[0];
    for (int t = 0; t < 4; t++)
        for (int i = 0; i < nE; i++)
            if (!E[i].tab && E[i].type == "\2\4\3\1"[t] && E[i].n > 1 && E[i].w[0] == c) addCand(i, 0, 1);
    return status();
}

F(jint, setParameter)(JNIEnv *env, jobject o, jint type, jint value) {
    switch (type) {
    case 2: fuzzy = value; break;
    case 3: predict = value != 0; break;
    case 6: cht = value != 0; break;
    case 7: jianpin = value != 0; break;
    case 8: caps = value != 0; break;
    }
    return 0;
}

F(jboolean, isLastPage)(JNIEnv *env, jobject o) { return (page + 1) * psize >= nC; }

F(jint, getCandidateInfo)(JNIEnv *env, jobject o, jint index, jint info) {
    return info == 1 && index >= 0 && index < nC && C[index].e >= 0 ? E[C[index].e].type : 0;
}

F(jint, getComposingInfo)(JNIEnv *env, jobject o, jint t) {
    jchar d[64];
    int n = compose(d);
    return t == 1 ? n - back : t == 2 ? nsel : t == 3 ? (n ? d[n - 1] : 0) : t == 4 ? n && d[n - 1] == '\'' : 0;
}

F(jstring, getTextPinyin)(JNIEnv *env, jobject o, jstring text) {
    char d[256];
    const jchar *w = (*env)->GetStringChars(env, text, NULL);
    int n = pinyin(w, (*env)->GetStringLength(env, text), d, sizeof d);
    (*env)->ReleaseStringChars(env, text, w);
    return n < 0 ? NULL : (*env)->NewStringUTF(env, d);
}

F(jint, learnWord)(JNIEnv *env, jobject o, jstring word, jstring code, jint index) {
    char key[64], u[128];
    jchar t[16];
    const jchar *w = (*env)->GetStringChars(env, word, NULL);
    int n = (*env)->GetStringLength(env, word), type = code ? 2 : 4, k = 0;
    if (code) str(env, code, key, sizeof key);
    else k = pinyin(w, n, key, sizeof key);
    (*env)->ReleaseStringChars(env, word, w);
    if (k < 0) return -1;
    str(env, word, u, sizeof u);
    return learn(key, t, u8(u, strlen(u), t, 15), type);
}

F(jint, deleteWord)(JNIEnv *env, jobject o, jint entry) {
    int e;
    if (entry < 0 || entry >= nC || (e = C[entry].e) < 0 || E[e].type == 1 || E[e].type == 3) return -1;
    memmove(E + e, E + e + 1, (nE - e - 1) * sizeof(Entry));
    nE--;
    changed = 1;
    refresh();
    return 0;
}

F(jint, getScelInfo)(JNIEnv *env, jobject o, jbyteArray path, jcharArray info) {
    char p[512], *b, *q;
    long len;
    jchar d[2600];
    int n = 0, i;
    bytes(env, path, p, sizeof p);
    if (!(b = readAll(p, &len))) return 0;
    for (q = b, i = 0; i < 4 && q < b + len; i++) {
        char *nl = memchr(q, '\n', b + len - q);
        int l = (nl ? nl : b + len) - q;
        if (l && q[l - 1] == '\r') l--;
        n += u8(q, l, d + n, 2500 - n);
        d[n++] = i < 3 ? ';' : 0;
        q = nl ? nl + 1 : b + len;
    }
    (*env)->SetCharArrayRegion(env, info, 0, n, d);
    n = load(b, len, 0, -1, 4);
    free(b);
    return n;
}

F(jint, buildCellDict)(JNIEnv *env, jobject o, jobjectArray paths, jint count, jint bufSize, jint maxSize,
        jstring dir, jbyteArray result) {
    char p[512], t[512], w[520], d[4096] = "";
    long len;
    int ok = 0;
    FILE *f;
    str(env, dir, p, sizeof p);
    snprintf(t, sizeof t, "%s/sgim_cell.bin", p);
    snprintf(w, sizeof w, "%s.new", t);
    if (!(f = fopen(w, "wb"))) return -1;
    for (int i = 0; i < count; i++) {
        char *b, *q = NULL;
        int k = 4;
        bytes(env, (*env)->GetObjectArrayElement(env, paths, i), p, sizeof p);
        if (!(b = readAll(p, &len))) continue;
        for (q = b; k && (q = memchr(q, '\n', b + len - q)); k--) q++;
        if (q && load(b, len, 0, -1, 4) > 0 && strlen(d) + strlen(p) + 2 < sizeof d) {
            fwrite(q, 1, b + len - q, f);
            fputc('\n', f);
            strcat(strcat(d, p), ";");
            ok++;
        }
        free(b);
    }
    fclose(f);
    if (ok) rename(w, t); else remove(w);
    (*env)->SetByteArrayRegion(env, result, 0, strlen(d) + 1, (jbyte *) d);
    return ok ? count - ok : -1;
}

F(void, setDictPath)(JNIEnv *env, jobject o, jstring path) { str(env, path, hwPath, sizeof hwPath); }

F(void, loadDict)(JNIEnv *env, jobject o) {
    drop(0, 3);
    loadFile(hwPath, "", 1, 3);
}

F(void, freeDict)(JNIEnv *env, jobject o) { drop(0, 3); }

static char stroke(const jint *p, int n) {
    long long dx = p[2 * n - 2] - p[0], dy = p[2 * n - 1] - p[1], best = 0, c;
    for (int i = 1; i < n - 1; i++) {
        c = llabs(dx * (p[2 * i + 1] - p[1]) - dy * (p[2 * i] - p[0]));
        if (c > best) best = c;
    }
    if (!dx && !dy) return '4';
    if (best * 4 > dx * dx + dy * dy) return '5';
    if (llabs(dy) * 2 <= llabs(dx)) return '1';
    if (llabs(dx) * 2 <= llabs(dy)) return '2';
    return dx < 0 ? '3' : dy > 0 ? '4' : '1';
}

F(jint, HVRecognize)(JNIEnv *env, jobject o, jintArray features, jint num, jcharArray output) {
    int n = (*env)->GetArrayLength(env, features), max = (*env)->GetArrayLength(env, output), i, s = 0, k = 0;
    jint *p = (*env)->GetIntArrayElements(env, features, NULL);
    jchar res[32];
    char code[64];
    for (i = 0; i + 1 < n && k < 63; i += 2) {
        if (p[i] != -1) continue;
        if (i > s) code[k++] = stroke(p + s, (i - s) / 2);
        if (p[i + 1] == -1) break;
        s = i + 2;
    }
    code[k] = 0;
    (*env)->ReleaseIntArrayElements(env, features, p, JNI_ABORT);
    for (i = 0; i < nE; i++) {
        int same = 0, j, lk = strlen(E[i].key);
        for (j = 0; E[i].key[j] && code[j]; j++) same += E[i].key[j] == code[j];
        S[i] = E[i].tab == 3 && k ? 2 * same - abs(lk - k) : 0;
    }
    for (n = 0; n < max && n < 32; n++) {
        int b = -1;
        for (i = 0; i < nE; i++) if (S[i] > 0 && (b < 0 || S[i] > S[b])) b = i;
        if (b < 0) break;
        res[n] = E[b].w[0];
        S[b] = 0;
    }
    (*env)->SetCharArrayRegion(env, output, 0, n, res);
    return n;
}
