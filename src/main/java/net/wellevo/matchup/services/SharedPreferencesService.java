/*
 * Stores app and per-account settings in Android SharedPreferences and exposes them as getters and
 * setters. Device-wide values live in the "Default" file. These are the video mute flags, intro
 * state, first-install code and translation data. Per-user values live in "Account_<userId>", and
 * message usage counters live in "Account_<userId>_CommonMessages", so every account-scoped call
 * depends on ServiceProvider's current user id at that moment. Many getters read once into a
 * nullable field and return that cache afterwards, while setters update the cache and write with
 * apply(). Structured values such as notifications, user settings and retained responses are kept
 * as JSON strings through a Jackson ObjectMapper that ignores unknown properties.
 */
package net.wellevo.matchup.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.wellevo.matchup.activities.ActivityBase;
import net.wellevo.matchup.data.NotificationSummaryDTO;
import net.wellevo.matchup.data.VideoUserSettingsDTO;
import net.wellevo.matchup.dialogscheduler.AppImageApprovalScheduler;
import net.wellevo.matchup.dialogscheduler.AppRateScheduler;
import net.wellevo.matchup.dragdrop.DragDropHelper;
import net.wellevo.matchup.helpers.HashMapHelper;
import net.wellevo.matchup.models.DemoImageApprovalCardsDTO;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.UserOnlineSettings;
import net.wellevo.matchup.models.UserOnlineState;
import net.wellevo.matchup.models.UserSettingsDTO;
import net.wellevo.matchup.viewmodels.AccountViewModel;
import net.wellevo.matchup.viewmodels.AllFeedViewModel;
import net.wellevo.matchup.viewmodels.BookmarkViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ConversationsInteractionViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;
import net.wellevo.matchup.viewmodels.NearbyFilterViewModel;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Most Boolean and Integer fields here use null to mean "not loaded yet": the getter fills them
 * from storage on first use, and the matching setter compares against this cached value, so a
 * setter called before its getter writes for any non-null argument. Apart from getUserSettings,
 * which records the user id it loaded for, these caches are not reread when the current user id
 * changes.
 */
public class SharedPreferencesService extends ServiceBase {

    /**
     * Device-wide flag backed by "VideoMicrophoneMuted" in the "Default" file; null until first
     * read.
     */
    private Boolean VideoMicrophoneMuted;

    /**
     * Device-wide flag backed by "VideoAudioMuted" in the "Default" file; null until first read.
     */
    private Boolean videoAudioMuted;

    @Override
    public void Init() {
        // The context is null when no activity is current; the rating push and prompts below run
        // only with a visible activity.
        ActivityBase context = ContextProvider.getActivityContext();
        // An account whose id is "NON_REGISTERED" skips the rating refresh and both prompts.
        boolean registered = !ServiceProvider.getInstance().getUserId().equals("NON_REGISTERED");
        if (registered && context != null && context.isActivityVisible()) {
            // getUserRating returns 0 when no rating was stored, so a fresh account starts the
            // view model at 0.
            int rating = getUserRating();
            MainViewModel.getInstance().getPreferencesViewModel().setUserRating(rating, false);
            // The two prompts exclude each other: the image-approval check runs only when
            // AppRateScheduler.checkAndShow returns false.
            if(AppRateScheduler.with(context).checkAndShow())
            {}
            else
            {

                AppImageApprovalScheduler.with(context).checkAndShow();
            }
        }

    }

    /**
     * Nothing is released here; every write in this class is handed to apply() at the time it is
     * made.
     */
    @Override
    public void Finalize() {

    }

    /**
     * Reads once, defaulting to false when never stored, and returns the cached value on later
     * calls.
     */
    public Boolean getVideoMicrophoneMuted() {
        if (VideoMicrophoneMuted == null) {
            VideoMicrophoneMuted = ContextProvider.getApplicationContext().getSharedPreferences("Default", Context.MODE_PRIVATE)
                    .getBoolean("VideoMicrophoneMuted", false);
        }

        return VideoMicrophoneMuted;
    }

