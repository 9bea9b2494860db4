package net.pelmevia.iot.app.libraries;

import android.os.Binder;

/** What the bluetooth service hands to the screens that bind it. */
public abstract class LocalBinder extends Binder {
    public abstract bluetooth getService();
}
