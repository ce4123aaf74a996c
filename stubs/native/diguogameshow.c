/*
 * Stand-in for the native library libdiguogameshow (not in the checkout, can't be had).
 * A small working replacement written against JNI: it keeps each call's state and calls the Java
 * on* methods back with results computed from the input (the IP lookup answers with the locale's
 * country). It writes no network traffic and installs no handler for the signals the JVM owns
 * (SIGSEGV, SIGQUIT...); crash and SIGQUIT records are files.
 * Covers the natives of BaseLink, NativeCrashMonitor, AnrManager, CloudClient, FGBannerShower,
 * MeltenoGameShow and MeltenoSta.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>
#include <signal.h>
#include <fcntl.h>
#include <stdint.h>
#include <sys/syscall.h>

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* ---- small string helpers ---- */

typedef struct { char *s; size_t n, cap; } buf_t;

static void buf_add(buf_t *b, const char *t) {
    size_t l = strlen(t);
    if (b->n + l + 1 > b->cap) {
        b->cap = (b->n + l + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, t, l + 1);
    b->n += l;
}

static void buf_json_str(buf_t *b, const char *t) {
    char c[8];
    buf_add(b, "\"");
    for (; t && *t; t++) {
        unsigned char ch = (unsigned char) *t;
        if (ch == '"' || ch == '\\') { c[0] = '\\'; c[1] = ch; c[2] = 0; }
        else if (ch == '\n') strcpy(c, "\\n");
        else if (ch == '\r') strcpy(c, "\\r");
        else if (ch == '\t') strcpy(c, "\\t");
        else if (ch < 0x20) snprintf(c, sizeof c, "\\u%04x", ch);
        else { c[0] = ch; c[1] = 0; }
        buf_add(b, c);
    }
    buf_add(b, "\"");
}

/* key:"value", key:number pairs into a JSON object under construction */
static void json_kv(buf_t *b, const char *k, const char *v) {
    buf_add(b, b->n > 1 ? "," : "");
    buf_json_str(b, k);
    buf_add(b, ":");
    buf_json_str(b, v ? v : "");
}

static void json_kn(buf_t *b, const char *k, long long v) {
    char num[32];
    snprintf(num, sizeof num, "%lld", v);
    buf_add(b, b->n > 1 ? "," : "");
    buf_json_str(b, k);
    buf_add(b, ":");
    buf_add(b, num);
}

static char *dup_jstr(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void set_str(char **dst, char *v) {
    free(*dst);
    *dst = v;
}

static char *read_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *r = malloc(n + 1);
    size_t got = fread(r, 1, n, f);
    r[got] = 0;
    fclose(f);
    return r;
}

static int write_file(const char *path, const char *data) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    fputs(data, f);
    fclose(f);
    return 1;
}

/* FNV-1a, used to derive ids from their input */
static unsigned long long fnv(const char *s) {
    unsigned long long h = 1469598103934665603ULL;
    for (; *s; s++) { h ^= (unsigned char) *s; h *= 1099511628211ULL; }
    return h;
}

static void call_static(JNIEnv *env, const char *cls, const char *name, const char *sig, ...);

/* ======================= MeltenoGameShow / MeltenoSta ======================= */

static char *g_files_dir;      /* the app's files dir, from MeltenoGameShow.setContext */
static char *g_device_id;
static char *g_pending;        /* pending key/values (token, network...) for the next upload */
static char *g_push_token;
static int g_interstitial_cached, g_interstitial_enabled = 1;

static JNIEnv *attach(int *attached);
static jclass g_sta_class;     /* MeltenoSta, looked up on a Java thread (the app's class loader) */

/* The IP lookup, answered with no network: this machine's address and the device locale's country. */
static void *ip_lookup(void *country) {
    int attached;
    JNIEnv *env = attach(&attached);
    jmethodID m = (*env)->GetStaticMethodID(env, g_sta_class, "onIP", "(Ljava/lang/String;Ljava/lang/String;Z)V");
    jstring ip = (*env)->NewStringUTF(env, "127.0.0.1"), cc = (*env)->NewStringUTF(env, country);
    if (m) (*env)->CallStaticVoidMethod(env, g_sta_class, m, ip, cc, JNI_FALSE);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, ip);
    (*env)->DeleteLocalRef(env, cc);
    if (attached) (*g_vm)->DetachCurrentThread(g_vm);
    free(country);
    return NULL;
}

