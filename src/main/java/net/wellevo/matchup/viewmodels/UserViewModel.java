/*
 * Holds one user's profile state for data binding: it loads the profile over HTTP on demand and
 * reports each change as a named property-change event. Two memoized tasks fetch the data. The
 * full request comes from getInitUserTask and the slimmer one from getInitBasicTask. Each task
 * first fills fields from the ImageFactory cache in startWith, writes fresh data back to that
 * cache in continueWith, then applies the rest in onSuccess. When the id differs from
 * ServiceProvider's user id, the full load also counts stored messages in the background and posts
 * the count back on the UI thread. Several setters affect other state: location updates the
 * distance, and typing updates the matching conversation and starts a 20-second reset timer.
 */
package net.wellevo.matchup.viewmodels;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.wellevo.matchup.caching.ImageFactory;
import net.wellevo.matchup.helpers.DateTimeHelper;
import net.wellevo.matchup.helpers.LocationHelper;
import net.wellevo.matchup.helpers.date.DateHelper;
import net.wellevo.matchup.helpers.date.Timespan;
import net.wellevo.matchup.http.apache.AsyncCallback;
import net.wellevo.matchup.http.apache.AsyncContinuation;
import net.wellevo.matchup.http.apache.CompleteTask;
import net.wellevo.matchup.http.apache.CompletedTask;
import net.wellevo.matchup.http.apache.ExecutorTask;
import net.wellevo.matchup.http.apache.HttpResultTask;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.http.apache.ScheduledTask;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.interfaces.IActiveViewModel;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.models.FilterUserDTO;
import net.wellevo.matchup.models.UserDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.chat.ChatViewModel;
import net.wellevo.matchup.viewmodels.chat.GossipViewModel;

/**
 * Equality and hashing use only userId, so two instances with the same id count as the same user
 * in sets and maps.
 */
public class UserViewModel extends ViewModelBase
{
    ///region Fields

    public int Age;
    /**
     * Birthdate and Age are written directly by onUserDTOUpdated and raise no change event of
     * their own. Age only has a value once Birthdate is non-null, which getNickNameText checks
     * before showing it.
     */
    public Date Birthdate;
    public boolean IsOnline;
    /**
     * LastOnline only moves forward, because setLastOnline ignores a parsed time that is not later
     * than the current one.
     */
    public Date LastOnline;
    public String location;
    public String userId;
    protected boolean blurred;
    private int amountOfFollowers;
    private Integer amountOfGossips;
    private Integer amountOfPublicImages;
    private ImagesViewModel imagesViewModel;
    private FollowerUsersViewModel followerUsersViewModel;
    private String description;
    private float distance;
    private boolean hasAwaitingMessage;
    private boolean hasRemoved;
    /**
     * Each init task is built on the first getter call and then reused, so its TaskState remembers
     * whether and when loading ran.
     */
    private Task initBasicTask;
    private Task initUserMessagesCountTask;
    private RetrieveHttpResultTask<String, UserDTO, UserDTO> initUserTask;
    private Boolean isApproved;
    private boolean isFollower;
    /**
     * Null means the follow state has not been loaded yet; getIsFollowingInitialized tells this
     * apart from a loaded false.
     */
    private Boolean isFollowing = null;
    /**
     * Becomes true when InitThumbnail receives an empty string; nothing in this class sets it back
     * to false.
     */
    private boolean isPrivateThumbnail = false;
    private boolean isTyping;
    private String nickname;
    /**
     * Starts as imagesViewModel; setActiveViewModel changes it and runs the activation hooks.
     */
    private ViewModelBase activeViewModel;
    private ChatViewModel chatViewModel;
    private SingleImageViewModel singleImageViewModel;
    private GossipViewModel gossipViewModel;
    private Integer userMessagesCount;
    /**
     * Starts as an already-complete task, so UnsetTypingTask always has something to cancel, even
     * before any timer has been scheduled.
     */
    private Task _typingTask = new CompleteTask();
    ///endregion

