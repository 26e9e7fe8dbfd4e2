package net.wellevo.matchup.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.wellevo.matchup.commands.MessagingCommandHandler;
import net.wellevo.matchup.data.VideoCallData;
import net.wellevo.matchup.helpers.InteractionContentHelper;
import net.wellevo.matchup.helpers.date.DateHelper;
import net.wellevo.matchup.helpers.date.Timespan;
import net.wellevo.matchup.models.MessageContentType;
import net.wellevo.matchup.models.PagedResultsDTO;
import net.wellevo.matchup.models.UserInteractionDTO;
import net.wellevo.matchup.models.UserMessageRepresentationDTO;
import net.wellevo.matchup.models.db.DatabaseEntity;
import net.wellevo.matchup.models.db.MessageEntity;
import net.wellevo.matchup.viewmodels.ContextProvider;

import org.codehaus.jackson.map.ObjectMapper;

public class UserMessagesDatabaseService extends SQLiteOpenHelper implements IServiceBase {

    private static final int DATABASE_VERSION = 2;

    //Column names
    private static final String KEY_ID = "seqid";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_MESSAGE_TYPE = "type";
    private static final String KEY_DATE = "date";
    private static final String KEY_FROM_ME = "fromme";
    private static final String KEY_MESSAGEID = "msgid";
    private static final String KEY_WASRECEIVED = "received";
    private static final String KEY_TAG = "tag";
    private static final String KEY_ORIGINALID = "originId";
    private static final String KEY_UNREADAMOUNT = "unreadAmount";
    private static final String TABLE_WAITING_USERMESSAGES = "waitingToBeSent";
    private static final String KEY_TO = "toUser";
    public static final String DATABASE_NAME_PREFIX = "user_";
    public static final int MESSAGES_PAGE_SIZE = 50;
    public static final int INTERACTIONS_PAGE_SIZE = 20;
    private static final String TABLE_USERMESSAGES_PREFIX = "msg_";

    private String TABLE_CONVERSATIONS = "conversations";

    public UserMessagesDatabaseService(String userId) {
        super(ContextProvider.getApplicationContext(), DATABASE_NAME_PREFIX + userId,
                null, DATABASE_VERSION);
    }

    private SQLiteDatabase _db;

