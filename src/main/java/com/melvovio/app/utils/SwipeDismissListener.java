/*
 * Turns horizontal drags on a ListView's rows into dismissals, acting as the list's touch
 * listener. ACTION_DOWN remembers the row under the finger, ACTION_MOVE slides it once the drag
 * passes the touch slop, and ACTION_UP or ACTION_CANCEL may report a dismissal and then shows the
 * row in whatever state the callback reports. Setting the scroll listener from makeScrollListener
 * on the same list stops swipes during scrolling and redraws recycled rows through reset.
 */
package com.melvovio.app.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the rows of a list be swiped sideways. A row swiped past a third of the list's width is
 * reported to the callback and stays slid half away and faded, where a tap can still reach it.
 */
public class SwipeDismissListener implements View.OnTouchListener {

    public interface DismissCallback {
        void onDismiss(ListView listView, int position);

        boolean isDismissed(ListView listView, int position);
    }

    private final ListView listView;
    private final DismissCallback callback;
    /**
     * Distance in pixels a finger must move sideways before a drag counts as a swipe, taken from
     * the platform's touch slop.
     */
    private final int slop;
    /**
     * Raw screen X of the ACTION_DOWN; every move is measured from it.
     */
    private float downX;
    private int downPosition;
    /**
     * Row view under the finger, or null when the gesture started off any row or while scrolling,
     * which makes the rest of that gesture ignored.
     */
    private View downView;
    private boolean swiping;
    /**
     * True only while the user drags the list to scroll; written by the scroll listener.
     */
    private boolean paused;

    public SwipeDismissListener(ListView listView, DismissCallback callback) {
        this.listView = listView;
        this.callback = callback;
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    /**
     * Keeps rows from being swiped while the list scrolls, and shows recycled rows as they are.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Rows are recycled while scrolling, so a view can still carry the offset of the
                // row it showed before; reset redraws each one from the callback.
                reset();
            }
        };
    }

    /**
     * Shows every visible row as the callback has it: dismissed rows slid away, the others back in
     * place.
     */
    public void reset() {
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View row = listView.getChildAt(i);
            // Child i shows adapter position firstVisible + i, e.g. with first visible 10, child 2
            // is position 12.
            show(row, callback.isDismissed(listView, listView.getFirstVisiblePosition() + i));
        }
    }

    private static void show(View row, boolean dismissed) {
        // Dismissed rows sit half their width to the right at 40 percent opacity.
        row.setTranslationX(dismissed ? row.getWidth() / 2f : 0);
        row.setAlpha(dismissed ? 0.4f : 1);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downView = null;
                // Returns false on every DOWN so the list still gets taps and the start of
                // scrolls; only later moves may be consumed.
                if (paused) return false;
                downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (ListView.INVALID_POSITION != downPosition) {
                    // pointToPosition gives an adapter position, so the first visible position is
                    // subtracted to get the child index.
                    downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                }
                downX = event.getRawX();
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (null == downView) return false;
                final float deltaX = event.getRawX() - downX;
                // The drag becomes a swipe the first time it passes the slop, e.g. with a slop of
                // 16 px, a move of 20 px either way.
                if (!swiping && Math.abs(deltaX) > slop) {
                    swiping = true;
                    // From here the parent may not take the gesture, and a synthetic ACTION_CANCEL
                    // makes the list drop its own press or scroll handling for it.
                    listView.requestDisallowInterceptTouchEvent(true);
                    final MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) downView.setTranslationX(deltaX);
                // Moves are consumed only once swiping, so short or vertical drags still reach the
                // list.
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (null == downView) return false;
                final boolean wasSwiping = swiping;
                // Only an ACTION_UP ends in a dismissal, and only past a third of the list width,
                // e.g. more than 300 px on a 900 px list; a cancelled swipe springs back.
                final boolean dismissed = wasSwiping && MotionEvent.ACTION_UP == event.getActionMasked()
                        && Math.abs(event.getRawX() - downX) > listView.getWidth() / 3f;
                if (dismissed) callback.onDismiss(listView, downPosition);
                // The row's final look comes from isDismissed rather than from dismissed, so the
                // callback's state wins, also after a short swipe.
                show(downView, callback.isDismissed(listView, downPosition));
                downView = null;
                swiping = false;
                // Returning true for a finished swipe keeps the list from turning this ACTION_UP
                // into a click.
                return wasSwiping;
            default:
                return false;
        }
    }
}
