/*
 * Builds the rows of a day list from the shared AppSettings.cache.days list, casting each entry to
 * a Ticket. Inflated rows are reused through a ViewHolder kept in each view's tag. Special days
 * that are not locked are hidden. Every other day shows its date and ticket name, with a
 * background colour picked from its locked, weekend, flagged, ticket and reserved state, and a
 * text colour picked from its weekday, flagged and ticket state.
 */
package com.belberia.traveltickets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.calendar.CalendarHelper;
import app.ui.ThemeHelper;
import com.evvinia.lib.utility.DateFormats;

import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {

    /**
     * Storing the holder in the row's tag lets recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        public TextView dateView;
        public TextView ticketView;
        public View rowView;
        public int position;
    }

    private Context context;

    public CalendarAdapter(Context _context) {
        super();
        context = _context;
    }

    @Override
    public int getCount() {
        // The count and the items read the shared cache directly, so the adapter holds no copy of
        // its own.
        return AppSettings.cache.days.size();
    }

    @Override
    public Object getItem(int i) {
        return AppSettings.cache.days.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id names a day only while the list order stays the
        // same.
        return i;
    }

    @Override
    public View getView(int position, View existing_view, ViewGroup container) {
        // Checks the view, if null inflate the layout
        ViewHolder holder;
        if (existing_view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            existing_view = inflater.inflate(R.layout.listitem_calendar, container, false);

            // create new holder object
            holder = new ViewHolder();
            existing_view.setTag(holder);

            holder.dateView = (TextView) existing_view.findViewById(R.id.field_date);
            holder.ticketView = (TextView) existing_view.findViewById(R.id.field_ticket);
            holder.rowView = existing_view;
        } else { // fetch holder
            holder = (ViewHolder) existing_view.getTag();
        }
        holder.position = position;

        Ticket cur_day = (Ticket) getItem(position);
        if (cur_day.isSpecial && !cur_day.isLocked) {
            // The row still takes up a position but is hidden.
            holder.rowView.setVisibility(View.GONE);
        } else {
            holder.dateView.setText(DateFormats.DAY_MONTH.format(cur_day.date.getTime()));

            holder.ticketView.setText(cur_day.ticketName == null ? "" : cur_day.ticketName);

            boolean is_weekday = (!CalendarHelper.isWeekend(cur_day.date.get(Calendar.DAY_OF_WEEK)));
            int draw_color;
            if (cur_day.isLocked) {
                // Locked days ignore the ticket and flag: a weekday is transparent and a weekend
                // day is gray.
                draw_color = is_weekday ? AppSettings.transparentColor : AppSettings.grayColor;
            } else {
                // Unlocked weekday: transparent if flagged, dark gray if not. Unlocked weekend
                // day: yellow if flagged, gray if not.
                draw_color = (is_weekday ? cur_day.flagged ? AppSettings.transparentColor : AppSettings.darkGrayColor : cur_day.flagged ? AppSettings.yellowColor : AppSettings.grayColor);
                if (cur_day.ticketName != null && cur_day.ticketName.length() > 0) {
                    // Any non-empty ticket name overrides the flag colour: a reserved Saturday
                    // with a ticket is aqua.
                    draw_color = (cur_day.reserved ? AppSettings.aquaColor : AppSettings.limeColor);
                }
            }

            // apply colour
            GradientDrawable drawable = (GradientDrawable) holder.rowView.getBackground().mutate();
            drawable.setColor(draw_color);
            holder.rowView.setBackgroundDrawable(drawable);
            holder.rowView.forceLayout();

            boolean is_weekday_text = !CalendarHelper.isWeekend(cur_day.date.get(Calendar.DAY_OF_WEEK));
            // For example, a flagged Tuesday with no ticket uses the theme text colour (white if
            // the theme has none), and all other days use black.
            boolean needs_fill = is_weekday_text && cur_day.flagged && !cur_day.hasTicketName();

            int text_color = ThemeHelper.getThemeColor(context, android.R.attr.textColor, Color.WHITE);
            holder.dateView.setTextColor(!needs_fill ? Color.BLACK : text_color);
            holder.ticketView.setTextColor(!needs_fill ? Color.BLACK : text_color);

            // A recycled row may have been hidden for a special day, so it is shown again here.
            holder.rowView.setVisibility(View.VISIBLE);

        }

        return existing_view;
    }

}