    ///region Constructors

    public UserViewModel(String userId)
    {
        this.userId = userId;

        // Every child view model gets the same id here, but setUserId later forwards a new id only
        // to imagesViewModel.
        imagesViewModel = new ImagesViewModel(userId);
        followerUsersViewModel = new FollowerUsersViewModel(userId);
        chatViewModel = new ChatViewModel(userId);
        singleImageViewModel = new SingleImageViewModel(userId);
        gossipViewModel = new GossipViewModel(userId);

        activeViewModel = imagesViewModel;
    }

    ///endregion

    ///region init

    public Task getInitUserTask()
    {
        // The task is created once; Init and RefreshWithThreshold both check its TaskState to
        // decide whether to run it.
        if(initUserTask == null)
        {
            // Sends the user id as content to api/Users/User with authorization, without affecting
            // the progress indicator, and parses the response as a UserDTO.
            initUserTask = new HttpResultTask<>()
                    .setContext(this)
                    .setAffectsProgress(false)
                    .setHasAuthorization(true)
                    .setContent(getUserId())
                    .setResultJsonType(UserDTO.class)
                    .setUrl("api/Users/User")
                    .continueWith(new AsyncContinuation<UserDTO>()
                    {
                        @Override
                        public void startWith(Object context)
                        {
                            // startWith runs before the response arrives, so cached basic data
                            // (thumbnail, nickname, approval) shows right away.
                            InitBasicUserDTO(ImageFactory.getInstance().getUserDTO(getUserId()));

                            // The message count is loaded only when this is not the user whose id
                            // ServiceProvider holds.
                            if(!getUserId().equals(ServiceProvider.getInstance().getUserId()))
                                getInitUserMessagesCountTask().execute();
                        }

                        @Override
                        public UserDTO continueWith(Object context, UserDTO userDTO)
                        {
                            // The cache is refreshed only when Public is present; a null DTO
                            // leaves the previous cache entry as it is.
                            if(userDTO != null && userDTO.Public != null)
                            {
                                ImageFactory.getInstance().setUserDTO(getUserId(), userDTO.Public.asBasicUserDTO());
                                InitThumbnail(userDTO.Public.Thumbnail);
                            }

                            // The value returned here is what onSuccess receives.
                            return userDTO;
                        }
                    })
                    .addCallback(new AsyncCallback<UserDTO>()
                    {
                        @Override
                        public void onSuccess(Object context, UserDTO userDTO)
                        {
                            onUserDTOUpdated(userDTO);
                        }
                    });
        }

        return initUserTask;
    }

