package app.task;

import j.s0_2;

public final class Media3Registrar implements s0_2 {

    static {
        // Runs once, when this class is first initialized, and registers the reflective factory
        // from kind 0.
        c1.m_2.o(new ServiceFactory(0));
    }
}
