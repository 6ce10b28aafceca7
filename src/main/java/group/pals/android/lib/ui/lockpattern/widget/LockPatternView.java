/*
 * Collects the cells touched during a drag and reports them when the finger lifts. ACTION_DOWN
 * clears the list and tells the listener a pattern began. ACTION_MOVE adds cells as the finger
 * reaches them, and ACTION_UP passes the joined cell numbers to onPatternDetected. onDraw reads
 * the same list to draw the joining lines and highlight the chosen dots, and clearPattern empties
 * it from outside.
 */
package group.pals.android.lib.ui.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots that follows a finger and joins the cells it touches, in order. Cells are
 * numbered 0 to 8, row by row, and a pattern is given as the string of its cell numbers.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternDetected(String pattern);
    }

    /**
     * Cell numbers in the order they were reached, each at most once.
     */
    private final List<Integer> cells = new ArrayList<Integer>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.WHITE);
        selectedPaint.setColor(Color.YELLOW);
        selectedPaint.setStrokeWidth(8);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        cells.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Actions other than down, move and up, such as cancel, are not consumed and leave the
        // list and the drawing as they are.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cells.clear();
                addCellAt(event.getX(), event.getY());
                if (listener != null) {
                    listener.onPatternStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // A tap that touched no dot reports nothing.
                if (!cells.isEmpty() && listener != null) {
                    StringBuilder pattern = new StringBuilder();
                    for (int cell : cells) {
                        pattern.append(cell);
                    }
                    listener.onPatternDetected(pattern.toString());
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * A point joins the cell whose dot it is near, once.
     */
    private void addCellAt(float x, float y) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        // The grid is the view split in three each way; points that give a row or column beyond 0
        // to 2 are ignored.
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (column < 0 || column > 2 || row < 0 || row > 2) {
            return;
        }
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        // For a 300 by 300 view, cells are 100 wide and the hit radius is about 33. A touch at
        // (170, 160) is 20 and 10 away from cell 4's centre (150, 150), which is inside the
        // radius, so cell 4 is added.
        float hitRadius = Math.min(cellWidth, cellHeight) / 3;
        int cell = row * 3 + column;
        if (dx * dx + dy * dy <= hitRadius * hitRadius && !cells.contains(cell)) {
            cells.add(cell);
        }
    }

    private float centerX(int cell) {
        // Cell 5 is column 2, row 1, so its centre sits at 2.5 thirds of the width and 1.5 thirds
        // of the height.
        return (cell % 3 + 0.5f) * getWidth() / 3f;
    }

    private float centerY(int cell) {
        return (cell / 3 + 0.5f) * getHeight() / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dot radius is one eighteenth of the smaller side; the lines are drawn first so the dots
        // sit on top of them.
        float radius = Math.min(getWidth(), getHeight()) / 18f;
        for (int i = 1; i < cells.size(); i++) {
            canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)),
                    centerX(cells.get(i)), centerY(cells.get(i)), selectedPaint);
        }
        for (int cell = 0; cell < 9; cell++) {
            canvas.drawCircle(centerX(cell), centerY(cell), radius,
                    cells.contains(cell) ? selectedPaint : dotPaint);
        }
    }
}
