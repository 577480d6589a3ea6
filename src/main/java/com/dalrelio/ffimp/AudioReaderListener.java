/*
 * Callbacks for an audio reader: byte data, finish, stop and destroy.
 */
package com.dalrelio.ffimp;

public interface AudioReaderListener {

    void OnFinished();

    void OnStop();

    boolean OnData(byte[] data);

    void OnDestroy();
}
