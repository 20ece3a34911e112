package com.motorola.android.motophoneportal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The facts of the stand-in phone's hardware that a default Robolectric lacks (stubs/: not the
 * product), given through Robolectric's shadows: the sticky battery broadcast, a mounted SD card
 * at the WebDAV folder with the real size of the disks under it, a GSM phone in service with a
 * good signal (reported once the server listens), and the screen's wallpaper size.
 */
public class StandInFacts {

    /** The SD card: the folder that the app's virtual path /sdcard names. */
    public static final File SDCARD = new File("/tmp/motophoneportal/sdcard");

    public static void give(Application app) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        storage(Environment.getDataDirectory(), app.getFilesDir());
        storage(SDCARD, SDCARD);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ServiceState service = new ServiceState();
        service.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(service);

        app.getSystemService(android.app.WallpaperManager.class).suggestDesiredDimensions(960, 800);
    }

    /**
     * The radio reports a good GSM signal (-85 dBm) to the listeners, as it does from time to
     * time: a listener hears of it only from its next report.
     */
    public static void reportSignal(Application app) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
                new CellSignalStrengthGsm(-85, 0, Integer.MAX_VALUE), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
    }

    /** Reports the path as a volume with the real size and free space of the disk under disk. */
    private static void storage(File path, File disk) {
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(path, (int) (disk.getTotalSpace() / block),
                (int) (disk.getFreeSpace() / block), (int) (disk.getUsableSpace() / block));
    }
}
