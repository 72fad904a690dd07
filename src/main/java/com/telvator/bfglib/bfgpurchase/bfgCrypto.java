/*
 * Loads the native bfgCrypto library and exposes its byte-generating methods, plus static helpers
 * that hex-encode bytes and encrypt or decrypt data with a password in JNCryptor's AES-256 format.
 * The encrypt and decrypt helpers log failures and return null rather than throwing.
 */
package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgutils.bfgLog;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.InvalidHMACException;
import org.cryptonode.jncryptor.JNCryptor;

public class bfgCrypto
{
    private static final String TAG = "bfgCrypto";

    public native byte[] genDataStore(byte[] key, byte[] mask, byte[] scramble);
    public native byte[] genPublicKey(byte[] key, byte[] mask, byte[] scramble);
    public native byte[] genVmodeOne(byte[] key, byte[] mask, byte[] scramble);
    public native byte[] genServerOne(byte[] key, byte[] mask, byte[] scramble);
    public native byte[] genVmodeTwo(byte[] key, byte[] mask, byte[] scramble);
    public native byte[] genServerTwo(byte[] key, byte[] mask, byte[] scramble);
    public native byte[] genVmodeThree(byte[] key, byte[] mask, byte[] scramble);
    public native byte[] genServerThree(byte[] key, byte[] mask, byte[] scramble);
    public native byte[] genVmodeFour(byte[] key, byte[] mask, byte[] scramble);
    public native byte[] genServerFour(byte[] key, byte[] mask, byte[] scramble);
    public native byte[] genHealthCheck(byte[] key, byte[] mask, byte[] scramble);
    public native String stringFromJNI();

    static {
        // This runs once when the class is first loaded, and none of the native methods above can
        // be called unless the library is found.
        System.loadLibrary("bfgCrypto");
    }

    /**
     * Each byte becomes two lowercase hex digits, negatives included, so {0x0a, -1} gives "0aff",
     * and an empty array gives "".
     */
    public static String cleanseBytes(byte[] value)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : value)
        {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static byte[] decryptData(byte[] data, char[] password)
    {
        JNCryptor jnc = null;
        byte[] value = null;

        try {
            jnc = new AES256JNCryptor();
            ((AES256JNCryptor) jnc).setPBKDFIterations(1);
            value = jnc.decryptData(data, password);
        }
        catch (InvalidHMACException e) {
            bfgLog.debug(TAG, "invalid format");
        }
        catch (CryptorException e) {
            bfgLog.debug(TAG, "cryption issue");
        }

        return value;
    }

    public static byte[] encryptData(byte[] datas, char[] password)
    {
        JNCryptor jnc = null;
        byte[] value = null;

        try {
            jnc = new AES256JNCryptor();
            ((AES256JNCryptor) jnc).setPBKDFIterations(1);
            value = jnc.encryptData(datas, password);
        }
        catch (InvalidHMACException e) {
            bfgLog.debug(TAG, "invalid format");
        }
        catch (CryptorException e) {
            bfgLog.debug(TAG, "cryption issue");
        }

        return value;
    }
}
