package id.veldato.orgentunggalterbaru;

import android.os.Binder;

/**
 * A Binder for clients in this process: it hands the bound client the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
