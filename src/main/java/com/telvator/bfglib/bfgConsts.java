package com.telvator.bfglib;

/**
 * Constants of the SDK. CONST_BYTE_KEY is the key, mask and scramble input the purchase code
 * hands to the native bfgCrypto library; its bytes belong with that library, which is not part
 * of this project, so none are given here.
 */
public class bfgConsts {
    public static final byte[] CONST_BYTE_KEY = new byte[0];
}
