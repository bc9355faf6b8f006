// Stand-in for Minecraft 1.21.1's RandomSource: a seedable random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Both create methods wrap java.util.Random, which threads may share; the game's default
     * source can throw when two threads draw at once.
     */
    static RandomSource create() { return new Simple(new Random()); }

    static RandomSource create(long seed) { return new Simple(new Random(seed)); }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound) { return origin + nextInt(bound - origin); }

    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** java.util.Random behind the interface. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) { this.random = random; }

        @Override public void setSeed(long seed) { random.setSeed(seed); }

        @Override public int nextInt() { return random.nextInt(); }

        @Override public int nextInt(int bound) { return random.nextInt(bound); }

        @Override public long nextLong() { return random.nextLong(); }

        @Override public boolean nextBoolean() { return random.nextBoolean(); }

        @Override public float nextFloat() { return random.nextFloat(); }

        @Override public double nextDouble() { return random.nextDouble(); }

        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