    public Task getInitBasicTask()
    {
        if(initBasicTask == null)
        {
            // Unlike the full request, this builder does not call setHasAuthorization. It posts
            // the id to api/Users/GetSlim and parses a FilterUserDTO.
            initBasicTask = new HttpResultTask<>()
                    .setAffectsProgress(false)
                    .setContext(this)
                    .setContent(getUserId())
                    .setResultJsonType(FilterUserDTO.class)
                    .setUrl("api/Users/GetSlim")
                    .continueWith(new AsyncContinuation<FilterUserDTO>()
            {
                @Override
                public void startWith(Object context)
                {
                    InitBasicUserDTO(ImageFactory.getInstance().getUserDTO(getUserId()));
                    // Clears the dirty flag at the start of each run of the slim load.
                    setIsDirty(false);

                    super.startWith(context);
                }

                @Override
                public FilterUserDTO continueWith(Object context, FilterUserDTO filterUserDTO)
                {
                    // A null response is treated as a removed user, and setHasRemoved(true)
                    // installs the anonymous placeholder name and cache entry.
                    if(filterUserDTO == null)
                    {
                        setHasRemoved(true);
                    }
                    else
                    {
                        ImageFactory.getInstance().setUserDTO(getUserId(), filterUserDTO.asBasicUserDTO());
                        InitThumbnail(filterUserDTO.Thumbnail);
                    }

                    return filterUserDTO;
                }
            })
            .addCallback(new AsyncCallback<FilterUserDTO>()
            {
                @Override
                public void onSuccess(Object context, FilterUserDTO filterUserDTO)
                {
                    if(filterUserDTO != null)
                    {
                        // The context is the object passed to setContext(this), so this cast
                        // yields this view model.
                        UserViewModel user = ((UserViewModel) context);
                        user.setNickname(filterUserDTO.Nickname);
                        user.setLastOnline(filterUserDTO.LastOnline);
                        user.setLocation(filterUserDTO.Location);
                        user.setIsApproved(filterUserDTO.IsApproved);
                        user.setAmountOfGossips(filterUserDTO.AmountOfGossips);
                        // Fires hasAwaitingMessage with its current value so that bindings re-read
                        // it after the slim profile arrives.
                        user.firePropertyChange("hasAwaitingMessage", OLD_VALUE, user.getHasAwaitingMessage());
                    }
                }

                // These error, cancel and complete overrides only delegate to the base callback.
                @Override
                public void onError(Object context, Exception e)
                {
                    super.onError(context, e);
                }

                @Override
                public void onCancel(Object context)
                {
                    super.onCancel(context);
                }

                @Override
                public void onComplete(Object context)
                {
                    super.onComplete(context);
                }
            });
        }

        return initBasicTask;
    }

