package library;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Observes touches passing to its children without consuming them.
 */
public class TouchableWrapper extends FrameLayout {

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //η κινηση του χρηστη πανω στον χαρτη
                break;

            case MotionEvent.ACTION_UP:
                //ο χρηστης σταματησε την επαφη του με τον χαρτη
                break;
        }
        // Every event is always handed on, so the switch only observes it.
        return super.dispatchTouchEvent(event);
    }

}
