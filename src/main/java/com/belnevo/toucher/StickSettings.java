package com.belnevo.toucher;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The ring of sectors around the stick and the tap operations. sectorList[direction][level]:
 * directions 0 right, 1 down, 2 left, 3 up, each a quarter turn in screen degrees (0 to the
 * right, growing clockwise; direction 0 runs from 315 to 405, past 360); levels 0 to 2 from the
 * inside out, radii in dp. Each operation row holds five codes: enter, move out, release, hold,
 * hold release.
 */
public class StickSettings {

    public static final Object sectorListSync = new Object();

    // Ring borders in dp: level n spans RADII[n] to RADII[n + 1]. They stay inside half of
    // stick_decorations.
    private static final float[] RADII = {30, 60, 90, 120};

    // Release operation of each slot, [direction][level][slot].
    private static final String[][][] DEFAULT_OPS = {
            {
                    {Operations.OPERATION_HOME},
                    {Operations.OPERATION_PLAYER_NEXT, Operations.OPERATION_PLAYER_PLAY_PAUSE},
                    {Operations.OPERATION_SWITCH_WIFI, Operations.OPERATION_SWITCH_BT, Operations.OPERATION_SWITCH_ROTATE}
            },
            {
                    {Operations.OPERATION_STATUS_EXPAND},
                    {Operations.OPERATION_FLASHLIGHT_SWITCH, Operations.OPERATION_CAMERA},
                    {Operations.OPERATION_DIALER, Operations.OPERATION_MESSENGER, Operations.OPERATION_BROWSER}
            },
            {
                    {Operations.OPERATION_BACK},
                    {Operations.OPERATION_PLAYER_PREV, Operations.OPERATION_OPEN_LAST_APP},
                    {Operations.OPERATION_SWITCH_SILENT, Operations.OPERATION_SWITCH_SILENT_VIBRO, Operations.OPERATION_TOUCH_MOVE}
            },
            {
                    {Operations.OPERATION_RECENT},
                    {Operations.OPERATION_SWITCH_NEXT_APP, Operations.OPERATION_SWITCH_PREV_APP},
                    {Operations.OPERATION_LOCK, Operations.OPERATION_OPEN_UI}
            }
    };

    public static Sector[][] sectorList = buildDefault();
    public static Sector[][] sectorListDefault = buildDefault();

    // The first four match PrefGetter.updateTaps' defaults; a long press moves the stick.
    public static String tapOperation = Operations.OPERATION_BACK;
    public static String tapOperationLock = Operations.OPERATION_FLASHLIGHT_SWITCH;
    public static String doubleTapOperation = Operations.OPERATION_LOCK;
    public static String longDoubleTapOperation = Operations.OPERATION_OPEN_UI;
    public static String longTapOperation = Operations.OPERATION_TOUCH_MOVE;

    /**
     * A row the way the operation picker makes it: the operation on release, and for operations
     * with an overlay also their hold and hold release ones.
     */
    private static String[] row(String operation) {
        String[] result = new String[]{Operations.OPERATION_NOP, Operations.OPERATION_NOP, operation, Operations.OPERATION_NOP, Operations.OPERATION_NOP};
        SparseArray<String> overlay = Operations.operationOverlay.get(operation);
        if (overlay != null) {
            for (int i = 0; i < overlay.size(); i++) {
                result[overlay.keyAt(i)] = overlay.valueAt(i);
            }
        }
        return result;
    }

    public static Sector[][] buildDefault() {
        Sector[][] result = new Sector[DEFAULT_OPS.length][];
        for (int direction = 0; direction < DEFAULT_OPS.length; direction++) {
            float alpha = (direction == 0) ? 315 : direction * 90 - 45;
            result[direction] = new Sector[DEFAULT_OPS[direction].length];
            for (int level = 0; level < DEFAULT_OPS[direction].length; level++) {
                ArrayList<String[]> operations = new ArrayList<String[]>();
                for (String operation : DEFAULT_OPS[direction][level]) {
                    operations.add(row(operation));
                }
                result[direction][level] = new Sector(direction, level, alpha, alpha + 90, RADII[level], RADII[level + 1], operations);
            }
        }
        return result;
    }

    /**
     * A ring segment from alpha to beta (degrees, beta above alpha, beta up to 450) between radii
     * r1 and r2 (dp). Its slots split the angle evenly, slot 0 at the beta end.
     */
    public static class Sector {
        public int direction;
        public int level;
        public float alpha;
        public float beta;
        public float r1;
        public float r2;
        public ArrayList<String[]> operations;
        public ArrayList<Bitmap> iconBitmap = new ArrayList<Bitmap>();
        public CircleView view;
        public int id;

        public Sector(int direction, int level, float alpha, float beta, float r1, float r2, ArrayList<String[]> operations) {
            this.direction = direction;
            this.level = level;
            this.alpha = alpha;
            this.beta = beta;
            this.r1 = r1;
            this.r2 = r2;
            this.operations = operations;
        }

        public float getAlphaRad() {
            return (float) (alpha * Math.PI / 180);
        }

        public float getBetaRad() {
            return (float) (beta * Math.PI / 180);
        }
    }
}