    public void Init() {
        try {
            if (_db == null)
                _db = super.getWritableDatabase();

            //Create tables on init instead of on demand
            CreateMessagesWaitingToBeSentIfNotExists();
            CreateConversationsTableIfNotExists();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void CreateConversationsTableIfNotExists() {
        try {
            _db = this.getWritableDatabase();
            String CREATE_CONVERSATIONS_TABLE = "create table if not exists "
                    + TABLE_CONVERSATIONS + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
                    KEY_MESSAGEID + " TEXT," +
                    KEY_MESSAGE + " TEXT," +
                    KEY_TO + " TEXT UNIQUE," +
                    KEY_MESSAGE_TYPE + " TEXT," +
                    KEY_DATE + " TEXT," +
                    KEY_UNREADAMOUNT + " INTEGER," +
                    KEY_WASRECEIVED + " TEXT," +
                    KEY_FROM_ME + " TEXT" + ");";

            _db.execSQL(CREATE_CONVERSATIONS_TABLE);
        } catch (Exception ex) {
            Log.e("Error", ex.toString(), ex);
        }
    }

    public synchronized void CreateUserTableIfNotExists(String tableName) {
        try {
            _db = this.getWritableDatabase();
            String CREATE_USER_TABLE = "create table if not exists "
                    + tableName + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
                    KEY_MESSAGE + " TEXT," +
                    KEY_MESSAGE_TYPE + " TEXT," +
                    KEY_DATE + " TEXT," +
                    KEY_FROM_ME + " TEXT," +
                    KEY_MESSAGEID + " TEXT UNIQUE," +
                    KEY_WASRECEIVED + " TEXT," +
                    KEY_TAG + " TEXT UNIQUE);" +
                    " CREATE INDEX if not exists '" + tableName + "_type_idx' ON " + tableName + " (" + KEY_MESSAGE_TYPE + "); " +
                    " CREATE INDEX if not exists '" + tableName + "_tag_idx' ON " + tableName + " (" + KEY_TAG + "); ";

            _db.execSQL(CREATE_USER_TABLE);
        } catch (Exception ex) {
            Log.e("Error", ex.toString(), ex);
        }
    }

    public synchronized void CreateMessagesWaitingToBeSentIfNotExists() {
        _db = this.getWritableDatabase();
        String CREATE_USER_TABLE = "create table if not exists "
                + TABLE_WAITING_USERMESSAGES + "(" + KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_TAG + " TEXT UNIQUE," +
                KEY_MESSAGE + " TEXT," +
                KEY_MESSAGE_TYPE + " TEXT," +
                KEY_DATE + " TEXT);";
        _db.execSQL(CREATE_USER_TABLE);
    }

    private synchronized void runScript(String script) {
        try {
            _db = this.getWritableDatabase();
            _db.execSQL(script);
        } catch (Exception ex) {
            Log.e("Error", ex.toString(), ex);
        }
    }

    public synchronized Boolean addUserMessage(UserMessageRepresentationDTO userMessage) {

        Boolean newMessageWasAdded = null;
        CreateUserTableIfNotExists(TABLE_USERMESSAGES_PREFIX + userMessage.getUserId());

        String messageDateTime = IsMessageNewById(userMessage.getUserId(), userMessage.Id);
        if (messageDateTime == null) {
            //Check if we received this message already
            String messageWithThatTag = IsMessageNewByTag(userMessage.getUserId(), userMessage.Tag);
            if (messageWithThatTag == null || requiresUpdate(userMessage)) {
                try {
                    _db = this.getWritableDatabase();
                    String msg = preProcessMessageContent(userMessage);

                    if (messageWithThatTag == null) {
                        ContentValues values = new ContentValues();
                        if (userMessage.Id != null)
                            values.put(KEY_MESSAGEID, userMessage.Id);
                        values.put(KEY_FROM_ME, Boolean.toString(userMessage.getFromMe()));
                        values.put(KEY_MESSAGE, msg);
                        values.put(KEY_MESSAGE_TYPE, userMessage.Type.toString());
                        values.put(KEY_DATE, userMessage.DateTime);
                        values.put(KEY_WASRECEIVED, userMessage.WasReceived.toString());
                        values.put(KEY_TAG, userMessage.Tag);

                        // Inserting Row
                        _db.insert(TABLE_USERMESSAGES_PREFIX + userMessage.getUserId(), null, values);
                    } else {
                        //Message requires content update
                        if (requiresUpdate(userMessage))
                            updateMessageContentByTag(userMessage, messageWithThatTag, msg);
                    }
                } catch (Exception ex) {
                    Log.e("AddUserMessage", ex.getMessage(), ex);
                }

                insertOrUpdateInteraction(userMessage);
                newMessageWasAdded = messageWithThatTag == null;
            } else {
                newMessageWasAdded = false;
            }
        }
        return newMessageWasAdded;
    }

    private boolean requiresUpdate(UserMessageRepresentationDTO userMessage) {
        boolean returnMessageReceived = false;
        if (userMessage.Type == MessageContentType.VideoCall) {
            returnMessageReceived = true;
        }
        return returnMessageReceived;
    }

    private void updateMessageContentByTag(UserMessageRepresentationDTO userMessage, String messageWithThatTag, String msg) {
        String whereClause = KEY_TAG + "= ?";
        ContentValues values = new ContentValues();
        values.put(KEY_MESSAGE, msg);
        values.put(KEY_WASRECEIVED, userMessage.WasReceived.toString());
        _db.update(TABLE_USERMESSAGES_PREFIX + userMessage.getUserId(), values, whereClause,
                new String[]{String.valueOf(messageWithThatTag)});
    }

    private void updateMessageContentById(UserMessageRepresentationDTO userMessage, String messageIdToBeUpdated, String msg) {
        String whereClause = KEY_MESSAGEID + "= ?";
        ContentValues values = new ContentValues();
        values.put(KEY_MESSAGE, msg);
        values.put(KEY_WASRECEIVED, userMessage.WasReceived.toString());
        _db.update(TABLE_USERMESSAGES_PREFIX + userMessage.getUserId(), values, whereClause,
                new String[]{String.valueOf(messageIdToBeUpdated)});
    }

    private String preProcessMessageContent(UserMessageRepresentationDTO userMessageRepresentationDTO) throws IOException {
        Object content = userMessageRepresentationDTO.Content;
        ObjectMapper mapper = new ObjectMapper();
        String representationString = mapper.writeValueAsString(content);
        return representationString;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return _db;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return _db;
    }

    private synchronized String IsMessageNewById(String userId, String messageId) {
        String messageDateTime = null;
        try {
            _db = this.getReadableDatabase();
            Cursor c = _db.query(
                    TABLE_USERMESSAGES_PREFIX + userId, null,
                    KEY_MESSAGEID + "=?",
                    new String[]{String.valueOf(messageId)}, null,
                    null, null);
            if (c != null && c.moveToFirst())
                messageDateTime = c.getString(5);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return messageDateTime;
    }

    private synchronized String IsMessageNewByTag(String userId, String tag) {
        String messageDateTime = null;
        try {
            _db = this.getReadableDatabase();
            Cursor c = _db.query(
                    TABLE_USERMESSAGES_PREFIX + userId, null,
                    KEY_TAG + "=?",
                    new String[]{String.valueOf(tag)}, null,
                    null, null);
            if (c != null && c.moveToFirst())
                messageDateTime = c.getString(7);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return messageDateTime;
    }

    public synchronized PagedResultsDTO<UserMessageRepresentationDTO> getUserMessages(String userId, String continuationToken) {
        int offset = 0;
        if (continuationToken != null)
            offset = Integer.valueOf(continuationToken);

        PagedResultsDTO<UserMessageRepresentationDTO> pagedResultsDTO = new PagedResultsDTO<>();
        CreateUserTableIfNotExists(TABLE_USERMESSAGES_PREFIX + userId);

        List<UserMessageRepresentationDTO> messages = new ArrayList<UserMessageRepresentationDTO>();
        String selectQuery = "SELECT  * FROM " + TABLE_USERMESSAGES_PREFIX + userId + " ORDER BY "
                + KEY_ID + " DESC"
                + " LIMIT " + MESSAGES_PAGE_SIZE + " OFFSET " + offset;
        Cursor cursor = null;
        try {
            _db = this.getReadableDatabase();

            cursor = _db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        UserMessageRepresentationDTO userMessage = new UserMessageRepresentationDTO();
                        userMessage.Type = MessageContentType.valueOf(cursor.getString(2));
                        if (MessageContentType.ImagesIds.equals(userMessage.Type)) {
                            userMessage.Content = new ObjectMapper().readValue(cursor.getString(1),
                                    new ArrayList<String>().getClass());
                        }
                        if (MessageContentType.Text.equals(userMessage.Type)) {
                            userMessage.Content = new ObjectMapper().readValue(cursor.getString(1),
                                    String.class);
                        }
                        if (MessageContentType.Like.equals(userMessage.Type)) {
                            userMessage.Content = new ObjectMapper().readValue(cursor.getString(1),
                                    String.class);
                        }
                        if (MessageContentType.VideoCall.equals(userMessage.Type)) {
                            userMessage.Content = new ObjectMapper().readValue(cursor.getString(1),
                                    VideoCallData.class);
                        }
                        userMessage.DateTime = cursor.getString(3);
                        userMessage.From = (Boolean.parseBoolean(cursor.getString(4)) ?
                                ServiceProvider.getInstance().getUserId() : userId);
                        userMessage.To = !Boolean.parseBoolean(cursor.getString(4)) ?
                                ServiceProvider.getInstance().getUserId() : userId;
                        userMessage.Id = cursor.getString(5);
                        userMessage.WasReceived = Boolean.parseBoolean(cursor.getString(6));
                        userMessage.Tag = cursor.getString(7);

                        //Merge consecutive likes
                        if (messages.size() > 0) {
                            UserMessageRepresentationDTO lastMessage = messages.get(messages.size() - 1);
                            if (lastMessage.Type == MessageContentType.Like && userMessage.Type == MessageContentType.Like) {
                                String likes = String.format("%s,%s", lastMessage.Content, userMessage.Content);
                                lastMessage.Content = likes;
                            } else {
                                messages.add(userMessage);
                            }
                        } else {
                            messages.add(userMessage);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        pagedResultsDTO.Results = messages.toArray(new UserMessageRepresentationDTO[messages.size()]);
        pagedResultsDTO.HasMoreResults = messages.size() == MESSAGES_PAGE_SIZE;
        pagedResultsDTO.ContinuationToken = (pagedResultsDTO.HasMoreResults ? String.valueOf(offset + MESSAGES_PAGE_SIZE) : null);
        return pagedResultsDTO;
    }

    public synchronized int getUserMessagesCount(String userId) {

        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_USERMESSAGES_PREFIX + userId + " WHERE "
                + KEY_MESSAGE_TYPE + "=?"
                + " OR "
                + KEY_MESSAGE_TYPE + "=?"
                + " LIMIT " + 9999;
        Cursor cursor = null;
        try {
            _db = this.getReadableDatabase();

            cursor = _db.rawQuery(selectQuery, new String[]{
                    MessageContentType.Text.toString(),
                    MessageContentType.ImagesIds.toString()});
            cursor.moveToFirst();
            return cursor.getInt(0);//count number
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    public synchronized void deleteUserMessage(String userId, String tag) {
        CreateUserTableIfNotExists(TABLE_USERMESSAGES_PREFIX + userId);
        _db = this.getWritableDatabase();
        String whereClause = KEY_TAG + "= ?";
        _db.delete(TABLE_USERMESSAGES_PREFIX + userId, whereClause, new String[]{tag});
    }

    public synchronized void deleteUserInteraction(MessageContentType type, Date date, String messageId) {
        try {
            _db = this.getWritableDatabase();
            String whereClause = KEY_DATE + "=? AND " + KEY_MESSAGEID + "=?";
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            _db.delete(TABLE_CONVERSATIONS, whereClause, new String[]{dateFormat.format(date),
                    messageId
            });
        } catch (Exception ex) {

        }
    }

    public synchronized PagedResultsDTO<UserInteractionDTO> getInteractions(MessageContentType[] interaction, int page) {
        List<PagedResultsDTO<UserInteractionDTO>> allInteractionResults = new ArrayList<>();
        List<UserInteractionDTO> allInteractions = new ArrayList<>();
        for (MessageContentType type : interaction) {
            PagedResultsDTO<UserInteractionDTO> currentInteractions = getInteractions(page * 50, page * 50 + 50);
            if (currentInteractions.Results != null) {
                allInteractionResults.add(currentInteractions);
                allInteractions.addAll(Arrays.asList(currentInteractions.Results));
            }
        }

        PagedResultsDTO<UserInteractionDTO> retInteractionsPagedResultsDTO = new PagedResultsDTO<>();
        retInteractionsPagedResultsDTO.Results = allInteractions.toArray(new UserInteractionDTO[allInteractions.size()]);
        retInteractionsPagedResultsDTO.ContinuationToken = null;
        retInteractionsPagedResultsDTO.HasMoreResults = false;
        return retInteractionsPagedResultsDTO;
    }

    public synchronized PagedResultsDTO<UserInteractionDTO> getInteractions(int page) {
        return getInteractions(page * INTERACTIONS_PAGE_SIZE, INTERACTIONS_PAGE_SIZE);
    }

    public synchronized PagedResultsDTO<UserInteractionDTO> getInteractions(int offset, int limit) {
        PagedResultsDTO<UserInteractionDTO> resultsDTO = new PagedResultsDTO<>();
        List<UserInteractionDTO> messages = new ArrayList<UserInteractionDTO>();
        String selectQuery = "SELECT  * FROM " + TABLE_CONVERSATIONS + " ORDER BY "
                + KEY_ID + " DESC" +
                " LIMIT " + limit + " OFFSET " + offset;

        Cursor cursor = null;
        try {
            _db = this.getReadableDatabase();
            cursor = _db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        UserInteractionDTO userMessage = new UserInteractionDTO();
                        for (String colName : cursor.getColumnNames()) {
                            int i = cursor.getColumnIndex(colName);
                            if (colName.equals(KEY_MESSAGEID))
                                userMessage.MessageId = cursor.getString(i);
                            if (colName.equals(KEY_MESSAGE_TYPE))
                                userMessage.Type = MessageContentType.valueOf(cursor.getString(i));
                            if (colName.equals(KEY_MESSAGE)) {
                                userMessage.Type = MessageContentType.valueOf(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_TYPE)));
                                userMessage.Content = InteractionContentHelper.getTypedObjectFromString(cursor.getString(i), userMessage.Type);
                            }
                            if (colName.equals(KEY_TO))
                                userMessage.To = cursor.getString(i);
                            if (colName.equals(KEY_DATE))
                                userMessage.DateTime = cursor.getString(i);
                            if (colName.equals(KEY_UNREADAMOUNT))
                                userMessage.AmountOfUnreadMessages = cursor.getInt(i);
                            if (colName.equals(KEY_WASRECEIVED))
                                userMessage.WasReceived = Boolean.parseBoolean(cursor.getString(i));
                            if (colName.equals(KEY_FROM_ME))
                                userMessage.FromMe = Boolean.parseBoolean(cursor.getString(i));
                        }
                        messages.add(userMessage);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("getInteractions", ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        resultsDTO.Results = messages.toArray(new UserInteractionDTO[messages.size()]);
        resultsDTO.HasMoreResults = messages.size() == INTERACTIONS_PAGE_SIZE;
        resultsDTO.ContinuationToken = (resultsDTO.HasMoreResults ? String.valueOf(messages.size()) : null);
        return resultsDTO;
    }

    public synchronized void AddMessageWaitingToBeSent(String type, String message, String messageTag) {
        _db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TAG, messageTag);
        values.put(KEY_MESSAGE, message);
        values.put(KEY_MESSAGE_TYPE, type);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormat.format(new Date());
        values.put(KEY_DATE, date);

        // Inserting Row
        _db.insert(TABLE_WAITING_USERMESSAGES, null, values);

        DatabaseEntity<MessageEntity> databaseUserMessage = new DatabaseEntity<>();
        databaseUserMessage.Entity = new MessageEntity();
        databaseUserMessage.Entity.Tag = messageTag;
        databaseUserMessage.Entity.Message = message;
        databaseUserMessage.Entity.Type = type;
        databaseUserMessage.Timestamp = date;
        MessagingCommandHandler.TrySend(databaseUserMessage);
    }

    public synchronized List<DatabaseEntity<MessageEntity>> GetUnsentMessages() {
        List<DatabaseEntity<MessageEntity>> messages = new ArrayList<DatabaseEntity<MessageEntity>>();
        String selectQuery = "SELECT  * FROM " + TABLE_WAITING_USERMESSAGES;
        Cursor cursor = null;
        try {
            _db = this.getReadableDatabase();
            cursor = _db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    DatabaseEntity<MessageEntity> databaseUserMessage = new DatabaseEntity<>();
                    databaseUserMessage.Id = Integer.parseInt(cursor.getString(0));
                    databaseUserMessage.Entity = new MessageEntity();
                    databaseUserMessage.Entity.Tag = cursor.getString(1);
                    databaseUserMessage.Entity.Message = cursor.getString(2);
                    databaseUserMessage.Entity.Type = cursor.getString(3);
                    databaseUserMessage.Timestamp = cursor.getString(4);

                    Timespan amountOfTime = null;
                    try {
                        amountOfTime = DateHelper.getAmountOfTimeLocal(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(databaseUserMessage.Timestamp));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    //Only return messages that have been waiting for at least a minute (or whose date can't be read)
                    if (amountOfTime == null || amountOfTime.amountOfSeconds() >= 60)
                        messages.add(databaseUserMessage);

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    public synchronized void RemoveSentMessageFromWaiting(String tag) {
        try {
            _db = this.getWritableDatabase();

            String whereClause = KEY_TAG + "= ?";

            _db.delete(TABLE_WAITING_USERMESSAGES, whereClause, new String[]{String.valueOf(tag)});
        } catch (Exception ex) {

        }
    }

    public synchronized void UpdateSentWithMessageId(String userId, String tag, String messageId) {
        try {
            CreateUserTableIfNotExists(TABLE_USERMESSAGES_PREFIX + userId);
            _db = this.getWritableDatabase();

            String whereClause = KEY_TAG + "= ?";
            ContentValues values = new ContentValues();
            values.put(KEY_MESSAGEID, messageId);
            _db.update(TABLE_USERMESSAGES_PREFIX + userId, values, whereClause, new String[]{String.valueOf(tag)});
        } catch (Exception ex) {

        }
    }

    public synchronized void UpdateConversationsSentWithMessageId(String userId, String messageId) {
        try {
            CreateUserTableIfNotExists(TABLE_CONVERSATIONS);
            _db = this.getWritableDatabase();

            String whereClause = KEY_TO + "= ?";
            ContentValues values = new ContentValues();
            values.put(KEY_MESSAGEID, messageId);
            _db.update(TABLE_CONVERSATIONS, values, whereClause, new String[]{String.valueOf(userId)});
        } catch (Exception ex) {

        }
    }

    /**
     * Get unread amount of a certain conversation
     *
     * @param id id of the other user in the conversation
     * @return unreadAmount
     */
    private synchronized int getConversationUnreadAmount(String id) {
        int unreadAmount = 0;
        try {
            _db = this.getReadableDatabase();
            Cursor c = _db.query(
                    TABLE_CONVERSATIONS, new String[]{KEY_ID, KEY_UNREADAMOUNT}, KEY_TO + "=?",
                    new String[]{String.valueOf(id)}, null,
                    null, null, null);
            if (c != null && c.moveToFirst())
                unreadAmount = c.getInt(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return unreadAmount;
    }

    private synchronized void insertOrUpdateInteraction(UserMessageRepresentationDTO userMessage) {
        try {
            _db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            if (userMessage.Id != null)
                values.put(KEY_MESSAGEID, userMessage.Id);
            values.put(KEY_MESSAGE, new ObjectMapper().writeValueAsString(userMessage.Content));
            values.put(KEY_TO, userMessage.getUserId());
            values.put(KEY_MESSAGE_TYPE, userMessage.Type.toString());
            values.put(KEY_DATE, userMessage.DateTime);
            values.put(KEY_UNREADAMOUNT, getUnreadAmount(userMessage) + 1);
            values.put(KEY_WASRECEIVED, Boolean.toString(userMessage.WasReceived));
            values.put(KEY_FROM_ME, Boolean.toString(userMessage.getFromMe()));
            // Inserting Row, replacing the existing conversation with that user
            _db.insertWithOnConflict(TABLE_CONVERSATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int getUnreadAmount(UserMessageRepresentationDTO userMessage) {
        return getConversationUnreadAmount(userMessage.getUserId());
    }

    public synchronized void markConversationAsRead(String otherUser) {
        try {
            _db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_UNREADAMOUNT, 0);

            _db.update(TABLE_CONVERSATIONS, values, KEY_TO + "=?",
                    new String[]{String.valueOf(otherUser)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void markInteractionAsRead(MessageContentType type, String interactionId) {
        try {
            _db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_UNREADAMOUNT, 0);

            _db.update(TABLE_CONVERSATIONS, values, KEY_MESSAGEID + "=?",
                    new String[]{interactionId});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void Destroy() {

    }

    @Override
    public void Finalize() {

    }

    public void updateMessageConfirmationReceived(String userId, String lastReceivedMessageId) {
        if (lastReceivedMessageId != null &&
                userId != null) {
            try {
                CreateUserTableIfNotExists(TABLE_USERMESSAGES_PREFIX + userId);
                _db = this.getWritableDatabase();

                String selectQuery = "SELECT " + KEY_MESSAGEID + " FROM " + TABLE_USERMESSAGES_PREFIX + userId +
                        " WHERE " + KEY_MESSAGEID + "<=?" +
                        " AND " + KEY_WASRECEIVED + "<>" + "'" + Boolean.toString(true) + "'" +
                        " AND " + KEY_FROM_ME + "=" + "'" + String.valueOf(true) + "'" +
                        " LIMIT " + MESSAGES_PAGE_SIZE;
                String updateQuery = "UPDATE " + TABLE_USERMESSAGES_PREFIX + userId +
                        " SET " + KEY_WASRECEIVED + "= " + "'" + Boolean.toString(true) + "'" +
                        " WHERE " + KEY_MESSAGEID + " IN ( " + selectQuery + " )";
                _db.execSQL(updateQuery, new Object[]{lastReceivedMessageId});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void updateMessageInConversationConfirmationReceived(String userId, String lastReceivedMessageId) {
        if (lastReceivedMessageId != null &&
                userId != null) {
            try {
                CreateUserTableIfNotExists(TABLE_CONVERSATIONS);
                _db = this.getWritableDatabase();

                String whereClause = KEY_TO + "= ? AND " + KEY_MESSAGEID + "= ?";
                ContentValues values = new ContentValues();
                values.put(KEY_WASRECEIVED, Boolean.toString(true));
                _db.update(TABLE_CONVERSATIONS, values, whereClause, new String[]{userId, lastReceivedMessageId});
            } catch (Exception ex) {

            }
        }
    }

    public void deleteAllUserMessages(String userId) {
        if (userId != null) {
            try {
                _db = this.getWritableDatabase();

                String deleteQuery = "DROP TABLE IF EXISTS " + TABLE_USERMESSAGES_PREFIX + userId;
                _db.execSQL(deleteQuery);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void markAllInteractionsAsRead(MessageContentType interactionType) {
        try {
            _db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_UNREADAMOUNT, 0);

            _db.update(TABLE_CONVERSATIONS, values, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }
}
