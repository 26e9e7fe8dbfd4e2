/*
 * Extends fsm so that applied state changes happen on a dedicated handler thread rather than on
 * the caller's. The setters validate against m_last_requested_state, the most recent accepted
 * request, record the new target and post a message. The handler then runs the inherited
 * _set_state under m_state_sync, so exit and enter hooks and the wake-ups in wait_for occur on
 * that thread in posting order. get_state reports the applied state, while get_future_state
 * reports the last one requested.
 */
package io.pelbenor.vpn_api;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Set;

class fsm_async extends fsm
{
    public fsm_async(state sInitial, transition ... trStateTransitions) { this("fsm", sInitial, trStateTransitions); }

    public
    fsm_async(String name, state sInitial, transition ... trStateTransitions)
    {
        super(name, sInitial, trStateTransitions);
        // Requests are validated against this field, so it starts equal to the applied state.
        m_last_requested_state=sInitial;
        m_thread=new HandlerThread("fsm_async", -2);
        m_thread.start();
        // The handler is bound to the new thread's looper, so every handleMessage runs there.
        m_handler=new ctrl_handler(m_thread.getLooper());
    }

    private final HandlerThread m_thread;
    private class ctrl_handler extends Handler
    {
        public ctrl_handler(Looper looper)
        {
            super(looper);
        }

        @Override public void handleMessage(Message msg)
        {
            // Only this one message and action is handled; any other message is ignored.
            if (msg.what==MSG)
            {
                switch (msg.arg1)
                {
                case ACTION_SET_STATE:
                {
                    synchronized (m_state_sync)
                    {
                        // The lock is taken because _set_state requires it and waiters block on
                        // the same monitor.
                        _set_state((state)msg.obj);
                    }
                    return;
                }
                }
            }
        }
    }

    private state m_last_requested_state;
    private final Object m_last_requested_state_sync=new Object();
    public state get_future_state()
    {
        synchronized (m_last_requested_state_sync)
        {
            return m_last_requested_state;
        }
    }

    @Override
    public boolean
    set_state_if(state scNew, state sExpected)
    {
        synchronized (m_last_requested_state_sync)
        {
            // Compares against the last request, not the applied state, so requests can be
            // chained: after A to B is posted but not yet applied, set_state_if(C, B) still
            // succeeds.
            if (m_last_requested_state!=sExpected)
            {
                zerr(5, "set_state_if failed current state "+m_last_requested_state.m_name);
                return false;
            }
            Set<state> next=m_transitions.get(m_last_requested_state);
            if (next==null || !next.contains(scNew))
            {
                zerr(514, "no transition '"+m_last_requested_state.m_name+"'=>'"+scNew.m_name+"'");
                return false;
            }
            // Updating the field and posting inside one lock keeps the message order identical to
            // the order in which requests were accepted.
            m_last_requested_state=scNew;
            m_handler.sendMessage(m_handler.obtainMessage(MSG, ACTION_SET_STATE, 0, scNew));
            return true;
        }
    }

    @Override
    public void
    set_state(state scNew)
    {
        Set<state> next=m_transitions.get(m_last_requested_state);
        if (next==null || !next.contains(scNew))
        {
            zerr(514, "no transition '"+m_last_requested_state.m_name+"'=>'"+scNew.m_name+"'");
            return;
        }
        synchronized (m_last_requested_state_sync)
        {
            // Posts unconditionally once the move is valid, with no expected-state check.
            m_last_requested_state=scNew;
            m_handler.sendMessage(m_handler.obtainMessage(MSG, ACTION_SET_STATE, 0, scNew));
        }
    }

    public void
    quit()
    {
        m_thread.quit();
        // Waits for the handler thread to finish; an interrupt ends the wait silently.
        try { m_thread.join(); } catch (InterruptedException e) { }
    }

    private final ctrl_handler m_handler;
    private static final int MSG=0;
    private static final int ACTION_SET_STATE=0;
}
