// Stand-in for Minecraft's RandomSource: a seeded java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * Lacks Minecraft's forkPositional, consumeCount, triangle and nextIntBetweenInclusive, and each
 * instance wraps java.util.Random.
 */
public interface RandomSource {
    static RandomSource create() { return new JavaRandom(new Random()); }
    static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }
    RandomSource fork();
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    default int nextInt(int origin, int bound) { if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive"); return origin + nextInt(bound - origin); }
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    final class JavaRandom implements RandomSource {
        private final Random random;
        JavaRandom(Random random) { this.random = random; }
        public RandomSource fork() { return create(random.nextLong()); }
        public void setSeed(long seed) { random.setSeed(seed); }
        public int nextInt() { return random.nextInt(); }
        public int nextInt(int bound) { return random.nextInt(bound); }
        public long nextLong() { return random.nextLong(); }
        public boolean nextBoolean() { return random.nextBoolean(); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
        public double nextGaussian() { return random.nextGaussian(); }
    }
}
