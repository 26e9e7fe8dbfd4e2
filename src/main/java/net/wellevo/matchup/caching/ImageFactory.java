/*
 * Keeps user profiles, image thumbnails, full images and icons in four disk caches under the app's
 * external cache directory. Thumbnail and image entries are keyed "userId;imageId", profiles by
 * user id, and icons by icon id. Setters report whether stored data changed, and profiles are
 * stored as JSON. When an entry is deleted from the profile, thumbnail or image cache, the
 * matching view model's loading task state is reset, which links this class to the view-model
 * resolvers.
 */
package net.wellevo.matchup.caching;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.cache.Cache;
import net.wellevo.matchup.common.cache.DiskBasedCache;
import net.wellevo.matchup.models.BasicUserDTO;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.UserViewModel;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class ImageFactory
{
    public static ImageFactory getInstance()
    {
        return InstanceHolder.instance;
    }

    public static void resetInstance()
    {
        InstanceHolder.instance = new ImageFactory();
    }

    private static class InstanceHolder
    {
        public static ImageFactory instance = new ImageFactory();
    }

    /**
     * Public so that other code can use the caches directly, not only through the getters and
     * setters below.
     */
    public DiskBasedCache userDTOCache;
    public DiskBasedCache imageThumbnailCache;
    public DiskBasedCache imageCache;
    public DiskBasedCache iconCache;

    private static final String IMAGETHUMBS_CACHE_DIR = "cache/imagethumbs";
    private static final String IMAGES_CACHE_DIR = "cache/images";
    public static final String USERDTOS_CACHE_DIR = "cache/userdtos";
    private static final String ICONS_CACHE_DIR = "cache/icons";

    /**
     * The same limit is passed to each of the four caches separately.
     */
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024; // 10MB cache
    /**
     * These are static but reassigned by every construction, so they hold the directories of the
     * most recent instance.
     */
    private static File imageThumbsCacheDir;
    private static File imagesCacheDir;
    private static File userDTOsCacheDir;
    private static File iconsCacheDir;

    protected ImageFactory()
    {
        // getExternalCacheDir returns null when external storage is unavailable. In that case new
        // File(null, child) resolves each cache path relative to the process working directory.
        File rootCache = ContextProvider.getApplicationContext().getExternalCacheDir();

        imageThumbsCacheDir = new File(rootCache, IMAGETHUMBS_CACHE_DIR);
        // Each directory is created before any cache is built on it. The result is ignored because
        // mkdirs also returns false when the directory already exists.
        imageThumbsCacheDir.mkdirs();

        imagesCacheDir = new File(rootCache, IMAGES_CACHE_DIR);
        imagesCacheDir.mkdirs();

        userDTOsCacheDir = new File(rootCache, USERDTOS_CACHE_DIR);
        userDTOsCacheDir.mkdirs();

        iconsCacheDir = new File(rootCache, ICONS_CACHE_DIR);
        iconsCacheDir.mkdirs();

        userDTOCache = new DiskBasedCache(userDTOsCacheDir, DISK_CACHE_SIZE) {

            @Override
            protected void onEntryDeleted(String key)
            {
                // Resetting the basic-load task lets the user view model fetch its profile again
                // once the disk copy is gone. The resolver creates a model if none is cached.
                UserViewModel userViewModel = UserViewModelResolver.getInstance().getUserViewModel(key);
                userViewModel.getInitBasicTask().getTaskState().reset();

                super.onEntryDeleted(key);
            }
        };

        imageThumbnailCache = new DiskBasedCache(imageThumbsCacheDir, DISK_CACHE_SIZE) {
            @Override
            protected void onEntryDeleted(String key)
            {
                // Keys are built as userId;imageId, so "u1;img7" splits into "u1" and "img7" for
                // the resolver lookup.
                String[] keys = key.split(";");
                ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(keys[0], keys[1]);
                imageViewModel.getInitThumbnailTask().getTaskState().reset();

                super.onEntryDeleted(key);
            }
        };

        imageCache = new DiskBasedCache(imagesCacheDir, DISK_CACHE_SIZE) {
            @Override
            protected void onEntryDeleted(String key)
            {
                String[] keys = key.split(";");
                ImageViewModel imageViewModel = ImageViewModelResolver.getInstance().getImageViewModel(keys[0], keys[1]);
                // This resets the full-image task, while the thumbnail cache resets the thumbnail
                // task.
                imageViewModel.getInitImageTask().getTaskState().reset();

                super.onEntryDeleted(key);
            }
        };

        iconCache = new DiskBasedCache(iconsCacheDir, DISK_CACHE_SIZE);

        // initialize runs only after all four caches exist, so a deletion callback fired during
        // initialization finds the other fields set.
        imageThumbnailCache.initialize();
        imageCache.initialize();
        userDTOCache.initialize();
        iconCache.initialize();
    }

    public byte[] getThumbnail(String userid, String imageId)
    {
        // A null user id or image id gives null without touching the disk.
        return (imageId == null || userid == null) ? null : imageThumbnailCache.getData(userid + ";" + imageId);
    }

    public boolean setThumbnail(String userid, String imageId, byte[] thumbnail)
    {
        boolean changed = false;

        if (userid != null && imageId != null)
        {
            if (thumbnail == null)
            {
                // A null thumbnail deletes the entry but returns false. setImage and setIcon
                // report a removal as a change.
                imageThumbnailCache.remove(userid + ";" + imageId, false);
            } else
            {
                byte[] data = imageThumbnailCache.getData(userid + ";" + imageId);
                // Bytes are written only when they differ from what is stored. Storing the same
                // array twice returns true, then false.
                if (data == null || !Arrays.equals(thumbnail, data))
                {
                    imageThumbnailCache.put(userid + ";" + imageId, new Cache.Entry(thumbnail));

                    changed = true;
                }
            }
        }

        return changed;
    }

    public BasicUserDTO getUserDTO(String userid)
    {
        // Returns null for a null id, for a missing entry, or for bytes that fail to parse. The
        // parse error is swallowed.
        BasicUserDTO dto = null;

        if (userid == null)
        {
            dto = null;
        } else
        {
            byte[] data = userDTOCache.getData(userid);

            if (data == null)
            {
                dto = null;
            } else
            {
                try
                {
                    ObjectMapper mapper = new ObjectMapper();
                    // Unknown properties are ignored, so stored JSON with fields that BasicUserDTO
                    // lacks still reads.
                    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    dto = mapper.readValue(data, 0, data.length, BasicUserDTO.class);
                } catch (IOException e)
                {
                }
            }
        }

        return dto;
    }

    public boolean setUserDTO(String userid, BasicUserDTO userDTO)
    {
        boolean changed = false;

        if (userid != null)
        {
            if (userDTO == null)
            {
                userDTOCache.remove(userid, false);
                // A removal counts as a change even when nothing was stored for that id.
                changed = true;
            } else
            {
                try
                {
                    // A blank or null nickname is replaced with the localized anonymous name. This
                    // changes the caller's object before it is serialized.
                    if ("".equals(userDTO.Nickname) || userDTO.Nickname == null)
                        userDTO.Nickname = ContextProvider.getApplicationContext().getString(R.string.anonymous_guy);

                    ObjectMapper mapper = new ObjectMapper();
                    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    // The profile is rewritten and reported as changed on every call, with no
                    // comparison against the stored bytes.
                    byte[] data = mapper.writeValueAsBytes(userDTO);
                    userDTOCache.put(userid, new Cache.Entry(data));
                    changed = true;
                } catch (IOException e)
                {
                    // When serialization fails, the error is printed, nothing is stored, and false
                    // is returned.
                    e.printStackTrace();
                }
            }

        }

        return changed;
    }

    public boolean setImage(String userId, String imageId, byte[] image)
    {
        boolean changed = false;

        if (userId != null && imageId != null)
        {
            if (image == null)
            {
                imageCache.remove(userId + ";" + imageId, false);
                // Removing an image reports true whether or not an entry existed.
                changed = true;
            } else
            {
                byte[] data = imageCache.getData(userId + ";" + imageId);
                if (data == null || !Arrays.equals(image, data))
                {
                    imageCache.put(userId + ";" + imageId, new Cache.Entry(image));
                    changed = true;
                }
            }
        }

        return changed;
    }

    public byte[] getImage(String userId, String imageId)
    {
        return (userId == null || imageId == null) ? null : imageCache.getData(userId + ";" + imageId);
    }

    public boolean setIcon(String iconId, byte[] icon)
    {
        boolean changed = false;

        if (iconId != null)
        {
            if (icon == null)
            {
                iconCache.remove(iconId, false);
                changed = true;
            } else
            {
                byte[] data = iconCache.getData(iconId);
                // As with thumbnails and images, an unchanged icon skips the write and returns
                // false.
                if (data == null || !Arrays.equals(icon, data))
                {
                    iconCache.put(iconId, new Cache.Entry(icon));
                    changed = true;
                }
            }
        }

        return changed;
    }

    public byte[] getIcon(String iconId)
    {
        return (iconId == null) ? null : iconCache.getData(iconId);
    }
}
