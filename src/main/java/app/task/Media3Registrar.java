/*
 * Class initialisation wraps a kind 0 ServiceFactory in a memoizing supplier, which defers the
 * reflective build to the first get.
 */
package app.task;

import j.s0_2;

public final class Media3Registrar implements s0_2 {

    static {
        com.google.common.base.Suppliers.memoize(new ServiceFactory(0));
    }
}
