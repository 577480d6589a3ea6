/*
 * Turns RenderBase event codes into RenderListener calls on the handler's looper, once for each
 * registered listener. Codes 0–4 map to start, progress (a Float obj), finished, destroy and
 * stopped. Code 5 is an error with the code in arg1 and the Exception in obj, and 6 is a message
 * with the level in arg1 and a String obj.
 */
package app.muxer;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class RenderEventHandler extends Handler {

    public RenderBase render;
    public ArrayList<RenderBase.RenderListener> listeners = new ArrayList<>();

    public RenderEventHandler(RenderBase render){
        this.render = render;
    }

    @Override
    public void handleMessage(Message msg) {

        for( RenderBase.RenderListener listener: listeners){
            // A null entry ends dispatch of this message for it and every listener after it.
            if(listener == null)
                return;
            switch (msg.what){
                case 0:{
                    listener.onStart();
                }break;
                case 1:{
                    listener.onProgress((Float)msg.obj);
                }break;
                case 2:{
                    listener.onFinished(render);
                }break;
                case 3:{
                    listener.onDestroy();
                }break;
                case 4:{
                    listener.onStopped();
                }break;
                case 5:{
                    int errorCode = msg.arg1;
                    Exception e = (Exception)msg.obj;
                    listener.onError(render,errorCode, e);
                }break;
                case 6:{
                    listener.onMessage(msg.arg1, (String)msg.obj);
                }break;
            }
        }
    }
}
