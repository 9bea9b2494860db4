package net.pelmevia.iot.app.libraries;

import android.app.Activity;

import net.pelmevia.iot.app.SecondVersion.main.FirmwareUpgrade.FirmwareUpgrade;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that FirmwareUpgrade starts to send a firmware package to a
 * second-generation sensor. Its progress notification opens FirmwareUpgrade.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return FirmwareUpgrade.class;
    }
}
