/*
 * Replacement of the native library anDeliveryCore (libanDeliveryCore.so) behind
 * com.elvavia.adeliverycore.JNICore: the functions the Kotlin code calls, written from their callers.
 * Built by stubs/native/build.sh (gcc, JDK JNI headers, zlib, libcrypto).
 *
 * ISSUE FILE (".dly") = a plain ZIP archive (entries stored or deflated, no ZIP64, no encryption), holding:
 *   dly.txt           UTF-8 lines "key=value"; the keys read here:
 *                       uid=<document uid>            scrambling=<major*100+minor, e.g. 103>
 *                       ltr=<1|0> (default 1)         summary=<1-based TOC page>
 *                       password=<PDF password, empty or absent when the PDF has none>
 *                       keycheck=<64 lowercase hex: SHA-256 of the 16-byte content key CK>
 *                     (other keys, e.g. title= or pages=, are allowed and ignored)
 *   document.pdf      the PDF, scrambled: PDF XOR STREAM(CK, uid bytes)
 *   thumbs/<i>.jpg    thumbnail of page i (0-based); thumbs/<i>.png also accepted
 *   xmlcontentv3.dat  a nested ZIP (same rules) with toc.json or index.xml, Entities/..., Images/...
 *   drm.dat           absent as the server sends the file; written by applyDRMblock
 *   any other entry   read by name through getFile
 *
 * STREAM(key, nonce) = SHA-256(key || nonce || be32(0)) || SHA-256(key || nonce || be32(1)) || ...
 *
 * DRM BLOCK (the body of the DRM response less its first 16 bytes, which the downloader drops):
 *   UTF-8 lines "key=value":
 *     uid=<document uid, as in dly.txt>
 *     sgn=<the device signature it is made for>
 *     key=<32 lowercase hex: CK XOR first 16 bytes of SHA-256("dly-drm-v1:" || sgn)>
 *   applyDRMblock accepts it only when uid matches, sgn is one of the signatures it is given (the
 *   device's) and the unwrapped key matches keycheck; it then writes the block as the entry drm.dat
 *   (the archive is rewritten in the temporary folder and moved back).
 *   openArchive recomputes this device's signature (JNICore.getLocalDeviceId()) and opens only when
 *   drm.dat is there (else DOCOPEN_MUSTUNLOCK -14), is made for that signature and unwraps to the
 *   content key (else DOCOPEN_USB_ONWRONGKEY -8).
 *
 * DEVICE SIGNATURE = 64 lowercase hex of SHA-256("sgn6.0:" || device id); null without an id.
 * CREDENTIALS (encryptJdly) = Base64( nonce[16] || plain XOR STREAM(KJ, nonce) ), standard Base64 with
 *   padding, KJ = SHA-256("anDeliveryCore-jdly-v1") (32 bytes), nonce random.
 * fileMd5 = 32 lowercase hex of the MD5 of the whole file (the server's Content-MD5 header).
 * Handles are ids into a table (never pointers); 0 and closed ids answer DOCOPEN_NULLFILE.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <zlib.h>

#define DOCOPEN_OK 0
#define DOCOPEN_NULLFILE (-1)
#define DOCOPEN_NOFILE (-2)
#define DOCOPEN_USB_ONWRONGKEY (-8)
#define DOCOPEN_CORRUPTED (-12)
#define DOCOPEN_MUSTUNLOCK (-14)

typedef struct { unsigned char *p; size_t n; } buf_t;

/* ---------------------------------------------------------------- hashing, hex, stream */

static void sha256(const void *a, size_t an, const void *b, size_t bn, unsigned char out[32]) {
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    EVP_DigestInit_ex(c, EVP_sha256(), NULL);
    EVP_DigestUpdate(c, a, an);
    if (bn) EVP_DigestUpdate(c, b, bn);
    EVP_DigestFinal_ex(c, out, NULL);
    EVP_MD_CTX_free(c);
}

static void to_hex(const unsigned char *in, size_t n, char *out) {
    for (size_t i = 0; i < n; i++) sprintf(out + 2 * i, "%02x", in[i]);
    out[2 * n] = 0;
}

static int from_hex(const char *s, unsigned char *out, size_t n) {
    if (!s || strlen(s) != 2 * n) return 0;
    for (size_t i = 0; i < n; i++) {
        unsigned v;
        if (sscanf(s + 2 * i, "%2x", &v) != 1) return 0;
        out[i] = (unsigned char) v;
    }
    return 1;
}