    public Task getInitUserMessagesCountTask()
    {
        if(initUserMessagesCountTask == null)
        {
            // Reads the count from the local message database inside run(), then posts it with
            // runOnUi so the property change is raised on the UI thread.
            initUserMessagesCountTask = new ExecutorTask()
            {
                // The count is a field of the anonymous task, not a local variable, so the inner
                // Runnable can read the value assigned inside the try block.
                int count = 0;

                @Override
                public void run()
                {
                    try
                    {
                        count = ServiceProvider.getInstance().getUserMessagesDatabaseService().getUserMessagesCount(getUserId());

                        ContextProvider.getActivityContext().runOnUi(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setUserMessagesCount(count);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        // A failure is only printed, and userMessagesCount keeps its earlier
                        // value, which is null if it was never set.
                        e.printStackTrace();
                    }
                }
            };
        }
        return initUserMessagesCountTask;
    }

    ///endregion

    ///region Public

    public void RefreshWithThreshold(Timespan timeSpan)
    {
        // Reloads when the time since the last init exceeds the threshold, or when no time span is
        // available. For example, with a 5-minute threshold a load 7 minutes old is redone, while
        // one 3 minutes old is left alone.
        Timespan time = DateHelper.getAmountOfTimeUtc(getInitUserTask().getTaskState().getLastInitTime());

        if(time == null || time.compareTo(timeSpan) > 0)
        {
            // The task state is reset before executing again, which clears the record of the
            // earlier run.
            getInitUserTask().getTaskState().reset();
            getInitUserTask().execute();
        }
    }

    ///endregion

    ///region Implementation

    public synchronized Task Init()
    {
        // The check and the start happen under this object's lock. When no initialization is
        // needed, callers get an already-completed task, so they can always chain onto the result.
        return getInitUserTask().getTaskState().NoInitializationRequired() ? new CompletedTask<>() : getInitUserTask().execute();
    }

    /**
     * Applies the full profile only when Public is present. A missing Personal part sets both
     * following and follower to false.
     */
    protected void onUserDTOUpdated(UserDTO userDTO)
    {
        if(userDTO != null && userDTO.Public != null)
        {
            // Like the continuation, this only applies data when Public is present.
            setAmountOfGossips(userDTO.Public.AmountOfGossips);
            setAmountOfPublicImages(userDTO.Public.AmountOfPublicImages);
            setAmountOfFollowers(userDTO.Public.AmountOfFollowers);
            setIsFollowing(userDTO.Personal != null ? userDTO.Personal.IsFollowing : false);
            setIsFollower(userDTO.Personal != null ? userDTO.Personal.IsFollower : false);
            setIsApproved(userDTO.Public.IsApproved);
            setDescription(userDTO.Public.Description);
            setLocation(userDTO.Public.Location);
            setNickname(userDTO.Public.Nickname);
            // The server's UserId replaces the local one, and setUserId forwards it to
            // imagesViewModel.
            setUserId(userDTO.Public.UserId);

            // The birthdate is parsed with the pattern day-month-year hours:minutes:seconds. A
            // parse failure is ignored and keeps the previous Birthdate and Age.
            if(userDTO.Public.Birthdate != null && userDTO.Public.Birthdate != "")
            {
                try
                {
                    Birthdate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(userDTO.Public.Birthdate);
                    Age = DateTimeHelper.getAge(Birthdate);
                }
                catch (ParseException ignored)
                {

                }
            }

            setLastOnline(userDTO.Public.LastOnline);
            // An empty property name with this object as the value serves as a refresh signal for
            // the whole object.
            firePropertyChange("", OLD_VALUE, this);
        }
    }

    public String getNickNameText()
    {
        // For nickname "Sam" with Birthdate set and Age 30 the result is "Sam, 30". Without a
        // birthdate it is just "Sam", and a null or empty nickname gives "".
        return getNickname() != null && !getNickname().isEmpty() ? getNickname() + (Birthdate != null ? ", " + Age : "") : "";
    }

    public String getOnlineText()
    {
        return DateTimeHelper.getOnlineAmountOfTime(LastOnline);
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares only by user id; this instance's id must be non-null, because equals is called
        // on it.
        return o instanceof UserViewModel && getUserId().equals(((UserViewModel) o).getUserId());
    }

    @Override
    public int hashCode()
    {
        // A null id hashes to 0, which matches the id-only equals.
        return getUserId() != null ? getUserId().hashCode() : 0;
    }

    /**
     * From the cached basic data, only the thumbnail, nickname and approval flag are applied.
     */
    public void InitBasicUserDTO(BasicUserDTO basicUserDTO)
    {
        if(basicUserDTO != null)
        {
            InitThumbnail(basicUserDTO.Thumbnail);
            setNickname(basicUserDTO.Nickname);
            setIsApproved(basicUserDTO.IsApproved);
        }
    }

    public void InitThumbnail(String thumbnail)
    {
        // An empty-string thumbnail marks the picture as private; a null thumbnail does not.
        if(thumbnail != null && thumbnail.equals(""))
        {
            setIsPrivateThumbnail(true);
        }

        // The change is fired for any value, including null. getThumbnail later reads the cache,
        // not this argument.
        setThumbnailPropertyChanged(thumbnail);
    }

    public void InitFilterUserDTO(FilterUserDTO filterUserDTO)
    {
        if(filterUserDTO != null)
        {
            // Caches under the DTO's own UserId, not under this view model's userId.
            ImageFactory.getInstance().setUserDTO(filterUserDTO.UserId, filterUserDTO.asBasicUserDTO());
            InitThumbnail(filterUserDTO.Thumbnail);
            setNickname(filterUserDTO.Nickname);
            setIsApproved(filterUserDTO.IsApproved);
            setLastOnline(filterUserDTO.LastOnline);
            setLocation(filterUserDTO.Location);
        }
    }

    private void UnsetTypingTask()
    {
        _typingTask.cancel();
        // Re-assigns the chat view model's current continuation token to itself.
        getChatViewModel().setContinuationToken(getChatViewModel().getContinuationToken());
    }

    private void SetTypingTask()
    {
        // Resets the typing state after 20 seconds without a new typing signal
        _typingTask = new ScheduledTask()
        {
            @Override
            public void run()
            {
                // setIsTyping(false) calls UnsetTypingTask, which cancels this task and does not
                // schedule a new one, because the flag is false.
                setIsTyping(false);
                super.run();
            }
        }.setDelay(20000).execute();
    }

    ///endregion

    ///region Properties

    public ChatViewModel getChatViewModel()
    {
        return chatViewModel;
    }

    public void setChatViewModel(ChatViewModel chatViewModel)
    {
        ChatViewModel oldChatViewModel = this.chatViewModel;
        this.chatViewModel = chatViewModel;
        firePropertyChange("chatViewModel", oldChatViewModel, chatViewModel);
    }

    public GossipViewModel getGossipViewModel()
    {
        return gossipViewModel;
    }

    public void setGossipViewModel(GossipViewModel gossipViewModel)
    {
        GossipViewModel oldGossipViewModel = this.gossipViewModel;
        this.gossipViewModel = gossipViewModel;
        firePropertyChange("gossipViewModel", oldGossipViewModel, gossipViewModel);
    }

    public FollowerUsersViewModel getFollowerUsersViewModel()
    {
        return followerUsersViewModel;
    }

    public void setFollowerUsersViewModel(FollowerUsersViewModel followerUsersViewModel)
    {
        FollowerUsersViewModel oldFollowerUsersViewModel = this.followerUsersViewModel;
        this.followerUsersViewModel = followerUsersViewModel;
        firePropertyChange("followerUsersViewModel", oldFollowerUsersViewModel, followerUsersViewModel);
    }

    public ImagesViewModel getImagesViewModel()
    {
        return imagesViewModel;
    }

    public void setImagesViewModel(ImagesViewModel imagesViewModel)
    {
        ImagesViewModel oldImagesViewModel = this.imagesViewModel;
        this.imagesViewModel = imagesViewModel;
        firePropertyChange("imagesViewModel", oldImagesViewModel, imagesViewModel);
    }

    public Integer getAmountOfPublicImages()
    {
        return amountOfPublicImages;
    }

    public void setAmountOfPublicImages(Integer amountOfPublicImages)
    {
        Integer oldAmountOfPublicImages = this.amountOfPublicImages;
        this.amountOfPublicImages = amountOfPublicImages;
        firePropertyChange("amountOfPublicImages", oldAmountOfPublicImages, amountOfPublicImages);
    }


    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        // Only imagesViewModel receives the new id; the chat, gossip, follower and single-image
        // view models keep the id from the constructor.
        imagesViewModel.setUserId(userId);
        String oldUserId = this.userId;
        this.userId = userId;
        firePropertyChange("userId", oldUserId, userId);
    }