static char *locale_country(JNIEnv *env) {
    jclass k = (*env)->FindClass(env, "java/util/Locale");
    jobject loc = (*env)->CallStaticObjectMethod(env, k, (*env)->GetStaticMethodID(env, k, "getDefault", "()Ljava/util/Locale;"));
    jstring cc = (*env)->CallObjectMethod(env, loc, (*env)->GetMethodID(env, k, "getCountry", "()Ljava/lang/String;"));
    char *r = dup_jstr(env, cc);
    (*env)->DeleteLocalRef(env, cc);
    (*env)->DeleteLocalRef(env, loc);
    (*env)->DeleteLocalRef(env, k);
    return r;
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_MeltenoGameShow_nativeSetContext(
        JNIEnv *env, jclass c, jstring filesDir, jstring deviceId) {
    char *dir = dup_jstr(env, filesDir);
    pthread_mutex_lock(&g_lock);
    /* a new app's files dir starts the library: the IP lookup is answered once, on its own thread */
    int fresh = !g_files_dir || strcmp(g_files_dir, dir) != 0;
    set_str(&g_files_dir, dir);
    set_str(&g_device_id, dup_jstr(env, deviceId));
    pthread_mutex_unlock(&g_lock);
    if (!fresh) return;
    if (!g_sta_class) {
        jclass k = (*env)->FindClass(env, "com/lanvavo/diguogameshow/MeltenoSta");
        if (!k) { (*env)->ExceptionClear(env); return; }
        g_sta_class = (*env)->NewGlobalRef(env, k);
        (*env)->DeleteLocalRef(env, k);
    }
    char *country = locale_country(env);
    if (!*country) { free(country); return; }   /* no country: the lookup finds nothing */
    pthread_t t;
    pthread_create(&t, NULL, ip_lookup, country);
    pthread_detach(t);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_MeltenoGameShow_pending(
        JNIEnv *env, jclass c, jstring key, jstring value) {
    char *k = dup_jstr(env, key), *v = dup_jstr(env, value);
    pthread_mutex_lock(&g_lock);
    /* entries are kept one per line as "key\tvalue"; a key given again replaces its value */
    buf_t lines = {0};
    buf_add(&lines, "");
    if (g_pending) {
        char *save, *copy = strdup(g_pending);
        for (char *line = strtok_r(copy, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
            char *tab = strchr(line, '\t');
            if (!tab || (size_t)(tab - line) != strlen(k) || strncmp(line, k, strlen(k)) != 0) {
                buf_add(&lines, line);
                buf_add(&lines, "\n");
            }
        }
        free(copy);
    }
    buf_add(&lines, k);
    buf_add(&lines, "\t");
    buf_add(&lines, v);
    buf_add(&lines, "\n");
    set_str(&g_pending, lines.s);
    pthread_mutex_unlock(&g_lock);
    free(k);
    free(v);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_MeltenoGameShow_cacheInterstitial(JNIEnv *env, jclass c) {
    g_interstitial_cached = g_interstitial_enabled;
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_MeltenoGameShow_setInterstitialEnable(
        JNIEnv *env, jclass c, jboolean enable) {
    g_interstitial_enabled = enable;
    if (!enable) g_interstitial_cached = 0;
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_MeltenoSta_uploadRemotePushToken(
        JNIEnv *env, jclass c, jstring token) {
    pthread_mutex_lock(&g_lock);
    set_str(&g_push_token, dup_jstr(env, token));
    pthread_mutex_unlock(&g_lock);
    /* the token is kept with the pending values, for the library's next upload */
    Java_com_lanvavo_diguogameshow_MeltenoGameShow_pending(env, c, (*env)->NewStringUTF(env, "push_token"), token);
}

/* FGBannerShower.onClick: the banner click goes to the game as stickeeDidClick with the item. */
JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_FGBannerShower_onClick(
        JNIEnv *env, jclass c, jstring pkg, jstring img, jstring store, jint tag, jstring name, jstring btn) {
    char *p = dup_jstr(env, pkg), *i = dup_jstr(env, img), *s = dup_jstr(env, store);
    char *n = dup_jstr(env, name), *b2 = dup_jstr(env, btn);
    buf_t b = {0};
    buf_add(&b, "{");
    json_kv(&b, "package", p);
    json_kv(&b, "image_url", i);
    json_kv(&b, "store_url", s);
    json_kn(&b, "c_tag", tag);
    json_kv(&b, "name", n);
    json_kv(&b, "button", b2);
    buf_add(&b, "}");
    jstring js = (*env)->NewStringUTF(env, b.s);
    call_static(env, "com/lanvavo/diguogameshow/MeltenoGameShowResponder", "stickeeDidClick",
                "(Ljava/lang/String;)V", js);
    free(p); free(i); free(s); free(n); free(b2); free(b.s);
}

static void call_static(JNIEnv *env, const char *cls, const char *name, const char *sig, ...) {
    jclass k = (*env)->FindClass(env, cls);
    if (!k) { (*env)->ExceptionClear(env); return; }
    jmethodID m = (*env)->GetStaticMethodID(env, k, name, sig);
    if (!m) { (*env)->ExceptionClear(env); return; }
    va_list ap;
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, k, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, k);
}

/* ======================= BaseLink sessions ======================= */

static void start_session(JNIEnv *env);

static jobject g_delegate;
static jmethodID m_will_start, m_start, m_pause, m_heartbeat;
static int g_session_interval = 1200, g_heartbeat_interval = 180;
static double g_update_interval = 30.0;
static int g_debug;
static char g_session_id[40];
static int g_state;                   /* 0 none, 1 active, 2 background */
static long long g_start_ms, g_active_ms, g_resumed_ms, g_background_ms, g_beat_ms;
static long long g_last_duration, g_last_activity;
static char *g_session_file;
static pthread_t g_beat_thread;
static int g_beat_running;
static int g_http_mock;
static char *g_http_mock_config;
static buf_t g_http_log;

static void mock_log(const char *event, const char *id, long long value) {
    if (!g_http_mock) return;
    char line[160];
    snprintf(line, sizeof line, "%lld %s session=%s value=%lld\n", now_ms(), event, id, value);
    buf_add(&g_http_log, line);
}

static long long session_length_locked(long long now) {
    if (g_state == 1) return g_active_ms + (now - g_resumed_ms);
    return g_active_ms;
}

static void save_last_session_locked(void) {
    if (!g_session_file) return;
    char data[64];
    snprintf(data, sizeof data, "%lld %lld", g_last_duration, g_last_activity);
    write_file(g_session_file, data);
}

static JNIEnv *attach(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
        *attached = 1;
    }
    return env;
}

static void *beat_loop(void *arg) {
    int attached;
    JNIEnv *env = attach(&attached);
    while (1) {
        usleep(100 * 1000);
        pthread_mutex_lock(&g_lock);
        if (!g_beat_running) { pthread_mutex_unlock(&g_lock); break; }
        long long now = now_ms();
        jobject d = NULL;
        char id[40];
        long long interval = (long long) g_heartbeat_interval * 1000, length = 0;
        if (g_state == 1 && g_delegate && now - g_beat_ms >= interval) {
            g_beat_ms = now;
            g_last_activity = now;
            length = session_length_locked(now);
            strcpy(id, g_session_id);
            d = (*env)->NewLocalRef(env, g_delegate);
            mock_log("heartbeat", id, length);
        }
        pthread_mutex_unlock(&g_lock);
        if (d) {
            jstring js = (*env)->NewStringUTF(env, id);
            (*env)->CallVoidMethod(env, d, m_heartbeat, js, (jlong) interval, (jlong) length);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            (*env)->DeleteLocalRef(env, js);
            (*env)->DeleteLocalRef(env, d);
        }
    }
    if (attached) (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void ensure_beat_thread(void) {
    if (!g_beat_running) {
        g_beat_running = 1;
        pthread_create(&g_beat_thread, NULL, beat_loop, NULL);
        pthread_detach(g_beat_thread);
    }
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_nativeInitialize(JNIEnv *env, jclass c, jobject context) {
    jclass ctx = (*env)->GetObjectClass(env, context);
    jobject dir = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctx, "getFilesDir", "()Ljava/io/File;"));
    jclass file = (*env)->FindClass(env, "java/io/File");
    jstring path = (*env)->CallObjectMethod(env, dir,
            (*env)->GetMethodID(env, file, "getAbsolutePath", "()Ljava/lang/String;"));
    char *p = dup_jstr(env, path);
    pthread_mutex_lock(&g_lock);
    buf_t b = {0};
    buf_add(&b, p);
    buf_add(&b, "/baselink_session");
    set_str(&g_session_file, b.s);
    char *saved = read_file(g_session_file);
    if (saved) {
        sscanf(saved, "%lld %lld", &g_last_duration, &g_last_activity);
        free(saved);
    }
    pthread_mutex_unlock(&g_lock);
    free(p);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_nativeSetDebugMode(JNIEnv *env, jclass c, jboolean on) {
    g_debug = on;
}

static jobject get_field_value(JNIEnv *env, jobject o, const char *name, const char *sig, jvalue *out) {
    jclass k = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, k, name, sig);
    if (!f) { (*env)->ExceptionClear(env); return NULL; }
    if (sig[0] == 'I') out->i = (*env)->GetIntField(env, o, f);
    else if (sig[0] == 'D') out->d = (*env)->GetDoubleField(env, o, f);
    else if (sig[0] == 'J') out->j = (*env)->GetLongField(env, o, f);
    return o;
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_configure(JNIEnv *env, jclass c, jobject config) {
    if (config == NULL) return;
    jvalue v;
    pthread_mutex_lock(&g_lock);
    if (get_field_value(env, config, "sessionInterval", "I", &v) && v.i > 0) g_session_interval = v.i;
    if (get_field_value(env, config, "heartbeatInterval", "I", &v) && v.i > 0) g_heartbeat_interval = v.i;
    if (get_field_value(env, config, "updateInterval", "D", &v) && v.d > 0) g_update_interval = v.d;
    int first = g_state == 0 && g_delegate != NULL;
    pthread_mutex_unlock(&g_lock);
    /* configure is the last step of the set-up: the first session starts here */
    if (first) start_session(env);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_setDelegate(JNIEnv *env, jclass c, jobject delegate) {
    pthread_mutex_lock(&g_lock);
    if (g_delegate) (*env)->DeleteGlobalRef(env, g_delegate);
    g_delegate = delegate ? (*env)->NewGlobalRef(env, delegate) : NULL;
    if (delegate) {
        jclass k = (*env)->GetObjectClass(env, delegate);
        m_will_start = (*env)->GetMethodID(env, k, "onSessionWillStart", "(Ljava/lang/String;)V");
        m_start = (*env)->GetMethodID(env, k, "onSessionStart", "(Ljava/lang/String;JJ)V");
        m_pause = (*env)->GetMethodID(env, k, "onSessionPause", "(Ljava/lang/String;J)V");
        m_heartbeat = (*env)->GetMethodID(env, k, "onHeartbeat", "(Ljava/lang/String;JJ)V");
    }
    pthread_mutex_unlock(&g_lock);
}

/* Ends the current session: its length becomes the "last session" that the next start reports. */
static void end_session(JNIEnv *env) {
    pthread_mutex_lock(&g_lock);
    if (g_state == 0) { pthread_mutex_unlock(&g_lock); return; }
    long long now = now_ms();
    long long length = session_length_locked(now);
    char id[40];
    strcpy(id, g_session_id);
    g_last_duration = length;
    g_last_activity = g_state == 2 ? g_background_ms : now;
    save_last_session_locked();
    g_state = 0;
    g_session_id[0] = 0;
    mock_log("session_end", id, length);
    jobject d = g_delegate ? (*env)->NewLocalRef(env, g_delegate) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (d) {
        jstring js = (*env)->NewStringUTF(env, id);
        (*env)->CallVoidMethod(env, d, m_pause, js, (jlong) length);
        (*env)->DeleteLocalRef(env, d);
    }
}

static void start_session(JNIEnv *env) {
    end_session(env);
    pthread_mutex_lock(&g_lock);
    long long now = now_ms();
    static unsigned int counter;
    char seed[96];
    snprintf(seed, sizeof seed, "%lld-%d-%u", now, getpid(), ++counter);
    unsigned long long h1 = fnv(seed), h2 = fnv(g_device_id ? g_device_id : "") ^ h1 * 31;
    snprintf(g_session_id, sizeof g_session_id, "%08llx-%04llx-4%03llx-a%03llx-%012llx",
             h1 >> 32, (h1 >> 16) & 0xffff, h1 & 0xfff, (h2 >> 52) & 0xfff, h2 & 0xffffffffffffULL);
    g_state = 1;
    g_start_ms = g_resumed_ms = g_beat_ms = now;
    g_active_ms = 0;
    char id[40];
    strcpy(id, g_session_id);
    long long last_duration = g_last_duration, last_activity = g_last_activity;
    mock_log("session_start", id, last_duration);
    jobject d = g_delegate ? (*env)->NewLocalRef(env, g_delegate) : NULL;
    ensure_beat_thread();
    pthread_mutex_unlock(&g_lock);
    if (d) {
        jstring js = (*env)->NewStringUTF(env, id);
        (*env)->CallVoidMethod(env, d, m_will_start, js);
        if (!(*env)->ExceptionCheck(env))
            (*env)->CallVoidMethod(env, d, m_start, js, (jlong) last_duration, (jlong) last_activity);
        (*env)->DeleteLocalRef(env, d);
    }
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_startNewSession(JNIEnv *env, jclass c) {
    start_session(env);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_endCurrentSession(JNIEnv *env, jclass c) {
    end_session(env);
}

static void go_background(JNIEnv *env) {
    pthread_mutex_lock(&g_lock);
    if (g_state != 1) { pthread_mutex_unlock(&g_lock); return; }
    long long now = now_ms();
    g_active_ms = session_length_locked(now);
    g_background_ms = now;
    g_state = 2;
    pthread_mutex_unlock(&g_lock);
}

/* Back in front within the session interval resumes the session; after it, a new one starts. */
static void go_foreground(JNIEnv *env) {
    pthread_mutex_lock(&g_lock);
    int state = g_state;
    long long now = now_ms();
    int expired = state == 2 && now - g_background_ms > (long long) g_session_interval * 1000;
    if (state == 2 && !expired) {
        g_state = 1;
        g_resumed_ms = now;
    }
    pthread_mutex_unlock(&g_lock);
    if (state == 0 || expired) start_session(env);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_onEnterForeground(JNIEnv *env, jclass c) { go_foreground(env); }
JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_onEnterBackground(JNIEnv *env, jclass c) { go_background(env); }
JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_onGamePause(JNIEnv *env, jclass c) { go_background(env); }
JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_onGameResume(JNIEnv *env, jclass c) { go_foreground(env); }

JNIEXPORT jstring JNICALL Java_com_melteno_baselink_BaseLink_getSessionId(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_lock);
    jstring r = (*env)->NewStringUTF(env, g_session_id);
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jint JNICALL Java_com_melteno_baselink_BaseLink_getSessionState(JNIEnv *env, jclass c) { return g_state; }

JNIEXPORT jlong JNICALL Java_com_melteno_baselink_BaseLink_getSessionDuration(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_lock);
    long long r = g_state ? session_length_locked(now_ms()) : 0;
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_melteno_baselink_BaseLink_getCurrentSessionInfo(JNIEnv *env, jclass c) {
    jclass k = (*env)->FindClass(env, "com/melteno/baselink/session/SessionInfo");
    if (!k) return NULL;
    jobject o = (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "()V"));
    pthread_mutex_lock(&g_lock);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, k, "sessionId", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, g_session_id));
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, k, "startTime", "J"), g_state ? g_start_ms : 0);
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, k, "duration", "J"),
                         g_state ? session_length_locked(now_ms()) : 0);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, k, "state", "I"), g_state);
    pthread_mutex_unlock(&g_lock);
    return o;
}

JNIEXPORT jstring JNICALL Java_com_melteno_baselink_BaseLink_getVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "1.0.0-standin");
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_setHttpMockMode(JNIEnv *env, jclass c, jboolean on) { g_http_mock = on; }
JNIEXPORT jboolean JNICALL Java_com_melteno_baselink_BaseLink_isHttpMockMode(JNIEnv *env, jclass c) { return g_http_mock; }

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_setHttpMockConfig(JNIEnv *env, jclass c,
        jboolean success, jint code, jint failureType, jstring response, jint timeoutSec, jboolean persistent) {
    char *r = dup_jstr(env, response);
    buf_t b = {0};
    buf_add(&b, "{");
    json_kn(&b, "success", success);
    json_kn(&b, "httpCode", code);
    json_kn(&b, "failureType", failureType);
    json_kv(&b, "response", r);
    json_kn(&b, "timeoutSec", timeoutSec);
    json_kn(&b, "persistent", persistent);
    buf_add(&b, "}");
    pthread_mutex_lock(&g_lock);
    set_str(&g_http_mock_config, b.s);
    pthread_mutex_unlock(&g_lock);
    free(r);
}