/* data ^= STREAM(key, nonce) */
static void stream_xor(const unsigned char *key, size_t kn, const unsigned char *nonce, size_t nn,
                       unsigned char *data, size_t n) {
    unsigned char blk[32];
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    for (size_t off = 0, i = 0; off < n; off += 32, i++) {
        unsigned char ctr[4] = { (unsigned char) (i >> 24), (unsigned char) (i >> 16), (unsigned char) (i >> 8), (unsigned char) i };
        EVP_DigestInit_ex(c, EVP_sha256(), NULL);
        EVP_DigestUpdate(c, key, kn);
        EVP_DigestUpdate(c, nonce, nn);
        EVP_DigestUpdate(c, ctr, 4);
        EVP_DigestFinal_ex(c, blk, NULL);
        for (size_t j = 0; j < 32 && off + j < n; j++) data[off + j] ^= blk[j];
    }
    EVP_MD_CTX_free(c);
}

/* "sgn6.0:" + id -> 64 hex chars */
static void device_signature(const char *id, char out[65]) {
    unsigned char h[32];
    sha256("sgn6.0:", 7, id, strlen(id), h);
    to_hex(h, 32, out);
}

/* CK = wrapped XOR SHA-256("dly-drm-v1:" + sgn)[0..16) */
static void unwrap_key(const unsigned char wrapped[16], const char *sgn, unsigned char ck[16]) {
    unsigned char h[32];
    sha256("dly-drm-v1:", 11, sgn, strlen(sgn), h);
    for (int i = 0; i < 16; i++) ck[i] = wrapped[i] ^ h[i];
}

/* ---------------------------------------------------------------- files, key=value text */

static int read_file(const char *path, buf_t *b) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    b->p = malloc(n > 0 ? n : 1);
    b->n = n > 0 ? (size_t) n : 0;
    int ok = b->p && fread(b->p, 1, b->n, f) == b->n;
    fclose(f);
    if (!ok) { free(b->p); b->p = NULL; }
    return ok;
}

/* value of "key=" in UTF-8 lines, malloc'd, or NULL */
static char *kv_get(const buf_t *t, const char *key) {
    size_t kl = strlen(key);
    const char *s = (const char *) t->p, *end = s + t->n;
    while (s < end) {
        const char *nl = memchr(s, '\n', end - s);
        const char *le = nl ? nl : end;
        if ((size_t) (le - s) > kl && !memcmp(s, key, kl) && s[kl] == '=') {
            const char *v = s + kl + 1, *ve = le;
            if (ve > v && ve[-1] == '\r') ve--;
            char *r = malloc(ve - v + 1);
            memcpy(r, v, ve - v);
            r[ve - v] = 0;
            return r;
        }
        s = le + 1;
    }
    return NULL;
}

/* ---------------------------------------------------------------- ZIP reading (in memory) */

typedef struct {
    char *name;
    uint16_t method;
    uint32_t csize, usize, lho;
    const unsigned char *cen; size_t cenlen;   /* raw central directory record */
} zent_t;

typedef struct { buf_t b; int n; zent_t *e; uint32_t cdoff; } zip_t;

static uint16_t rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t rd32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

static void zip_free(zip_t *z) {
    for (int i = 0; i < z->n; i++) free(z->e[i].name);
    free(z->e);
    free(z->b.p);
    memset(z, 0, sizeof *z);
}

/* takes ownership of b; 1 on success */
static int zip_parse(zip_t *z, buf_t b) {
    memset(z, 0, sizeof *z);
    z->b = b;
    if (b.n < 22) return 0;
    long i = (long) b.n - 22, stop = (long) b.n - 22 - 65535;
    while (i >= 0 && i >= stop && rd32(b.p + i) != 0x06054b50) i--;
    if (i < 0 || i < stop) return 0;
    int n = rd16(b.p + i + 10);
    uint32_t off = rd32(b.p + i + 16);
    z->cdoff = off;
    z->e = calloc(n ? n : 1, sizeof(zent_t));
    for (int k = 0; k < n; k++) {
        if ((size_t) off + 46 > b.n || rd32(b.p + off) != 0x02014b50) return 0;
        const unsigned char *c = b.p + off;
        uint16_t nl = rd16(c + 28), xl = rd16(c + 30), cl = rd16(c + 32);
        if ((size_t) off + 46 + nl + xl + cl > b.n) return 0;
        zent_t *e = &z->e[k];
        e->method = rd16(c + 10);
        e->csize = rd32(c + 20);
        e->usize = rd32(c + 24);
        e->lho = rd32(c + 42);
        e->name = malloc(nl + 1);
        memcpy(e->name, c + 46, nl);
        e->name[nl] = 0;
        e->cen = c;
        e->cenlen = 46 + nl + xl + cl;
        z->n = k + 1;
        off += e->cenlen;
    }
    return 1;
}

