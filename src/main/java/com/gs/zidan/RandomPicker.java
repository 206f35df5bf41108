/*
 * Fills picked with amount distinct values drawn from a pool holding 0 to 100, using rejection
 * sampling.
 */
package com.gs.zidan;

public final class RandomPicker {
    int[] pool;
    int[] picked;

    public final void pickUnique(int amount) {
        int i;
        this.pool = new int[101];
        this.picked = new int[amount];
        for(i = 0; i < this.pool.length; ++i) {
            this.pool[i] = i;
        }

        i = 0;
        while(i < this.picked.length) {
            this.picked[i] = this.pool[GraphicsUtil.randomRange(0, this.pool.length - 1)];

            // On a repeat, the value is redrawn and the scan restarts at 0, so the new draw is
            // checked again against every earlier pick.
            int other = 0;
            while(other < i) {
                if(this.picked[i] == this.picked[other]) {
                    this.picked[i] = this.pool[GraphicsUtil.randomRange(0, this.pool.length - 1)];
                    other = 0;
                    continue;
                }

                ++other;
            }

            ++i;
        }
    }
}
