/*
 * Resends messages still marked unsent: a timer created by Init calls TrySendMessages at once and
 * then every 30 seconds, and Finalize cancels that timer, so Init must run before Finalize.
 */
package net.wellevo.matchup.services;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.helpers.date.DateHelper;
import net.wellevo.matchup.helpers.date.TimeUnit;
import net.wellevo.matchup.helpers.date.Timespan;
import net.wellevo.matchup.models.db.DatabaseEntity;
import net.wellevo.matchup.models.db.MessageEntity;

public class UserMessagesBackgroundService extends ServiceBase
{
	Timer _userMessagesTimer;

	@Override
	public void Init()
	{
		_userMessagesTimer = new Timer();

		_userMessagesTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// Exceptions are caught here so that one failed pass does not end the timer thread
				// and stop later runs.
				try
				{
					TrySendMessages();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}, 0, 30 * 1000);
	}

	@Override
	public void Finalize()
	{
		_userMessagesTimer.cancel();
	}

	/**
	 * Synchronized so that a timer pass and a direct call never work through the unsent list at
	 * the same time.
	 */
	public synchronized void TrySendMessages()
	{
		List<DatabaseEntity<MessageEntity>> messages = ServiceProvider
				.getInstance()
				.getUserMessagesDatabaseService()
				.GetUnsentMessages();

		for (DatabaseEntity<MessageEntity> messageEntity : messages)
		{
			Timespan amountOfTime = null;
			try
			{
				amountOfTime = DateHelper.getAmountOfTimeLocal(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(messageEntity.Timestamp));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			// An unparsable timestamp, an age counted in months, or an age of more than one day
			// removes the message from the waiting list by its tag; an age of 1 day is still sent
			// and 2 days is dropped.
			if (amountOfTime == null ||
					amountOfTime.Unit == TimeUnit.Months ||
					(amountOfTime.Unit == TimeUnit.Days && amountOfTime.Amount > 1))
			{
				ServiceProvider.getInstance().getUserMessagesDatabaseService().RemoveSentMessageFromWaiting(messageEntity.Entity.Tag);
			}
			else
			{
				MessagingCommandHandler.TrySend(messageEntity);
			}
		}
	}
}
