/*
 * Holds the ServiceConnection used to bind to the protection service and sends it Messenger
 * commands. connected becomes true once binding completes and the connect message is sent. It is
 * cleared on disconnect or after the disconnect request, so sends before connecting or after
 * disconnecting are silently dropped.
 */
package com.torteria.blokker.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Messenger client for AppProtectionService. Codes: 3 on connect, 6 for an unlocked package, 5 to
 * disconnect. Replies go to the handler given to the constructor.
 */
public class ProtectionServiceClient {

    private Messenger serviceMessenger;
    private final Messenger replyMessenger;

    /**
     * Volatile because binder callbacks write it while other threads, such as StarterService's
     * worker, poll it.
     */
    private volatile boolean connected;
    private final ServiceConnection connection;

    public ProtectionServiceClient(Handler handler) {
        replyMessenger = new Messenger(handler);
        connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the service's binder; every command carries replyTo so the service can
                // answer through the caller's handler.
                serviceMessenger = new Messenger(service);
                connected = true;
                // Client connected command
                Message msg = Message.obtain(null, 3);
                msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Called when the service's process is lost; nothing is sent again until the
                // client reconnects.
                connected = false;
                serviceMessenger = null;
            }
        };
    }

    public ServiceConnection getConnection() {
        return connection;
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendUnlockedPackage(String unlockedPackage) {
        // Dropped silently when not connected.
        if (connected) {
            // Activity unlocked command
            Message msg = Message.obtain(null, 6);
            msg.replyTo = replyMessenger;
            Bundle args = new Bundle();
            args.putString("packageName", unlockedPackage);
            msg.setData(args);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendDisconnectRequest() {
        if (connected) {
            // Client disconnected command
            Message msg = Message.obtain(null, 5);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Cleared right after sending, so later sends are dropped even before the unbind takes
            // effect.
            connected = false;
        }
    }
}
