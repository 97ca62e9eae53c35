/*
 * Keeps an in-memory, date-sorted list of calendar days mirrored from the content provider's day
 * table, loads price records from its price table, and works out which ticket code applies on
 * which day. syncDates makes sure a provider row exists for each date from monthStart to monthEnd,
 * then calls loadDays, which rebuilds the list and can insert placeholder days so the grid starts
 * on a Monday or gives every month 31 slots. runCalculation, started through CalcTask, loads
 * prices and days and clears unreserved codes. It then splits the start-to-end range into segments
 * and has RouteSearch find a path through each one, writing the path's codes back to the days and
 * the provider. computeTicketValues finally gives each priced day a running total, and the loaders
 * and the calculation all lock this instance.
 */
package com.belberia.traveltickets;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.calendar.CalendarHelper;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.TaskMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public class DayCalculator
{
  /**
   * Maps each day's sortKey to its Ticket; addDay keeps it in step with days, and a later day with
   * the same key replaces the earlier one here while both stay in the list.
   */
  public HashMap<String, Ticket> daysByDate = new HashMap<String, Ticket>();
  /**
   * All loaded days in ascending order, kept sorted by addDay so binary search works on it.
   */
  public ArrayList<Ticket> days = new ArrayList<Ticket>();

  /**
   * Every price record with a positive months or days value, keyed by its trimmed upper-case code;
   * duplicate codes keep the last row read.
   */
  public HashMap<String, PriceRecord> ticketsByCode = new HashMap<String, PriceRecord>();
  public ArrayList<PriceRecord> tickets = new ArrayList<PriceRecord>();
  /**
   * Subset of the records that have a non-negative amount and are marked used; loadTickets treats
   * a non-empty map as already loaded.
   */
  public HashMap<String, PriceRecord> validTicketsByCode = new HashMap<String, PriceRecord>();
  public ArrayList<PriceRecord> validTickets = new ArrayList<PriceRecord>();

  /**
   * Reserved days that already carry a ticket name, filled by classifyDays in descending date
   * order.
   */
  public ArrayList<Ticket> fixedDays = new ArrayList<Ticket>();
  /**
   * Days whose flagged value is false, in ascending date order; special days always land here
   * because addSpecialDay clears flagged.
   */
  public ArrayList<Ticket> nonTicketDays = new ArrayList<Ticket>();
  /**
   * Priced days in ascending order, emptied by classifyDays and refilled by computeTicketValues.
   */
  public ArrayList<Ticket> ticketDays = new ArrayList<Ticket>();

  /**
   * NaN means not computed yet; averageDayValue fills and caches it.
   */
  protected double averageDayValue = 0D;
  protected RouteSearch solver;
  protected CalendarAdapter adapter = null;
  protected Calendar startDate, endDate, nextWeekEnd;
  /**
   * Days between startDate and endDate, at least 1, sent as the progress maximum.
   */
  protected int progressMax = 0;
  protected Activity activity;
  /**
   * Sums of the solver's peak open size and expanded count over all segments of one calculation.
   */
  protected int totalOpenPeak = 0;
  protected int totalExpanded = 0;
  /**
   * Layout used by the last full load, whether Monday lead-in days and 31-slot month padding were
   * added; a change in the settings makes loadDays rebuild.
   */
  protected boolean mondayFlag = false;
  protected boolean cancelled = false;
  protected boolean monthsPadded = false;

  public DayCalculator()
  {
    solver = new RouteSearch();
  }

  /**
   * Rebuilds days from the provider unless the list is filled, the Monday and padding settings
   * match the last build and forced is false, in which case only the running prices are
   * recomputed. Existing Ticket objects are reused and updated in place, and any day not seen in
   * this pass is dropped afterwards. andView asks for an adapter refresh at the end.
   */
  public synchronized void loadDays(Context context, boolean forced, boolean andView)
  {
    AppLog.warn("Calculate", "start load dates * " + daysByDate.size() + " -- " + forced);
    Cursor cursor = null;
    Uri queryUri = TicketProvider.dayUri;
    ContentResolver resolver = context.getContentResolver();

    int settingDays = AppSettings.getDisplayDays(context);
    boolean settingMonday = AppSettings.startMonday;
    // Month padding applies only when at least 31 days are displayed.
    boolean settingPadMonths = settingDays >= 31;
    if ((daysByDate.size() > 0) && (settingMonday == mondayFlag) && (settingPadMonths == monthsPadded) && (!forced))
    {
      computeTicketValues();
      return;
    }
    AppLog.debug("Calculate", "loading day list");

    // Monday lead-in days and month padding are exclusive: with padding on, no lead-in days are
    // added.
    boolean addStart = settingMonday && !settingPadMonths;
    mondayFlag = addStart;
    monthsPadded = settingPadMonths;
    try
    {
      // reset
      for (int i = 0; i < days.size(); i++)
      {
        Ticket info = days.get(i);
        // Every day starts unkept; rows read below and special days set isKept again, and whatever
        // stays false is removed after the query.
        info.isKept = false;
      }

      // If the query or a read throws, the catch below ends the pass quietly; days not reached by
      // then stay unkept and are pruned.
      cursor = resolver.query(queryUri, null, null, null, null);
      boolean result = cursor.moveToFirst();
      Ticket info;
      AppLog.debug("Calculate", "building list");
      if (result)
      {
        int colDate = cursor.getColumnIndex("date");
        int colId = cursor.getColumnIndex("_id");
        int colCode = cursor.getColumnIndex("pricecode");
        int colReserved = cursor.getColumnIndex("priceislocked");
        int colFlagged = cursor.getColumnIndex("daytype");
        int priorMonth = -1;
        while (result)
        {
          String theDate = cursor.getString(colDate);
          // Reuses the existing Ticket for this date so its fields are refreshed in place; only
          // new dates get a new Ticket and rowId.
          info = TicketHelper.findTicket(theDate, this);
          if (info == null)
          {
            info = new Ticket(theDate);
            info.rowId = cursor.getLong(colId);
            addDay(info);
          }
          info.ticketName = cursor.getString(colCode);
          // Both are stored as integers and only the value 1 counts as true, so the -1 that
          // syncDates writes for weekend days reads as not flagged.
          info.reserved = cursor.getInt(colReserved) == 1;
          info.flagged = cursor.getInt(colFlagged) == 1;
          info.isKept = true;

          int month = info.date.get(Calendar.MONTH);
          // On the first row of each month, pad slots are inserted so each month takes 31 places,
          // all dated the last day of the previous month.
          if (settingPadMonths && (priorMonth != month))
          {
            Calendar padDate = (Calendar) info.date.clone();
            padDate.set(Calendar.DAY_OF_MONTH, 1);
            padDate.add(Calendar.DAY_OF_MONTH, -1);
            int padDays = 0;
            if (priorMonth == -1)
            {
              // First month: fill the days before the first loaded date, e.g. a list starting on
              // the 5th gets 4 pads.
              padDays = info.date.get(Calendar.DAY_OF_MONTH) - 1;
            }
            else
            {
              // Later months: make the previous month up to 31, e.g. after a 28-day February, 31 -
              // 28 = 3 pads.
              padDays = 31 - padDate.get(Calendar.DAY_OF_MONTH);
            }
            String padLabel = CalendarHelper.formatDate(padDate);
            for (int i = 0; i < padDays; i++)
            {
              // Titles differ only by the two-wide index, so each pad slot is a separate entry
              // that addSpecialDay finds again by title on the next load.
              String padCode = padLabel + String.format("+%2d", i);
              addSpecialDay(padDate, padCode, false);
            }
          }
          if (addStart)
          {
            // add first days of the week
            Calendar mon = (Calendar) info.date.clone();
            // Walks back from the first date to Monday, adding one special day per step with
            // titles counting down from +7; e.g. a Wednesday start adds Tuesday as +7 and Monday
            // as +6.
            int imon = 8;
            while (mon.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
            {
              imon--;
              mon.add(Calendar.DAY_OF_MONTH, -1);
              addSpecialDay(mon, "0000-00-00+" + imon, true);
            }
            // Lead-in days are added before the first row only.
            addStart = false;
          }
          result = cursor.moveToNext();
          priorMonth = month;
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      if ((cursor != null) && (!cursor.isClosed()))
      {
        cursor.close();
      }
      cursor = null;
    }

    // Walks backwards so removing by index does not skip entries.
    for (int i = days.size() - 1; i >= 0; i--)
    {
      Ticket info = days.get(i);
      if (!info.isKept)
      {
        days.remove(i);
        daysByDate.remove(info.sortKey);
      }
    }
    computeTicketValues();
    if (andView && (adapter != null) && (andView))
    {
      adapter.notifyDataSetChanged();
    }
    AppLog.debug("Calculate", "load day list finished * " + daysByDate.size());
  }

  /**
   * Adds a day to the map and inserts it into days at its sorted place. An empty list and keys
   * before the first or after the last entry are handled without searching; otherwise
   * Collections.binarySearch gives the insertion point, which requires Ticket's natural ordering
   * to match sortKey order. A key already present is inserted at the found index, next to its
   * twin.
   */
  private void addDay(Ticket info)
  {
    if (info == null) return;
    String key = info.sortKey;
    daysByDate.put(key, info);

    int count = this.days.size();
    // first element
    if (count == 0)
    {
      days.add(info);
      return;
    }

    // first place
    if (days.get(0).sortKey.compareTo(key) > 0)
    {
      days.add(0, info);
      return;
    }
    // last element
    if (days.get(count - 1).sortKey.compareTo(key) < 0)
    {
      days.add(info);
      return;
    }

    int index = Collections.binarySearch(days, info);
    // A miss returns -(insertion point) - 1, e.g. -4 becomes index 3.
    if (index < 0) index = (-index) - 1;
    // check if initial not found
    if (index >= count)
    {
      days.add(info);
    }
    else
    {
      days.add(index, info);
    }
  }

  /**
   * Special days take a blank title from the date key. They are looked up by title, reserved with
   * no ticket name, and marked kept so the prune after loading leaves them. rowId -1 means there
   * is no provider row.
   */
  private void addSpecialDay(Calendar date, String title, boolean locked)
  {
    String key = CalendarHelper.formatDate(date);
    if ((title == null) || (title.length() == 0)) title = key;
    Ticket info = TicketHelper.findTicket(title, this);
    if (info == null)
    {
      info = new Ticket(key, title, date);
      addDay(info);
    }
    info.isSpecial = true;
    info.isLocked = locked;
    info.rowId = -1L;
    info.ticketName = "";
    info.reserved = true;
    info.flagged = false;
    // Stores a copy because callers keep moving the Calendar they pass, as the Monday loop does.
    info.date = (Calendar) date.clone();
    info.dateLabel = key;
    info.isKept = true;
  }

  /**
   * Runs one full calculation under the calculator's lock and returns 1, or 0 when the start or
   * end setting is blank or cannot be parsed. Prices and the day-value estimate are loaded before
   * the days are synced, and classifyDays clears unreserved codes before computeTicketDates runs.
   * Only then is the range solved segment by segment, each segment starting the day after the
   * previous one ended.
   */
  private Integer runCalculation(TaskCallback task)
  {
    synchronized (DayCalculator.this)
    {
      AppLog.debug("Calculate", "start");

      if (StringUtils.isBlank(AppSettings.startDate) || StringUtils.isBlank(AppSettings.endDate))
      {
        AppLog.debug("Calculate", "empty dates (1)");
        return 0;
      }
      startDate = CalendarHelper.parseDate(AppSettings.startDate);
      endDate = CalendarHelper.parseDate(AppSettings.endDate);
      if ((startDate == null) || (endDate == null))
      {
        AppLog.debug("Calculate", "empty dates (2) " + AppSettings.startDate + "," + AppSettings.endDate);
        return 0;
      }

      // NaN makes the averageDayValue call below compute afresh instead of returning the cached
      // value.
      averageDayValue = Double.NaN;
      totalOpenPeak = 0;
      totalExpanded = 0;
      progressMax = TicketHelper.daysBetween(startDate, endDate);
      // The progress maximum is at least 1.
      if (progressMax <= 0) progressMax = 1;

      ContentResolver resolver = ((CalcTask) task).context.getContentResolver();
      AppLog.warn("Calculate", "load tickets");
      loadTickets(false, resolver);
      averageDayValue();
      AppLog.warn("Calculate", "load dates");
      syncDates(((CalcTask) task).context, false, false);
      AppLog.warn("Calculate", "set dates");
      classifyDays(false, resolver);

      Calendar settingMonthStart = CalendarHelper.parseDate(AppSettings.monthStart);
      Calendar settingMonthEnd = CalendarHelper.parseDate(AppSettings.monthEnd);

      TicketHelper.computeTicketDates(settingMonthStart, this);

      Calendar beginDate, nextDate;
      beginDate = (Calendar) startDate.clone();
      ((CalcTask) task).finish();
      while (beginDate.before(endDate))
      {
        AppLog.warn("Calculate", "running @ " + DateFormats.formatDate(beginDate) + " = " + totalOpenPeak + "," + totalExpanded);
        ((CalcTask) task).reportProgress(0, progressMax, null);

        // The segment starts at the ticket date resolved from beginDate.
        Calendar beginWeekDate = TicketHelper.resolveNextTicketDate(beginDate, this);
        Calendar beginCopyDate = beginWeekDate;

        // extend (reserved) days
        int daysToBestTicket = AppSettings.forceNewTicketDays;
        // This chains tickets while the gap from the current date to the ticket's next date
        // stays within forceNewTicketDays. With no ticket found, the segment runs to endDate.
        while (true)
        {
          Ticket ticket = TicketHelper.findTicketOn(beginCopyDate, this);
          if (ticket == null)
          {
            nextDate = (Calendar) this.endDate.clone();
            break;
          }
          // E.g. with forceNewTicketDays 7, a ticket whose next date is 5 days ahead is followed,
          // while one 9 days ahead ends the segment at the current date.
          int gap = TicketHelper.daysBetween(beginCopyDate, ticket.nextDate);
          if (gap > daysToBestTicket)
          {
            nextDate = (Calendar) beginCopyDate.clone();
            break;
          }
          beginCopyDate = ticket.nextDate;
        }

        // Segments never run past endDate.
        if (nextDate.after(endDate))
        {
          nextDate = endDate;
        }
        else
        {
          // Without an exact end, the segment stretches to the earlier of seven days later or the
          // next resolved ticket date; e.g. from the 10th, the 17th against a ticket date of the
          // 14th gives the 14th.
          if (!AppSettings.exactEnd)
          {
            // check limit for 7 days
            nextWeekEnd = (Calendar) nextDate.clone();
            nextWeekEnd.add(Calendar.DAY_OF_MONTH, 7);
            Calendar ticketDate = TicketHelper.resolveNextTicketDate(nextDate, this);
            if (nextWeekEnd.before(ticketDate))
            {
              nextDate = nextWeekEnd;
            }
            else
            {
              nextDate = ticketDate;
            }
          }
        }

        // exactEnd only matters for the final segment; every earlier segment must end exactly.
        Boolean exactEnd = nextDate.equals(endDate) ? AppSettings.exactEnd : true;
        addRange(beginWeekDate, nextDate, exactEnd, task);

        // The next segment starts the day after this one ends, so the outer loop stops once that
        // reaches endDate.
        beginDate = (Calendar) nextDate.clone();
        beginDate.add(Calendar.DAY_OF_MONTH, 1);
        // The solver is shared, so its counters are read after each segment and before the next
        // reset.
        totalOpenPeak += solver.maxOpenSize;
        totalExpanded += solver.expandedCount;
        if (cancelled) break;
      }
      ((CalcTask) task).reportProgress(0, this.progressMax, null);
      ((CalcTask) task).finish();
      // Prices are totalled again once every segment's codes are written.
      computeTicketValues();
      AppLog.debug("Calculate", "finished " + totalOpenPeak + ", " + totalExpanded);
      return 1;
    }
  }

  /**
   * Prepares days for a new calculation: any day with a ticket name that is not reserved has its
   * code cleared in memory and in the provider, so only reserved codes survive, and isCovered is
   * reset on every day. Walking backwards puts fixedDays newest first, while inserting at index 0
   * keeps nonTicketDays ascending. The adapter is refreshed only when something was cleared and
   * andView is set.
   */
  private void classifyDays(boolean andView, ContentResolver resolver)
  {
    AppLog.debug("Calculate", "prepare days");
    // reorder
    fixedDays.clear();
    nonTicketDays.clear();
    ticketDays.clear();
    Ticket ticket;
    boolean update = false;
    for (int i = days.size() - 1; i >= 0; i--)
    {
      ticket = days.get(i);
      if (ticket.hasTicketName() && !ticket.reserved)
      {
        savePriceCode(ticket, "", resolver);
        update = true;
      }
      ticket.isCovered = false;
      if (ticket.hasTicketName() && ticket.reserved)
      {
        fixedDays.add(ticket);
      }
      if (!ticket.flagged) nonTicketDays.add(0, ticket);
    }
    if (update && (adapter != null) && (andView))
    {
      adapter.notifyDataSetChanged();
    }
    AppLog.debug("Calculate", "prepare days finished: fixed * " + fixedDays.size() + ", non ticket * " + nonTicketDays.size());
  }

  /**
   * Walks days in order and, for each one whose ticket name matches a fixed rule, adds that rule's
   * amount to a running total and stores the total, not the single amount, as the day's price;
   * e.g. amounts 50 and 10 give prices 50 and 60. Named days with no matching rule are skipped and
   * keep their old price.
   */
  private void computeTicketValues()
  {
    AppLog.debug("Calculate", "set ticket days");
    ticketDays.clear();
    // The accumulator is a float, so each double amount is narrowed to float by the compound
    // assignment.
    float totalTicket = 0F;
    Ticket ticket;
    for (int i = 0; i < days.size(); i++)
    {
      ticket = days.get(i);
      if (!ticket.hasTicketName()) continue;
      PriceRecord fixRule = TicketHelper.findFixedRule(ticket.ticketName, this);
      if (fixRule != null)
      {
        totalTicket += fixRule.amount;
        ticket.price = totalTicket;
        ticketDays.add(ticket);
      }

    }
    AppLog.debug("Calculate", "set ticket days finished: tickets * " + ticketDays.size());
  }

  // used by calculator
  private void addRange(Calendar beginDate, Calendar endDate, Boolean exactEnd, TaskCallback task)
  {
    // Compares with the calculation's endDate field, not the parameter of the same name.
    if (beginDate.after(this.endDate))
    {
      return;
    }

    TravelState startNode, endNode;

    AppLog.debug("Calculate", "Range " + CalendarHelper.formatDate(beginDate) + "..." + CalendarHelper.formatDate(endDate) + " " + exactEnd);

    ContentResolver resolver = ((CalcTask) task).context.getContentResolver();
    endNode = new TravelState(null, null, 0D, endDate, endDate, "EO", exactEnd);
    startNode = new TravelState(null, endNode, 0D, beginDate, beginDate, "ST", exactEnd);

    solver.reset();
    solver.search(startNode, endNode, task);
    Calendar sourceDate = Calendar.getInstance();
    // Epoch zero marks that no earlier node has been seen yet.
    sourceDate.setTimeInMillis(0L);
    for (int i = 0; i < solver.path.size(); i++)
    {
      TravelState node = (TravelState) solver.path.get(i);
      AppLog.debug("Calculate", "Solution Node " + node.describe());
      if (sourceDate.getTimeInMillis() != 0L)
      {
        String typeCode = node.code;
        // Dates with no Ticket are left untouched.
        Ticket current = TicketHelper.findTicketOn(sourceDate, this);
        if (current != null)
        {
          savePriceCode(current, typeCode, resolver);
        }
      }
      sourceDate = node.date;
    }
  }

  /**
   * Sets the code on the Ticket first, then updates the provider row found by rowId; a failed
   * update is only logged, leaving the in-memory value changed.
   */
  private void savePriceCode(Ticket day, String priceCode, ContentResolver resolver)
  {
    day.ticketName = priceCode;

    ContentValues cv = new ContentValues();
    cv.put("pricecode", priceCode);
    Uri dayUri = ContentUris.withAppendedId(TicketProvider.dayUri, day.rowId);
    try
    {
      resolver.update(dayUri, cv, null, null);
    }
    catch (Exception e)
    {
      AppLog.warn("UPDATE DAY", "save error: " + e.getMessage());
    }
  }

  /**
   * When forced, or when the stored current range differs from monthStart..monthEnd, deletes
   * provider rows outside the new range, reloads the days in full, then inserts a provider row and
   * a Ticket for each date in the range, both ends included, that has none yet. Weekdays get
   * daytype 1 and weekends -1. Saving the range as current at the end makes the next unforced call
   * only reload through loadDays.
   */
  public synchronized void syncDates(Context context, boolean forced, boolean andView)
  {
    ContentResolver resolver = context.getContentResolver();
    Calendar startDate, endDate, theDate;
    int diff;
    // generate day list
    AppLog.warn("check dates", AppSettings.currentStartDate + ":" + AppSettings.currentEndDate + " -- " + AppSettings.monthStart + ":" + AppSettings.monthEnd);
    if (forced || (!(AppSettings.currentStartDate.equalsIgnoreCase(AppSettings.monthStart) && AppSettings.currentEndDate
            .equalsIgnoreCase(AppSettings.monthEnd))))
    {
      AppLog.debug("Calculate", "delete outside range dates: " + AppSettings.startDate + " - " + AppSettings.endDate);

      // The DEL-OUTSIDE path and selection, with monthStart and monthEnd as arguments, tell the
      // provider which rows to delete.
      Uri filterUri = ContentUris.withAppendedId(TicketProvider.dayUri, 0);
      filterUri = Uri.withAppendedPath(filterUri, "/DEL-OUTSIDE");
      resolver.delete(filterUri, "DEL-OUTSIDE", new String[]
      {
              AppSettings.monthStart, AppSettings.monthEnd
      });
      // The forced reload drops deleted days from the list before missing dates are filled in.
      loadDays(context, true, false);

      AppLog.debug("Calculate", "Update dates: " + AppSettings.startDate + " - " + AppSettings.endDate);
      Uri theUri;
      diff = 0;
      startDate = CalendarHelper.parseDate(AppSettings.monthStart);
      endDate = CalendarHelper.parseDate(AppSettings.monthEnd);
      ContentValues cv;
      // theDate is the same object as startDate and is advanced in place one day at a time.
      theDate = startDate;

      theUri = TicketProvider.dayUri;
      String theLabel;
      while (theDate.before(endDate) || theDate.equals(endDate))
      {
        theLabel = CalendarHelper.formatDate(theDate);
        // Dates are matched by their formatted label, so a date already in the map gets no second
        // row.
        if (!daysByDate.containsKey(theLabel))
        {
          Ticket ticket = new Ticket(theLabel);
          ticket.ticketName = "";
          ticket.reserved = false;
          ticket.flagged = !CalendarHelper.isWeekend(theDate.get(Calendar.DAY_OF_WEEK));
          cv = new ContentValues();
          cv.put("date", theLabel);
          cv.put("daytype", ticket.flagged ? 1 : -1);
          // The new row id is taken from the URI that insert returns.
          ticket.rowId = ContentUris.parseId(resolver.insert(theUri, cv));
          addDay(ticket);
          diff++;
        }
        theDate.add(Calendar.DAY_OF_MONTH, 1);
      }
      if ((adapter != null) && (andView))
      {
        adapter.notifyDataSetChanged();
      }
      // limits changed
      AppSettings.setCurrentDates(context, AppSettings.monthStart, AppSettings.monthEnd);
      AppLog.debug("Calculate", "Update dates finished, added " + diff);
    }
    else
    {
      loadDays(context, false, andView);
    }
  }

  /**
   * Reloads all price records unless valid ones are cached and forced is false; with no valid
   * records the query runs on every call. All four collections are cleared first, so an exception
   * during the read, which the catch ends quietly, leaves only the rows read before it.
   */
  public synchronized void loadTickets(boolean forced, ContentResolver resolver)
  {
    if (validTicketsByCode.size() > 0 && (!forced))
      return;
    AppLog.warn("Calculate", "load tickets");

    Cursor cursor = null;
    Uri queryUri = TicketProvider.priceUri;

    ticketsByCode.clear();
    tickets.clear();
    validTicketsByCode.clear();
    validTickets.clear();
    try
    {
      cursor = resolver.query(queryUri, null, null, null, null);
      boolean result = cursor.moveToFirst();
      PriceRecord rule;
      if (result)
      {
        int colId = cursor.getColumnIndex("_id");
        int colAmount = cursor.getColumnIndex("amount");
        int colCode = cursor.getColumnIndex("code");
        int colMonths = cursor.getColumnIndex("months");
        int colDays = cursor.getColumnIndex("days");
        int colUsed = cursor.getColumnIndex("isused");

        while (result)
        {
          rule = new PriceRecord();
          rule.id = cursor.getLong(colId);
          rule.amount = cursor.getDouble(colAmount);
          // Codes are trimmed and upper-cased before being used as map keys.
          rule.code = cursor.getString(colCode).trim().toUpperCase();
          rule.months = cursor.getInt(colMonths);
          rule.days = cursor.getInt(colDays);
          rule.isUsed = cursor.getInt(colUsed) != 0;

          // Records with neither months nor days are skipped entirely.
          if ((rule.months > 0) || (rule.days > 0))
          {
            ticketsByCode.put(rule.code, rule);
            tickets.add(rule);
            // A zero amount still counts as valid; records with a negative amount or not marked
            // used stay only in the full lists.
            if ((rule.amount >= 0) && rule.isUsed)
            {
              validTicketsByCode.put(rule.code, rule);
              validTickets.add(rule);
            }
          }
          result = cursor.moveToNext();
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      if ((cursor != null) && (!cursor.isClosed()))
      {
        cursor.close();
      }
      cursor = null;
    }
    AppLog.debug("Calculate", "load tickets finished * " + validTicketsByCode.size());
  }

  /**
   * Returns the cached per-day estimate, or computes it from the first of the M, W and D rules
   * with a positive amount, divided by 20, 5 or 1 days; e.g. an M rule of 60 gives 3.0. With none
   * priced the value is 0, which is cached too, since only NaN triggers a new computation.
   */
  public double averageDayValue()
  {
    if (!Double.isNaN(averageDayValue))
    {
      return averageDayValue;
    }

    averageDayValue = 0.0D;
    PriceRecord rule;
    String[] codes =
    {
            "M", "W", "D"
    };
    int[] counts =
    {
            20, 5, 1
    };
    // Used only in the log line below, indexed by the accuracy setting.
    double[] heuristic = PriceMultipliers.MULTIPLIERS;
    for (int i = 0; i < codes.length; i++)
    {
      rule = TicketHelper.findFixedRule(codes[i], this);
      if ((rule != null) && (rule.amount > 0))
      {
        // first priced ticket of month, week, day wins
        averageDayValue = rule.amount / counts[i];
        break;
      }
    }

    AppLog.warn("Calculate", String.format("avg day value = %1.6f, accuracy = %d, heuristic = %1.1f", averageDayValue, AppSettings.accuracy, heuristic[AppSettings.accuracy]));
    return averageDayValue;
  }

  /**
   * Adapts the TaskMessage callback to TaskCallback: progress and finish reuse the same message
   * object with fixed codes, and calculate restores the caller's original code before reporting
   * the result in position.
   */
  class CalcTask implements TaskCallback
  {
    /**
     * The caller's code, put back on the message when the calculation is done.
     */
    private int originalCode = 0;
    final DayCalculator calculator = DayCalculator.this;
    public TaskMessage callback;
    public Context context;

    @Override
    public void reportProgress(int target, int max, String message)
    {
      // Progress and finish do nothing without a callback.
      if (callback == null) return;
      callback.code = 11115;
      callback.position = target;
      callback.count = max;
      callback.label = message;
      callback.dispatch();
    }

    @Override
    public void finish()
    {
      if (callback == null) return;
      callback.code = 11126;
      callback.dispatch();
    }

    /**
     * source must not be null, because its code is read here.
     */
    public CalcTask(Context context, TaskMessage source)
    {
      this.context = context;
      this.callback = source;
      originalCode = source.code;
    }

    @Override
    public void calculate()
    {
      // position carries 1 for a completed run or 0 when the dates were missing or unparsable.
      Integer result = runCalculation(this);
      callback.code = originalCode;
      callback.position = result;
      callback.dispatch();

    }
  }

}
