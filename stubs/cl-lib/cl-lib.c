/*
 * Stand-in for cl-lib, the app's native document engine, which is not among the sources. It is
 * not the engine: it links every native method of clc and MainActivity and does plain work with
 * what the Java side hands it. Page 0 lists the typed line, the status line and the files of the
 * files folder, one a line; a document page shows the text lines of a document (4 bytes of
 * little-endian total size, then text). Pages and popups are painted with clj.jPaintNow in the
 * codes that clj.runPaint reads; y is counted from the bottom of the page or popup.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LH 24           /* line height */
#define TOP 8           /* margin above and below the lines */
#define LEFT 8
#define FNT (16 << 8)   /* text height 16, plain face */
#define MAXL 200
#define CMD 1           /* popup index of the command popup */
#define KBD 2           /* popup index of the keyboard */
#define CMDH (2 * LH + 2 * TOP)
#define KBDH (3 * LH + 2 * TOP)

struct item { const char *s; int n, x, row; };

static int scrX, scrY, up, page, day, ended, popH, kbdW, tapOn, hit, popFile, nList, nItems;
static char filesDir[512], list[MAXL][256], typed[128], status[64];
static unsigned char *buf, *doc;
static int bufSize, docLen;
static struct item items[MAXL];
static jchar pb[65536];
static int pn;
static const char *keys = "abcdefghijklmnopqrstuvwxyz", *cmdItems[] = { "Open", "Delete" };

/* calls a static int method of clj */
static jint java(JNIEnv *e, const char *name, const char *sig, ...) {
    jclass c = (*e)->FindClass(e, "jalsalix/eu/treasure/clj");
    va_list a;
    va_start(a, sig);
    jint r = (*e)->CallStaticIntMethodV(e, c, (*e)->GetStaticMethodID(e, c, name, sig), a);
    va_end(a);
    (*e)->DeleteLocalRef(e, c);
    return r;
}

static jcharArray chars(JNIEnv *e, const char *s, int n) {
    jchar c[n > 0 ? n : 1];
    for (int i = 0; i < n; i++) c[i] = (unsigned char) s[i];
    jcharArray a = (*e)->NewCharArray(e, n);
    (*e)->SetCharArrayRegion(e, a, 0, n, c);
    return a;
}

static void add(const char *s, int n, int x, int row) {
    if (nItems == MAXL) return;
    items[nItems++] = (struct item) { s, n > 200 ? 200 : n, x, row };
}

/* the lines of the current page; returns its height */
static int pageItems(void) {
    nItems = 0;
    if (page) {
        for (int i = 0, start = 0; i <= docLen; i++)
            if (i == docLen || doc[i] == '\n') {
                if (i > start || i < docLen) add((char *) doc + start, i - start, LEFT, nItems);
                start = i + 1;
            }
    } else {
        add(typed, strlen(typed), LEFT, 0);
        add(status, strlen(status), LEFT, 1);
        for (int i = 0; i < nList; i++) add(list[i], strlen(list[i]), LEFT, i + 2);
    }
    return (nItems ? items[nItems - 1].row + 1 : 0) * LH + 2 * TOP;
}

static void put(int v) { pb[pn++] = v & 0xffff; pb[pn++] = (unsigned) v >> 16; }

/* paints items[] into buffer tar: scale 1/1 and height, background, one text command an item */
static void paint(JNIEnv *e, int tar, int w, int h, int bg) {
    pn = 0;
    pb[pn++] = 0x8214; pb[pn++] = 0; put(1); put(1); put(h); put(0);
    pb[pn++] = 0x821e; put(bg); put(0); put(h); put(w); put(h);
    for (int i = 0; i < nItems; i++) {
        if (!items[i].n) continue;
        pb[pn++] = 0x8215; pb[pn++] = 0; put(FNT); put(0xff000000);
        put(items[i].x); put(h - TOP - (items[i].row + 1) * LH + 6);
        pb[pn++] = items[i].n;
        for (int k = 0; k < items[i].n; k++) pb[pn++] = (unsigned char) items[i].s[k];
    }
    jcharArray a = (*e)->NewCharArray(e, pn);
    (*e)->SetCharArrayRegion(e, a, 0, pn, pb);
    java(e, "jPaintNow", "([CI[BII)I", a, pn, NULL, 0, tar);
    java(e, "jCommand", "(II)I", 0, 0);
    (*e)->DeleteLocalRef(e, a);
}

