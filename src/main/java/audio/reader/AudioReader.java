/*
 * Wraps a native FFmpegJava audio reader handle and runs its seek, process and destroy calls on
 * one dedicated looper thread. The constructor creates the handle, then blocks until that thread's
 * Handler exists. seek and process post messages, so those native calls run in order on that
 * thread. stop drops pending messages, calls native Stop from the caller's thread, and queues
 * destroy, which also quits the looper.
 */
package audio.reader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dalrelio.ffimp.AudioReaderListener;
import com.dalrelio.ffimp.FFExeption;
import com.dalrelio.ffimp.FFmpegJava;

public class AudioReader {
    public long nativeReader;
    public ReadThread readTask;
    public AudioReader(){
        nativeReader = FFmpegJava.NewAudioReader();
        readTask = new ReadThread();
    }

    public class ReadThread implements Runnable {
        public boolean ready;
        public MessageHandler handler;

        public ReadThread() {
            new Thread(this, "ReadTask").start();

            // Looping on ready under the lock works whether the thread signals before or after
            // this wait; an interrupt is printed and waiting continues.
            synchronized (this) {// ожидание подготовки потока
                while(!ready) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e("AudioReader","ReadTask is Running");
        }

        @Override
        public void run() {
            // prepare must come before creating MessageHandler, whose no-argument Handler
            // constructor binds to this thread's Looper.
            Looper.prepare();
            synchronized (this) {// поток готов
                handler = new MessageHandler();
                ready = true;
                this.notifyAll();
            }
            // поток стартует
            Looper.loop();
            // Reached only after the looper quits on message 432.
            ready = false;
            Log.e("AudioReader","ReadTask Ended");
        }

    }



    public class MessageHandler extends Handler {
        public MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 432:
                    FFmpegJava.Destroy(nativeReader);
                    Looper.myLooper().quit();
                    break;
                // msg.obj must be a Float: seek(2.5f) boxes it and leads to Seek(handle, 2.5).
                case 412:
                    //get parameters
                    float time = (Float) msg.obj;
                    //execute commands
                    FFmpegJava.Seek(nativeReader,time);
                    break;
                case 616:
                    FFmpegJava.Process(nativeReader);
            }
        }
    }


    public void stop(){

        // Clearing first keeps queued seeks and process calls from running after Stop.
        readTask.handler.removeCallbacksAndMessages(null);// clean all messages
        FFmpegJava.Stop(nativeReader);
        // Destroy is queued, so it runs after any message the thread is still handling.
        readTask.handler.obtainMessage(432).sendToTarget();
    }
    public int init(String path) throws FFExeption {
        Log.d("AudioReader", "init: "+path);
        int result = FFmpegJava.InitWithPath(nativeReader,path);
        // A negative code becomes an FFExeption: path /x/song.mp3 returning -2 gives "code:-2
        // ex:mp3". init and setListener reach the native side on the caller's thread, not the read
        // thread.
        if(result<0){
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            throw new FFExeption("FFReader Exeption code:"+result+" ex:"+extension, result);

        }
        return result;
    }

    public void process()  {
       readTask.handler.obtainMessage(616).sendToTarget();
    }

    public void seek(float time) {
        readTask.handler.obtainMessage(412,time).sendToTarget();
    }

    public void setListener(AudioReaderListener listener){
        Log.d("AudioReader", "setListener: ");
        FFmpegJava.SetListener(nativeReader,listener);
    }


}