/* index of name (a leading '/' is ignored), or -1 */
static int zip_find(const zip_t *z, const char *name) {
    if (name[0] == '/') name++;
    for (int i = 0; i < z->n; i++)
        if (!strcmp(z->e[i].name, name)) return i;
    return -1;
}

/* uncompressed bytes of entry i (malloc'd), 1 on success */
static int zip_read(const zip_t *z, int i, buf_t *out) {
    const zent_t *e = &z->e[i];
    if ((size_t) e->lho + 30 > z->b.n || rd32(z->b.p + e->lho) != 0x04034b50) return 0;
    size_t data = e->lho + 30 + rd16(z->b.p + e->lho + 26) + rd16(z->b.p + e->lho + 28);
    if (data + e->csize > z->b.n) return 0;
    out->n = e->usize;
    out->p = malloc(e->usize ? e->usize : 1);
    if (e->method == 0 && e->csize == e->usize) {
        memcpy(out->p, z->b.p + data, e->usize);
        return 1;
    }
    if (e->method == 8) {
        z_stream s;
        memset(&s, 0, sizeof s);
        if (inflateInit2(&s, -MAX_WBITS) != Z_OK) { free(out->p); return 0; }
        s.next_in = z->b.p + data;
        s.avail_in = e->csize;
        s.next_out = out->p;
        s.avail_out = e->usize;
        int r = inflate(&s, Z_FINISH);
        inflateEnd(&s);
        if (r == Z_STREAM_END && s.total_out == e->usize) return 1;
    }
    free(out->p);
    out->p = NULL;
    return 0;
}

static int zip_read_named(const zip_t *z, const char *name, buf_t *out) {
    int i = zip_find(z, name);
    return i >= 0 && zip_read(z, i, out);
}

/* ---------------------------------------------------------------- handles */

typedef struct {
    jlong id;            /* 0 = free slot */
    int sub;             /* 1 = nested ZIP opened with getZipSubFile */
    int result;          /* DOCOPEN_* of an archive */
    zip_t zip;
    buf_t meta;          /* dly.txt */
    unsigned char ck[16];
    buf_t pdf;           /* clear document.pdf, made on first use */
} handle_t;

#define MAX_HANDLES 64
static handle_t handles[MAX_HANDLES];
static jlong next_id = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static handle_t *h_new(void) {
    for (int i = 0; i < MAX_HANDLES; i++)
        if (!handles[i].id) {
            memset(&handles[i], 0, sizeof(handle_t));
            handles[i].id = next_id++;
            return &handles[i];
        }
    return NULL;
}

static handle_t *h_get(jlong id, int sub) {
    if (!id) return NULL;
    for (int i = 0; i < MAX_HANDLES; i++)
        if (handles[i].id == id && handles[i].sub == sub) return &handles[i];
    return NULL;
}

static void h_free(handle_t *h) {
    zip_free(&h->zip);
    free(h->meta.p);
    free(h->pdf.p);
    memset(h, 0, sizeof *h);
}

/* an archive that opened */
static handle_t *h_open(jlong id) {
    handle_t *h = h_get(id, 0);
    return h && h->result == DOCOPEN_OK ? h : NULL;
}

/* ---------------------------------------------------------------- JNI helpers */

static jbyteArray bytes(JNIEnv *env, const void *p, size_t n) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) p);
    return a;
}

static jbyteArray str_bytes(JNIEnv *env, const char *s) { return bytes(env, s ? s : "", s ? strlen(s) : 0); }

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* this device's signature, from JNICore.getLocalDeviceId(); 0 without an id */
static int this_device_signature(JNIEnv *env, jobject thiz, char out[65]) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, c, "getLocalDeviceId", "()Ljava/lang/String;");
    if (!m) return 0;
    jstring s = (*env)->CallObjectMethod(env, thiz, m);
    if ((*env)->ExceptionCheck(env) || !s) return 0;
    char *id = jstr(env, s);
    device_signature(id, out);
    free(id);
    return 1;
}