JNIEXPORT jstring JNICALL Java_com_melteno_baselink_BaseLink_getHttpMockLog(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_lock);
    jstring r = (*env)->NewStringUTF(env, g_http_log.s ? g_http_log.s : "");
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_BaseLink_clearHttpMockLog(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_lock);
    free(g_http_log.s);
    memset(&g_http_log, 0, sizeof g_http_log);
    pthread_mutex_unlock(&g_lock);
}

/* ======================= NativeCrashMonitor ======================= */
/* The JVM owns SIGSEGV/SIGBUS/SIGFPE/SIGILL, so only SIGABRT (a native abort) is caught: the handler
 * writes the record file that the next start reads, then lets the signal end the process. */

static char *g_crash_path;
static struct sigaction g_old_abrt;

static void on_abort(int sig, siginfo_t *info, void *uc) {
    if (g_crash_path) {
        char rec[320];
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        int n = snprintf(rec, sizeof rec,
                "{\"signal_name\":\"SIGABRT\",\"signal_number\":%d,\"signal_code\":%d,\"fault_address\":%lld,"
                "\"timestamp_ms\":%lld,\"process_id\":%d,\"thread_id\":%ld}",
                sig, info ? info->si_code : 0, info ? (long long) (intptr_t) info->si_addr : 0LL,
                (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000, getpid(), (long) syscall(SYS_gettid));
        int fd = open(g_crash_path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
        if (fd >= 0) {
            if (write(fd, rec, n) < 0) { /* nothing more can be done here */ }
            close(fd);
        }
    }
    sigaction(SIGABRT, &g_old_abrt, NULL);
    raise(sig);
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_monitor_NativeCrashMonitor_nativeInstall(JNIEnv *env, jclass c, jstring path) {
    pthread_mutex_lock(&g_lock);
    set_str(&g_crash_path, dup_jstr(env, path));
    pthread_mutex_unlock(&g_lock);
    struct sigaction sa;
    memset(&sa, 0, sizeof sa);
    sa.sa_sigaction = on_abort;
    sa.sa_flags = SA_SIGINFO | SA_ONSTACK;
    sigemptyset(&sa.sa_mask);
    sigaction(SIGABRT, &sa, &g_old_abrt);
}

JNIEXPORT jstring JNICALL Java_com_melteno_baselink_monitor_NativeCrashMonitor_nativeReadPendingRecord(JNIEnv *env, jclass c) {
    char *data = g_crash_path ? read_file(g_crash_path) : NULL;
    jstring r = (*env)->NewStringUTF(env, data ? data : "");
    free(data);
    return r;
}

JNIEXPORT void JNICALL Java_com_melteno_baselink_monitor_NativeCrashMonitor_nativeClearPendingRecord(JNIEnv *env, jclass c) {
    if (g_crash_path) unlink(g_crash_path);
}

/* ======================= AnrManager (SIGQUIT source) ======================= */

static jobject g_anr_listener;
static int g_anr_running;
static char *g_anr_dir;

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeInitialize(
        JNIEnv *env, jclass c, jobject config, jobject listener) {
    pthread_mutex_lock(&g_lock);
    if (g_anr_listener) (*env)->DeleteGlobalRef(env, g_anr_listener);
    g_anr_listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeStart(JNIEnv *env, jclass c) { g_anr_running = 1; }
JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeStop(JNIEnv *env, jclass c) { g_anr_running = 0; }
JNIEXPORT jboolean JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeIsRunning(JNIEnv *env, jclass c) { return g_anr_running; }

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeSetFileStorageDir(JNIEnv *env, jclass c, jstring dir) {
    pthread_mutex_lock(&g_lock);
    set_str(&g_anr_dir, dup_jstr(env, dir));
    pthread_mutex_unlock(&g_lock);
}

/* A simulated SIGQUIT: writes the record file and hands an AnrData to the listener. */
JNIEXPORT jstring JNICALL Java_com_lanvavo_diguogameshow_anr_AnrManager_nativeTestSigquit(JNIEnv *env, jclass mgr) {
    if (!g_anr_running || !g_anr_listener)
        return (*env)->NewStringUTF(env, "SIGQUIT monitor not running");
    long long ts = now_ms();
    int pid = getpid();
    jint api = (*env)->CallStaticIntMethod(env, mgr, (*env)->GetStaticMethodID(env, mgr, "getApiLevel", "()I"));
    jstring jpkg = (*env)->CallStaticObjectMethod(env, mgr,
            (*env)->GetStaticMethodID(env, mgr, "getPackageName", "()Ljava/lang/String;"));
    char *pkg = dup_jstr(env, jpkg);
    char event_id[64], stack[] = "\"main\" tid=1 Runnable\n  (SIGQUIT test)", reason[] = "SIGQUIT";
    snprintf(event_id, sizeof event_id, "sigquit_%lld_%d", ts, pid);
    char path[1024] = "";
    if (g_anr_dir) {
        buf_t b = {0};
        buf_add(&b, "{");
        json_kv(&b, "eventId", event_id);
        json_kn(&b, "timestamp", ts);
        json_kn(&b, "pid", pid);
        json_kn(&b, "mainThreadId", pid);
        json_kv(&b, "mainThreadName", "main");
        json_kv(&b, "stackTrace", stack);
        json_kv(&b, "anrReason", reason);
        json_kn(&b, "duration", 0);
        json_kv(&b, "packageName", pkg);
        json_kn(&b, "apiLevel", api);
        json_kn(&b, "threadCount", 1);
        buf_add(&b, "}");
        snprintf(path, sizeof path, "%s/sigquit_%lld.json", g_anr_dir, ts);
        mkdir(g_anr_dir, 0700);
        write_file(path, b.s);
        free(b.s);
    }
    jclass dk = (*env)->FindClass(env, "com/lanvavo/diguogameshow/anr/AnrData");
    jclass tk = (*env)->FindClass(env, "com/lanvavo/diguogameshow/anr/AnrType");
    jobject data = (*env)->NewObject(env, dk, (*env)->GetMethodID(env, dk, "<init>", "()V"));
    jobject type = (*env)->GetStaticObjectField(env, tk,
            (*env)->GetStaticFieldID(env, tk, "SIGQUIT", "Lcom/lanvavo/diguogameshow/anr/AnrType;"));
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, dk, "type", "Lcom/lanvavo/diguogameshow/anr/AnrType;"), type);
    (*env)->SetLongField(env, data, (*env)->GetFieldID(env, dk, "timestamp", "J"), ts);
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, dk, "eventId", "Ljava/lang/String;"), (*env)->NewStringUTF(env, event_id));
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, dk, "stackTrace", "Ljava/lang/String;"), (*env)->NewStringUTF(env, stack));
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, dk, "anrReason", "Ljava/lang/String;"), (*env)->NewStringUTF(env, reason));
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, dk, "packageName", "Ljava/lang/String;"), jpkg);
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, dk, "pid", "I"), pid);
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, dk, "apiLevel", "I"), api);
    (*env)->SetBooleanField(env, data, (*env)->GetFieldID(env, dk, "isPerceivable", "Z"), JNI_TRUE);
    jclass lk = (*env)->GetObjectClass(env, g_anr_listener);
    (*env)->CallVoidMethod(env, g_anr_listener,
            (*env)->GetMethodID(env, lk, "onAnrDetected", "(Lcom/lanvavo/diguogameshow/anr/AnrData;)V"), data);
    char result[1200];
    snprintf(result, sizeof result, "SIGQUIT simulated: eventId=%s file=%s", event_id, path);
    free(pkg);
    return (*env)->NewStringUTF(env, result);
}

