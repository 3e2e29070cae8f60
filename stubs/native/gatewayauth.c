/*
 * Stand-in for the native library of the carrier sign-in helpers (com.mobile.auth.gatewayauth),
 * which cannot be had. Plain JNI glue for the natives the sign-in jobs go through: the factories
 * build a helper through its constructor, token and pre-login requests go to the carrier SDK
 * stand-ins, and the carriers' answers and the timeout end in the helper's notifyTokenFailed.
 * The build compiles it into libalicomphonenumberauthsdk-release_alijtca_plus.so.
 */
#include <jni.h>
#include <stdio.h>

#define PKG "com/mobile/auth/gatewayauth/"
#define STR "Ljava/lang/String;"
#define LISTENER "L" PKG "TokenResultListener;"
#define CMCC "L" PKG "cmcc/CmccAuthHelper;"
#define CUCC "L" PKG "cucc/CuccAuthHelper;"
#define TOKEN_LISTENER "Lcom/cmic/sso/sdk/auth/TokenListener;"
#define RECORD PKG "monitor/MonitorStruct"
#define REQUEST_TOKEN 1
#define REQUEST_PRE_LOGIN 4
#define CMCC_TIMEOUT "200023"

static jobject get(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
}

static void set(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig), value);
}

/* Builds an object of class name through its one-argument constructor taking owner. */
static jobject owned(JNIEnv *env, const char *name, const char *owner_sig, jobject owner)
{
    char sig[128];
    jclass cls = (*env)->FindClass(env, name);
    snprintf(sig, sizeof sig, "(%s)V", owner_sig);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", sig), owner);
}

/* Builds a helper through its private constructor and keeps it as the class's instance. */
static jobject create(JNIEnv *env, jclass cls, const char *self, jobject context, jobject listener,
                      jstring app_id, jstring app_secret, jint auth_type)
{
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
                                         "(Landroid/content/Context;" LISTENER STR STR "I)V");
    jobject helper = (*env)->NewObject(env, cls, init, context, listener, app_id, app_secret, auth_type);
    if (helper != NULL)
        (*env)->SetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, "instance", self), helper);
    return helper;
}

/* Gives the helper a new monitor record that starts now. */
static void start_record(JNIEnv *env, jobject helper)
{
    jclass record_cls = (*env)->FindClass(env, RECORD);
    jclass time = (*env)->FindClass(env, PKG "utils/TimeUtils");
    jobject record = (*env)->NewObject(env, record_cls, (*env)->GetMethodID(env, record_cls, "<init>", "()V"));
    jobject now = (*env)->CallStaticObjectMethod(env, time,
            (*env)->GetStaticMethodID(env, time, "getCurrentTime", "()" STR));
    (*env)->CallVoidMethod(env, record, (*env)->GetMethodID(env, record_cls, "setStartTime", "(" STR ")V"), now);
    set(env, helper, "monitorStruct", "L" RECORD ";", record);
}

static void start_request(JNIEnv *env, jobject helper, jint type, jobject pre_login_listener)
{
    jclass cls = (*env)->GetObjectClass(env, helper);
    (*env)->SetIntField(env, helper, (*env)->GetFieldID(env, cls, "requestType", "I"), type);
    if (pre_login_listener != NULL)
        set(env, helper, "preLoginListener", "L" PKG "PreLoginResultListener;", pre_login_listener);
    start_record(env, helper);
}

/* Hands a carrier's failure to notifyTokenFailed of the helper's class (signature owner_sig). */
static void fail(JNIEnv *env, jobject owner, const char *owner_sig, jstring fail_ret, jstring code, jstring msg)
{
    char sig[128];
    jclass cls = (*env)->GetObjectClass(env, owner);
    snprintf(sig, sizeof sig, "(%s" STR STR STR ")V", owner_sig);
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "notifyTokenFailed", sig),
                                 owner, fail_ret, code, msg);
}

static jstring opt(JNIEnv *env, jobject json, const char *key)
{
    jclass cls = (*env)->GetObjectClass(env, json);
    return (*env)->CallObjectMethod(env, json, (*env)->GetMethodID(env, cls, "optString", "(" STR ")" STR),
                                    (*env)->NewStringUTF(env, key));
}

/* CMCC */

JNIEXPORT jobject JNICALL
Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_a__Landroid_content_Context_2Lcom_mobile_auth_gatewayauth_TokenResultListener_2Ljava_lang_String_2Ljava_lang_String_2I(
        JNIEnv *env, jclass cls, jobject context, jobject listener, jstring app_id, jstring app_secret, jint auth_type)
{
    return create(env, cls, CMCC, context, listener, app_id, app_secret, auth_type);
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_a__(JNIEnv *env, jobject self)
{
    set(env, self, "tokenListener", TOKEN_LISTENER, owned(env, PKG "cmcc/CmccTokenCallback", CMCC, self));
    start_record(env, self);
}

static void cmcc_request(JNIEnv *env, jobject self, jint type, jobject pre_login_listener)
{
    jobject carrier = get(env, self, "authnHelper", "Lcom/cmic/sso/sdk/auth/AuthnHelper;");
    jmethodID request = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, carrier), "requestToken",
                                            "(" STR STR TOKEN_LISTENER ")V");
    start_request(env, self, type, pre_login_listener);
    (*env)->CallVoidMethod(env, carrier, request, get(env, self, "appId", STR), get(env, self, "appSecret", STR),
                           get(env, self, "tokenListener", TOKEN_LISTENER));
}

JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_a__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring code)
{
    cmcc_request(env, self, REQUEST_TOKEN, NULL);
}

JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_a__Ljava_lang_String_2ILcom_mobile_auth_gatewayauth_PreLoginResultListener_2(
        JNIEnv *env, jobject self, jstring code, jint expires, jobject pre_login_listener)
{
    cmcc_request(env, self, REQUEST_PRE_LOGIN, pre_login_listener);
}

/* The carrier's answer goes on to a CmccTokenTask on a worker thread. */
JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cmcc_CmccTokenCallback_onGetTokenComplete(JNIEnv *env, jobject self, jint code, jobject json)
{
    jobject owner = get(env, self, "owner", CMCC);
    jclass task_cls = (*env)->FindClass(env, PKG "cmcc/CmccTokenTask");
    jclass threads = (*env)->FindClass(env, PKG "utils/ThreadUtils");
    jobject task = (*env)->NewObject(env, task_cls, (*env)->GetMethodID(env, task_cls, "<init>",
            "(L" PKG "cmcc/CmccTokenCallback;" LISTENER "Lorg/json/JSONObject;)V"),
            self, get(env, owner, "listener", LISTENER), json);
    (*env)->CallStaticVoidMethod(env, threads,
            (*env)->GetStaticMethodID(env, threads, "execute", "(Ljava/lang/Runnable;)V"), task);
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccTokenTask_a(JNIEnv *env, jobject self)
{
    jobject json = get(env, self, "response", "Lorg/json/JSONObject;");
    jobject owner = get(env, get(env, self, "tokenCallback", "L" PKG "cmcc/CmccTokenCallback;"), "owner", CMCC);
    jstring fail_ret = (*env)->CallObjectMethod(env, json,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, json), "toString", "()" STR));
    fail(env, owner, CMCC, fail_ret, opt(env, json, "resultCode"), opt(env, json, "resultDesc"));
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccTimeoutTask_a(JNIEnv *env, jobject self)
{
    fail(env, get(env, self, "owner", CMCC), CMCC,
         (*env)->NewStringUTF(env, "{\"resultCode\":\"" CMCC_TIMEOUT "\",\"resultDesc\":\"timeout\"}"),
         (*env)->NewStringUTF(env, CMCC_TIMEOUT), (*env)->NewStringUTF(env, "timeout"));
}

/* CUCC */

JNIEXPORT jobject JNICALL
Java_com_mobile_auth_gatewayauth_cucc_CuccAuthHelper_a__Landroid_content_Context_2Lcom_mobile_auth_gatewayauth_TokenResultListener_2Ljava_lang_String_2Ljava_lang_String_2I(
        JNIEnv *env, jclass cls, jobject context, jobject listener, jstring app_id, jstring app_secret, jint auth_type)
{
    return create(env, cls, CUCC, context, listener, app_id, app_secret, auth_type);
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cucc_CuccAuthHelper_a__(JNIEnv *env, jobject self)
{
    set(env, self, "authCallback", "Lcom/unicom/xiaowo/login/b_2;", owned(env, PKG "cucc/CuccLoginCallback", CUCC, self));
    set(env, self, "loginListener", "Lcom/unicom/xiaowo/login/a_2;", owned(env, PKG "cucc/CuccLoginListener", CUCC, self));
    start_record(env, self);
}

/* A token request answers through authCallback (b_2), a pre-login through loginListener (a_2). */
static void cucc_request(JNIEnv *env, jobject self, jint type, jobject pre_login_listener,
                         const char *method, const char *answer, const char *answer_sig)
{
    char sig[128];
    jobject carrier = get(env, self, "authHelper", "Lcom/unicom/xiaowo/login/UniAuthHelper;");
    snprintf(sig, sizeof sig, "(" STR STR "%s)V", answer_sig);
    jmethodID request = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, carrier), method, sig);
    start_request(env, self, type, pre_login_listener);
    (*env)->CallVoidMethod(env, carrier, request, get(env, self, "appId", STR), get(env, self, "appSecret", STR),
                           get(env, self, answer, answer_sig));
}

JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cucc_CuccAuthHelper_a__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring code)
{
    cucc_request(env, self, REQUEST_TOKEN, NULL, "requestToken", "authCallback", "Lcom/unicom/xiaowo/login/b_2;");
}

JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cucc_CuccAuthHelper_a__Ljava_lang_String_2ILcom_mobile_auth_gatewayauth_PreLoginResultListener_2(
        JNIEnv *env, jobject self, jstring code, jint expires, jobject pre_login_listener)
{
    cucc_request(env, self, REQUEST_PRE_LOGIN, pre_login_listener, "preLogin", "loginListener",
                 "Lcom/unicom/xiaowo/login/a_2;");
}

/* The carrier's JSON answer (resultCode, resultMsg) goes to notifyTokenFailed. */
static void cucc_failed(JNIEnv *env, jobject self, jstring result)
{
    jclass json_cls = (*env)->FindClass(env, "org/json/JSONObject");
    jobject json = (*env)->NewObject(env, json_cls, (*env)->GetMethodID(env, json_cls, "<init>", "(" STR ")V"), result);
    if (json == NULL)
        return;
    fail(env, get(env, self, "owner", CUCC), CUCC, result, opt(env, json, "resultCode"), opt(env, json, "resultMsg"));
}

JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cucc_CuccLoginCallback_a__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring result)
{
    cucc_failed(env, self, result);
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cucc_CuccLoginListener_a(JNIEnv *env, jobject self, jstring result)
{
    cucc_failed(env, self, result);
}
