/*
 * Keeps a running average of the most recent samples in a fixed-size circular buffer, updating the
 * total as it goes rather than re-summing.
 */
package com.garsara.util.classUtil;

public class Rolling
{

    private int index;
    private int itemCount;
    private int size;
    private double[] samples;
    private double total;

    public Rolling()
    {
        index = 0;
        itemCount = 0;
        total = 0.0;
        size = 60;
        samples = new double[size];
        for (int i = 0; i < size; ++i)
        {
            samples[i] = 0.0;
        }
    }

    public Rolling(int size)
    {
        index = 0;
        itemCount = 0;
        total = 0.0;
        this.size = size;
        samples = new double[size];
        for (int i = 0; i < size; ++i)
        {
            samples[i] = 0.0;
        }
    }

    public void add(double d)
    {
        // Subtracting the overwritten sample keeps total equal to the sum of the buffer.
        total -= samples[index];
        samples[index] = d;
        total += d;
        if (++index == size)
        {
            index = 0;
        }
        itemCount++;
    }

    public double getAverage()
    {
        // With size 3 and five adds, only the last three remain, so the divisor is 3, not 5.
        if (itemCount > size)
        {
            return total / size;
        }
        else if (itemCount == 0)
        {
            return 0.0;
        }
        else
        {
            return total / itemCount;
        }
    }
}
