/*
 * Stand-in for the Miaodou SDK's missing native library libmiaodou_key_1 (the three `native`
 * methods of MDNativeKeyUtil and MDKeyProtocol). Its rules are this project's own, kept in step
 * with the door device stand-in (stubs/host/stubs/host/DoorDevice.java):
 * - a device ssid gives the 8 ASCII hex digits of its FNV-1a hash (the outer packet key material);
 * - a key id gives a 16-bit DB key (the FNV-1a hash folded), used by NativeCryptUtil.decrypt;
 * - a reply "B8C1 22 id type time 000000 LEN content 00000000 0000 76B7", AES/ECB encrypted with
 *   toHex(ssid key), its content encrypted with MMddHHmm + password (toHex(MMddHHmm) without a
 *   password) and padded with '0', parses to its LEN content bytes; anything else to null.
 * AES itself is done by the JVM's javax.crypto through JNI.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>

static unsigned int fnv1a(const char *s) {
    unsigned int h = 2166136261u;
    for (; *s; s++) {
        h = (h ^ (unsigned char) *s) * 16777619u;
    }
    return h;
}

static void ssid_key(const char *ssid, char out[9]) {
    snprintf(out, 9, "%08X", fnv1a(ssid));
}

static void to_hex(const char *in, char *out) {
    for (; *in; in++, out += 2) {
        sprintf(out, "%02X", (unsigned char) *in);
    }
    *out = 0;
}

/* AES/ECB/NoPadding decryption with key.getBytes(); returns NULL on failure */
static jbyteArray aes_decrypt(JNIEnv *env, const char *key, const jbyte *data, jsize len) {
    jclass cipherClass = (*env)->FindClass(env, "javax/crypto/Cipher");
    jclass specClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, cipherClass, "getInstance",
            "(Ljava/lang/String;)Ljavax/crypto/Cipher;");
    jmethodID specInit = (*env)->GetMethodID(env, specClass, "<init>", "([BLjava/lang/String;)V");
    jmethodID init = (*env)->GetMethodID(env, cipherClass, "init", "(ILjava/security/Key;)V");
    jmethodID doFinal = (*env)->GetMethodID(env, cipherClass, "doFinal", "([B)[B");
    jsize keyLen = (jsize) strlen(key);
    jbyteArray keyBytes = (*env)->NewByteArray(env, keyLen);
    jbyteArray input = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, keyBytes, 0, keyLen, (const jbyte *) key);
    (*env)->SetByteArrayRegion(env, input, 0, len, data);
    jobject spec = (*env)->NewObject(env, specClass, specInit, keyBytes, (*env)->NewStringUTF(env, "AES"));
    jobject cipher = (*env)->CallStaticObjectMethod(env, cipherClass, getInstance,
            (*env)->NewStringUTF(env, "AES/ECB/NoPadding"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    (*env)->CallVoidMethod(env, cipher, init, 2 /* DECRYPT_MODE */, spec);
    jbyteArray out = (jbyteArray) (*env)->CallObjectMethod(env, cipher, doFinal, input);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_dalretec_miaodou_sdk_core_protocol_MDNativeKeyUtil_getNativeAesKeyForNew(JNIEnv *env, jclass cls,
        jstring ssid) {
    const char *s = (*env)->GetStringUTFChars(env, ssid, NULL);
    char key[9];
    ssid_key(s, key);
    (*env)->ReleaseStringUTFChars(env, ssid, s);
    jbyteArray out = (*env)->NewByteArray(env, 8);
    (*env)->SetByteArrayRegion(env, out, 0, 8, (const jbyte *) key);
    return out;
}

JNIEXPORT jchar JNICALL
Java_com_dalretec_miaodou_sdk_core_protocol_MDNativeKeyUtil_getNativeDBKey(JNIEnv *env, jclass cls, jstring str) {
    const char *s = (*env)->GetStringUTFChars(env, str, NULL);
    unsigned int h = fnv1a(s);
    (*env)->ReleaseStringUTFChars(env, str, s);
    return (jchar) ((h ^ (h >> 16)) & 0xFFFF);
}

JNIEXPORT jbyteArray JNICALL
Java_com_dalretec_miaodou_sdk_core_protocol_MDKeyProtocol_parseNativeOpenData(JNIEnv *env, jobject self,
        jbyteArray data, jint size, jstring ssid, jstring type, jstring password) {
    if (data == NULL || ssid == NULL || type == NULL || size < 48 || size > 2048 || size % 16 != 0) {
        return NULL;
    }
    jbyteArray result = NULL;
    jbyte *raw = (*env)->GetByteArrayElements(env, data, NULL);
    const char *s = (*env)->GetStringUTFChars(env, ssid, NULL);
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    const char *pw = password == NULL ? "" : (*env)->GetStringUTFChars(env, password, NULL);
    char outerKey[17], contentKey[17], time[9];
    jbyteArray plainArray = NULL;
    jbyte plain[2048], content[256];

    if (strlen(s) >= 8) {
        char key[9];
        ssid_key(s, key);
        to_hex(key, outerKey);
        plainArray = aes_decrypt(env, outerKey, raw, size);
        if (plainArray == NULL) {
            goto done;
        }
        (*env)->GetByteArrayRegion(env, plainArray, 0, size, plain);
    } else {
        memcpy(plain, raw, size);
    }
    if (memcmp(plain, "B8C1", 4) != 0 || memcmp(plain + 10, t, 2) != 0 || memcmp(plain + size - 4, "76B7", 4) != 0) {
        goto done;
    }
    char lenHex[3] = { plain[30], plain[31], 0 };
    int len = (int) strtol(lenHex, NULL, 16);
    int padded = (len + 15) / 16 * 16;
    if (len <= 0 || 32 + padded + 16 != size) {
        goto done;
    }
    memcpy(time, plain + 16, 8); /* MMddHHmm of yyyyMMddHHmm */
    time[8] = 0;
    if (*pw) {
        snprintf(contentKey, sizeof(contentKey), "%s%s", time, pw);
    } else {
        to_hex(time, contentKey);
    }
    if (strlen(contentKey) != 16) {
        goto done;
    }
    jbyteArray contentArray = aes_decrypt(env, contentKey, plain + 32, padded);
    if (contentArray == NULL) {
        goto done;
    }
    (*env)->GetByteArrayRegion(env, contentArray, 0, padded, content);
    for (int i = len; i < padded; i++) {
        if (content[i] != '0') {
            goto done;
        }
    }
    result = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, result, 0, len, content);
done:
    if (password != NULL) {
        (*env)->ReleaseStringUTFChars(env, password, pw);
    }
    (*env)->ReleaseStringUTFChars(env, type, t);
    (*env)->ReleaseStringUTFChars(env, ssid, s);
    (*env)->ReleaseByteArrayElements(env, data, raw, JNI_ABORT);
    return result;
}
