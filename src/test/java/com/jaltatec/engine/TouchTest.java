/*
 * A Robolectric test that feeds multi-touch events to the GL view and checks the touchEvent lines
 * logged for the engine. Each line holds an action code, x, y and the pointer id plus one. One
 * line is logged per pointer that the action concerns.
 */
package com.jaltatec.engine;

import static com.jaltatec.engine.LaunchTest.awaitLog;
import static com.jaltatec.engine.LaunchTest.logs;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {

    /**
     * Each row is {pointer id, x, y}. The event has one pointer per row, in row order.
     */
    private static MotionEvent event(int action, float[][] pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        // No meta or button state, precision 1 on both axes, and device, edge flags, source and
        // flags all 0.
        return MotionEvent.obtain(0, 0, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachEngineWithActionCoordinatesAndPointerId() throws Exception {
        GL2JNIView view = Robolectric.buildActivity(CustomMainActivity.class).setup().get().getGLView();
        float[] first = { 0, 10, 20 };
        float[] second = { 1, 30, 40 };
        // Putting 1 in the pointer-index bits makes POINTER_DOWN and POINTER_UP refer to the
        // second pointer.
        int secondIndex = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, new float[][] { first }));
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | secondIndex, new float[][] { first, second }));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[][] { { 0, 11, 21 }, { 1, 31, 41 } }));
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | secondIndex, new float[][] { first, second }));
        view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, new float[][] { first }));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, new float[][] { first }));

        // The final UP is the last line logged, so once it appears all earlier lines are present.
        awaitLog("Cocos", "GL2JNILib.touchEvent 0 10 20 1");
        // A down or pointer-down gives code 1 for that pointer alone, a move gives code 2 for
        // every pointer, and a pointer-up or up gives code 0. Ids 0 and 1 become 1 and 2, and
        // CANCEL logs nothing.
        assertEquals(Arrays.asList(
                "GL2JNILib.touchEvent 1 10 20 1",
                "GL2JNILib.touchEvent 1 30 40 2",
                "GL2JNILib.touchEvent 2 11 21 1",
                "GL2JNILib.touchEvent 2 31 41 2",
                "GL2JNILib.touchEvent 0 30 40 2",
                "GL2JNILib.touchEvent 0 10 20 1"), touchLines());
    }

    private static List<String> touchLines() {
        List<String> lines = logs("Cocos");
        // Keeps only the touch lines; this works because logs returns a fresh list.
        lines.removeIf(line -> !line.startsWith("GL2JNILib.touchEvent"));
        return lines;
    }
}
