/*
 * Gives the Kotlin platform random base class its java.util.Random by returning
 * ThreadLocalRandom.current() on each getImpl call after a not-null check, so each calling thread
 * uses its own generator.
 */
package kotlin.random.jdk8;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random source backed by the current thread's ThreadLocalRandom.
 */
public final class PlatformThreadLocalRandom extends kotlin.random.AbstractPlatformRandom {
    @Override
    public Random getImpl() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current()");
        return current;
    }
}
