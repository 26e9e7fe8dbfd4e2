/*
 * A chat embedded as a regular user fragment, built with the same ChatFragmentHelper as the dialog
 * version but with its own layout. The user id lives in the helper, and this class only forwards
 * calls to it.
 */
package net.wellevo.matchup.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.fragments.interfaces.IChatFragment;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;

@SuppressLint("ValidFragment")
public class ChatFragment extends UserFragmentBase implements IChatFragment
{
	/**
	 * The helper gets this fragment as its IChatFragment callback target and owns the user id that
	 * the getter and setter forward to.
	 */
	protected ChatFragmentHelper _chatFragmentHelper = new ChatFragmentHelper(this); 

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	return _chatFragmentHelper.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_chat);
    }

	/**
	 * Returns this so the setter can be chained when the fragment is created.
	 */
	@Override
	public UserFragmentBase setUserViewModel(String userViewModel)
	{
		_chatFragmentHelper.setUserViewModel(userViewModel);
		return this;
	}

	@Override
	public String getUserViewModel()
	{
		return _chatFragmentHelper.getUserViewModel();
	}

   	private void SendText()
   	{
   		_chatFragmentHelper.SendText();
   	}

   	private UserMessageRepresentationDTO CreateUserMessageRepresentationDTO(Object message)
   	{
   		return ChatFragmentHelper.CreateUserMessageRepresentationDTO(getUserViewModel(), message);
   	}

   	private void AddMessageWaitingToBeSent(UserMessageRepresentationDTO userMessage)
   	{
   		ChatFragmentHelper.AddMessageWaitingToBeSent(userMessage);
   	}

   	/**
   	 * Left empty, so an embedded chat stays open after sending, unlike the dialog version that
   	 * closes itself.
   	 */
   	@Override
	public void onMessageSent()
	{
		
	}
   	
   	@Override
	public void onDestroy()
	{
		// The helper is torn down before the base fragment's own destroy runs.
		_chatFragmentHelper.onDestroy();
		super.onDestroy();
	}
}
