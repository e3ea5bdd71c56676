/*
 * AVsonicboom: the sound work of the library. A frame's bytes are sent as 16-FSK, one tone per
 * nibble, after a two-symbol start tone, in the band the caller picks; detection runs Goertzel
 * filters over the recorded samples. The key check refuses every key.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define RATE 44100
#define SYMBOL 882
#define FADE 44

static double tone(int band, int index) /* index -1 is the start tone */
{
    return 1600.0 + 4000.0 * (band - 1) + 200.0 * (index + 2);
}

static double power(const jshort *s, int n, double freq)
{
    double k = 2.0 * cos(2.0 * M_PI * freq / RATE), a = 0, b = 0;
    for (int i = 0; i < n; i++) {
        double c = s[i] + k * a - b;
        b = a;
        a = c;
    }
    return a * a + b * b - k * a * b;
}

static void put_symbol(jshort *out, double freq)
{
    for (int i = 0; i < SYMBOL; i++) {
        double env = i < FADE ? (double) i / FADE : (SYMBOL - i < FADE ? (double) (SYMBOL - i) / FADE : 1.0);
        out[i] = (jshort) (16000.0 * env * sin(2.0 * M_PI * freq * i / RATE));
    }
}

JNIEXPORT jshortArray JNICALL Java_com_lordevia_api_sender_SBSender_synthesise(JNIEnv *env, jclass cls, jbyteArray frame, jint band)
{
    jsize len = (*env)->GetArrayLength(env, frame);
    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    int symbols = 2 + 2 * (len + 1) + 2;
    jshort *out = calloc((size_t) symbols * SYMBOL, sizeof(jshort));
    put_symbol(out, tone(band, -1));
    put_symbol(out + SYMBOL, tone(band, -1));
    int at = 2;
    for (int i = -1; i < len; i++) {
        int b = i < 0 ? len : (unsigned char) bytes[i];
        put_symbol(out + SYMBOL * at++, tone(band, b >> 4));
        put_symbol(out + SYMBOL * at++, tone(band, b & 15));
    }
    (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
    jshortArray result = (*env)->NewShortArray(env, symbols * SYMBOL);
    (*env)->SetShortArrayRegion(env, result, 0, symbols * SYMBOL, out);
    free(out);
    return result;
}

static int nibble(const jshort *s, int band)
{
    int best = 0;
    double top = -1;
    for (int i = 0; i < 16; i++) {
        double p = power(s + FADE, SYMBOL - 2 * FADE, tone(band, i));
        if (p > top) {
            top = p;
            best = i;
        }
    }
    return best;
}

/* Returns the frame's bytes and, in used[0], the samples it ends at; null when no whole frame is in the buffer. */
JNIEXPORT jbyteArray JNICALL Java_com_lordevia_api_receiver_SBReceiver_detect(JNIEnv *env, jclass cls, jshortArray samples, jint count, jint band, jintArray used)
{
    jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
    jbyteArray result = NULL;
    int step = SYMBOL / 8, start = -1;
    double level = (double) SYMBOL * SYMBOL * 1000.0 * 1000.0 / 4;
    for (int p = 0; p + 2 * SYMBOL <= count && start < 0; p += step) {
        double st = power(s + p, SYMBOL, tone(band, -1));
        if (st < level || st < 4 * power(s + p, SYMBOL, tone(band, 0))) continue;
        double top = -1;
        for (int q = p; q <= p + SYMBOL && q + 2 * SYMBOL <= count; q += step / 2) {
            double e = power(s + q, 2 * SYMBOL, tone(band, -1));
            if (e > top) {
                top = e;
                start = q;
            }
        }
    }
    if (start >= 0) {
        int at = start + 2 * SYMBOL;
        if (at + 2 * SYMBOL <= count) {
            int len = nibble(s + at, band) << 4 | nibble(s + at + SYMBOL, band);
            at += 2 * SYMBOL;
            if (at + 2 * SYMBOL * len <= count) {
                jbyte *bytes = malloc(len ? len : 1);
                for (int i = 0; i < len; i++, at += 2 * SYMBOL)
                    bytes[i] = (jbyte) (nibble(s + at, band) << 4 | nibble(s + at + SYMBOL, band));
                result = (*env)->NewByteArray(env, len);
                (*env)->SetByteArrayRegion(env, result, 0, len, bytes);
                free(bytes);
                jint end = at;
                (*env)->SetIntArrayRegion(env, used, 0, 1, &end);
            }
        }
    }
    (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
    return result;
}

static void check_key(JNIEnv *env, const char *owner, const char *type)
{
    jclass cls = (*env)->FindClass(env, owner);
    if (cls == NULL) return;
    jfieldID field = (*env)->GetStaticFieldID(env, cls, "instance", type);
    jobject instance = field ? (*env)->GetStaticObjectField(env, cls, field) : NULL;
    if (instance == NULL) return;
    jmethodID method = (*env)->GetMethodID(env, cls, "onInitSuccess", "(II)V");
    /* No key scheme is known here, so every key is refused. */
    if (method) (*env)->CallVoidMethod(env, instance, method, 0, 0);
}

JNIEXPORT void JNICALL Java_com_lordevia_api_sender_SBSender_checkKey(JNIEnv *env, jclass cls, jstring code, jstring appId)
{
    check_key(env, "com/lordevia/api/sender/SBAPISender", "Lcom/lordevia/api/sender/SBAPISender;");
}

JNIEXPORT void JNICALL Java_com_lordevia_api_receiver_SBReceiver_checkKey(JNIEnv *env, jclass cls, jstring code, jstring appId)
{
    check_key(env, "com/lordevia/api/receiver/SBAPIReceiverService", "Lcom/lordevia/api/receiver/SBAPIReceiverService;");
}
