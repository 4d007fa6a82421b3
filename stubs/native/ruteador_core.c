/*
 * STAND-IN for libruteador_core (no source or build of it exists; no served package does what it does).
 * The real library is a user-space packet router behind the VPN tunnel of
 * com.solnolor.doyob.service.RuteadorVpnService: it reads IPv4 packets from the TUN descriptor,
 * relays them through sockets on the Wi-Fi network and counts the bytes per app.
 * This plain replacement, built by the build for this machine (target/native/libruteador_core.so), has
 * the four JNI functions the service declares:
 *  - startNativeTunnel(tunFd, netHandle, limiteKbps): blocks until stopNativeTunnel; every read from
 *    tunFd is COUNTED AND DROPPED (nothing is forwarded, netHandle and limiteKbps are not used). An IPv4
 *    TCP/UDP packet is charged to the uid that the service's resolveUid answers (-1: total only).
 *    Returns 0 when stopped, -1 when the descriptor fails first.
 *  - stopNativeTunnel(): makes the loop running at that time return.
 *  - getAndResetByteCount(): bytes read since the last call.
 *  - getAndResetStatsJson(): {"total":<bytes>,"uids":[{"uid":<uid>,"bytes":<bytes>},...]} since the last call.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define MAX_UIDS 64

static volatile int paradas = 0;   /* each stopNativeTunnel ends the loop running at that time */
static pthread_mutex_t candado = PTHREAD_MUTEX_INITIALIZER;
static long long bytes_total = 0;   /* getAndResetByteCount */
static long long stats_total = 0;   /* getAndResetStatsJson */
static int uids[MAX_UIDS];
static long long uid_bytes[MAX_UIDS];
static int n_uids = 0;

static void cuenta(int uid, long long n) {
    pthread_mutex_lock(&candado);
    bytes_total += n;
    stats_total += n;
    if (uid >= 0) {
        int i = 0;
        while (i < n_uids && uids[i] != uid) i++;
        if (i == n_uids && n_uids < MAX_UIDS) { uids[i] = uid; uid_bytes[i] = 0; n_uids++; }
        if (i < n_uids) uid_bytes[i] += n;
    }
    pthread_mutex_unlock(&candado);
}

/* resolveUid(protocol, srcIp, srcPort, dstIp, dstPort) of the service for an IPv4 TCP/UDP packet. */
static int dueno(JNIEnv *env, jobject thiz, jmethodID resolver, const unsigned char *p, ssize_t n) {
    if (resolver == NULL || n < 20 || (p[0] >> 4) != 4) return -1;
    int ihl = (p[0] & 0x0f) * 4, proto = p[9];
    if ((proto != 6 && proto != 17) || n < ihl + 4) return -1;
    char src[16], dst[16];
    snprintf(src, sizeof src, "%u.%u.%u.%u", p[12], p[13], p[14], p[15]);
    snprintf(dst, sizeof dst, "%u.%u.%u.%u", p[16], p[17], p[18], p[19]);
    jstring js = (*env)->NewStringUTF(env, src), jd = (*env)->NewStringUTF(env, dst);
    int uid = (*env)->CallIntMethod(env, thiz, resolver, proto, js, (p[ihl] << 8) | p[ihl + 1],
                                    jd, (p[ihl + 2] << 8) | p[ihl + 3]);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); uid = -1; }
    (*env)->DeleteLocalRef(env, js);
    (*env)->DeleteLocalRef(env, jd);
    return uid;
}

JNIEXPORT jint JNICALL
Java_com_solnolor_doyob_service_RuteadorVpnService_startNativeTunnel(JNIEnv *env, jobject thiz, jint tunFd,
                                                                    jlong netHandle, jint limiteKbps) {
    (void) netHandle; (void) limiteKbps;
    jmethodID resolver = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "resolveUid",
                                             "(ILjava/lang/String;ILjava/lang/String;I)I");
    if (resolver == NULL) (*env)->ExceptionClear(env);
    unsigned char buf[65536];
    const int mia = paradas;
    while (paradas == mia) {
        struct pollfd pfd = { tunFd, POLLIN, 0 };
        int r = poll(&pfd, 1, 200);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0 || (pfd.revents & (POLLNVAL | POLLERR))) return paradas != mia ? 0 : -1;
        if (r == 0) continue;
        ssize_t n = read(tunFd, buf, sizeof buf);
        if (n < 0 && (errno == EINTR || errno == EAGAIN)) continue;
        if (n < 0) return paradas != mia ? 0 : -1;
        if (n == 0) { usleep(100000); continue; }   /* end of a plain file standing for the TUN */
        cuenta(dueno(env, thiz, resolver, buf, n), n);
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_solnolor_doyob_service_RuteadorVpnService_stopNativeTunnel(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    __sync_fetch_and_add(&paradas, 1);
}

JNIEXPORT jlong JNICALL
Java_com_solnolor_doyob_service_RuteadorVpnService_getAndResetByteCount(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&candado);
    long long n = bytes_total;
    bytes_total = 0;
    pthread_mutex_unlock(&candado);
    return (jlong) n;
}

JNIEXPORT jstring JNICALL
Java_com_solnolor_doyob_service_RuteadorVpnService_getAndResetStatsJson(JNIEnv *env, jobject thiz) {
    (void) thiz;
    char json[MAX_UIDS * 48 + 64];
    pthread_mutex_lock(&candado);
    int k = snprintf(json, sizeof json, "{\"total\":%lld,\"uids\":[", stats_total);
    for (int i = 0; i < n_uids; i++)
        k += snprintf(json + k, sizeof json - k, "%s{\"uid\":%d,\"bytes\":%lld}", i ? "," : "", uids[i], uid_bytes[i]);
    snprintf(json + k, sizeof json - k, "]}");
    stats_total = 0;
    n_uids = 0;
    pthread_mutex_unlock(&candado);
    return (*env)->NewStringUTF(env, json);
}
