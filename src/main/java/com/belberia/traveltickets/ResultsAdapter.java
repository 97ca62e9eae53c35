/*
 * List adapter that shows one row per ticket day from the shared cache and reuses inflated rows
 * through a ViewHolder kept in each view's tag. For a ticket that has a name, it also looks up the
 * fixed price rule in the cache and shows that rule's duration and amount. Rows without a rule
 * leave those two fields blank.
 */
package com.belberia.traveltickets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.calendar.CalendarHelper;
import com.evvinia.lib.utility.DateFormats;

/**
 * Rows come straight from AppSettings.cache.ticketDays, so the count and the items always follow the
 * shared cache.
 */
public class ResultsAdapter extends BaseAdapter {

    /**
     * Keeps a row's TextViews so that findViewById runs only once per inflated view.
     */
    class ViewHolder {
        public int position;
        public TextView dateView;
        public TextView codeView;
        public TextView titleView;
        public TextView priceView;
        public TextView totalCostView;
    };

    private Context context ;

    public ResultsAdapter(final Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        return AppSettings.cache.ticketDays.size();
    }

    @Override
    public Object getItem(final int position) {
        return AppSettings.cache.ticketDays.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are only positions, so they shift whenever the cache list changes.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View itemView = convertView;
        ViewHolder holder;
        // With no view to recycle, a new row is inflated without attaching it to parent, because
        // the list adds the row itself.
        if (itemView == null) {
            final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.listitem_results, parent, false);


            holder = new ViewHolder();
            itemView.setTag(holder);

            holder.dateView = (TextView) itemView.findViewById(R.id.field_date);
            holder.codeView = (TextView) itemView.findViewById(R.id.field_code);
            holder.titleView = (TextView) itemView.findViewById(R.id.field_title);
            holder.priceView = (TextView) itemView.findViewById(R.id.field_price);
            holder.totalCostView = (TextView) itemView.findViewById(R.id.field_totalCost);

        }
        else {
            holder = (ViewHolder) itemView.getTag();
        }
        // A recycled view carries its old position, so the position is reset on every bind.
        holder.position = position;


        final Ticket ticket = (Ticket) getItem(position);

        holder.dateView.setText(DateFormats.DAY_MONTH.format(ticket.date.getTime()));
        holder.codeView.setText(ticket.ticketName);
        // Two decimals in the default locale; 12.5 shows as 12.50.
        holder.totalCostView.setText(String.format("%1.2f", ticket.price));
        PriceRecord price = null;
        if (ticket.hasTicketName()) price = TicketHelper.findFixedRule(ticket.ticketName,AppSettings.cache);

        // Both branches set every field, so a recycled row never keeps text from its previous
        // ticket.
        if (price == null) {
            holder.titleView.setText("");
            holder.priceView.setText("");
        }
        else {
            holder.titleView.setText(CalendarHelper.formatDuration(context,price.months, price.days));
            holder.priceView.setText(String.format("%1.2f", price.amount));
        }

        return itemView;
    }
}