/* ======================= CloudClient ======================= */
/* Users and saves are files under <files dir>/diguo_cloud; no server is reached. */

static int g_game_id;
static char *g_stream_url, *g_info_url, *g_app_id, *g_app_key, *g_cfg_url, *g_channel;
static int g_connect_timeout = 10, g_write_timeout = 10, g_cloud_debug;
static char g_user[40];          /* logged-in user id, "" when none */

static void cloud_path(char *out, size_t n, const char *name) {
    snprintf(out, n, "%s/diguo_cloud", g_files_dir ? g_files_dir : ".");
    mkdir(out, 0700);
    size_t l = strlen(out);
    snprintf(out + l, n - l, "/%s", name);
}

static void cloud_result(JNIEnv *env, const char *method, int ok, buf_t *b) {
    buf_add(b, "}");
    jstring js = (*env)->NewStringUTF(env, b->s);
    call_static(env, "com/lanvavo/diguogameshow/CloudClient", method, "(ZLjava/lang/String;)V", (jboolean) ok, js);
    free(b->s);
}

static int user_known(const char *user) {
    char path[1024], *list;
    cloud_path(path, sizeof path, "users");
    list = read_file(path);
    int found = 0;
    if (list) {
        char *save;
        for (char *l = strtok_r(list, "\n", &save); l; l = strtok_r(NULL, "\n", &save))
            if (strcmp(l, user) == 0) found = 1;
        free(list);
    }
    return found;
}

