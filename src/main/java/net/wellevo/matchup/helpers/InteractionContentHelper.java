/*
 * Converts message content into a typed Java object chosen by its MessageContentType, using
 * Jackson. Non-string content is written to JSON and then read back as the matching type.
 */
package net.wellevo.matchup.helpers;

import java.io.IOException;
import java.util.ArrayList;

import net.wellevo.matchup.data.GossipItem;
import net.wellevo.matchup.data.VideoCallData;
import net.wellevo.matchup.models.MessageContentType;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class InteractionContentHelper
{
    public static Object getTypedObject(Object content, MessageContentType contentType)
    {
        // Strings pass through unparsed. Other content goes through a JSON round trip, and if the
        // type matches no branch, the result is null rather than the original content.
        if(content instanceof String)
        {
            return content;
        }
        else
        {
            //get a string with serialization, and let the ObjectMapper parse it to the object
            try
            {
                ObjectMapper mapper = new ObjectMapper();
                String jsonContent = mapper.writeValueAsString(content);
                return getTypedObjectFromString(jsonContent, contentType);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached only when serialization throws, so the untouched content is the fallback.
        return content;
    }

    public static Object getTypedObjectFromString(String value, MessageContentType contentType)
    {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON fields are ignored instead of failing the read, so extra properties in
        // GossipItem or VideoCallData payloads do not abort parsing.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try
        {
            //convert images string to JsonArray of strings for each image
            if(MessageContentType.ImagesIds.equals(contentType))
            {
                // Image ids are read from a JSON array into an ArrayList.
                return mapper.readValue(value, ((ArrayList<String>)new ArrayList<String>()).getClass());
            }
            //normal case
            else if(MessageContentType.Text.equals(contentType))
            {
                // Text, like and follow content are JSON string literals, so the quoted value "hi"
                // becomes hi.
                return mapper.readValue(value, String.class);
            }
            //normal case
            else if(MessageContentType.Like.equals(contentType))
            {
                return mapper.readValue(value, String.class);
            }
            else if(MessageContentType.Follow.equals(contentType))
            {
                return mapper.readValue(value, String.class);
            }
            else if(MessageContentType.Gossip.equals(contentType))
            {
                return mapper.readValue(value, GossipItem.class);
            }
            else if(MessageContentType.VideoCall.equals(contentType))
            {
                return mapper.readValue(value, VideoCallData.class);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        // Null when parsing fails or the content type matches none of the branches.
        return null;
    }
}
