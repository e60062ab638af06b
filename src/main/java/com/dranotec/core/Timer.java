package com.dranotec.core;

/**
 * A countdown component. Attached to a host (addComponent/attach), it advances while the host
 * updates and, each time its duration runs out, sends the GAME event "<name>_timer_finish" to the
 * host (the host is the event's source). It fires once per start unless repeatCount says more;
 * -1 repeats until stop().
 */
public class Timer extends Entity2
{
    /** Extra firings after the first for each start; 0 fires once, -1 repeats until stop(). */
    public int repeatCount;

    private float duration;
    private float elapsed;
    private boolean running;
    private int fired;

    public Timer(String name)
    {
        super(name);
        typeName = "Timer";
        repeatCount = 0;
        duration = 0;
        elapsed = 0;
        running = false;
        fired = 0;
    }

    /**
     * Sets the duration and starts counting from 0.
     */
    public void setDuration(float duration)
    {
        start(duration);
    }

    /**
     * Starts counting from 0 towards the given duration in seconds, restarting a running timer.
     */
    public void start(float duration)
    {
        this.duration = duration;
        elapsed = 0;
        fired = 0;
        running = true;
    }

    /**
     * Stops counting where it is; no finish event is sent.
     */
    public void stop()
    {
        running = false;
    }

    /**
     * @return false before the first start, after stop() and after the last firing.
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * @return The time counted in the current period, in seconds.
     */
    public float getElapsed()
    {
        return elapsed;
    }

    public float getDuration()
    {
        return duration;
    }

    /**
     * Counts dt seconds. A long frame may finish several periods of a repeating timer; each sends
     * its own event. The state is settled before each event, so a handler may stop or restart
     * the timer.
     */
    @Override
    public void update(float dt)
    {
        super.update(dt);
        if (disposed || !running) return;
        elapsed += dt;
        while (running && !disposed && elapsed >= duration)
        {
            fired++;
            if (repeatCount >= 0 && fired > repeatCount)
            {
                running = false;
                elapsed = duration;
            }
            else if (duration > 0)
            {
                elapsed -= duration;
            }
            else
            {
                // A zero period fires once per frame.
                elapsed = 0;
                finish();
                return;
            }
            finish();
        }
    }

    private void finish()
    {
        if (owner != null)
        {
            owner.handleEvent(new Event(owner, EventType.GAME, name + "_timer_finish"));
        }
    }

    @Override
    public Copyable copy()
    {
        return copyInto(new Timer(name));
    }

    /**
     * Copies the base object, the duration, the count reached and whether it runs.
     */
    @Override
    public Copyable copyInto(Copyable base)
    {
        Timer t = (Timer)super.copyInto(base);
        t.repeatCount = repeatCount;
        t.duration = duration;
        t.elapsed = elapsed;
        t.running = running;
        t.fired = fired;
        return t;
    }
}
