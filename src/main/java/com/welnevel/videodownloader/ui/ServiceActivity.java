/*
 * Base activity that binds one service and tells registered listeners when the connection attaches
 * or detaches. Subclasses handle the raw binder through two abstract hooks. Listeners are held by
 * weak references, so this list never keeps them alive, and cleared entries are skipped or pruned.
 */
package com.welnevel.videodownloader.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixmevan.videodownloader.ui.activities.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class ServiceActivity extends BaseActivity {

    /**
     * Holds WeakReference entries, not listeners, so a listener referenced only here can vanish
     * without being removed.
     */
    private ArrayList listeners = new ArrayList();
    private IBinder binder;
    private boolean bound;

    protected void bindToService(Intent intent) {
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        bound = true;
    }

    protected void unbindFromService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
            // Explicit unbinding does not trigger onServiceDisconnected, so listeners are told
            // about the detach here.
            notifyDetached();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromService();
    }

    public void addListener(ServiceListener listener) {
        listeners.add(new WeakReference(listener));
        // A listener added after the connection is attached at once instead of waiting for the
        // next connect.
        if (binder != null) {
            listener.onAttach(this);
        }
    }

    public void removeListener(ServiceListener listener) {
        // Prunes cleared references while scanning and stops at the first entry matching the
        // listener by identity.
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            ServiceListener next = (ServiceListener) ((WeakReference) i.next()).get();
            if (next == null) {
                i.remove();
            }
            else if (next == listener) {
                i.remove();
                break;
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is stored and the subclass hook runs before listeners hear about it, so
            // they see an already prepared subclass.
            binder = service;
            onServiceBound(service);
            notifyAttached();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            onServiceUnbound(name);
            notifyDetached();
        }
    };

    private void notifyAttached() {
        // Iterates a snapshot, so a listener may add or remove listeners from inside its callback.
        Object[] listenerRefs = listeners.toArray();
        for (int i = 0; i < listenerRefs.length; i++) {
            ServiceListener listener = (ServiceListener) ((WeakReference) listenerRefs[i]).get();
            if (listener != null) {
                listener.onAttach(this);
            }
        }
    }

    private void notifyDetached() {
        Object[] listenerRefs = listeners.toArray();
        for (int i = 0; i < listenerRefs.length; i++) {
            ServiceListener listener = (ServiceListener) ((WeakReference) listenerRefs[i]).get();
            if (listener != null) {
                listener.onDetach(this);
            }
        }
    }

    abstract void onServiceBound(IBinder svc);

    abstract void onServiceUnbound(ComponentName name);

    public interface ServiceListener {

        public void onAttach(ServiceActivity activity);

        public void onDetach(ServiceActivity activity);
    }
}
