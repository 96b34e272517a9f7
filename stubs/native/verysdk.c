/* Stand-in for the palm engine bridge libverysdk.so: the 30 PalmNative JNI functions, templates computed from the frames. */

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* The template is a GRID x GRID luminance signature: one byte per cell. */
#define GRID 16
#define TEMPLATE_SIZE (GRID * GRID)
/* A frame whose luma and chroma each vary by no more than this is one flat colour: no palm. */
#define FLAT_RANGE 4
#define QUEUE_SIZE 16

enum kind { K_ENGINE = 1, K_DETECTED, K_STATUS, K_MESSAGE, K_RESULT, K_FRAME };

/* Message types and statuses as the capture processor reads them. */
enum { MSG_NONE = 0, MSG_PALMS_DETECTED = 1, MSG_CAPTURE_RESULT = 3, MSG_LIVENESS = 11 };

struct message {
    int type;
    int status;
    int liveness;                 /* MSG_LIVENESS: 0 = passed */
    int adjustment;               /* MSG_PALMS_DETECTED */
    float sidedness;              /* MSG_PALMS_DETECTED: 0..1, < 0.5 left */
    int side;                     /* MSG_CAPTURE_RESULT: 0 left, 1 right */
    int len;                      /* MSG_CAPTURE_RESULT: template length */
    unsigned char data[TEMPLATE_SIZE];
};

struct detected {
    int adjustment;
    float sidedness;
};

struct frame {
    int valid;
    int flat;
    unsigned char sig[TEMPLATE_SIZE];
};

struct engine {
    int fresh_captures;           /* captures started with no message in use (steps of the scan) */
    int side;                     /* side of the running capture */
    int mode;                     /* nativeCapture mode: 5 = liveness only, no template */
    int active;                   /* a capture is running and takes frames */
    int result_queued;            /* this capture's result has been queued */
    jlong message_in_use;         /* message last waited on with this engine, not yet freed */
    int frames;
    unsigned int sum[TEMPLATE_SIZE];
    struct message queue[QUEUE_SIZE];
    int head, count;
};