static void add_user(const char *user) {
    if (user_known(user)) return;
    char path[1024];
    cloud_path(path, sizeof path, "users");
    FILE *f = fopen(path, "ab");
    if (f) { fprintf(f, "%s\n", user); fclose(f); }
}

static void remove_user(const char *user) {
    char path[1024], *list;
    cloud_path(path, sizeof path, "users");
    list = read_file(path);
    if (!list) return;
    buf_t b = {0};
    buf_add(&b, "");
    char *save;
    for (char *l = strtok_r(list, "\n", &save); l; l = strtok_r(NULL, "\n", &save))
        if (strcmp(l, user) != 0) { buf_add(&b, l); buf_add(&b, "\n"); }
    write_file(path, b.s);
    free(b.s);
    free(list);
}

static void user_file(char *out, size_t n, const char *prefix, const char *user) {
    char name[96];
    snprintf(name, sizeof name, "%s_%s", prefix, user);
    cloud_path(out, n, name);
}

static void make_user(char *out, const char *prefix, const char *seed) {
    char s[512];
    snprintf(s, sizeof s, "%d:%s", g_game_id, seed);
    snprintf(out, 40, "%s%016llx", prefix, fnv(s));
}

static void login_result(JNIEnv *env, const char *method, const char *user, int is_new, const char *extra_k, const char *extra_v) {
    char token[40], seed[128];
    snprintf(seed, sizeof seed, "%s:%lld", user, now_ms());
    snprintf(token, sizeof token, "%016llx", fnv(seed));
    buf_t b = {0};
    buf_add(&b, "{");
    json_kv(&b, "userId", user);
    json_kv(&b, "deviceId", g_device_id);
    json_kv(&b, "token", token);
    json_kn(&b, "isNew", is_new);
    json_kn(&b, "gameId", g_game_id);
    if (extra_k) json_kv(&b, extra_k, extra_v);
    cloud_result(env, method, 1, &b);
}

