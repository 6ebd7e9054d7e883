/* Stand-in for the tun2socks native library (libtun2socks.so) that Tun2Socks loads: it moves no
 * packets. runTun2Socks keeps the VPN interface's fd and blocks until terminateTun2Socks, then
 * closes the fd; terminate with nothing running returns at once. */
#include <jni.h>
#include <pthread.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int running;
static int stop_requested;

JNIEXPORT jint JNICALL Java_com_welnelin_headertun_Tun2Socks_runTun2Socks(JNIEnv *env, jclass cls,
        jint fd, jint mtu, jstring ip, jstring netmask, jstring socks, jstring udpgw, jint dns) {
    pthread_mutex_lock(&lock);
    running++;
    stop_requested = 0;
    while (!stop_requested)
        pthread_cond_wait(&stopped, &lock);
    running--;
    pthread_mutex_unlock(&lock);
    close(fd);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welnelin_headertun_Tun2Socks_terminateTun2Socks(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (running) {
        stop_requested = 1;
        pthread_cond_broadcast(&stopped);
    }
    pthread_mutex_unlock(&lock);
}
