/*
 * Checked exception that keeps only its message text.
 */
package com.dalrelio.ffimp;

public class FFExeption extends Exception {

    public FFExeption(String message, int code) {
        super(message);
    }
}
