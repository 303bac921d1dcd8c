/*
 * AntiDebugger: the native side of StartupActivity.antiDebug(). It ends the process when a tracer
 * (a debugger) is attached to it, as /proc/self/status tells by a TracerPid other than 0.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int tracer_pid(void) {
    FILE *status = fopen("/proc/self/status", "r");
    char line[256];
    int pid = 0;
    if (status == NULL) {
        return 0;
    }
    while (fgets(line, sizeof(line), status) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            pid = atoi(line + 10);
            break;
        }
    }
    fclose(status);
    return pid;
}

JNIEXPORT void JNICALL
Java_com_beltaro_features_common_StartupActivity_antiDebug(JNIEnv *env, jobject thiz) {
    if (tracer_pid() != 0) {
        _exit(1);
    }
}
