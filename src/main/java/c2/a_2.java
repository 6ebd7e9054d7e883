package c2;

import a2.i_2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random source backed by the current thread's ThreadLocalRandom.
 */
public final class a_2 extends b2.a_2 {
    /**
     * Returns the calling thread's own generator, so it should not be handed to other threads.
     */
    @Override
    public Random c() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        i_2.e(current, "current()");
        return current;
    }
}