    public void setVideoMicrophoneMuted(Boolean VideoMicrophoneMuted) {
        // Writes only when the value differs from the cache. apply() updates the in-memory
        // preferences at once and saves to disk in the background.
        if (this.VideoMicrophoneMuted != VideoMicrophoneMuted) {
            this.VideoMicrophoneMuted = VideoMicrophoneMuted;

            // Same "Default" file the getter reads, so the value is shared by every account on the
            // device.
            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Default", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("VideoMicrophoneMuted", VideoMicrophoneMuted);
            editor.apply();
        }
    }

    /**
     * Defaults to false when never stored; later calls return the cached value without touching
     * storage.
     */
    public Boolean getVideoAudioMuted() {
        if (videoAudioMuted == null) {
            videoAudioMuted = ContextProvider.getApplicationContext().getSharedPreferences("Default", Context.MODE_PRIVATE)
                    .getBoolean("VideoAudioMuted", false);
        }

        return videoAudioMuted;
    }

    public void setVideoAudioMuted(Boolean VideoAudioMuted) {
        // The first call before any get always sees a null cache, so a non-null argument is
        // written.
        if (videoAudioMuted != VideoAudioMuted) {
            videoAudioMuted = VideoAudioMuted;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Default", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("VideoAudioMuted", VideoAudioMuted);
            editor.apply();
        }
    }

    /**
     * Device-wide, so one completed intro covers every account on the device.
     */
    private Boolean introFinished;

    /**
     * Defaults to false when never stored.
     */
    public Boolean getIntroFinished() {
        if (introFinished == null) {
            introFinished = ContextProvider.getApplicationContext().getSharedPreferences("Default", Context.MODE_PRIVATE)
                    .getBoolean("IntroFinished", false);
        }

        return introFinished;
    }

    public void setIntroFinished(Boolean introFinished) {
        // A repeated call with the same value writes nothing.
        if (this.introFinished != introFinished) {
            this.introFinished = introFinished;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Default", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("IntroFinished", introFinished);
            editor.apply();
        }
    }

    /**
     * Returns 0 without touching storage when there is no application context or no user id;
     * otherwise the stored count, 0 if none.
     */
    public synchronized int getAmountOfUnreadLikes() {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return 0;
        // Each account has its own file named "Account_" plus its id, so a user id "42" reads
        // "Account_42".
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
        int retVal = settings.getInt("AmountOfUnreadLikes", 0);
        return retVal;
    }

    /**
     * The guard returns 0, the same as "never stored", so callers cannot tell the two apart.
     */
    public synchronized int getUserRating() {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return 0;
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
        int retVal = settings.getInt("UserRating", 0);
        return retVal;
    }

    /**
     * Returns the rating it stored so callers can use it inline, or 0 when the guard stops the
     * write.
     */
    public synchronized int setUserRating(int rating) {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return 0;

        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("UserRating", rating);
        editor.apply();
        return rating;
    }