/* the content key of a DRM block made for sgn, checked against the archive's dly.txt */
static int block_key(const buf_t *meta, const buf_t *block, const char *sgn, unsigned char ck[16]) {
    char *uid = kv_get(meta, "uid"), *check = kv_get(meta, "keycheck");
    char *buid = kv_get(block, "uid"), *bsgn = kv_get(block, "sgn"), *bkey = kv_get(block, "key");
    unsigned char wrapped[16], h[32];
    char hex[65];
    int ok = uid && check && buid && bsgn && !strcmp(uid, buid) && !strcmp(bsgn, sgn) && from_hex(bkey, wrapped, 16);
    if (ok) {
        unwrap_key(wrapped, sgn, ck);
        sha256(ck, 16, NULL, 0, h);
        to_hex(h, 32, hex);
        ok = !strcmp(hex, check);
    }
    free(uid); free(check); free(buid); free(bsgn); free(bkey);
    return ok;
}

static int ensure_pdf(handle_t *h) {
    if (h->pdf.p) return 1;
    if (!zip_read_named(&h->zip, "document.pdf", &h->pdf)) return 0;
    char *uid = kv_get(&h->meta, "uid");
    stream_xor(h->ck, 16, (const unsigned char *) uid, strlen(uid), h->pdf.p, h->pdf.n);
    free(uid);
    return 1;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_elvavia_adeliverycore_JNICore_##name

/* ---------------------------------------------------------------- device, credentials, files */

FN(jobject, getGlobalContext)(JNIEnv *env, jobject thiz) {
    jclass at = (*env)->FindClass(env, "android/app/ActivityThread");
    if (!at) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, at, "currentApplication", "()Landroid/app/Application;");
    return m ? (*env)->CallStaticObjectMethod(env, at, m) : NULL;
}

FN(jbyteArray, generateDeviceSignature)(JNIEnv *env, jobject thiz, jstring deviceID) {
    char *id = jstr(env, deviceID), sgn[65];
    if (!id || !*id) { free(id); return NULL; }
    device_signature(id, sgn);
    free(id);
    return str_bytes(env, sgn);
}

