/*
 * Plain stand-in for the billing library's trial on launches, which no registry serves. It keeps
 * one record per launch used in a record store of the MIDlet suite. Once 5 launches are used the
 * trial is over. It answers unpaid: nothing lifts the limit.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    private static final String STORE_NAME = "TrialOnLaunches";

    private static final int LAUNCHES = 5;

    /**
     * Returns false while fewer than 5 launches are used. Otherwise shows the trial-over screen on
     * the MIDlet's display and returns true. A store that cannot be read counts as used up.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        int used = LAUNCHES;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            used = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {
        }
        if (used < LAUNCHES) {
            return false;
        }
        Form form = new Form("试玩");
        form.append("试玩次数已用完，试玩结束。");
        Display.getDisplay(midlet).setCurrent(form);
        return true;
    }

    /**
     * Counts the launch that has just passed the check.
     */
    public static void setIsCheckedExpiration() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byte[] launch = { 1 };
            store.addRecord(launch, 0, 1);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