    /**
     * Returns null in three cases: no context or user id, nothing stored, or JSON that Jackson
     * cannot parse; that parse error is dropped without logging.
     */
    public synchronized NotificationSummaryDTO getCurrentNotifications() {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return null;
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        String val = settings.getString("CurrentNotifications", null);

        if (val == null)
            return null;

        try {
            // A new mapper is built per call; nothing is shared between reads and writes.
            ObjectMapper objectMapper = new ObjectMapper();
            // Unknown properties are ignored, so stored JSON carrying fields
            // NotificationSummaryDTO does not declare still parses.
            objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return objectMapper.readValue(val, NotificationSummaryDTO.class);
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * Serializes the summary under the current account, returning early when context or user id is
     * missing.
     */
    public synchronized void setCurrentNotifications(NotificationSummaryDTO nots) {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return;
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        String stringVal = null;
        if (nots != null) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                stringVal = objectMapper.writeValueAsString(nots);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // stringVal stays null when nots is null or serialization failed; putString with null
        // removes the key, so the next getCurrentNotifications returns null.
        editor.putString("CurrentNotifications", stringVal);
        editor.apply();
    }

    /**
     * Cached per-account flag, default true when never stored.
     */
    private Boolean _isAudioSupported;

    public Boolean getIsAudioSupported() {
        if (_isAudioSupported == null) {
            _isAudioSupported = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("IsAudioSupported", true);
        }

        return _isAudioSupported;
    }

    public void setIsAudioSupported(Boolean isAudioSupported) {
        // Writes only when the argument differs from the cached value.
        if (isAudioSupported != _isAudioSupported) {
            _isAudioSupported = isAudioSupported;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("IsAudioSupported", isAudioSupported);
            editor.apply();
        }

    }

    /**
     * Cached per-account flag, default true when never stored.
     */
    private Boolean _isMessagesNotificationSupported;

    public Boolean getIsMessagesNotificationSupported() {
        if (_isMessagesNotificationSupported == null) {
            _isMessagesNotificationSupported = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("IsMessagesNotificationSupported", true);
        }

        return _isMessagesNotificationSupported;
    }

    public void setIsMessagesNotificationSupported(Boolean isMessagesNotificationSupported) {
        if (isMessagesNotificationSupported != _isMessagesNotificationSupported) {
            _isMessagesNotificationSupported = isMessagesNotificationSupported;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("IsMessagesNotificationSupported", isMessagesNotificationSupported);
            editor.apply();
        }
    }

    /**
     * Cached per-account flag, default true when never stored.
     */
    private Boolean _isLikesNotificationSupported;

    public Boolean getIsLikesNotificationSupported() {
        if (_isLikesNotificationSupported == null) {
            _isLikesNotificationSupported = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("IsLikesNotificationSupported", true);
        }

        return _isLikesNotificationSupported;
    }

    public void setIsLikesNotificationSupported(Boolean isLikesNotificationSupported) {
        if (isLikesNotificationSupported != _isLikesNotificationSupported) {
            _isLikesNotificationSupported = isLikesNotificationSupported;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("IsLikesNotificationSupported", isLikesNotificationSupported);
            editor.apply();
        }
    }

    private Boolean _isGossipNotificationSupported;

    /**
     * Unlike the other notification flags, this one defaults to false when never stored.
     */
    public Boolean getIsGossipNotificationSupported() {
        if (_isGossipNotificationSupported == null) {
            _isGossipNotificationSupported = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("IsGossipNotificationSupported", false);
        }

        return _isGossipNotificationSupported;
    }

    public void setIsGossipNotificationSupported(Boolean isGossipNotificationSupported) {
        if (isGossipNotificationSupported != _isGossipNotificationSupported) {
            _isGossipNotificationSupported = isGossipNotificationSupported;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("IsGossipNotificationSupported", isGossipNotificationSupported);
            editor.apply();
        }
    }

    /**
     * Cached per-account flag, default true when never stored.
     */
    private Boolean _isFollowersNotificationSupported;

    public Boolean getIsFollowersNotificationSupported() {
        if (_isFollowersNotificationSupported == null) {
            _isFollowersNotificationSupported = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("IsFollowersNotificationSupported", true);
        }

        return _isFollowersNotificationSupported;
    }

    public void setIsFollowersNotificationSupported(Boolean isFollowersNotificationSupported) {
        if (isFollowersNotificationSupported != _isFollowersNotificationSupported) {
            _isFollowersNotificationSupported = isFollowersNotificationSupported;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("IsFollowersNotificationSupported", isFollowersNotificationSupported);
            editor.apply();
        }
    }

    /**
     * Cached per-account flag for video-call notifications, default true when never stored.
     */
    private Boolean _isVideoCallsNotificationSupported;

    /**
     * Writes "IsUsedAsAPeer" under the current account; its cache field is declared below, which
     * Java allows for fields.
     */
    public void setIsUsedAsAPeer(Boolean isUsedAsAPeer) {
        if (isUsedAsAPeer != _isUsedAsAPeer) {
            _isUsedAsAPeer = isUsedAsAPeer;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("IsUsedAsAPeer", isUsedAsAPeer);
            editor.apply();
        }
    }

    private Boolean _isUsedAsAPeer;

    /**
     * Defaults to true when never stored.
     */
    public Boolean getIsUsedAsAPeer() {
        if (_isUsedAsAPeer == null)
        {
            _isUsedAsAPeer = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("IsUsedAsAPeer",  true);
        }

        return _isUsedAsAPeer;
    }

    public Boolean getIsVideoCallsNotificationSupported() {
        if (_isVideoCallsNotificationSupported == null) {
            _isVideoCallsNotificationSupported = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("IsVideoCallsNotificationSupported", true);
        }

        return _isVideoCallsNotificationSupported;
    }

    public void setIsVideoCallsNotificationSupported(Boolean isVideoCallsNotificationSupported) {
        if (isVideoCallsNotificationSupported != _isVideoCallsNotificationSupported) {
            _isVideoCallsNotificationSupported = isVideoCallsNotificationSupported;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("IsVideoCallsNotificationSupported", isVideoCallsNotificationSupported);
            editor.apply();
        }
    }

    /**
     * Per-account switch, default false, read once and then served from the cache.
     */
    private Boolean _ConnectToTestEnvironment;

    public Boolean getConnectToTestEnvironment() {
        if (_ConnectToTestEnvironment == null) {
            _ConnectToTestEnvironment = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("ConnectToTestEnvironment", false);
        }

        return _ConnectToTestEnvironment;
    }

    public void setConnectToTestEnvironment(Boolean ConnectToTestEnvironment) {
        if (ConnectToTestEnvironment != _ConnectToTestEnvironment) {
            _ConnectToTestEnvironment = ConnectToTestEnvironment;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ConnectToTestEnvironment", ConnectToTestEnvironment);
            editor.apply();
        }
    }

    /**
     * Counts how often content was sent, in the separate "_CommonMessages" file. Text uses the
     * message string itself as the key. ImagesIds counts each id under "Image_" plus the id.
     * Example: sending "Hey" twice leaves "Hey"=2, and images ["a","b"] add "Image_a"=1 and
     * "Image_b"=1. Any other type applies an empty edit.
     */
    public void AddCommonMessage(MessageContentType type, Object content) {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId() + "_CommonMessages", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int amount;
        if (type.equals(MessageContentType.Text)) {
            amount = settings.getInt(String.valueOf(content), 0);
            editor.putInt(String.valueOf(content), amount + 1);
        } else if (type.equals(MessageContentType.ImagesIds)) {
            // content must be a List of strings for ImagesIds; anything else fails with a
            // ClassCastException here.
            List<String> images = (List<String>) content;
            for (String image : images) {
                amount = settings.getInt("Image_" + image, 0);
                editor.putInt("Image_" + image, amount + 1);
            }
        }

        editor.apply();
    }

    /**
     * Returns ten strings in random order. Slot i takes the i-th key from the end of the list
     * HashMapHelper.sortByValues returns, but an image key or a missing key is replaced by default
     * phrase i. Example: sorted [Image_a, Hi] gives "Hi", then "Love your pic!" in place of
     * Image_a, then defaults 2 to 9, then a shuffle.
     */
    public List<String> GetSuggstedMessages() {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId() + "_CommonMessages", Context.MODE_PRIVATE);
        HashMap<String, Integer> msgs = new HashMap<String, Integer>();
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            // The Integer cast relies on every value in this file being an int counter written by
            // AddCommonMessage.
            msgs.put(entry.getKey(), (Integer) entry.getValue());
        }

        List<String> sortedMsgs = HashMapHelper.sortByValues(msgs);
        String[] commonMessages = {"Great pic!", "Love your pic!", "Sexy", "Hey", "What's up?", "Hot!", "I love your pic", "Very handsome", "Nice body", "Hi hottie"};

        ArrayList<String> retList = new ArrayList<>();
        // Duplicates can occur: a stored "Hey" and the default "Hey" at slot 3 may both end up in
        // the list.
        for (int i = 0; i < 10; i++) {
            if (sortedMsgs.size() > i) {
                String msg = sortedMsgs.get(sortedMsgs.size() - 1 - i);
                if (!msg.startsWith("Image_"))
                    retList.add(msg);
                else
                    retList.add(commonMessages[i]);
            } else {
                retList.add(commonMessages[i]);
            }
        }

        // Seeding from nanoTime makes the order differ from call to call.
        long seed = System.nanoTime();
        Collections.shuffle(retList, new Random(seed));
        return retList;
    }

