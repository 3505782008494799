/*
 * Builds a Media3 preview graph by reflection: it looks up a factory class by name, constructs it
 * with the stored s0_2, casts the result and calls start on it. A failure is wrapped in r0_2
 * unless it already is one, then thrown on through rethrow without being declared.
 */
package app.task;

import j.r0_2;
import j.s0_2;

public final class PreviewGraphLauncher {
    public final s0_2 factory;

    public PreviewGraphLauncher(Media3Registrar factory) {
        this.factory = factory;
    }

    public final void start() {
        try {
            try {
                ((PreviewGraphLauncher) Class.forName("androidx.media3.effect.PreviewingSingleInputVideoGraph$Factory").getConstructor(s0_2.class).newInstance(factory)).start();
                return;
            } catch (Exception e) {
                int i = r0_2.h;
                // An existing r0_2 is passed through as is, so it is never wrapped twice.
                throw e instanceof r0_2 ? (r0_2) e : new r0_2(e);
            }
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    /**
     * 不声明即抛出任意 Throwable
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged and no
        // value is ever returned.
        throw (T) thrown;
    }
}
