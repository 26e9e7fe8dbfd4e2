/*
 * Chat message kind with no state beyond MessageViewModelBase; only its type differs.
 */
package net.wellevo.matchup.viewmodels.chat;

public class FollowMessageViewModel  extends MessageViewModelBase {
}
