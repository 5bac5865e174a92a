/*
 * Sees each touch before the RecyclerView handles it and feeds it to a GestureDetector that
 * reports only a finished single tap. When such a tap lands on a child view, the listener gets
 * that view and its adapter position. No event is ever consumed, so scrolling and the children's
 * own touch handling go on as usual.
 */
package plus.sbs.NSTel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Turns a single tap on a RecyclerView cell into onItemClick with the cell and its position. */
public class RecyclerItemClickHelper implements RecyclerView.OnItemTouchListener {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private ItemClickListener listener;
    private GestureDetector gestureDetector;

    public RecyclerItemClickHelper(Context context, ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only this callback returns true, so onTouchEvent reports true on the up event
                // that ends a single tap. The down, scroll and fling callbacks inherited from
                // SimpleOnGestureListener return false.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can give NO_POSITION (-1) while the data is changing, and
            // that value reaches the listener unchanged.
            listener.onItemClick(child, view.getChildAdapterPosition(child));
        }
        // Returning false lets the touch go on to the children and to scrolling instead of being
        // taken over here.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
