package ch.garmevio.battery.core.graph;

/**
 * Value axis of a sub chart: the data range widened by a padding ratio and rounded out to a
 * "nice" step (1, 2 or 5 times a power of ten) so that at most maxSteps labelled steps are shown.
 */
class ValueRange
{
    private float min, max, step;
    private boolean halfSteps;

    ValueRange(float min, float max, float paddingRatio, int maxSteps, boolean percent)
    {
        // Padding widens both ends by the same share of the data span; percent axes are then
        // clamped to 0..1.
        double padding = (max - min) * paddingRatio;
        double low = min - padding, high = max + padding;
        if (percent)
        {
            low = Math.max(low, 0);
            high = Math.min(high, 1);
        }

        // Example: 0.12–0.87 with 0.05 padding, 5 steps and percent gives low 0.0825 and high
        // 0.9075, so magnitude is 0.1. Step 0.1 would need 10 steps; 0.2 needs 5, giving an axis
        // of 0 to 1.0 without half steps.
        double magnitude = Math.pow(10, Math.floor(Math.log10((high - low) / maxSteps)));
        // Used if no mantissa keeps the count within maxSteps.
        double niceStep = 10 * magnitude;
        for (double mantissa : new double[]{1, 2, 5, 10})
        {
            // The 1e-6 tolerance keeps a value already on a step, such as 0.6 / 0.2 = 2.9999…,
            // from being rounded out a full step.
            if (Math.ceil(high / (mantissa * magnitude) - 1e-6) - Math.floor(low / (mantissa * magnitude) + 1e-6) <= maxSteps)
            {
                niceStep = mantissa * magnitude;
                break;
            }
        }

        long lowSteps = (long) Math.floor(low / niceStep + 1e-6),
                highSteps = (long) Math.ceil(high / niceStep - 1e-6);
        this.min = (float) (lowSteps * niceStep);
        this.max = (float) (highSteps * niceStep);
        this.step = (float) niceStep;
        // unlabelled half-step lines only where the labelled steps leave room for them
        this.halfSteps = (highSteps - lowSteps) * 2 <= maxSteps;
    }

    public float getMin()
    {
        return min;
    }

    public float getMax()
    {
        return max;
    }

    public float getStep()
    {
        return step;
    }

    public boolean isHalfSteps()
    {
        return halfSteps;
    }
}
