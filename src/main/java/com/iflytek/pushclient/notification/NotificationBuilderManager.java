package com.iflytek.pushclient.notification;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;

import com.iflytek.pushclient.util.Logger;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.codec.ByteCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps NotificationBuilder objects in PreferenceStore as Java-serialized bytes encoded by
 * ByteCodec, under the key prefix plus the builder id. createNotification loads the builder for an
 * id, falling back to a freshly made default builder, fills in the title and text, builds, and
 * then adjusts the defaults. One static lock serialises notification building and both save paths.
 * Id 0 is the default slot.
 */
public class NotificationBuilderManager
{
    /**
     * Keys look like "notification_builder_storage3" for id 3, and like
     * "notification_builder_storage0" for the default slot.
     */
    private static String storageKeyPrefix = "notification_builder_storage";
    
    /**
     * Guards createNotification and both saves. loadBuilder takes no lock itself and relies on
     * being called inside createNotification.
     */
    private static Object lock = new Object();
    
    /**
     * Because this is 0, saveBuilder(context, 0, b) and saveDefaultBuilder(context, b) write the
     * same key.
     */
    private static int defaultBuilderId = 0;
    
    /**
     * When isSilence is true, all defaults are cleared, so no default sound, vibration or lights
     * are used whatever the builder set.
     */
    public static Notification createNotification(Context context, int builderId,
            String title, String content, boolean isSilence) {
        synchronized (lock)
        {
            // loadBuilder never returns null, and each call deserializes a fresh object, so
            // setting the title and text does not change the stored copy.
            NotificationBuilder builder = loadBuilder(context, builderId);
            builder.setContentTitle(title);
            builder.setContentText(content);

            Notification notification = builder
                    .buildNotification(context);
            if (isSilence) {
                notification.defaults = 0;
            } else if (notification.defaults == 0) {
                // a builder's own defaults stand; one without any gets them all
                notification.defaults = Notification.DEFAULT_ALL;
            }

            return notification;
        }
    }
    
    /**
     * Trace through createNotification: this builder's defaults are SOUND|VIBRATE, which is
     * non-zero, so DEFAULT_ALL is not applied and default lights stay off. The icon is the icon of
     * the application that owns the context.
     */
    public static NotificationBuilder createDefaultBuilder (Context context) {
        NotificationBuilder builder = new DefaultNotificationBuilder();
        builder.setFlags(Notification.FLAG_AUTO_CANCEL);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setIcon(context.getApplicationInfo().icon);
        return builder;
    }
    
    // Falls back to the default builder when nothing is stored or the stored value cannot be read.
    private static NotificationBuilder loadBuilder(Context context, int builderId) {
        NotificationBuilder builder = null;
        try
        {
            String key = storageKeyPrefix + builderId;
            String str = readSetting(context, key, "");
            Logger.debug("NotificationBuilderManager", "readSetting | key = "+key+", value = "+str);
            // A missing key comes back as "", which skips deserialization and yields the default
            // builder.
            if (!TextUtils.isEmpty(str)) {
                // The stored string is turned back into bytes with getBytes() and decoded by
                // ByteCodec before Java deserialization.
                ByteArrayInputStream bais = new ByteArrayInputStream(ByteCodec.decode(str.getBytes()));
                ObjectInputStream ois = new ObjectInputStream(bais);
                // A stored object that is not a NotificationBuilder throws ClassCastException,
                // which the catch below turns into the default builder.
                builder = (NotificationBuilder) ois.readObject();
            } else {
                Logger.debug("NotificationBuilderManager", "getPushNotificationBuilder | str is null");
            }
        } catch (final Exception e)
        {
            Logger.debug("NotificationBuilderManager", "", e);
        }
        
        return builder == null ? createDefaultBuilder(context) : builder;
    }
    
    /**
     * Serializes the builder, encodes it and writes it under the key for this id. On any failure
     * the error is logged and the previously stored value stays in place.
     */
    public static void saveBuilder (Context context, int builderId, NotificationBuilder builder) {
        Logger.debug("NotificationBuilderManager", "setNotificationBuilder | notificationBuilderId = "+builderId);
        synchronized (lock)
        {
            ByteArrayOutputStream byteArrayOutputStream = null;
            ObjectOutputStream objectOutputStream = null;
            try
            {
                byteArrayOutputStream = new ByteArrayOutputStream();
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(builder);
                byte[] bytes = byteArrayOutputStream.toByteArray();
                String str = ByteCodec.encode(bytes);
                writeSetting(context, storageKeyPrefix + builderId, str);
                byteArrayOutputStream.close();
                objectOutputStream.close();
            } catch (Exception e)
            {
                Logger.debug("NotificationBuilderManager", "", e);
            } finally
            {
                if (byteArrayOutputStream != null) {
                    try
                    {
                        byteArrayOutputStream.close();
                    } catch (final IOException e)
                    {
                        Logger.debug("NotificationBuilderManager", "byteArrayOutputStream close error", e);
                    }
                }
                if (objectOutputStream != null) {
                    try
                    {
                        objectOutputStream.close();
                    } catch (final IOException e)
                    {
                        Logger.debug("NotificationBuilderManager", "objectOutputStream close error", e);
                    }
                }
            }
        }
    }
    
    /**
     * Does the same as saveBuilder with id 0, but logs the key after writing instead of the id
     * before.
     */
    public static void saveDefaultBuilder (Context context, NotificationBuilder builder) {
        synchronized (lock)
        {
            ByteArrayOutputStream byteArrayOutputStream = null;
            ObjectOutputStream objectOutputStream = null;
            try
            {
                byteArrayOutputStream = new ByteArrayOutputStream();
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(builder);
                byte[] bytes = byteArrayOutputStream.toByteArray();
                String str = ByteCodec.encode(bytes);
                String key = storageKeyPrefix + defaultBuilderId;
                writeSetting(context, key, str);
                Logger.debug("NotificationBuilderManager", "setDefaultNotificationBuilder | set "+key);
                byteArrayOutputStream.close();
                objectOutputStream.close();
            } catch (Exception e)
            {
                Logger.debug("NotificationBuilderManager", "", e);
            } finally
            {
                if (byteArrayOutputStream != null) {
                    try
                    {
                        byteArrayOutputStream.close();
                    } catch (final IOException e)
                    {
                        Logger.debug("NotificationBuilderManager", "byteArrayOutputStream close error", e);
                    }
                }
                if (objectOutputStream != null) {
                    try
                    {
                        objectOutputStream.close();
                    } catch (final IOException e)
                    {
                        Logger.debug("NotificationBuilderManager", "objectOutputStream close error", e);
                    }
                }
            }
        }
    }
    
    /**
     * Initialises PreferenceStore lazily when no instance exists yet, then reads the key and
     * passes defaultValue through for the store to use when the key is absent.
     */
    private static String readSetting(Context context, String key, String defaultValue) {
        PreferenceStore pStore = PreferenceStore.getInstance();
        if (null == pStore) {
            pStore = PreferenceStore.init(context);
        } 
        return pStore.getString(key, defaultValue);
    }
    
    private static void writeSetting(Context context, String key, String value) {
        // Logs the full encoded value along with the key.
        Logger.debug("NotificationBuilderManager", "setSetting | key = "+key+", value = "+value);
        PreferenceStore pStore = PreferenceStore.getInstance();
        if (null == pStore) {
            pStore = PreferenceStore.init(context);
        }
        pStore.putString(key, value);
    }
}
