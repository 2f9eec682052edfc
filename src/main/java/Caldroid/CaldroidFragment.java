package Caldroid;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rentera.stm.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * A month calendar, embedded or shown as a dialog. Months run 1 to 12 and weeks start on Sunday.
 * Dates are kept as "yyyy-MM-dd" day keys, so the time of day never matters. The setters only
 * record; refreshView redraws the grid.
 */
public class CaldroidFragment extends DialogFragment {

    /** Views the caller drives while it loads data for the shown month. */
    public TextView caldroid_looking_for_month_date;
    public ProgressBar caldroid_progress;
    public GridView caldroid_calendar_view;

    private final SimpleDateFormat dayKey = new SimpleDateFormat("yyyy-MM-dd");
    private final HashMap<String, Drawable> backgrounds = new HashMap<>();
    private ArrayList<String> disableDates = new ArrayList<>();
    private String minDate, maxDate, selectedFrom, selectedTo;
    private int month, year;
    private boolean enableSwipe, sixWeeksInCalendar, showNavigationArrows;
    private CaldroidListener caldroidListener;
    private Button leftArrow, rightArrow;
    private TextView monthTitle;

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    /**
     * Reads the arguments, which are also the bundle saveStatesToKey writes. Without "month" and
     * "year" the current month is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Calendar today = Calendar.getInstance();
        month = args.getInt("month", today.get(Calendar.MONTH) + 1);
        year = args.getInt("year", today.get(Calendar.YEAR));
        enableSwipe = args.getBoolean("enableSwipe", true);
        sixWeeksInCalendar = args.getBoolean("sixWeeksInCalendar", true);
        showNavigationArrows = args.getBoolean("showNavigationArrows", true);
        minDate = args.getString("minDate");
        maxDate = args.getString("maxDate");
        selectedFrom = args.getString("selectedFrom");
        selectedTo = args.getString("selectedTo");
        if (args.getStringArrayList("disableDates") != null) {
            disableDates = new ArrayList<>(args.getStringArrayList("disableDates"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.caldroid_fragment, container, false);
        caldroid_looking_for_month_date = view.findViewById(R.id.caldroid_looking_for_month_date);
        caldroid_progress = view.findViewById(R.id.caldroid_progress);
        caldroid_calendar_view = view.findViewById(R.id.caldroid_calendar_view);
        monthTitle = view.findViewById(R.id.caldroid_month_year_textview);
        leftArrow = view.findViewById(R.id.caldroid_left_arrow);
        rightArrow = view.findViewById(R.id.caldroid_right_arrow);

        leftArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeMonth(1);
            }
        });

        // Short weekday names, Sunday first (index 0 of getShortWeekdays is empty).
        GridView weekdays = view.findViewById(R.id.caldroid_weekday_gridview);
        weekdays.setAdapter(new WeekdayArrayAdapter(getContext(), R.layout.caldroid_weekday_textview,
                Arrays.asList(new DateFormatSymbols().getShortWeekdays()).subList(1, 8),
                android.R.style.Theme_DeviceDefault_Light));

        caldroid_calendar_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
                Date date = (Date) parent.getItemAtPosition(position);
                if (caldroidListener != null && isSelectable(date)) {
                    caldroidListener.onSelectDate(date, cell);
                }
            }
        });
        caldroid_calendar_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View cell, int position, long id) {
                Date date = (Date) parent.getItemAtPosition(position);
                if (caldroidListener != null && isSelectable(date)) {
                    caldroidListener.onLongClickDate(date, cell);
                }
                return true;
            }
        });

        // A mostly horizontal fling of 100 px or more moves one month: right to left goes forward.
        final GestureDetector swipe = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                if (!enableSwipe || Math.abs(dx) < 100 || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                changeMonth(dx < 0 ? 1 : -1);
                return true;
            }
        });
        caldroid_calendar_view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return swipe.onTouchEvent(event);
            }
        });

        // First show: the listener hears the month before the grid is drawn, so backgrounds it
        // sets in onChangeMonth appear at once.
        changeMonth(0);
        if (caldroidListener != null) {
            caldroidListener.onCaldroidViewCreated();
        }
        return view;
    }

    /**
     * Moves the shown month by step (0 keeps it), tells the listener, then redraws. Calendar
     * rolls month 13 and month 0 over into the next and the previous year.
     */
    private void changeMonth(int step) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1 + step, 1);
        month = c.get(Calendar.MONTH) + 1;
        year = c.get(Calendar.YEAR);
        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
        refreshView();
    }

    private boolean isSelectable(Date date) {
        String key = dayKey.format(date);
        return !disableDates.contains(key)
                && (minDate == null || key.compareTo(minDate) >= 0)
                && (maxDate == null || key.compareTo(maxDate) <= 0);
    }

    /**
     * Redraws arrows, title and the day grid from the recorded settings. Each cell is a TextView
     * whose adapter item is its Date. It uses the grid's own context, so it still works after the
     * dialog has been dismissed.
     */
    public void refreshView() {
        leftArrow.setVisibility(showNavigationArrows ? View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(showNavigationArrows ? View.VISIBLE : View.INVISIBLE);

        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy").format(c.getTime()));
        int weeks = sixWeeksInCalendar ? 6
                : (c.get(Calendar.DAY_OF_WEEK) + c.getActualMaximum(Calendar.DAY_OF_MONTH) + 5) / 7;
        c.add(Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        ArrayList<Date> dates = new ArrayList<>();
        for (int i = 0; i < weeks * 7; i++) {
            dates.add(c.getTime());
            c.add(Calendar.DATE, 1);
        }

        final String shownMonth = String.format("%04d-%02d", year, month);
        final String today = dayKey.format(new Date());
        caldroid_calendar_view.setAdapter(new ArrayAdapter<Date>(caldroid_calendar_view.getContext(),
                R.layout.caldroid_cell, dates) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) super.getView(position, null, parent);
                String key = dayKey.format(getItem(position));
                boolean selectable = isSelectable(getItem(position));
                boolean selected = selectedFrom != null && key.compareTo(selectedFrom) >= 0
                        && key.compareTo(selectedTo) <= 0;
                cell.setText(String.valueOf(Integer.parseInt(key.substring(8))));
                cell.setTextColor(key.startsWith(shownMonth) ? Color.BLACK : Color.GRAY);
                if (key.equals(today)) {
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                    cell.setTextColor(Color.RED);
                }
                if (!selectable) {
                    cell.setTextColor(Color.LTGRAY);
                }
                cell.setEnabled(selectable);
                cell.setSelected(selected);
                if (backgrounds.get(key) != null) {
                    cell.setBackground(backgrounds.get(key));
                } else if (selected) {
                    cell.setBackgroundColor(Color.rgb(156, 204, 101));
                }
                return cell;
            }
        });
    }

    public void setBackgroundDrawableForDate(Drawable drawable, Date date) {
        backgrounds.put(dayKey.format(date), drawable);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate == null ? null : dayKey.format(minDate);
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate == null ? null : dayKey.format(maxDate);
    }

    public void setDisableDates(ArrayList<Date> dates) {
        disableDates.clear();
        for (Date date : dates) {
            disableDates.add(dayKey.format(date));
        }
    }

    public void clearDisableDates() {
        disableDates.clear();
    }

    /** Selects every day from fromDate to toDate, both included. */
    public void setSelectedDates(Date fromDate, Date toDate) {
        selectedFrom = dayKey.format(fromDate);
        selectedTo = dayKey.format(toDate);
    }

    public void clearSelectedDates() {
        selectedFrom = null;
        selectedTo = null;
    }

    public void setShowNavigationArrows(boolean showNavigationArrows) {
        this.showNavigationArrows = showNavigationArrows;
    }

    public void setEnableSwipe(boolean enableSwipe) {
        this.enableSwipe = enableSwipe;
    }

    /** Null until the view has been created. */
    public Button getLeftArrowButton() {
        return leftArrow;
    }

    /** Stores the shown month and the settings, under the argument names onCreate reads. */
    public void saveStatesToKey(Bundle outState, String key) {
        Bundle state = new Bundle();
        state.putInt("month", month);
        state.putInt("year", year);
        state.putBoolean("enableSwipe", enableSwipe);
        state.putBoolean("sixWeeksInCalendar", sixWeeksInCalendar);
        state.putBoolean("showNavigationArrows", showNavigationArrows);
        state.putString("minDate", minDate);
        state.putString("maxDate", maxDate);
        state.putString("selectedFrom", selectedFrom);
        state.putString("selectedTo", selectedTo);
        state.putStringArrayList("disableDates", new ArrayList<>(disableDates));
        outState.putBundle(key, state);
    }

    /** Uses the stored state as arguments; leaves the arguments alone when the key is missing. */
    public void restoreStatesFromKey(Bundle savedInstanceState, String key) {
        if (savedInstanceState.getBundle(key) != null) {
            setArguments(savedInstanceState.getBundle(key));
        }
    }

    /**
     * As restoreStatesFromKey, and dismisses the dialog the FragmentManager brought back under
     * dialogTag, which has lost its listener; the caller then shows this one under the same tag.
     */
    public void restoreDialogStatesFromKey(FragmentManager manager, Bundle savedInstanceState,
                                           String key, String dialogTag) {
        restoreStatesFromKey(savedInstanceState, key);
        Fragment old = manager.findFragmentByTag(dialogTag);
        if (old instanceof DialogFragment) {
            ((DialogFragment) old).dismiss();
        }
    }
}
