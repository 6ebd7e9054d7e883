/*
 * Video controller binder whose only working part is the lifecycle callback slot:
 * setLifecycleCallback and getLifecycleCallback write and read it under a lock, while every
 * playback, query and setting method throws RemoteException, so callers must handle that exception
 * on each of them.
 */
package ads.binder.client;

import android.os.RemoteException;

import core.VideoControlBinder;
import core.VideoLifecycleCallback;

public final class VideoControllerStub extends VideoControlBinder {
    /**
     * Guarded by lock for set and get, and volatile so the latest value is visible to any thread
     * that reads it.
     */
    public volatile VideoLifecycleCallback lifecycleCallback;
    public final Object lock = new Object();

    @Override
    public final void mute(boolean muted) throws RemoteException {
        // Throws before changing any state, so a mute request never takes effect.
        throw new RemoteException();
    }

    @Override
    public final void setLifecycleCallback(VideoLifecycleCallback callback) {
        synchronized (this.lock) {
            this.lifecycleCallback = callback;
        }
    }

    @Override
    public final float getDuration() throws RemoteException {
        throw new RemoteException();
    }

    @Override
    public final float getCurrentTime() throws RemoteException {
        throw new RemoteException();
    }

    @Override
    public final VideoLifecycleCallback getLifecycleCallback() {
        // The field is copied to a local inside the lock, so the return happens after the lock is
        // released.
        VideoLifecycleCallback callback;
        synchronized (this.lock) {
            callback = this.lifecycleCallback;
        }
        return callback;
    }

    @Override
    public final float getAspectRatio() throws RemoteException {
        throw new RemoteException();
    }

    @Override
    public final int getPlaybackState() throws RemoteException {
        throw new RemoteException();
    }

    @Override
    public final void play() throws RemoteException {
        throw new RemoteException();
    }

    @Override
    public final boolean isMuted() throws RemoteException {
        throw new RemoteException();
    }

    @Override
    public final void pause() throws RemoteException {
        throw new RemoteException();
    }

    @Override
    public final void stop() throws RemoteException {
        throw new RemoteException();
    }

    @Override
    public final boolean isCustomControlsEnabled() throws RemoteException {
        throw new RemoteException();
    }

    @Override
    public final boolean isClickToExpandEnabled() throws RemoteException {
        throw new RemoteException();
    }
}
