/*
 * Routes lifecycle events from the observed owner to Bit4Application. ON_STOP calls
 * onMoveToBackground, ON_START calls onMoveToForeground, and any other event does nothing.
 */
package com.belvovio.ddna;

import androidx.annotation.Keep;
import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

@Keep
public class Bit4Application_LifecycleAdapter implements GeneratedAdapter {
    final Bit4Application mReceiver;

    Bit4Application_LifecycleAdapter(Bit4Application receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The catch-all dispatch pass is ignored, because neither target method listens for every
        // event.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            // With a logger present, approveCall may refuse a repeat call of the same method; with
            // no logger, the method is called directly.
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                mReceiver.onMoveToBackground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
            return;
        }
    }
}