    public int getAmountOfFollowers()
    {
        return amountOfFollowers;
    }

    public void setAmountOfFollowers(int amountOfFollowers)
    {
        // The old value is boxed before the field is overwritten, so the event carries the earlier
        // count.
        Integer oldAmountOfFollowers = this.amountOfFollowers;
        this.amountOfFollowers = amountOfFollowers;
        firePropertyChange("amountOfFollowers", oldAmountOfFollowers, amountOfFollowers);
    }

    public Integer getAmountOfGossips()
    {
        return amountOfGossips;
    }

    public void setAmountOfGossips(Integer amountOfGossips)
    {
        Integer oldAmountOfGossips = this.amountOfGossips;
        this.amountOfGossips = amountOfGossips;
        firePropertyChange("amountOfGossips", oldAmountOfGossips, amountOfGossips);
    }

    public boolean getIsFollowingInitialized()
    {
        return isFollowing != null;
    }

    public boolean getIsFollowing()
    {
        // An unloaded (null) follow state reads as false.
        return isFollowing == null ? false : isFollowing;
    }

    public void setIsFollowing(boolean isFollowing)
    {
        // Java evaluates arguments from left to right, so the old value is read first; the
        // assignment then stores and passes the new value.
        firePropertyChange("isFollowing", this.isFollowing, this.isFollowing = isFollowing);
    }