    /**
     * Returns five strings read from the end of the sorted counter keys, with defaults filling
     * missing slots. Unlike GetSuggstedMessages, image keys stay in the result with their "Image_"
     * prefix, but at most two of them.
     */
    public String[] GetCommonMessages() {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId() + "_CommonMessages", Context.MODE_PRIVATE);
        HashMap<String, Integer> msgs = new HashMap<String, Integer>();
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            msgs.put(entry.getKey(), (Integer) entry.getValue());
        }

        List<String> sortedMsgs = HashMapHelper.sortByValues(msgs);
        List<String> imageMsgs = new ArrayList<>();
        for (String msg : sortedMsgs) {
            if (msg.startsWith("Image_"))
                imageMsgs.add(msg);
        }
        // Keeps the first two image keys in sorted order and drops the rest. Example: sorted
        // [Image_a, Image_b, Image_c, Yo] becomes [Image_a, Image_b, Yo], giving Yo, Image_b,
        // Image_a, "Woof", "Thanks ;)".
        for (int i = 2; i < imageMsgs.size(); i++) {
            sortedMsgs.remove(imageMsgs.get(i));
        }
        String[] commonMessages = {"Yo!", "Hot!", "Sexy", "Woof", "Thanks ;)"};

        ArrayList<String> retList = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            if (sortedMsgs.size() > i)
                retList.add(sortedMsgs.get(sortedMsgs.size() - 1 - i));
            else
                retList.add(commonMessages[i]);
        }

        // retList always holds exactly five entries, matching the array size.
        return retList.toArray(new String[5]);
    }

    /**
     * key must be the stored form: the message text, or "Image_" plus the id for images, as
     * returned by GetCommonMessages.
     */
    public void removeCommonMessage(String key) {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId() + "_CommonMessages", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);

        editor.apply();
    }

    /**
     * Cached per-account flag, default true when never stored.
     */
    private Boolean _useMetricSystem;

    public Boolean getUseMetricSystem() {
        if (_useMetricSystem == null) {
            _useMetricSystem = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("UseMetricSystem", true);
        }

        return _useMetricSystem;
    }

    public void setUseMetricSystem(Boolean useMetricSystem) {
        if (useMetricSystem != _useMetricSystem) {
            _useMetricSystem = useMetricSystem;

            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The cache already holds the argument here, so this stores the new value.
            editor.putBoolean("UseMetricSystem", _useMetricSystem);
            editor.apply();
        }
    }

    /**
     * Guidance keys already shown; loaded lazily by getShownGuidance and changed in place by
     * SetGuidanceShown.
     */
    private Set<String> _shownGuidance;
    /**
     * True while fewer than six keys are recorded. With nothing stored, the six-entry default set
     * applies and this returns false. After clearGuidanceShown the set is empty, and this returns
     * true until six keys are marked.
     */
    public Boolean getShowGuidance() {
        getShownGuidance();
        return (_shownGuidance.size() < 6);
    }

    /**
     * Loads once per instance; clearGuidanceShown resets the field to null to force the next call
     * to reload.
     */
    private void getShownGuidance(){
        if (_shownGuidance == null)
        {
            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

            if (settings.contains("ShownGuidance")) {
                // copy: the set returned by SharedPreferences must not be modified
                _shownGuidance =  new HashSet<String>(settings.getStringSet("ShownGuidance", new HashSet<String>()));
            }
            else{
                // With no stored key all six defaults count as shown; the defaults are written
                // only when SetGuidanceShown adds a key.
                _shownGuidance = getDefaultGuidance();
            }
        }
    }

    /**
     * Keys are Class.toString() values, "class " followed by the fully qualified name, so callers
     * must pass the same form to match them.
     */
    private HashSet<String> getDefaultGuidance(){
        HashSet<String> defaultGuidance = new HashSet<>();
        defaultGuidance.add(BookmarkViewModel.class.toString());
        defaultGuidance.add(AllFeedViewModel.class.toString());
        defaultGuidance.add(DragDropHelper.class.toString());
        defaultGuidance.add(AccountViewModel.class.toString());
        defaultGuidance.add(ConversationsInteractionViewModel.class.toString());
        defaultGuidance.add(NearbyFilterViewModel.class.toString());
        return defaultGuidance;
    }

    /**
     * True when this key has not been recorded yet.
     */
    public Boolean getShowGuidance(String guidance) {
        getShownGuidance();

        return (!_shownGuidance.contains(guidance));
    }

    /**
     * Stores an empty set rather than removing the key, so the next load reads the empty set
     * instead of falling back to the defaults.
     */
    public void clearGuidanceShown() {
        SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putStringSet("ShownGuidance", new HashSet<String>());
        editor.apply();

        // Drops the cache so the next call reloads the empty set just written.
        _shownGuidance = null;
    }

    /**
     * Adds the key and rewrites the whole set; a key already present causes no write.
     */
    public void SetGuidanceShown(String guidance) {
        getShownGuidance();

        if (!_shownGuidance.contains(guidance)) {
            _shownGuidance.add(guidance);
            SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Hands over the cached set itself, which is either a copy of the stored set or a
            // freshly built default set.
            editor.putStringSet("ShownGuidance", _shownGuidance);
            editor.apply();
        }
    }

    /**
     * Cached "HintShown" value, default false when never stored.
     */
    private Boolean _hintShown;

    private boolean hintShown;

    public Boolean getHintShown() {
        if (_hintShown == null) {
            _hintShown = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("HintShown", false);
        }

        return _hintShown;
    }

    public void setHintShown(Boolean hintShown) {
        if (hintShown != _hintShown) {
            _hintShown = hintShown;

            SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean("HintShown", _hintShown);
            editor.apply();
        }
    }

    /**
     * Reads JSON stored under "Retained:" plus the url and maps it to typeOfT. Returns null when
     * the key is missing, holds null, or fails to parse; parse errors are logged. Example: url
     * "/feed" reads the key "Retained:/feed".
     */
    public Object GetRetainedValue(String url, Class<?> typeOfT) {
        Object value = null;
        SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        if (settings.contains("Retained:" + url)) {
            String val = settings.getString("Retained:" + url, null);
            if (val != null) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    value = objectMapper.readValue(val, typeOfT);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return value;
    }

    /**
     * If serialization throws, nothing is written and any earlier value under the key stays.
     */
    public void SetRetainedValue(String url, Object retVal) {
        String stringVal = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            stringVal = objectMapper.writeValueAsString(retVal);

            SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("Retained:" + url, stringVal);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached filter string, null until loaded.
     */
    private String nearbyFilter;

    public String getNearbyFilter() {
        if (nearbyFilter == null) {
            SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            // Falls back to the string form of UserOnlineState.Offline when nothing is stored.
            nearbyFilter = settings.getString("NearbyFilter", UserOnlineState.Offline.toString());
        }

        return nearbyFilter;
    }

    public void setNearbyFilter(String filter) {
        if (this.nearbyFilter != filter) {
            // The cache is updated before the write, so the getter returns the new filter without
            // rereading storage.
            this.nearbyFilter = filter;
            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("NearbyFilter", nearbyFilter);
            editor.apply();
        }
    }

    /**
     * Returns null when the guard trips or nothing is stored.
     */
    public synchronized String getLastSuggestedUserImage() {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return null;
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
        String retVal = settings.getString("LastSuggestedUserImage", null);
        return retVal;
    }

    /**
     * Returns the image passed in, or null when the guard stops the write; a null image removes
     * the key.
     */
    public synchronized String setLastSuggestedUserImage(String image) {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return null;

        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LastSuggestedUserImage", image);
        editor.apply();
        return image;
    }

    /**
     * Clears only the "Account_<userId>" file. The "_CommonMessages" counters and the "Default"
     * file are untouched, and cached fields in this instance keep their loaded values.
     */
    public void clearPreferences()
    {
        SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Device-wide and cached after the first read.
     */
    private Integer mFirstInstallVersionCode;

    /**
     * The first call on a device with no stored value records 140 and returns it; each later call
     * returns the stored number.
     */
    public int getFirstInstallVersionCode() {
        if (mFirstInstallVersionCode == null) {
            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Default", Context.MODE_PRIVATE);

            if (!settings.contains("FirstInstallVersionCode")) {
                mFirstInstallVersionCode = 140;
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("FirstInstallVersionCode", mFirstInstallVersionCode);
                editor.apply();
            } else
                mFirstInstallVersionCode = settings.getInt("FirstInstallVersionCode", -1);
        }

        return mFirstInstallVersionCode;
    }

    /**
     * Read from storage on every call, default false.
     */
    public Boolean getHasApprovedImageApprovalTerms() {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        return settings.getBoolean("HasApprovedImageApprovalTerms", false);
    }

    /**
     * Writes on every call; there is no cache to compare against.
     */
    public void setHasApprovedImageApprovalTerms(Boolean val) {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("HasApprovedImageApprovalTerms", val);
        editor.apply();
    }

    private boolean hasApprovedImage;

    private boolean userUploadedImage;

    /**
     * Returns an empty string when nothing is stored.
     */
    public String getUserPermission() {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        return settings.getString("UserPermission", "");
    }

    public void setUserPermission(String val) {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("UserPermission", val);
        editor.apply();
    }

    /**
     * Parsed settings, valid only while userSettingsUserId matches the current user id.
     */
    private UserSettingsDTO userSettings;

    private String userSettingsUserId;

    /**
     * Returns null only when context or user id is missing; otherwise a parsed object or a freshly
     * built default.
     */
    public synchronized UserSettingsDTO getUserSettings() {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return null;

        // Reloads when nothing is cached or the cache belongs to another user, for example after
        // switching accounts.
        if (userSettings == null || !ServiceProvider.getInstance().getUserId().equals(userSettingsUserId)) {
            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

            String settingsString = settings.getString("UserSettings", null);

            // defaults are returned but not cached
            UserSettingsDTO defaultSettings = new UserSettingsDTO();
            UserOnlineSettings userOnlineSettings = new UserOnlineSettings();
            // Defaults set OnlineHours to 2 and attach a new VideoUserSettingsDTO.
            userOnlineSettings.OnlineHours = 2;
            defaultSettings.UserOnlineSettings = userOnlineSettings;
            defaultSettings.UserVideoSettings = new VideoUserSettingsDTO();
            if (settingsString == null)
                return defaultSettings;

            try {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // Only a successfully parsed value is cached. Later calls for the same user return
                // this same instance until setUserSettings writes a new value.
                userSettings = objectMapper.readValue(settingsString, UserSettingsDTO.class);
                // Records whose settings are cached, so the check above can detect a change of
                // user.
                userSettingsUserId = ServiceProvider.getInstance().getUserId();
            } catch (IOException e) {
                // The stored string is left as is, so each later call retries the parse and gets
                // defaults again if it still fails.
                return defaultSettings;
            }
        }

        return userSettings;
    }

    /**
     * Writes the settings as JSON for the current account. A serialization failure stores null,
     * which removes the key, so later reads return defaults.
     */
    public synchronized void setUserSettings(UserSettingsDTO userSettingsDTO) {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return;

        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        String str = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            str = objectMapper.writeValueAsString(userSettingsDTO);
        } catch (IOException e) {
            e.printStackTrace();
        }

        editor.putString("UserSettings", str);
        editor.apply();
        // Clearing the cache makes the next getUserSettings parse the newly written string into a
        // fresh instance.
        userSettings = null;
    }

    /**
     * Returns null when context or user id is missing, or when stored JSON fails to parse, without
     * logging. Otherwise it returns the stored cards, or a built-in list when nothing is stored.
     * The built-in list is not saved here; only setDemoApprovalCards writes the key.
     */
    public synchronized DemoImageApprovalCardsDTO getDemoApprovalCards() {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return null;
        DemoImageApprovalCardsDTO dto = null;

        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        if (settings.contains("DemoApprovalCards")) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                dto = objectMapper.readValue(settings.getString("DemoApprovalCards", null), DemoImageApprovalCardsDTO.class);
            } catch (IOException e) {
            }
        } else {
            dto = new DemoImageApprovalCardsDTO();
            // Each entry is a sequence number and a label joined by an underscore; only Images is
            // set on this fresh DTO.
            dto.Images = new String[]{"1_approved", "2_child", "3_approved", "4_sex", "5_approved", "6_xxx", "7_approved", "8_child",
                    "9_approved", "10_dick", "11_approved", "12_child", "13_xxx", "14_approved", "15_underwear", "16_violence", "17_approved", "18_underwear", "19_xxx", "20_child", "21_approved",
                    "22_sex", "23_approved", "24_underwear", "25_approved", "26_child", "27_approved", "28_underwear", "29_approved", "30_violence", "31_approved", "32_underwear", "33_approved",
                    "34_dick", "35_underwear", "36_approved", "37_underwear", "38_approved", "39_underwear", "40_violence", "41_underwear", "42_xxx", "43_underwear", "44_xxx",
                    "45_approved", "46_underwear", "47_xxx", "48_approved", "49_underwear", "50_approved", "51_xxx", "52_approved", "53_child", "54_dick",
                    "55_xxx", "56_dick", "57_approved", "58_xxx"};
        }

        return dto;
    }

    /**
     * Writes only when serialization succeeds; a failure leaves the previously stored cards.
     */
    public synchronized void setDemoApprovalCards(DemoImageApprovalCardsDTO demos) {
        if (ContextProvider.getApplicationContext() == null || ServiceProvider.getInstance().getUserId() == null)
            return;

        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        String str = null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            str = objectMapper.writeValueAsString(demos);
            editor.putString("DemoApprovalCards", str);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when nothing is stored.
     */
    public long getFirstUploadedImageTime() {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        return settings.getLong("FirstUploadedImageTime", 0);
    }

    public void setFirstUploadedImageTime(long val) {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("FirstUploadedImageTime", val);
        editor.apply();
    }

    /**
     * Read from storage on every call, default false.
     */
    public boolean getHasApprovedThumbnail() {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        return settings.getBoolean("HasApprovedThumbnail", false);
    }

    public void setHasApprovedThumbnail(Boolean val) {
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("HasApprovedThumbnail", val);
        editor.apply();
    }

    private Boolean mHasVideoMark;

    /**
     * Cached after the first read, default false.
     */
    public boolean getHasVideoMark(){
        if (mHasVideoMark == null) {
            mHasVideoMark = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE)
                    .getBoolean("HasVideoMark", false);
        }
        return mHasVideoMark;
    }

    /**
     * Unlike most setters here, this writes on every call and then updates the cache.
     */
    public void setHasVideoMark(boolean val){
        SharedPreferences settings = ContextProvider.getApplicationContext()
                .getSharedPreferences("Account_" + ServiceProvider.getInstance().getUserId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("HasVideoMark", val);
        editor.apply();
        mHasVideoMark = val;
    }

    /**
     * Device-wide set of ids; the getter returns this field itself, so callers see later
     * markAsTranslated additions.
     */
    private Set<String> mTranslatedStrings;
    public Set<String> getTranslatedStrings(){
        if (mTranslatedStrings == null) {
            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Default", Context.MODE_PRIVATE);
            // copy: the set returned by SharedPreferences must not be modified
            mTranslatedStrings = new HashSet<String>(settings.getStringSet("TranslatedStrings", new HashSet<String>()));
        }
        return mTranslatedStrings;
    }

    /**
     * The given set becomes the cache itself, so later changes the caller makes to it are seen
     * here too.
     */
    public void setTranslatedStrings(Set<String> TranslatedStrings) {
        mTranslatedStrings = TranslatedStrings;

        SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("TranslatedStrings", TranslatedStrings);
        editor.apply();
    }

    /**
     * mTranslatedStrings must already be loaded by getTranslatedStrings or assigned by
     * setTranslatedStrings, since the field starts null. Each call rewrites the whole set.
     */
    public void markAsTranslated(String id){
        mTranslatedStrings.add(id);
        this.setTranslatedStrings(mTranslatedStrings);
    }

    /**
     * Device-wide set, loaded lazily, empty when nothing is stored.
     */
    private Set<String> mPassedTestLanguages;
    public Set<String> getPassedTestLanguages(){
        if (mPassedTestLanguages == null) {
            SharedPreferences settings = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Default", Context.MODE_PRIVATE);
            mPassedTestLanguages = settings.getStringSet("PassedTestLanguages", new HashSet<String>());
        }
        return mPassedTestLanguages;
    }

    /**
     * The given set becomes the cache and is written in full on each call.
     */
    public void setPassedTestLanguages(Set<String> PassedTestLanguages) {
        mPassedTestLanguages = PassedTestLanguages;

        SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("PassedTestLanguages", PassedTestLanguages);
        editor.apply();
    }

    /**
     * Device-wide value, default 0 when never stored.
     */
    private Integer mTranslationPercentage;
    public int getTranslationPercentage(){
        if (mTranslationPercentage == null) {
            mTranslationPercentage = ContextProvider.getApplicationContext()
                    .getSharedPreferences("Default", Context.MODE_PRIVATE)
                    .getInt("TranslationPercentage", 0);
        }
        return mTranslationPercentage;
    }

    /**
     * No comparison with the cache; each call writes.
     */
    public void setTranslationPercentage(int translationPercentage){
        mTranslationPercentage = translationPercentage;

        SharedPreferences settings = ContextProvider.getApplicationContext().getSharedPreferences("Default", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("TranslationPercentage", translationPercentage);
        editor.apply();
    }
}