static void show(JNIEnv *e) { int h = pageItems(); paint(e, 0, scrX, h, 0xffffffff); }

/* the row under y, counted from the bottom of a page or popup of height h */
static int rowAt(int y, int h) { y = h - y - TOP; return y < 0 ? -1 : y / LH; }

static void showDoc(JNIEnv *e, const unsigned char *b, int room) {
    int size = b[0] | b[1] << 8 | b[2] << 16 | b[3] << 24;
    docLen = size - 4 > room - 4 ? room - 4 : size - 4;
    if (docLen < 0) docLen = 0;
    free(doc);
    doc = malloc(docLen + 1);
    memcpy(doc, b + 4, docLen);
    page = 1;
    show(e);
}

static void openFile(JNIEnv *e, int idx) {
    char path[1024];
    snprintf(path, sizeof path, "%s%s", filesDir, list[idx]);
    FILE *f = fopen(path, "rb");
    if (!f) return;
    unsigned char b[65536] = { 0 };
    int n = fread(b, 1, sizeof b, f);
    fclose(f);
    if (n >= 4) showDoc(e, b, n);
}

static void setStatus(JNIEnv *e, const char *fmt, long v) {
    snprintf(status, sizeof status, fmt, v);
    if (!page) show(e);
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_clc_initSYS(JNIEnv *e, jclass c, jint sx, jint sy,
        jfloat xdpi, jfloat ydpi, jint land, jint l0, jint l1) {
    scrX = sx; scrY = sy;
    up = page = ended = tapOn = nList = 0;
    hit = -1;
    typed[0] = status[0] = 0;
    float w = sx / xdpi, h = sy / ydpi;
    return (w < h ? w : h) < 3.5f;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_clc_changeSYS(JNIEnv *e, jclass c, jint sx, jint sy,
        jint land) {
    scrX = sx; scrY = sy;
    return 0;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_clc_ccall(JNIEnv *e, jclass c, jint func, jint flg) {
    if (func == 1) return pageItems() > scrY;
    if (func == 2 || func == 3) return popH;
    if (func == 4) setStatus(e, "download %ld", flg);
    return 0;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_clc_quDateChanged(JNIEnv *e, jclass c) {
    return java(e, "jQueryInt", "(I)I", 100) != day;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_clc_query(JNIEnv *e, jclass c, jlong g, jint mode,
        jlong debug) {
    return pageItems();
}

JNIEXPORT jlong JNICALL Java_jalsalix_eu_treasure_clc_removeView(JNIEnv *e, jclass c) {
    if (!page) return 0;
    page = 0;
    show(e);
    return 1;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_clc_releasePop(JNIEnv *e, jclass c, jint pXi) {
    if (tapOn == pXi) tapOn = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_clc_jBACKmeasureString(JNIEnv *e, jclass c,
        jfloatArray widths) {
    int n = (*e)->GetArrayLength(e, widths);
    float w[n > 0 ? n : 1], sum = 0;
    (*e)->GetFloatArrayRegion(e, widths, 0, n, w);
    for (int i = 0; i < n; i++) sum += w[i];
    return (jint) (sum + 0.5f);
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_storePath(JNIEnv *e, jclass c,
        jstring path, jint flg) {
    const char *s = (*e)->GetStringUTFChars(e, path, NULL);
    if (flg == 0) snprintf(filesDir, sizeof filesDir, "%s", s);
    if (flg == 1) {
        nList = 0;
        for (const char *p = s; *p && nList < MAXL;) {
            const char *q = strchr(p, '*');
            int n = q ? q - p : (int) strlen(p);
            if (n) snprintf(list[nList++], 256, "%.*s", n, p);
            p += n + (q != NULL);
        }
    }
    if (flg == 10) ended = 1;
    (*e)->ReleaseStringUTFChars(e, path, s);
    if (flg == 1 && up && !page) show(e);
    return 0;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_loadCLSYS(JNIEnv *e, jobject o) {
    return up = 1;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_loadBoot(JNIEnv *e, jobject o) {
    return up;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_reloadBoot(JNIEnv *e, jobject o,
        jint flg) {
    day = java(e, "jQueryInt", "(I)I", 100);
    return 1;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_jBACKcopyBuffer(JNIEnv *e, jobject o,
        jint size, jint idx, jbyteArray block) {
    int n = (*e)->GetArrayLength(e, block);
    if (idx == 0) {
        free(buf);
        buf = calloc(size, 1);
        bufSize = size;
    }
    if (!buf || (idx + 1) * n > bufSize) return 0;
    (*e)->GetByteArrayRegion(e, block, 0, n, (jbyte *) buf + idx * n);
    return n;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_loadViewZero(JNIEnv *e, jobject o) {
    show(e);
    return 1;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_loadIntentView(JNIEnv *e, jobject o) {
    if (!buf) return 0;
    showDoc(e, buf, bufSize);
    return 1;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_tap(JNIEnv *e, jobject o, jint x,
        jint y, jint pXi, jint xPos, jint yPos, jint flg) {
    tapOn = pXi;
    if (pXi == CMD) {
        hit = rowAt(y, CMDH);
        return hit == 0 || hit == 1;
    }
    if (pXi == KBD) {
        int row = rowAt(y, KBDH), k = row * 10 + x * 10 / kbdW;
        if (row < 0 || row > 2 || k >= 26) return 0;
        size_t n = strlen(typed);
        if (n + 1 < sizeof typed) typed[n] = keys[k] - (flg ? 32 : 0), typed[n + 1] = 0;
        if (!page) show(e);
        return 1;
    }
    int h = pageItems();
    hit = rowAt(y, h);
    if (hit < 0 || hit >= nItems || !items[hit].n) return hit = -1, 0;
    jcharArray a = chars(e, items[hit].s, items[hit].n);
    int w = java(e, "jMeasureString", "(I[CI)I", FNT, a, items[hit].n);
    int scroll = java(e, "jQueryInt", "(I)I", 101);
    java(e, "jPaintHiLight", "(IIII)I", LEFT, TOP + hit * LH - scroll, w, LH);
    (*e)->DeleteLocalRef(e, a);
    return 1;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_runTap(JNIEnv *e, jobject o, jint flg) {
    if (tapOn == CMD && hit == 0) openFile(e, popFile);
    if (tapOn == CMD && hit == 1) {
        jcharArray a = chars(e, list[popFile], strlen(list[popFile]));
        java(e, "jFileCommand", "([CII)I", a, (int) strlen(list[popFile]), 10);
        (*e)->DeleteLocalRef(e, a);
    }
    if (tapOn == 0 && !page && hit >= 2) openFile(e, hit - 2);
    return 0;
}

/* a popup for file ivX of the list (1 the first), or else for the file line under y */
JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_loadCommandView(JNIEnv *e, jobject o,
        jint w, jint ivX, jint x, jint y) {
    int line = ivX > 0 ? ivX + 1 : rowAt(y, pageItems());
    if (page || line < 2 || line - 2 >= nList) return 0;
    popFile = line - 2;
    nItems = 0;
    add(cmdItems[0], 4, LEFT, 0);
    add(cmdItems[1], 6, LEFT, 1);
    popH = CMDH;
    paint(e, 1, w, CMDH, 0xffc8dcff);
    return CMD;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_loadKeyboardView(JNIEnv *e, jobject o,
        jint w, jint style) {
    kbdW = w;
    nItems = 0;
    for (int k = 0; k < 26; k++) add(keys + k, 1, (k % 10) * w / 10 + w / 20 - 4, k / 10);
    popH = KBDH;
    paint(e, 1, w, KBDH, 0xffdddddd);
    return KBD;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_displayPlayerState(JNIEnv *e,
        jobject o, jlong playing) {
    int r = ended;
    ended = 0;
    return r;
}

JNIEXPORT jint JNICALL Java_jalsalix_eu_treasure_MainActivity_displayProgress(JNIEnv *e, jobject o,
        jlong progress) {
    setStatus(e, "download %ld/256", progress);
    return 0;
}