    public String getThumbnail()
    {
        // The thumbnail is not stored on this object; it is looked up in the ImageFactory cache by
        // user id every time.
        BasicUserDTO userDTO = ImageFactory.getInstance().getUserDTO(getUserId());
        return userDTO == null ? null : userDTO.Thumbnail;
    }

    public void setThumbnailPropertyChanged(String newThumbnail)
    {
        firePropertyChange("thumbnail", OLD_VALUE, newThumbnail);
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname(String nickname)
    {
        // A null or empty nickname is replaced by the anonymous placeholder only after either init
        // task has been initialized, so before loading it stays as given. Calling this also
        // creates both init tasks lazily if they do not exist yet.
        if((getInitBasicTask().getTaskState().getIsInitialized() || getInitUserTask().getTaskState().getIsInitialized()) && ("".equals(nickname) || nickname == null))
            nickname = ContextProvider.getApplicationContext().getString(net.wellevo.matchup.common.R.string.anonymous_guy);
        String oldNickname = this.nickname;
        this.nickname = nickname;
        firePropertyChange("nickname", oldNickname, nickname);
    }

    public Task InitBasic()
    {
        return getInitBasicTask().execute();
    }

    public boolean getHasRemoved()
    {
        return hasRemoved;
    }

    public void setHasRemoved(boolean hasRemoved)
    {
        if(hasRemoved)
        {
            // A removed user gets the placeholder nickname, and a cache entry that holds only that
            // nickname replaces any cached data.
            setNickname(ContextProvider.getApplicationContext().getString(net.wellevo.matchup.common.R.string.anonymous_guy));

            BasicUserDTO dto = new BasicUserDTO();
            dto.Nickname = ContextProvider.getApplicationContext().getString(net.wellevo.matchup.common.R.string.anonymous_guy);

            ImageFactory.getInstance().setUserDTO(getUserId(), dto);
        }

        Boolean oldValue = this.hasRemoved;
        this.hasRemoved = hasRemoved;
        firePropertyChange("hasRemoved", oldValue, hasRemoved);
        // The thumbnail change is fired with null whether the flag is being set or cleared.
        firePropertyChange("thumbnail", OLD_VALUE, null);
    }

    public float getDistance()
    {
        return distance;
    }

    public void setDistance(float distance)
    {
        Float oldDistance = this.distance;
        this.distance = distance;
        firePropertyChange("distance", oldDistance, distance);
        // distanceText is derived from distance, so it needs its own event for bindings to update.
        firePropertyChange("distanceText", OLD_VALUE, getDistanceText());
    }

    public String getDistanceText()
    {
        return LocationHelper.getDistanceText(distance);
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        String oldLocation = this.location;
        this.location = location;
        firePropertyChange("location", oldLocation, location);
        // Every location change recomputes the distance from the account's location, which comes
        // from the MainViewModel singleton.
        setDistance(LocationHelper.GetDistance(MainViewModel.getInstance().getAccountViewModel().getLocation(), getLocation()));
    }

    public void setLastOnline(String lastOnlineString)
    {
        if(lastOnlineString != null)
        {
            try
            {
                Date lastOnline = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(lastOnlineString);
                // A later timestamp replaces the stored one, while an equal or earlier one is
                // ignored and fires no event. A parse failure is printed, and LastOnline stays as
                // it was.
                if(LastOnline == null || LastOnline.compareTo(lastOnline) < 0)
                {
                    LastOnline = lastOnline;
                    firePropertyChange("lastOnline", ViewModelBase.OLD_VALUE, LastOnline);
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean getHasAwaitingMessage()
    {
        return hasAwaitingMessage;
    }

    public void setHasAwaitingMessage(boolean hasAwaitingMessage)
    {
        Boolean oldValue = this.hasAwaitingMessage;
        this.hasAwaitingMessage = hasAwaitingMessage;
        firePropertyChange("hasAwaitingMessage", oldValue, hasAwaitingMessage);
    }

    public void setActiveViewModel(ViewModelBase activeViewModel, boolean fireChange)
    {
        // Passing the current instance does nothing. Otherwise the old model is deactivated before
        // the new one is activated, and fireChange false swaps it silently.
        if(this.activeViewModel != activeViewModel)
        {
            if (this.activeViewModel instanceof IActiveViewModel)
                this.activeViewModel.OnDeactivated();

            if (activeViewModel instanceof IActiveViewModel)
                activeViewModel.OnActivated();

            ViewModelBase oldActiveViewModel = this.activeViewModel;

            if(fireChange)
            {
                ViewModelBase previousActiveViewModel = this.activeViewModel;
                this.activeViewModel = activeViewModel;
                firePropertyChange("activeViewModel", previousActiveViewModel, activeViewModel);
            }
            else
            {
                this.activeViewModel = activeViewModel;
            }
        }
    }

    public ViewModelBase getActiveViewModel()
    {
        return activeViewModel;
    }


    public Boolean getIsApproved()
    {
        // Null (not yet loaded) reads as false.
        return isApproved == null ? false : isApproved;
    }

    public void setIsApproved(Boolean isApproved)
    {
        Boolean oldIsApproved = this.isApproved;
        this.isApproved = isApproved;
        firePropertyChange("isApproved", oldIsApproved, isApproved);
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        String oldDescription = this.description;
        this.description = description;
        firePropertyChange("description", oldDescription, description);
    }

    public boolean getIsPrivateThumbnail()
    {
        return isPrivateThumbnail;
    }

    public void setIsPrivateThumbnail(boolean isPrivateThumbnail)
    {
        Boolean oldValue = this.isPrivateThumbnail;
        this.isPrivateThumbnail = isPrivateThumbnail;
        firePropertyChange("isPrivateThumbnail", oldValue, isPrivateThumbnail);
    }

    public SingleImageViewModel getSingleImageViewModel()
    {
        return singleImageViewModel;
    }

    public void setSingleImageViewModel(SingleImageViewModel singleImageViewModel)
    {
        SingleImageViewModel oldSingleImageViewModel = this.singleImageViewModel;
        this.singleImageViewModel = singleImageViewModel;
        firePropertyChange("singleImageViewModel", oldSingleImageViewModel, singleImageViewModel);
    }

    public boolean getIsTyping()
    {
        return isTyping;
    }

    public void setIsTyping(boolean isTyping)
    {
        Boolean oldValue = this.isTyping;
        this.isTyping = isTyping;
        firePropertyChange("isTyping", oldValue, isTyping);

        // Mirrors the typing state to this user's conversation in the bookmarks list, if one
        // exists.
        ConversationViewModel conversationViewModel = MainViewModel.getInstance().getBookmarkViewModel().getConversationsInteractionViewModel().getConversationByUser(getUserId());
        if(conversationViewModel != null)
            conversationViewModel.setIsTyping(isTyping);

        // Every call cancels the pending reset. A true value starts a new 20-second timer, so true
        // signals arriving 15 seconds apart keep the user shown as typing.
        UnsetTypingTask();

        if(isTyping)
            SetTypingTask();
    }

    public boolean getIsFollower()
    {
        return isFollower;
    }

    public void setIsFollower(boolean isFollower)
    {
        Boolean oldValue = this.isFollower;
        this.isFollower = isFollower;
        firePropertyChange("isFollower", oldValue, isFollower);
    }

    public Integer getUserMessagesCount()
    {
        return userMessagesCount;
    }

    public void setUserMessagesCount(Integer userMessagesCount)
    {
        Integer oldUserMessagesCount = this.userMessagesCount;
        this.userMessagesCount = userMessagesCount;
        firePropertyChange("userMessagesCount", oldUserMessagesCount, userMessagesCount);
    }

    public boolean isBlurred()
    {
        return blurred;
    }

    public boolean getBlurred()
    {
        return blurred;
    }

    public void setBlurred(boolean blurred)
    {
        // No property-change event is raised here.
        this.blurred = blurred;
    }

    ///endregion
}
