/*
 * Stand-in for the native bfgCrypto library (libbfgCrypto, loaded by bfgCrypto), which holds the
 * product's key material and is not part of this project. It hands out no key: every gen method
 * answers an empty key (no bytes), so no check that rests on a key can pass.
 */
#include <jni.h>

#define NO_KEY(name) \
    JNIEXPORT jbyteArray JNICALL Java_com_telvator_bfglib_bfgpurchase_bfgCrypto_##name( \
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray mask, jbyteArray scramble) \
    { \
        return (*env)->NewByteArray(env, 0); \
    }

NO_KEY(genDataStore)
NO_KEY(genPublicKey)
NO_KEY(genVmodeOne)
NO_KEY(genServerOne)
NO_KEY(genVmodeTwo)
NO_KEY(genServerTwo)
NO_KEY(genVmodeThree)
NO_KEY(genServerThree)
NO_KEY(genVmodeFour)
NO_KEY(genServerFour)
NO_KEY(genHealthCheck)

JNIEXPORT jstring JNICALL Java_com_telvator_bfglib_bfgpurchase_bfgCrypto_stringFromJNI(JNIEnv *env, jobject self)
{
    return NULL;
}
