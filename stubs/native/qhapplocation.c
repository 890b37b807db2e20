/*
 * Stand-in for the location SDK's native library libqhapplocation.so, which LocationManager2
 * loads and InnLooperThread calls. The real library projects WGS-84 coordinates to GCJ-02; this
 * stand-in makes no projection and says so (returns false), so the caller keeps the coordinates
 * as they are. Built by the Maven build with gcc (pom.xml, "native-stand-in").
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_norbelix_mobile_lbs_location_InnLooperThread_nativeProjectWgs84ToGcj02(JNIEnv *env, jclass cls, jdoubleArray pos)
{
    (void) env;
    (void) cls;
    (void) pos;
    return JNI_FALSE;
}
