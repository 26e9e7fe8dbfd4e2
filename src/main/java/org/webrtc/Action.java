package org.webrtc;

import java.io.Serializable;

/**
 * Serializable callback that applies perform to one item of type T.
 */
public interface Action<T> extends Serializable {
    void perform(T item);
}
