/*
 * Stand-in for the native library of the carrier sign-in helpers (com.mobile.auth.gatewayauth),
 * which cannot be had. Plain JNI glue for every native of its classes: the factories build a
 * helper through its constructor, token, pre-login and sign-in page requests go to the carrier SDK
 * stand-ins, and the carriers' answers and the timeout end in the helper's notifyTokenFailed.
 * The CMCC helper's loading dialog and the agreement view are plain views; the click hooks pass
 * their clicks on to their owners.
 * The build compiles it into libalicomphonenumberauthsdk-release_alijtca_plus.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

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
#define CMCC_TIMEOUT_S 1 /* how long a CMCC token request waits for the carrier's answer */
#define CONTEXT "Landroid/content/Context;"
#define PAGE_LISTENER "L" PKG "cmcc/CmccLoginPageListener;"
#define LOADING "L" PKG "widget/LoadingDialog;"
#define AGREEMENT "L" PKG "cmcc/AgreementView;"
#define TEXT_VIEW "android/widget/TextView"
#define FLAG_ACTIVITY_NEW_TASK 0x10000000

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

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig), args);
    va_end(args);
}

/* Builds an object of class name through its constructor of signature sig. */
static jobject make(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    jobject obj;
    jclass cls = (*env)->FindClass(env, name);
    va_start(args, sig);
    obj = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", sig), args);
    va_end(args);
    return obj;
}

static jstring text(JNIEnv *env, jobject obj)
{
    return (*env)->CallObjectMethod(env, obj,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "toString", "()" STR));
}

/* Hands task to ThreadUtils.execute, which runs it on a worker thread. */
static void run(JNIEnv *env, jobject task)
{
    jclass threads = (*env)->FindClass(env, PKG "utils/ThreadUtils");
    (*env)->CallStaticVoidMethod(env, threads,
            (*env)->GetStaticMethodID(env, threads, "execute", "(Ljava/lang/Runnable;)V"), task);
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

/* A token request, whose timeout postTimeoutTask arms. */
static void cmcc_token(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    cmcc_request(env, self, REQUEST_TOKEN, NULL);
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "postTimeoutTask", "(" CMCC ")V"), self);
}

JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_a__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring code)
{
    cmcc_token(env, self);
}

