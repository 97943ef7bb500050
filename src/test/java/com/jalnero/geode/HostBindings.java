package com.jalnero.geode;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of binding that Robolectric leaves out: as on Android, a connection that is
 * unbound before its onServiceConnected runs never gets that callback, and unbinding calls no
 * onServiceDisconnected. Robolectric posts the connect callback at bind time and runs it whatever
 * happens in between, and posts a disconnect callback at unbind.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostBindings extends ShadowContextImpl {
    private final Map<ServiceConnection, ServiceConnection> bound = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ServiceConnection delivery = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (bound.get(connection) == this) {
                    connection.onServiceConnected(name, binder);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (bound.get(connection) == this) {
                    connection.onServiceDisconnected(name);
                }
            }
        };
        bound.put(connection, delivery);
        return super.bindService(intent, delivery, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        ServiceConnection delivery = bound.remove(connection);
        super.unbindService(delivery != null ? delivery : connection);
    }
}
