/*
 * An IntentService that, when AppProtectionService is not running, binds to it with
 * BIND_AUTO_CREATE so that it gets created. It waits up to 1.5 seconds for the connection, sends
 * the start action, then disconnects and unbinds. The waiting happens on the IntentService worker
 * thread, so sleeping there does not block the main thread.
 */
package com.torteria.blokker.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;

import com.torteria.blokker.helpers.ServiceUtils;

public class StarterService extends IntentService {

    public StarterService() {
        super("StarterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean isAppProtectionServiceRunning = ServiceUtils.isServiceRunning(
                this, AppProtectionService.class);
        if (!isAppProtectionServiceRunning) {
            try {
                Handler replyHandler = new Handler();
                ProtectionServiceClient serviceClient =
                        new ProtectionServiceClient(replyHandler);
                ServiceConnection serviceConnection = serviceClient.getConnection();
                Intent serviceIntent = new Intent(StarterService.this, AppProtectionService.class);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
                // Three polls 500 ms apart. If the client is still not connected after them, no
                // start action is sent, but the binding is released all the same.
                for (int i = 0;i < 3; i++) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (serviceClient.isConnected()) {
                        Intent startIntent = new Intent(this,
                                                        AppProtectionService.class);
                        startIntent.setAction("com.torteria.blokker.service.AppProtectionService.start_lock_service");
                        // Starting the service explicitly keeps it alive after the unbind below.
                        startService(startIntent);
                        break;
                    }
                }
                // Tells the service that this client is leaving before the binding is dropped; it
                // does nothing if the client never connected.
                serviceClient.sendDisconnectRequest();
                unbindService(serviceConnection);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