static void device_login(JNIEnv *env, int type) {
    pthread_mutex_lock(&g_lock);
    char user[40];
    make_user(user, "d", g_device_id ? g_device_id : "");
    int is_new = !user_known(user);
    add_user(user);
    strcpy(g_user, user);
    pthread_mutex_unlock(&g_lock);
    char t[16];
    snprintf(t, sizeof t, "%d", type);
    login_result(env, "onDeviceLogin", user, is_new, "type", t);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_init(JNIEnv *env, jclass c, jint gameId,
        jstring stream, jstring info, jstring appId, jstring appKey) {
    pthread_mutex_lock(&g_lock);
    g_game_id = gameId;
    set_str(&g_stream_url, dup_jstr(env, stream));
    set_str(&g_info_url, dup_jstr(env, info));
    set_str(&g_app_id, dup_jstr(env, appId));
    set_str(&g_app_key, dup_jstr(env, appKey));
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_lanvavo_diguogameshow_CloudClient_getGameId(JNIEnv *env, jclass c) { return g_game_id; }
JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_deviceLogin__(JNIEnv *env, jclass c) { device_login(env, 0); }
JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_deviceLogin__I(JNIEnv *env, jclass c, jint type) { device_login(env, type); }

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_facebookLogin(JNIEnv *env, jclass c,
        jstring fbUser, jstring token, jboolean syncCloud) {
    char *fb = dup_jstr(env, fbUser), *tk = dup_jstr(env, token);
    if (!*fb || !*tk) {
        buf_t b = {0};
        buf_add(&b, "{");
        json_kv(&b, "error", "empty facebook user or token");
        cloud_result(env, "onFacebookLogin", 0, &b);
    } else {
        pthread_mutex_lock(&g_lock);
        char user[40], path[1024];
        make_user(user, "f", fb);
        int is_new = !user_known(user);
        add_user(user);
        /* with syncCloud the device user's save moves to the Facebook user */
        if (syncCloud && g_user[0] && strcmp(g_user, user) != 0) {
            char from[1024], *data;
            user_file(from, sizeof from, "save", g_user);
            user_file(path, sizeof path, "save", user);
            if ((data = read_file(from)) != NULL) { write_file(path, data); free(data); }
        }
        user_file(path, sizeof path, "fb", user);
        write_file(path, fb);
        strcpy(g_user, user);
        pthread_mutex_unlock(&g_lock);
        login_result(env, "onFacebookLogin", user, is_new, "facebookId", fb);
    }
    free(fb);
    free(tk);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_refreshToken(JNIEnv *env, jclass c) {
    if (!g_user[0]) {
        buf_t b = {0};
        buf_add(&b, "{");
        json_kv(&b, "error", "not logged in");
        cloud_result(env, "onDeviceLogin", 0, &b);
        return;
    }
    login_result(env, "onDeviceLogin", g_user, 0, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_setConfig(JNIEnv *env, jclass c, jstring url, jstring channel) {
    pthread_mutex_lock(&g_lock);
    set_str(&g_cfg_url, dup_jstr(env, url));
    set_str(&g_channel, dup_jstr(env, channel));
    pthread_mutex_unlock(&g_lock);
}

/* Starts the reply; returns 0 (and sends the failure) when no user is logged in. */
static int begin_user_reply(JNIEnv *env, const char *method, buf_t *b) {
    buf_add(b, "{");
    if (!g_user[0]) {
        json_kv(b, "error", "not logged in");
        cloud_result(env, method, 0, b);
        return 0;
    }
    json_kv(b, "userId", g_user);
    return 1;
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_getCloudBindInfo(JNIEnv *env, jclass c) {
    buf_t b = {0};
    if (!begin_user_reply(env, "onBindInfo", &b)) return;
    char path[1024], *fb;
    user_file(path, sizeof path, "fb", g_user);
    fb = read_file(path);
    json_kv(&b, "facebookId", fb ? fb : "");
    json_kn(&b, "facebookBound", fb != NULL);
    free(fb);
    user_file(path, sizeof path, "deleting", g_user);
    json_kn(&b, "deleting", access(path, F_OK) == 0);
    cloud_result(env, "onBindInfo", 1, &b);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_deleteAccount(JNIEnv *env, jclass c, jboolean force) {
    buf_t b = {0};
    if (!begin_user_reply(env, "onDeleteAccount", &b)) return;
    char path[1024];
    if (force) {
        /* forced: the account and its data go now */
        user_file(path, sizeof path, "save", g_user); unlink(path);
        user_file(path, sizeof path, "fb", g_user); unlink(path);
        user_file(path, sizeof path, "deleting", g_user); unlink(path);
        remove_user(g_user);
        g_user[0] = 0;
        json_kn(&b, "deleted", 1);
    } else {
        /* requested: kept until cancelled or forced */
        char when[32];
        snprintf(when, sizeof when, "%lld", now_ms());
        user_file(path, sizeof path, "deleting", g_user);
        write_file(path, when);
        json_kn(&b, "deleted", 0);
        json_kn(&b, "requestTime", atoll(when));
    }
    cloud_result(env, "onDeleteAccount", 1, &b);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_cancelDeleteAccount(JNIEnv *env, jclass c, jboolean force) {
    buf_t b = {0};
    if (!begin_user_reply(env, "onCancelDeleteAccount", &b)) return;
    char path[1024];
    user_file(path, sizeof path, "deleting", g_user);
    int had = access(path, F_OK) == 0;
    unlink(path);
    json_kn(&b, "cancelled", had);
    cloud_result(env, "onCancelDeleteAccount", had || force, &b);
}

JNIEXPORT jboolean JNICALL Java_com_lanvavo_diguogameshow_CloudClient_logout(JNIEnv *env, jclass c, jstring userId) {
    char *u = dup_jstr(env, userId);
    int ok = g_user[0] && strcmp(u, g_user) == 0;
    if (ok) g_user[0] = 0;
    free(u);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_lanvavo_diguogameshow_CloudClient_switchUser(JNIEnv *env, jclass c, jstring userId) {
    char *u = dup_jstr(env, userId);
    int ok = strlen(u) < sizeof g_user && user_known(u);
    if (ok) strcpy(g_user, u);
    free(u);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_lanvavo_diguogameshow_CloudClient_getUserList(JNIEnv *env, jclass c) {
    char path[1024], *list;
    cloud_path(path, sizeof path, "users");
    list = read_file(path);
    buf_t b = {0};
    buf_add(&b, "[");
    if (list) {
        char *save;
        int first = 1;
        for (char *l = strtok_r(list, "\n", &save); l; l = strtok_r(NULL, "\n", &save)) {
            if (!first) buf_add(&b, ",");
            buf_json_str(&b, l);
            first = 0;
        }
        free(list);
    }
    buf_add(&b, "]");
    jstring r = (*env)->NewStringUTF(env, b.s);
    free(b.s);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_lanvavo_diguogameshow_CloudClient_getSecretKey(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, g_app_key ? g_app_key : "");
}

JNIEXPORT jstring JNICALL Java_com_lanvavo_diguogameshow_CloudClient_getDeviceId(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, g_device_id ? g_device_id : "");
}

JNIEXPORT jstring JNICALL Java_com_lanvavo_diguogameshow_CloudClient_getInfo(JNIEnv *env, jclass c) {
    buf_t b = {0};
    buf_add(&b, "{");
    json_kn(&b, "gameId", g_game_id);
    json_kv(&b, "streamURL", g_stream_url);
    json_kv(&b, "infoURL", g_info_url);
    json_kv(&b, "appId", g_app_id);
    json_kv(&b, "configURL", g_cfg_url);
    json_kv(&b, "channel", g_channel);
    json_kv(&b, "userId", g_user);
    json_kn(&b, "connectTimeout", g_connect_timeout);
    json_kn(&b, "writeTimeout", g_write_timeout);
    buf_add(&b, "}");
    jstring r = (*env)->NewStringUTF(env, b.s);
    free(b.s);
    return r;
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_setTimeout(JNIEnv *env, jclass c, jint ct, jint wt) {
    g_connect_timeout = ct;
    g_write_timeout = wt;
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_setDebug(JNIEnv *env, jclass c, jboolean d) { g_cloud_debug = d; }
JNIEXPORT jboolean JNICALL Java_com_lanvavo_diguogameshow_CloudClient_isDebugMode(JNIEnv *env, jclass c) { return g_cloud_debug; }

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_uploadPlayer(JNIEnv *env, jclass c, jstring raw, jboolean forceClean) {
    buf_t b = {0};
    if (!begin_user_reply(env, "onUploadPlayer", &b)) return;
    char *data = dup_jstr(env, raw), path[1024];
    user_file(path, sizeof path, "save", g_user);
    int ok = write_file(path, data);
    json_kn(&b, "size", (long long) strlen(data));
    json_kn(&b, "updateTime", now_ms());
    json_kn(&b, "forceClean", forceClean);
    free(data);
    cloud_result(env, "onUploadPlayer", ok, &b);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_downloadPlayer(JNIEnv *env, jclass c, jint slot, jboolean bonus) {
    buf_t b = {0};
    if (!begin_user_reply(env, "onDownloadPlayer", &b)) return;
    char path[1024], *data;
    user_file(path, sizeof path, "save", g_user);
    data = read_file(path);
    json_kn(&b, "slotIndex", slot);
    json_kn(&b, "hasBonus", bonus);
    if (data) json_kv(&b, "data", data);
    else json_kv(&b, "error", "no save");
    cloud_result(env, "onDownloadPlayer", data != NULL, &b);
    free(data);
}

JNIEXPORT void JNICALL Java_com_lanvavo_diguogameshow_CloudClient_deletePlayer(JNIEnv *env, jclass c) {
    buf_t b = {0};
    if (!begin_user_reply(env, "onDeletePlayer", &b)) return;
    char path[1024];
    user_file(path, sizeof path, "save", g_user);
    int ok = unlink(path) == 0;
    if (!ok) json_kv(&b, "error", "no save");
    cloud_result(env, "onDeletePlayer", ok, &b);
}
