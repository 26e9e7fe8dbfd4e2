/*
 * A small finite-state machine. States are objects, and the allowed moves are declared up front as
 * transitions that the constructor folds into a map from each source state to its permitted
 * targets. set_state and set_state_if check a move against that map, then under m_state_sync call
 * _set_state, which runs exit on the old state, swaps m_state, runs enter on the new one and wakes
 * every thread blocked in wait_for. A refused move is logged and leaves the state unchanged.
 * Subclasses reuse m_transitions, m_state_sync and _set_state while overriding the setters.
 */
package io.pelbenor.vpn_api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class fsm
{
    private final String m_name;
    public static class state
    {
        public final String m_name;

        protected state()
        {
            // Takes the name from the runtime class: a nested subclass such as a$idle yields idle,
            // while a class without '$' gives lastIndexOf -1, hence index 0 and the full name.
            String name=getClass().getName();
            m_name=name.substring(name.lastIndexOf('$')+1);
        }

        public state(String name) { m_name=name; }

        /**
         * Hooks are called from _set_state while m_state_sync is held, exit before m_state changes
         * and enter after.
         */
        protected void enter(fsm fsm, state prev) { }

        protected void exit(fsm fsm, state next) { }
    }

    public static final class transition
    {
        public final state m_from;
        public final state m_to[];

        public transition(state from, state ... to)
        {
            m_from=from;
            // Copies the varargs array so later changes to the caller's array cannot alter this
            // transition.
            m_to=to.clone();
        }
    }

    public fsm(state sInitial, transition ... trStateTransitions) { this("fsm", sInitial, trStateTransitions); }

    public fsm(String name, state sInitial, transition ... trStateTransitions)
    {
        m_name=name;
        // Duplicate pairs collapse in the set. A state with no outgoing transitions has no map
        // entry, so a later set_state from it is logged and refused.
        for (transition trcur:trStateTransitions)
            for (state sto:trcur.m_to)
                register_transition(trcur.m_from, sto);
        // The initial state is assigned directly, so its enter hook never runs.
        m_state=sInitial;
    }

    private void register_transition(state sFrom, state sTo)
    {
        // Creates the target set for a source state on its first use.
        Set<state> states=m_transitions.get(sFrom);
        if (states==null)
        {
            states=new HashSet<state>();
            m_transitions.put(sFrom, states);
        }
        states.add(sTo);
    }

    protected state m_state;

    public final state
    get_state()
    {
        // assume atomic pointer assignment so no sync
        return m_state;
    }

    public boolean
    set_state_if(state scNew, state sExpected)
    {
        Set<state> next=m_transitions.get(m_state);
        if (next==null || !next.contains(scNew))
        {
            util.perr("fsm_if_invalid_transition", m_state.m_name+"->"+scNew.m_name);
            zerr_state(3, m_state, scNew, "invalid transition");
            return false;
        }
        // Validity is checked first; only then, under the lock, is m_state compared by identity
        // with sExpected, so a mismatch returns false without logging.
        synchronized (m_state_sync)
        {
            if (m_state!=sExpected)
                return false;
            _set_state(scNew);
            return true;
        }
    }

    public void
    set_state(state scNew)
    {
        Set<state> next=m_transitions.get(m_state);
        if (next==null || !next.contains(scNew))
        {
            util.perr("fsm_invalid_transition", m_state.m_name+"->"+scNew.m_name);
            zerr_state(3, m_state, scNew, "invalid transition");
            return;
        }
        synchronized (m_state_sync)
        {
            _set_state(scNew);
        }
    }

    private int
    zerr_state(int level, state sc1, state sc2, String s)
    {
        return zerr(level, "state "+sc1.m_name+"->"+sc2.m_name+" "+s);
    }

    private int
    zerr_state(int level, state sc1, state sc2)
    {
        return zerr_state(level, sc1, sc2, "");
    }

    // caller must hold m_state_sync
    protected final void
    _set_state(state scNew)
    {
        // Keeps the old state so the new state's enter hook receives it as prev.
        state sc=m_state;
        zerr_state(5, sc, scNew);
        m_state.exit(this, scNew);
        zerr(5, "state "+m_state.m_name+" exited");
        m_state=scNew;
        m_state.enter(this, sc);
        zerr(5, "state "+m_state.m_name+" entered");
        // Wakes every waiter; each wait_for loop rechecks whether its own target was reached.
        m_state_sync.notifyAll();
    }

    public void
    wait_for(state sc)
    {
        try
        {
            synchronized (m_state_sync)
            {
                // Loops because notifyAll fires on every transition, not only on the awaited one.
                while (m_state!=sc)
                    m_state_sync.wait();
            }
        }
        catch (Throwable e) { throw rethrow(e); }
    }

    // rethrows any throwable unchecked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException
    rethrow(Throwable thrown) throws T
    {
        // The cast to the type parameter is erased, so the original throwable propagates
        // unwrapped; the return type lets callers write throw rethrow(e).
        throw (T)thrown;
    }

    // logging helper
    protected final int
    zerr(int level, String s)
    {
        return util._zerr(m_name, level, s);
    }

    protected final Map<state, Set<state>> m_transitions = new HashMap<state, Set<state>>();

    protected final Object m_state_sync = new Object();
}
