package com.iflytek.pushclient.notification;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;

import java.io.Serializable;

/**
 * Holds notification settings as a Serializable object, so a configured builder can travel as an
 * Intent extra and be stored as serialized bytes. Subclasses turn the fields into a Notification.
 */
public abstract class NotificationBuilder implements Serializable
{    
    protected int defaults;
    
    protected Uri sound;
    
    /**
     * Sound and vibrate have no setters in this class, so only subclasses or deserialized state
     * fill them.
     */
    protected long[] vibrate;
    
    protected int flags;
    
    protected int icon;
    
    protected String contentTitle;
    
    protected String contentText;
    
    public abstract Notification buildNotification(Context context);
    
    /**
     * A value of 0 means "unset" to DefaultNotificationBuilder, and createNotification may later
     * replace a 0 with DEFAULT_ALL.
     */
    public void setDefaults(int defaults)
    {
        this.defaults = defaults;
    }

    public void setContentText(String contentText)
    {
        this.contentText = contentText;
    }
    
    public void setFlags(int flags)
    {
        this.flags = flags;
    }
    
    public void setContentTitle(String contentTitle)
    {
        this.contentTitle = contentTitle;
    }
    
    public void setIcon(int icon)
    {
        this.icon = icon;
    }
}
