package com.dranotec.core;

/**
 * A named rule on an object: when an event matching the trigger reaches the object, the response
 * events are delivered according to the scope. Afterwards the action may disable itself
 * (ActionEnd.TOGGLE), remove itself (ActionEnd.KILL) and stop the trigger event
 * (ConsumeMode.CATCH).
 */
public final class Action
{
    public String name;
    public Event trigger;
    public Event[] responses;
    public Scope scope;
    public boolean enabled;
    public ActionEnd endMode;
    public ConsumeMode consumeMode;

    /** How many more times the action may fire; -1 is unlimited. */
    public int repeats;

    public Action(String name, Event trigger, Event response, Scope scope)
    {
        this(name, trigger, new Event[] { response }, scope);
    }

    public Action(String name, Event trigger, Event[] responses, Scope scope)
    {
        this.name = name;
        this.trigger = trigger;
        this.responses = responses;
        this.scope = scope;
        enabled = true;
        endMode = ActionEnd.NONE;
        consumeMode = ConsumeMode.PASS;
        repeats = -1;
    }

    /**
     * Matches on type and message, and on source when the trigger names one.
     */
    public boolean matches(Event e)
    {
        if (!enabled || repeats == 0) return false;
        if (trigger.type != e.type) return false;
        if (trigger.source != null && trigger.source != e.source) return false;
        return trigger.message.equals(e.message);
    }

    /**
     * Delivers fresh copies of the responses, so each firing starts unstopped.
     */
    public void fire(Entity2 owner)
    {
        if (repeats > 0) repeats--;
        for (int i = 0; i < responses.length; i++)
        {
            Event r = responses[i];
            if (r == null) continue;
            Event e = new Event(r.source, r.type, r.message, r.data);
            if (scope == Scope.LOCAL)
            {
                owner.handleEvent(e);
            }
            else if (scope == Scope.TARGET && r.source != null)
            {
                r.source.handleEvent(e);
            }
            else
            {
                Event.dispatch(e);
            }
        }
    }

    /**
     * A copy for another owner: events whose source was the old owner get the new one.
     */
    public Action copyFor(Entity2 oldOwner, Entity2 newOwner)
    {
        Event[] r = new Event[responses.length];
        for (int i = 0; i < r.length; i++)
        {
            r[i] = retarget(responses[i], oldOwner, newOwner);
        }
        Action a = new Action(name, retarget(trigger, oldOwner, newOwner), r, scope);
        a.enabled = enabled;
        a.endMode = endMode;
        a.consumeMode = consumeMode;
        a.repeats = repeats;
        return a;
    }

    private static Event retarget(Event e, Entity2 oldOwner, Entity2 newOwner)
    {
        if (e == null) return null;
        return new Event(e.source == oldOwner ? newOwner : e.source, e.type, e.message, e.data);
    }
}