struct object {
    jlong id;
    int kind;
    void *p;
    struct object *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct object *objects;
static jlong next_id = 1;
static int engine_loaded;
static int num_proc_frame = 5;

/* Object table: Java holds ids, never pointers, so a stale or freed id is refused. Call with lock held. */
static jlong add_object(int kind, void *p)
{
    struct object *o;
    if (!p)
        return 0;
    o = malloc(sizeof(*o));
    if (!o) {
        free(p);
        return 0;
    }
    o->id = next_id++;
    o->kind = kind;
    o->p = p;
    o->next = objects;
    objects = o;
    return o->id;
}

static void *find_object(jlong id, int kind)
{
    struct object *o;
    for (o = objects; o; o = o->next)
        if (o->id == id)
            return o->kind == kind ? o->p : NULL;
    return NULL;
}

static int remove_object(jlong id, int kind)
{
    struct object **pp;
    for (pp = &objects; *pp; pp = &(*pp)->next) {
        struct object *o = *pp;
        if (o->id == id && o->kind == kind) {
            *pp = o->next;
            free(o->p);
            free(o);
            return 0;
        }
    }
    return -1;
}

static jlong create_locked(int kind, size_t size)
{
    jlong id;
    pthread_mutex_lock(&lock);
    id = add_object(kind, calloc(1, size));
    pthread_mutex_unlock(&lock);
    return id;
}

static void free_locked(jlong id, int kind)
{
    pthread_mutex_lock(&lock);
    remove_object(id, kind);
    pthread_mutex_unlock(&lock);
}

static void push(struct engine *e, const struct message *m)
{
    if (e->count == QUEUE_SIZE)
        return;
    e->queue[(e->head + e->count) % QUEUE_SIZE] = *m;
    e->count++;
}

JNIEXPORT jboolean JNICALL
Java_org_fensatra_sdk_PalmNative_nativeLoadGlobal(JNIEnv *env, jobject self, jstring path)
{
    struct stat st;
    const char *p;
    int ok;
    (void)self;
    if (!path)
        return JNI_FALSE;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p)
        return JNI_FALSE;
    ok = stat(p, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (ok) {
        pthread_mutex_lock(&lock);
        engine_loaded = 1;
        pthread_mutex_unlock(&lock);
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_setConfig(JNIEnv *env, jobject self, jstring key, jstring value)
{
    const char *k, *v;
    (void)self;
    if (!key || !value)
        return -1;
    k = (*env)->GetStringUTFChars(env, key, NULL);
    v = (*env)->GetStringUTFChars(env, value, NULL);
    if (k && v && strcmp(k, "num_proc_frame") == 0) {
        int n = atoi(v);
        if (n > 0) {
            pthread_mutex_lock(&lock);
            num_proc_frame = n;
            pthread_mutex_unlock(&lock);
        }
    }
    if (k)
        (*env)->ReleaseStringUTFChars(env, key, k);
    if (v)
        (*env)->ReleaseStringUTFChars(env, value, v);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_org_fensatra_sdk_PalmNative_nativeCreate(JNIEnv *env, jobject self)
{
    jlong id = 0;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    if (engine_loaded)
        id = add_object(K_ENGINE, calloc(1, sizeof(struct engine)));
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeDestroy(JNIEnv *env, jobject self, jlong handle, jint timeout)
{
    int r;
    (void)env; (void)self; (void)timeout;
    pthread_mutex_lock(&lock);
    r = remove_object(handle, K_ENGINE);
    pthread_mutex_unlock(&lock);
    return r;
}

/*
 * Starts a capture. The scan never tells the engine which side it needs, so the side follows the
 * registration order: the n-th capture started on a handle takes side (n / 2) % 2, i.e. left, left,
 * right, right. A call while a message is still in use on the handle is the processor restarting the
 * same capture; if this capture's result was already handed out, the processor refused its side, so
 * the restart takes the other side.
 */
JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeCapture(JNIEnv *env, jobject self, jlong handle, jint mode,
                                               jint liveness, jbyteArray nonce)
{
    struct engine *e;
    (void)env; (void)self; (void)liveness; (void)nonce;
    pthread_mutex_lock(&lock);
    e = find_object(handle, K_ENGINE);
    if (!e) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    if (e->message_in_use && find_object(e->message_in_use, K_MESSAGE)) {
        if (e->result_queued)
            e->side ^= 1;
    } else {
        e->message_in_use = 0;
        e->side = (e->fresh_captures / 2) % 2;
        e->fresh_captures++;
    }
    e->mode = mode;
    e->active = 1;
    e->result_queued = 0;
    e->frames = 0;
    memset(e->sum, 0, sizeof(e->sum));
    e->head = e->count = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

/*
 * Takes one frame into the running capture. A frame with a palm (anything but one flat colour)
 * queues a palms-detected message; after num_proc_frame such frames the capture queues a passed
 * liveness result, then the capture result whose template is the cell-wise mean of those frames'
 * signatures.
 */
JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeProcessFrame(JNIEnv *env, jobject self, jlong handle, jlong framePtr,
                                                    jlong detectedPtr, jlong statusWrapperPtr)
{
    struct engine *e;
    struct frame *f;
    struct message m;
    int i;
    (void)env; (void)self; (void)detectedPtr; (void)statusWrapperPtr;
    pthread_mutex_lock(&lock);
    e = find_object(handle, K_ENGINE);
    f = find_object(framePtr, K_FRAME);
    if (!e || !f || !f->valid) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    if (!e->active || f->flat) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    for (i = 0; i < TEMPLATE_SIZE; i++)
        e->sum[i] += f->sig[i];
    e->frames++;

    memset(&m, 0, sizeof(m));
    m.type = MSG_PALMS_DETECTED;
    m.sidedness = e->side ? 0.9f : 0.1f;
    push(e, &m);

    if (e->frames >= num_proc_frame) {
        memset(&m, 0, sizeof(m));
        m.type = MSG_LIVENESS;
        push(e, &m);

        memset(&m, 0, sizeof(m));
        m.type = MSG_CAPTURE_RESULT;
        m.side = e->side;
        if (e->mode != 5) {
            m.len = TEMPLATE_SIZE;
            for (i = 0; i < TEMPLATE_SIZE; i++)
                m.data[i] = (unsigned char)((e->sum[i] + e->frames / 2) / e->frames);
        }
        push(e, &m);
        e->active = 0;
        e->result_queued = 1;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetGesture(JNIEnv *env, jobject self, jlong handle)
{
    (void)env; (void)self; (void)handle;
    return 0;
}

JNIEXPORT jlongArray JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetTouchPoints(JNIEnv *env, jobject self, jlong handle)
{
    (void)env; (void)self; (void)handle;
    return NULL;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetFlashRequest(JNIEnv *env, jobject self, jlong handle)
{
    (void)env; (void)self; (void)handle;
    return -1;
}

JNIEXPORT jlong JNICALL
Java_org_fensatra_sdk_PalmNative_nativeCreatePalmDetected(JNIEnv *env, jobject self)
{
    struct detected *d = calloc(1, sizeof(*d));
    jlong id;
    (void)env; (void)self;
    if (d)
        d->sidedness = 0.5f;
    pthread_mutex_lock(&lock);
    id = add_object(K_DETECTED, d);
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT void JNICALL
Java_org_fensatra_sdk_PalmNative_nativeFreePalmDetected(JNIEnv *env, jobject self, jlong detectedPtr)
{
    (void)env; (void)self;
    free_locked(detectedPtr, K_DETECTED);
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetPalmDetectedAdjustment(JNIEnv *env, jobject self, jlong detectedPtr)
{
    struct detected *d;
    int r = 0;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    d = find_object(detectedPtr, K_DETECTED);
    if (d)
        r = d->adjustment;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jfloat JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetPalmDetectedSidedness(JNIEnv *env, jobject self, jlong detectedPtr)
{
    struct detected *d;
    float r = 0.5f;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    d = find_object(detectedPtr, K_DETECTED);
    if (d)
        r = d->sidedness;
    pthread_mutex_unlock(&lock);
    return r;
}

/* The capture-status object is only carried through nativeProcessFrame; it holds nothing here. */
JNIEXPORT jlong JNICALL
Java_org_fensatra_sdk_PalmNative_nativeCreatePalmCaptureStatus(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return create_locked(K_STATUS, sizeof(int));
}

JNIEXPORT void JNICALL
Java_org_fensatra_sdk_PalmNative_nativeFreePalmCaptureStatus(JNIEnv *env, jobject self, jlong statusPtr)
{
    (void)env; (void)self;
    free_locked(statusPtr, K_STATUS);
}

JNIEXPORT jlong JNICALL
Java_org_fensatra_sdk_PalmNative_nativeCreatePalmMessage(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return create_locked(K_MESSAGE, sizeof(struct message));
}

/* Moves the next queued message into messagePtr, or sets type 0 when none is queued. Never blocks. */
JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeWaitMessage(JNIEnv *env, jobject self, jlong handle, jlong messagePtr,
                                                   jint timeout)
{
    struct engine *e;
    struct message *m;
    int r = 1;
    (void)env; (void)self; (void)timeout;
    pthread_mutex_lock(&lock);
    e = find_object(handle, K_ENGINE);
    m = find_object(messagePtr, K_MESSAGE);
    if (!e || !m) {
        if (m)
            memset(m, 0, sizeof(*m));
        pthread_mutex_unlock(&lock);
        return -1;
    }
    e->message_in_use = messagePtr;
    if (e->count > 0) {
        *m = e->queue[e->head];
        e->head = (e->head + 1) % QUEUE_SIZE;
        e->count--;
        r = 0;
    } else {
        memset(m, 0, sizeof(*m));
    }
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetMessageType(JNIEnv *env, jobject self, jlong messagePtr)
{
    struct message *m;
    int r = MSG_NONE;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    m = find_object(messagePtr, K_MESSAGE);
    if (m)
        r = m->type;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetMessageStatus(JNIEnv *env, jobject self, jlong messagePtr)
{
    struct message *m;
    int r = -1;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    m = find_object(messagePtr, K_MESSAGE);
    if (m)
        r = m->status;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetMessagePalmsDetected(JNIEnv *env, jobject self, jlong messagePtr,
                                                               jlong detectedPtr)
{
    struct message *m;
    struct detected *d;
    int r = -1;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    m = find_object(messagePtr, K_MESSAGE);
    d = find_object(detectedPtr, K_DETECTED);
    if (m && d && m->type == MSG_PALMS_DETECTED) {
        d->adjustment = m->adjustment;
        d->sidedness = m->sidedness;
        r = 0;
    }
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetMessageCaptureResult(JNIEnv *env, jobject self, jlong messagePtr,
                                                               jlong resultPtr)
{
    struct message *m, *res;
    int r = -1;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    m = find_object(messagePtr, K_MESSAGE);
    res = find_object(resultPtr, K_RESULT);
    if (m && res && m->type == MSG_CAPTURE_RESULT) {
        *res = *m;
        r = 0;
    }
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetMessageLivenessStatus(JNIEnv *env, jobject self, jlong messagePtr)
{
    struct message *m;
    int r = -1;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    m = find_object(messagePtr, K_MESSAGE);
    if (m && m->type == MSG_LIVENESS)
        r = m->liveness;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeFreeMessage(JNIEnv *env, jobject self, jlong handle, jlong messagePtr)
{
    struct engine *e;
    int r;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    e = find_object(handle, K_ENGINE);
    if (e && e->message_in_use == messagePtr)
        e->message_in_use = 0;
    r = remove_object(messagePtr, K_MESSAGE);
    pthread_mutex_unlock(&lock);
    return r;
}

/* A capture result holds a copy of the capture-result message. */
JNIEXPORT jlong JNICALL
Java_org_fensatra_sdk_PalmNative_nativeCreateCaptureResult(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return create_locked(K_RESULT, sizeof(struct message));
}

JNIEXPORT jbyteArray JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetCaptureResultData(JNIEnv *env, jobject self, jlong resultPtr)
{
    struct message *res;
    unsigned char data[TEMPLATE_SIZE];
    int len = 0;
    jbyteArray out;
    (void)self;
    pthread_mutex_lock(&lock);
    res = find_object(resultPtr, K_RESULT);
    if (res) {
        len = res->len;
        memcpy(data, res->data, (size_t)len);
    }
    pthread_mutex_unlock(&lock);
    out = (*env)->NewByteArray(env, len);
    if (out && len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)data);
    return out;
}

JNIEXPORT jint JNICALL
Java_org_fensatra_sdk_PalmNative_nativeGetCaptureResultSidedness(JNIEnv *env, jobject self, jlong resultPtr)
{
    struct message *res;
    int r = -1;
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    res = find_object(resultPtr, K_RESULT);
    if (res)
        r = res->side;
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT void JNICALL
Java_org_fensatra_sdk_PalmNative_nativeFreeCaptureResult(JNIEnv *env, jobject self, jlong resultPtr)
{
    (void)env; (void)self;
    free_locked(resultPtr, K_RESULT);
}

JNIEXPORT jlong JNICALL
Java_org_fensatra_sdk_PalmNative_frameCreate(JNIEnv *env, jobject self)
{
    (void)env; (void)self;
    return create_locked(K_FRAME, sizeof(struct frame));
}

/*
 * Takes an NV21 image (encode 2: Y plane, then interleaved V/U): the frame keeps the mean luma of
 * each GRID x GRID cell and whether the image is one flat colour. Other encodings are not taken.
 */
JNIEXPORT void JNICALL
Java_org_fensatra_sdk_PalmNative_frameAddEncodedImage(JNIEnv *env, jobject self, jlong framePtr, jbyteArray data,
                                                      jint width, jint height, jint encode, jint type)
{
    struct frame f, *dst;
    const unsigned char *px;
    long ysize, csize, len, i;
    int cx, cy, x, y, ymin = 255, ymax = 0, cmin = 255, cmax = 0;
    (void)self; (void)type;
    memset(&f, 0, sizeof(f));
    if (!data || encode != 2 || width < GRID || height < GRID)
        return;
    ysize = (long)width * height;
    len = (*env)->GetArrayLength(env, data);
    if (len < ysize)
        return;
    csize = len - ysize < ysize / 2 ? len - ysize : ysize / 2;
    px = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (!px)
        return;
    for (cy = 0; cy < GRID; cy++) {
        for (cx = 0; cx < GRID; cx++) {
            int x0 = cx * width / GRID, x1 = (cx + 1) * width / GRID;
            int y0 = cy * height / GRID, y1 = (cy + 1) * height / GRID;
            unsigned long sum = 0;
            for (y = y0; y < y1; y++) {
                const unsigned char *row = px + (long)y * width;
                for (x = x0; x < x1; x++) {
                    sum += row[x];
                    if (row[x] < ymin) ymin = row[x];
                    if (row[x] > ymax) ymax = row[x];
                }
            }
            f.sig[cy * GRID + cx] = (unsigned char)(sum / ((unsigned long)(x1 - x0) * (y1 - y0)));
        }
    }
    for (i = 0; i < csize; i++) {
        if (px[ysize + i] < cmin) cmin = px[ysize + i];
        if (px[ysize + i] > cmax) cmax = px[ysize + i];
    }
    (*env)->ReleasePrimitiveArrayCritical(env, data, (void *)px, JNI_ABORT);
    f.valid = 1;
    f.flat = ymax - ymin <= FLAT_RANGE && (csize == 0 || cmax - cmin <= FLAT_RANGE);

    pthread_mutex_lock(&lock);
    dst = find_object(framePtr, K_FRAME);
    if (dst)
        *dst = f;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_org_fensatra_sdk_PalmNative_frameFree(JNIEnv *env, jobject self, jlong ptr)
{
    (void)env; (void)self;
    free_locked(ptr, K_FRAME);
}
