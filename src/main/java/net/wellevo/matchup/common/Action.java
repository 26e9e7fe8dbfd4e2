/*
 * Serializable callback that receives one result of type T through perform.
 */
package net.wellevo.matchup.common;

import java.io.Serializable;

public interface Action <T> extends Serializable {
	public void perform(T result);
}
