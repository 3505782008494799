/*
 * Guava Supplier whose kind picks one of four products: a Media3 video frame processor factory
 * built by reflection, a listening executor over a new single thread, a fresh k_2, or a random
 * URL-safe token.
 */
package app.task;

import android.util.Base64;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.MoreExecutors;

import j.s0_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import q.k_2;

import r.f_2;

public final class ServiceFactory implements Supplier<Object> {
    public final int kind;

    public ServiceFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                try {
                    Class<?> c = Class.forName("androidx.media3.effect.DefaultVideoFrameProcessor$Factory$Builder");
                    // Null parameter types and arguments select the no-argument constructor and
                    // build method.
                    Object builder = c.getConstructor(null).newInstance(null);
                    Object factory = c.getMethod("build", null).invoke(builder, null);
                    factory.getClass();
                    return (s0_2) factory;
                } catch (Exception e) {
                    // Any reflection failure, including the class being absent at runtime,
                    // surfaces as IllegalStateException with the cause kept.
                    throw new IllegalStateException(e);
                }
            case 1:
                // Each call with kind 1 creates a new single-thread pool.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                return MoreExecutors.listeningDecorator(executorService);
            case 2:
                return new k_2();
            case 3:
                byte[] randomBytes = new byte[12];
                f_2.i.nextBytes(randomBytes);
                // The 12 random bytes become 16 URL-safe characters with no line break.
                return Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_WRAP);
            default:
                // Negative kinds and kinds above 3 fail at once.
                throw new IllegalStateException();
        }
    }
}
