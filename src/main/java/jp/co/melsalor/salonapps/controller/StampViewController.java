/*
 * Rebuilds the card grid on each updateView call. The method first collects the usable dates, then
 * clears the container, then adds stampNum cells in rows of five. Stamped cells are selected and
 * show a date. Free cells show their 1-based number and report taps to the listener.
 * setOnItemClickListener must be called before a free cell is tapped, because the click lambda
 * calls the listener without a null check.
 */
package jp.co.melsalor.salonapps.controller;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.model.Stamp;

/** Draws the card's cells in rows: stamped cells first, showing their date, then the empty ones with their number. */
public class StampViewController {

    /**
     * With 7 cells this gives one row of 5 and one row of 2. The two cells in the short row split
     * its width between them, since each cell has weight 1.
     */
    private static final int CELLS_PER_ROW = 5;

    public interface OnItemClickListener {
        /**
         * position is 0-based. selectedNum is the number of stamps needed to fill the card up to
         * and including the tapped cell.
         */
        void onItemClick(int collectedNum, int position, int selectedNum);
    }

    private final Activity mActivity;
    private final LinearLayout mContents;
    private OnItemClickListener mListener;

    public StampViewController(Activity activity, LinearLayout contents) {
        mActivity = activity;
        mContents = contents;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void updateView(List<Stamp> stampList, int stampNum) {
        List<String> dates = new ArrayList<>();
        for (Stamp stamp : stampList) {
            String date = stamp.getDate_set();
            // A date_set that is missing, empty or the text "null" is not counted. For the list
            // [date, "null", {}], this gives 1 collected stamp. Dates keep their list order
            // whatever their position among the blank entries.
            if (date != null && !date.isEmpty() && !date.equals("null")) {
                dates.add(date);
            }
        }
        // collectedNum can exceed stampNum. In that case every cell is stamped and the extra dates
        // are not shown.
        final int collectedNum = dates.size();
        mContents.removeAllViews();
        LinearLayout row = null;
        // A stampNum of zero or less adds no rows and leaves the container empty.
        for (int position = 0; position < stampNum; position++) {
            if (position % CELLS_PER_ROW == 0) {
                row = new LinearLayout(mActivity);
                mContents.addView(row);
            }
            TextView cell = new TextView(mActivity);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundResource(R.drawable.state_background);
            cell.setPadding(4, 24, 4, 24);
            if (position < collectedNum) {
                cell.setSelected(true);
                // The time part is dropped, so "2026-12-01 10:00:00" shows as "2026/12/01".
                cell.setText(dates.get(position).split(" ")[0].replace("-", "/"));
            } else {
                cell.setText(String.valueOf(position + 1));
                final int tapped = position;
                // Each iteration captures its own copy of the position. With 1 stamp collected, a
                // tap on cell 6 reports (1, 6, 6).
                cell.setOnClickListener(v -> mListener.onItemClick(collectedNum, tapped, tapped - collectedNum + 1));
            }
            // A width of 0 with weight 1 gives every cell in a row an equal width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(4, 4, 4, 4);
            // row is never null here, because position 0 always creates the first row.
            row.addView(cell, params);
        }
    }
}
