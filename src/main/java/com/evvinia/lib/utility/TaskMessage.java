/*
 * A message object delivered to an Android Handler by calling dispatchMessage directly, with
 * itself as Message.obj, so handling runs on the calling thread. The handler and view are held
 * through WeakReferences, so a message does not keep them alive. When the handler has been
 * collected, delivery does nothing. dispatch prefers a set action over the handler; dispatchTo
 * lets the caller pass a handler that takes priority.
 */
package com.evvinia.lib.utility;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public class TaskMessage {

    public long id = -1, startTime = 0, endTime = 0;
    public int count=0;
    public long elapsed=0;
    public int code = 0;
    public String text = null;
    public int level=-1;
    public String label = null;
    public Object payload = null, extra=null;
    public String title=null, subtitle=null;
    public int position=-1;

    public Runnable action = null;
    public WeakReference<Handler> handlerRef;
    public WeakReference<View> viewRef;

    /**
     * Fields are reset before id, code and text are assigned. startTime, endTime, count and
     * viewRef keep their declared defaults. Even a null handler is wrapped, so handlerRef is set.
     */
    public TaskMessage(long id, int code, String text, Handler handler) {
        this.elapsed = 0;
        this.text = null;
        this.level = -1;
        this.label = null;
        this.payload = null;
        this.extra = null;

        this.title = null;
        this.subtitle = null;
        this.position = -1;

        this.action = null;

        this.id = id;
        this.code = code;
        this.text = text;
        this.handlerRef = new WeakReference<>(handler);
    }

    /**
     * A shallow copy: payload, extra, action and the same WeakReference objects are shared with
     * the original, not duplicated.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        TaskMessage ret = new TaskMessage(this.id, this.code, this.text, null);

        ret.id = this.id;
        ret.startTime = this.startTime;
        ret.endTime = this.endTime;
        ret.count = this.count;
        ret.elapsed = this.elapsed;

        ret.code = this.code;
        ret.text = this.text;
        ret.level = this.level;
        ret.label = this.label;
        ret.payload = this.payload;
        ret.extra = this.extra;

        ret.title = this.title;
        ret.subtitle = this.subtitle;
        ret.position = this.position;

        ret.action = this.action;

        ret.handlerRef = this.handlerRef;
        ret.viewRef = this.viewRef;

        return ret;
    }

    /**
     * A handler passed in wins over the stored weak one. Any exception thrown while handling is
     * swallowed.
     */
    public void dispatchTo(Handler handler) {
        try {
            Message msg = new Message();
            msg.obj = this;

            if (handler!=null)
                handler.dispatchMessage(msg);
            else if (this.handlerRef!=null) {
                Handler weakHandler = this.handlerRef.get();
                if (weakHandler!=null)
                    weakHandler.dispatchMessage(msg);
            }
        }
        catch(Exception e) {}
    }

    /**
     * A set action replaces handler delivery. If the action throws, the exception is swallowed and
     * the message goes to the handler instead. Unlike dispatchTo, exceptions from the handler are
     * not caught here.
     */
    public void dispatch() {
        Message msg = new Message();
        msg.obj = this;

        if (this.action!=null) {
            try {
                this.action.run();
                return;
            } catch(Exception e) {}
        }

        if (this.handlerRef!=null) {
            Handler handler = this.handlerRef.get();
            if (handler!=null)
                handler.dispatchMessage(msg);
        }
    }

}
