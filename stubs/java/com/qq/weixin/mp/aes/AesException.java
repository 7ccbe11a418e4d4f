/*
 * Stand-in for WeChat Work's callback crypto library, which no registry serves here:
 * the error raised when a callback's signature, key, padding or receiver id is wrong.
 */
package com.qq.weixin.mp.aes;

public class AesException extends Exception {

    public AesException(String message) {
        super(message);
    }
}