FN(jbyteArray, encryptJdly)(JNIEnv *env, jobject thiz, jstring plain) {
    char *s = jstr(env, plain);
    size_t n = s ? strlen(s) : 0;
    unsigned char kj[32], *msg = malloc(16 + n + 1);
    sha256("anDeliveryCore-jdly-v1", 22, NULL, 0, kj);
    RAND_bytes(msg, 16);
    memcpy(msg + 16, s ? s : "", n);
    stream_xor(kj, 32, msg, 16, msg + 16, n);
    char *b64 = malloc(4 * ((16 + n + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) b64, msg, (int) (16 + n));
    jbyteArray r = str_bytes(env, b64);
    free(s); free(msg); free(b64);
    return r;
}

FN(jbyteArray, fileMd5)(JNIEnv *env, jobject thiz, jstring path) {
    char *p = jstr(env, path), hex[33] = "";
    FILE *f = p ? fopen(p, "rb") : NULL;
    free(p);
    if (!f) return str_bytes(env, "");
    unsigned char chunk[65536], md[16];
    size_t r;
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    EVP_DigestInit_ex(c, EVP_md5(), NULL);
    while ((r = fread(chunk, 1, sizeof chunk, f)) > 0) EVP_DigestUpdate(c, chunk, r);
    EVP_DigestFinal_ex(c, md, NULL);
    EVP_MD_CTX_free(c);
    fclose(f);
    to_hex(md, 16, hex);
    return str_bytes(env, hex);
}

FN(jint, getScramblingVersion)(JNIEnv *env, jobject thiz, jstring path) {
    char *p = jstr(env, path);
    buf_t b, meta;
    zip_t z;
    int v = 0;
    if (p && read_file(p, &b)) {
        if (zip_parse(&z, b) && zip_read_named(&z, "dly.txt", &meta)) {
            char *s = kv_get(&meta, "scrambling");
            if (s) v = atoi(s);
            free(s);
            free(meta.p);
        }
        zip_free(&z);
    }
    free(p);
    return v;
}

/* ---------------------------------------------------------------- DRM */

static int write_all(FILE *f, const void *p, size_t n) { return fwrite(p, 1, n, f) == n; }

static void put16(unsigned char *p, uint16_t v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

/* the archive z, less any drm.dat, plus drm.dat = block, into the file out */
static int write_with_drm(const zip_t *z, const buf_t *block, const char *out) {
    FILE *f = fopen(out, "wb");
    if (!f) return 0;
    uint32_t *newoff = calloc(z->n + 1, sizeof(uint32_t)), pos = 0;
    int ok = 1;
    for (int i = 0; i < z->n && ok; i++) {
        if (!strcmp(z->e[i].name, "drm.dat")) continue;
        uint32_t end = z->cdoff;          /* this entry's bytes run to the next local header */
        for (int k = 0; k < z->n; k++)
            if (z->e[k].lho > z->e[i].lho && z->e[k].lho < end) end = z->e[k].lho;
        newoff[i] = pos;
        ok = end > z->e[i].lho && end <= z->b.n && write_all(f, z->b.p + z->e[i].lho, end - z->e[i].lho);
        pos += end - z->e[i].lho;
    }
    uint32_t crc = (uint32_t) crc32(0L, block->p, (uInt) block->n), drmoff = pos;
    unsigned char lh[30] = { 0x50, 0x4b, 0x03, 0x04, 20, 0 }, ch[46] = { 0x50, 0x4b, 0x01, 0x02, 20, 3, 20, 0 };
    put32(lh + 14, crc); put32(lh + 18, (uint32_t) block->n); put32(lh + 22, (uint32_t) block->n); put16(lh + 26, 7);
    ok = ok && write_all(f, lh, 30) && write_all(f, "drm.dat", 7) && write_all(f, block->p, block->n);
    pos += 30 + 7 + (uint32_t) block->n;
    uint32_t cd = pos;
    uint16_t count = 0;
    for (int i = 0; i < z->n && ok; i++) {
        if (!strcmp(z->e[i].name, "drm.dat")) continue;
        unsigned char *rec = malloc(z->e[i].cenlen);
        memcpy(rec, z->e[i].cen, z->e[i].cenlen);
        put32(rec + 42, newoff[i]);
        ok = write_all(f, rec, z->e[i].cenlen);
        free(rec);
        pos += (uint32_t) z->e[i].cenlen;
        count++;
    }
    put32(ch + 16, crc); put32(ch + 20, (uint32_t) block->n); put32(ch + 24, (uint32_t) block->n);
    put16(ch + 28, 7); put32(ch + 42, drmoff);
    ok = ok && write_all(f, ch, 46) && write_all(f, "drm.dat", 7);
    pos += 46 + 7;
    count++;
    unsigned char eocd[22] = { 0x50, 0x4b, 0x05, 0x06 };
    put16(eocd + 8, count); put16(eocd + 10, count); put32(eocd + 12, pos - cd); put32(eocd + 16, cd);
    ok = ok && write_all(f, eocd, 22);
    free(newoff);
    return fclose(f) == 0 && ok;
}

static int move_file(const char *from, const char *to) {
    if (rename(from, to) == 0) return 1;
    buf_t b;                              /* another file system: copy, then remove */
    int ok = 0;
    if (read_file(from, &b)) {
        FILE *f = fopen(to, "wb");
        ok = f && write_all(f, b.p, b.n);
        if (f) ok = fclose(f) == 0 && ok;
        free(b.p);
    }
    remove(from);
    return ok;
}

FN(jboolean, applyDRMblock)(JNIEnv *env, jobject thiz, jstring jpath, jbyteArray jblock, jint format,
                            jobjectArray signatures, jstring jtmp) {
    char *path = jstr(env, jpath), *tmp = jstr(env, jtmp), *tmpfile = NULL;
    buf_t b, meta = { 0 }, block = { 0 };
    zip_t z;
    int ok = 0, zipped = 0;
    unsigned char ck[16];
    if (!path || !jblock) goto out;
    block.n = (size_t) (*env)->GetArrayLength(env, jblock);
    block.p = malloc(block.n + 1);
    (*env)->GetByteArrayRegion(env, jblock, 0, (jsize) block.n, (jbyte *) block.p);
    if (!read_file(path, &b)) goto out;
    zipped = 1;
    if (!zip_parse(&z, b) || !zip_read_named(&z, "dly.txt", &meta)) goto out;
    /* the block must be made for one of the given signatures */
    jsize ns = signatures ? (*env)->GetArrayLength(env, signatures) : 0;
    for (jsize i = 0; i < ns && !ok; i++) {
        char *sgn = jstr(env, (jstring) (*env)->GetObjectArrayElement(env, signatures, i));
        ok = sgn && *sgn && block_key(&meta, &block, sgn, ck);
        free(sgn);
    }
    if (!ok) goto out;
    const char *base = strrchr(path, '/');
    tmpfile = malloc(strlen(tmp ? tmp : ".") + strlen(base ? base : path) + 16);
    sprintf(tmpfile, "%s/%s.drm-tmp", tmp ? tmp : ".", base ? base + 1 : path);
    pthread_mutex_lock(&lock);
    ok = write_with_drm(&z, &block, tmpfile) && move_file(tmpfile, path);
    pthread_mutex_unlock(&lock);
    if (!ok) remove(tmpfile);
out:
    if (zipped) zip_free(&z);
    free(meta.p); free(block.p); free(path); free(tmp); free(tmpfile);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- archives */

FN(jlong, openArchive)(JNIEnv *env, jobject thiz, jstring jpath, jint type) {
    char *path = jstr(env, jpath), sgn[65];
    buf_t b, block;
    int has_sgn = this_device_signature(env, thiz, sgn);
    pthread_mutex_lock(&lock);
    handle_t *h = h_new();
    if (!h) { pthread_mutex_unlock(&lock); free(path); return 0; }
    jlong id = h->id;
    if (!path || !read_file(path, &b)) h->result = DOCOPEN_NOFILE;
    else if (!zip_parse(&h->zip, b) || !zip_read_named(&h->zip, "dly.txt", &h->meta)) h->result = DOCOPEN_CORRUPTED;
    else if (!zip_read_named(&h->zip, "drm.dat", &block)) h->result = DOCOPEN_MUSTUNLOCK;
    else {
        h->result = has_sgn && block_key(&h->meta, &block, sgn, h->ck) ? DOCOPEN_OK : DOCOPEN_USB_ONWRONGKEY;
        free(block.p);
        /* FULL (2): unscramble the PDF now and check it is one */
        if (h->result == DOCOPEN_OK && type == 2 && (!ensure_pdf(h) || h->pdf.n < 5 || memcmp(h->pdf.p, "%PDF-", 5)))
            h->result = DOCOPEN_CORRUPTED;
    }
    pthread_mutex_unlock(&lock);
    free(path);
    return id;
}

FN(jint, openResult)(JNIEnv *env, jobject thiz, jlong id) {
    pthread_mutex_lock(&lock);
    handle_t *h = h_get(id, 0);
    int r = h ? h->result : DOCOPEN_NULLFILE;
    pthread_mutex_unlock(&lock);
    return r;
}

FN(void, closeArchive)(JNIEnv *env, jobject thiz, jlong id) {
    pthread_mutex_lock(&lock);
    handle_t *h = h_get(id, 0);
    if (h) h_free(h);
    pthread_mutex_unlock(&lock);
}

static jbyteArray meta_value(JNIEnv *env, jlong id, const char *key) {
    pthread_mutex_lock(&lock);
    handle_t *h = h_open(id);
    char *v = h ? kv_get(&h->meta, key) : NULL;
    pthread_mutex_unlock(&lock);
    jbyteArray r = str_bytes(env, v);
    free(v);
    return r;
}

static int meta_int(jlong id, const char *key, int def) {
    pthread_mutex_lock(&lock);
    handle_t *h = h_open(id);
    char *v = h ? kv_get(&h->meta, key) : NULL;
    pthread_mutex_unlock(&lock);
    int r = v && *v ? atoi(v) : def;
    free(v);
    return r;
}

FN(jbyteArray, getUid)(JNIEnv *env, jobject thiz, jlong id) { return meta_value(env, id, "uid"); }

FN(jbyteArray, getPassword)(JNIEnv *env, jobject thiz, jlong id) { return meta_value(env, id, "password"); }

FN(jboolean, isUncrypt)(JNIEnv *env, jobject thiz, jlong id) {
    jbyteArray p = meta_value(env, id, "password");
    return (*env)->GetArrayLength(env, p) == 0 ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, getIsLeftToRight)(JNIEnv *env, jobject thiz, jlong id) { return meta_int(id, "ltr", 1) != 0; }

FN(jint, getSummary)(JNIEnv *env, jobject thiz, jlong id) { return meta_int(id, "summary", 1); }

/* entry of an open archive (or nested ZIP) by name; empty when absent */
static jbyteArray entry(JNIEnv *env, handle_t *h, const char *name) {
    buf_t b = { 0 };
    jbyteArray r = h && name && zip_read_named(&h->zip, name, &b) ? bytes(env, b.p, b.n) : bytes(env, "", 0);
    free(b.p);
    return r;
}

FN(jbyteArray, getFile)(JNIEnv *env, jobject thiz, jlong id, jstring jname) {
    char *name = jstr(env, jname);
    pthread_mutex_lock(&lock);
    jbyteArray r = entry(env, h_open(id), name);
    pthread_mutex_unlock(&lock);
    free(name);
    return r;
}

FN(jbyteArray, getThumbNail)(JNIEnv *env, jobject thiz, jlong id, jint page) {
    char jpg[32], png[32];
    sprintf(jpg, "thumbs/%d.jpg", (int) page);
    sprintf(png, "thumbs/%d.png", (int) page);
    pthread_mutex_lock(&lock);
    handle_t *h = h_open(id);
    jbyteArray r = entry(env, h, h && zip_find(&h->zip, jpg) >= 0 ? jpg : png);
    pthread_mutex_unlock(&lock);
    return r;
}

FN(jint, getFileSize)(JNIEnv *env, jobject thiz, jlong id) {
    pthread_mutex_lock(&lock);
    handle_t *h = h_open(id);
    jint n = h && ensure_pdf(h) ? (jint) h->pdf.n : 0;
    pthread_mutex_unlock(&lock);
    return n;
}

FN(jbyteArray, getFileReadBlock)(JNIEnv *env, jobject thiz, jlong id, jint offset, jint size) {
    pthread_mutex_lock(&lock);
    handle_t *h = h_open(id);
    jbyteArray r;
    if (!h || !ensure_pdf(h) || offset < 0 || size < 0 || (size_t) offset >= h->pdf.n) r = bytes(env, "", 0);
    else r = bytes(env, h->pdf.p + offset, (size_t) size < h->pdf.n - offset ? (size_t) size : h->pdf.n - offset);
    pthread_mutex_unlock(&lock);
    return r;
}

/* ---------------------------------------------------------------- nested ZIP (xmlcontentv3.dat) */

FN(jlong, getZipSubFile)(JNIEnv *env, jobject thiz, jlong id, jstring jname) {
    char *name = jstr(env, jname);
    buf_t b;
    jlong r = 0;
    pthread_mutex_lock(&lock);
    handle_t *h = h_open(id), *s;
    if (h && name && zip_read_named(&h->zip, name, &b)) {
        if ((s = h_new()) != NULL) {
            s->sub = 1;
            if (zip_parse(&s->zip, b)) r = s->id;
            else h_free(s);
        } else free(b.p);
    }
    pthread_mutex_unlock(&lock);
    free(name);
    return r;
}

FN(jint, zipSubFileOpen)(JNIEnv *env, jobject thiz, jlong sub) {
    pthread_mutex_lock(&lock);
    int r = h_get(sub, 1) ? 0 : -1;
    pthread_mutex_unlock(&lock);
    return r;
}

FN(jint, zipSubFileGetFileIndex)(JNIEnv *env, jobject thiz, jlong sub, jstring jpath) {
    char *path = jstr(env, jpath);
    pthread_mutex_lock(&lock);
    handle_t *s = h_get(sub, 1);
    int r = s && path ? zip_find(&s->zip, path) : -1;
    pthread_mutex_unlock(&lock);
    free(path);
    return r;
}

FN(jbyteArray, zipSubFileReadFile)(JNIEnv *env, jobject thiz, jlong sub, jint index) {
    buf_t b = { 0 };
    pthread_mutex_lock(&lock);
    handle_t *s = h_get(sub, 1);
    int ok = s && index >= 0 && index < s->zip.n && zip_read(&s->zip, index, &b);
    pthread_mutex_unlock(&lock);
    jbyteArray r = ok ? bytes(env, b.p, b.n) : bytes(env, "", 0);
    free(b.p);
    return r;
}

FN(jint, releaseSubFile)(JNIEnv *env, jobject thiz, jlong sub) {
    pthread_mutex_lock(&lock);
    handle_t *s = h_get(sub, 1);
    if (s) h_free(s);
    pthread_mutex_unlock(&lock);
    return s ? 0 : -1;
}
