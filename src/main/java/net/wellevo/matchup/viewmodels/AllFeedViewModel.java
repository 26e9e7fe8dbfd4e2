/*
 * Feed view model whose only addition is passing "Feed/AllV2" to FeedViewModelBase.
 */
package net.wellevo.matchup.viewmodels;

/// <summary>
    /// All feed
    /// </summary>
    public class AllFeedViewModel extends FeedViewModelBase
    {
    	public AllFeedViewModel()
    	{
    		super("Feed/AllV2");
    	}
    }