/* A token for the number phone. */
JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_b__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring phone)
{
    cmcc_token(env, self);
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_i(JNIEnv *env, jobject self)
{
    cmcc_token(env, self);
}

/* The carrier's sign-in page, asked for by a CmccLoginPageTask on a worker thread; it answers as a
 * token request. The task gets no page url: the stand-in's page has none. */
static void cmcc_page(JNIEnv *env, jobject self)
{
    start_request(env, self, REQUEST_TOKEN, NULL);
    run(env, make(env, PKG "cmcc/CmccLoginPageTask", "(" PAGE_LISTENER LISTENER STR ")V",
                  owned(env, PKG "cmcc/CmccLoginPageListener", CMCC, self), get(env, self, "listener", LISTENER), NULL));
}

JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_a__Landroid_content_Context_2(JNIEnv *env, jobject self, jobject context)
{
    cmcc_page(env, self);
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_g(JNIEnv *env, jobject self)
{
    cmcc_page(env, self);
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccLoginPageTask_a(JNIEnv *env, jobject self)
{
    jobject page_listener = get(env, self, "pageListener", PAGE_LISTENER);
    jobject owner = get(env, page_listener, "owner", CMCC);
    call(env, get(env, owner, "authnHelper", "Lcom/cmic/sso/sdk/auth/AuthnHelper;"), "loginPage",
         "(" STR STR "Lcom/cmic/sso/sdk/auth/LoginPageInListener;)V",
         get(env, owner, "appId", STR), get(env, owner, "appSecret", STR), page_listener);
}

JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cmcc_CmccLoginPageListener_onLoginPageInComplete(JNIEnv *env, jobject self, jstring code, jobject json)
{
    fail(env, get(env, self, "owner", CMCC), CMCC, text(env, json), code, opt(env, json, "resultDesc"));
}

/* b() shows the loading dialog, built in the helper's context the first time; c() dismisses it. */
JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_b__(JNIEnv *env, jobject self)
{
    jobject dialog = get(env, self, "loadingView", LOADING);
    if (dialog == NULL) {
        dialog = make(env, PKG "widget/LoadingDialog", "(" CONTEXT ")V", get(env, self, "context", CONTEXT));
        set(env, self, "loadingView", LOADING, dialog);
    }
    call(env, dialog, "show", "()V");
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_c(JNIEnv *env, jobject self)
{
    jobject dialog = get(env, self, "loadingView", LOADING);
    if (dialog != NULL)
        call(env, dialog, "dismiss", "()V");
}

/* The agreement view of the sign-in page, in the helper's context. */
JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccAuthHelper_e(JNIEnv *env, jobject self)
{
    set(env, self, "fallbackHelper", AGREEMENT,
        make(env, PKG "cmcc/AgreementView", "(" CONTEXT ")V", get(env, self, "context", CONTEXT)));
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccCancelClickListener_onClick(JNIEnv *env, jobject self, jobject context)
{
    call(env, get(env, self, "owner", CMCC), "c", "()V");
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccProtocolClickListener_onClick(JNIEnv *env, jobject self, jobject context)
{
    call(env, get(env, self, "owner", CMCC), "e", "()V");
}

/* The log and track hooks log their parameters under their key. */
static void log_click(JNIEnv *env, jobject self)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(" STR STR ")I"),
                                get(env, self, "key", STR), text(env, get(env, self, "params", "Ljava/util/HashMap;")));
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccLogClickListener_onClick(JNIEnv *env, jobject self, jobject context)
{
    log_click(env, self);
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccTrackClickListener_onClick(JNIEnv *env, jobject self, jobject context)
{
    log_click(env, self);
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
    run(env, make(env, PKG "cmcc/CmccTokenTask", "(L" PKG "cmcc/CmccTokenCallback;" LISTENER "Lorg/json/JSONObject;)V",
                  self, get(env, get(env, self, "owner", CMCC), "listener", LISTENER), json));
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccTokenTask_a(JNIEnv *env, jobject self)
{
    jobject json = get(env, self, "response", "Lorg/json/JSONObject;");
    jobject owner = get(env, get(env, self, "tokenCallback", "L" PKG "cmcc/CmccTokenCallback;"), "owner", CMCC);
    fail(env, owner, CMCC, text(env, json), opt(env, json, "resultCode"), opt(env, json, "resultDesc"));
}

/* Reports the timeout unless the request has ended (its record has an end time) by then. */
JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_CmccTimeoutTask_a(JNIEnv *env, jobject self)
{
    jobject owner = get(env, self, "owner", CMCC);
    sleep(CMCC_TIMEOUT_S);
    if (get(env, get(env, owner, "monitorStruct", "L" RECORD ";"), "endTime", STR) != NULL)
        return;
    fail(env, owner, CMCC,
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

/* b(phone) and c(phone): a token for the number phone. */
JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cucc_CuccAuthHelper_b(JNIEnv *env, jobject self, jstring phone)
{
    cucc_request(env, self, REQUEST_TOKEN, NULL, "requestToken", "authCallback", "Lcom/unicom/xiaowo/login/b_2;");
}

JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cucc_CuccAuthHelper_c__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring phone)
{
    cucc_request(env, self, REQUEST_TOKEN, NULL, "requestToken", "authCallback", "Lcom/unicom/xiaowo/login/b_2;");
}

/* The CMCC helper's c() dismisses its loading dialog; this helper shows none. */
JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cucc_CuccAuthHelper_c__(JNIEnv *env, jobject self)
{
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

JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cucc_CuccLoginCallback_a__Ljava_lang_String_2Ljava_lang_Throwable_2(
        JNIEnv *env, jobject self, jstring result, jthrowable t)
{
    cucc_failed(env, self, result);
}

JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cucc_CuccLoginListener_a(JNIEnv *env, jobject self, jstring result)
{
    cucc_failed(env, self, result);
}

/* The agreement view */

/* Makes a view of class name in the agreement view's context, keeps it in field and adds it to root. */
static jobject add(JNIEnv *env, jobject self, jobject root, const char *field, const char *name)
{
    char sig[64];
    jobject view = make(env, name, "(" CONTEXT ")V", get(env, self, "context", CONTEXT));
    snprintf(sig, sizeof sig, "L%s;", name);
    set(env, self, field, sig, view);
    call(env, root, "addView", "(Landroid/view/View;)V", view);
    return view;
}

/* The root layout with the check box, the title and the protocol text. */
JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_AgreementView_d(JNIEnv *env, jobject self)
{
    jobject root = make(env, "android/widget/RelativeLayout", "(" CONTEXT ")V", get(env, self, "context", CONTEXT));
    set(env, self, "rootView", "Landroid/widget/RelativeLayout;", root);
    call(env, add(env, self, root, "checkBox", "android/widget/CheckBox"), "setOnCheckedChangeListener",
         "(Landroid/widget/CompoundButton$OnCheckedChangeListener;)V",
         owned(env, PKG "cmcc/AgreementCheckListener", AGREEMENT, self));
    add(env, self, root, "titleView", TEXT_VIEW);
    add(env, self, root, "protocolView", TEXT_VIEW);
}

JNIEXPORT jobject JNICALL Java_com_mobile_auth_gatewayauth_cmcc_AgreementView_a__(JNIEnv *env, jobject self)
{
    return get(env, self, "protocolView", "L" TEXT_VIEW ";");
}

JNIEXPORT jobject JNICALL Java_com_mobile_auth_gatewayauth_cmcc_AgreementView_b(JNIEnv *env, jobject self)
{
    return get(env, self, "rootView", "Landroid/widget/RelativeLayout;");
}

/* The title and the protocol text from the clause fields. */
JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_AgreementView_c(JNIEnv *env, jobject self)
{
    call(env, get(env, self, "titleView", "L" TEXT_VIEW ";"), "setText", "(Ljava/lang/CharSequence;)V",
         get(env, self, "clauseTitle", STR));
    call(env, get(env, self, "protocolView", "L" TEXT_VIEW ";"), "setText", "(Ljava/lang/CharSequence;)V",
         get(env, self, "clauseText", STR));
}

JNIEXPORT jobject JNICALL
Java_com_mobile_auth_gatewayauth_cmcc_AgreementView_a__Ljava_lang_String_2I(JNIEnv *env, jobject self, jstring url, jint position)
{
    return make(env, PKG "cmcc/AgreementSpan", "(" AGREEMENT STR "I)V", self, url, position);
}

/* A clause's span opens its url from the agreement view's context, which need not be an activity. */
JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_AgreementSpan_onClick(JNIEnv *env, jobject self, jobject widget)
{
    jclass uri = (*env)->FindClass(env, "android/net/Uri");
    jobject page = (*env)->CallStaticObjectMethod(env, uri, (*env)->GetStaticMethodID(env, uri, "parse",
            "(" STR ")Landroid/net/Uri;"), get(env, self, "url", STR));
    jobject intent = make(env, "android/content/Intent", "(" STR "Landroid/net/Uri;)V",
                          (*env)->NewStringUTF(env, "android.intent.action.VIEW"), page);
    (*env)->CallObjectMethod(env, intent, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, intent), "addFlags",
            "(I)Landroid/content/Intent;"), FLAG_ACTIVITY_NEW_TASK);
    call(env, get(env, get(env, self, "owner", AGREEMENT), "context", CONTEXT), "startActivity",
         "(Landroid/content/Intent;)V", intent);
}

/* Drawn as any clickable span. */
JNIEXPORT void JNICALL Java_com_mobile_auth_gatewayauth_cmcc_AgreementSpan_updateDrawState(JNIEnv *env, jobject self, jobject paint)
{
    jclass span = (*env)->FindClass(env, "android/text/style/ClickableSpan");
    (*env)->CallNonvirtualVoidMethod(env, self, span,
            (*env)->GetMethodID(env, span, "updateDrawState", "(Landroid/text/TextPaint;)V"), paint);
}

/* The check box keeps its own state; the agreement view holds nothing else it changes. */
JNIEXPORT void JNICALL
Java_com_mobile_auth_gatewayauth_cmcc_AgreementCheckListener_onCheckedChanged(JNIEnv *env, jobject self, jobject button, jboolean checked)
{
}
