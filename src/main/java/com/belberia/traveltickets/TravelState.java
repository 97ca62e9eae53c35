package com.belberia.traveltickets;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A search state covering travel from date on a ticket valid until cutoff, measured against
 * parentDate, the date of the shared start state.
 */
public class TravelState extends Node {
  public Calendar date;
  public Calendar cutoff;
  public String code;
  public String dateLabel;

  private boolean oneWay;
  private Calendar parentDate;


  //true when the other state ends on the same cutoff date
  @Override
  public boolean sameCutoff(Node other) {
    if (other==null) return false;
    // Throws ClassCastException if other is not a TravelState.
    TravelState o=(TravelState)other;
    return (o.cutoff.equals(cutoff));
  }

  @Override
  public String describe() {
    return String.format("Date: %s Code: %s Cost: %1.2f Est: %1.2f Total: %1.2f, Gap %d",dateLabel,code,cost,estimate,total,
       TicketHelper.daysBetween(date,parentDate));
  }

//complete once the cutoff reaches or passes the start state's date
  @Override
  public boolean isComplete() {
    return ((cutoff.equals(parentDate)) || cutoff.after(parentDate));
  }

  private void addChild(ArrayList<Node> children,Calendar d2,Calendar d3,String code2,double delta) {
    // Child cost is this cost plus delta. Children keep this state's previous, so every state
    // measures against the same start date.
    TravelState c=new TravelState(this,previous,cost+delta,d2,d3,code2,oneWay);
    //skip a child ending on the same cutoff as this state's parent
    if (c.sameCutoff(this.parent))
      return;
    children.add(c);
  }

  //start is null for the root state
  public TravelState(Node parent,Node start,double amount,Calendar date2,Calendar cutoff2,
    String code2,boolean oneWay2) {
    // Dates are cloned so later changes to the caller's Calendar, such as the d2.add calls in
    // expand, cannot move this state.
    date=(Calendar)date2.clone();
    dateLabel=app.calendar.CalendarHelper.formatDate(date2);
    code=code2;
    cutoff=(Calendar)cutoff2.clone();
    oneWay=oneWay2;
    if (start!=null)
      parentDate=((TravelState)start).date;
    this.parent=parent;
    cost=amount;
    this.previous=start;
    expanded=false;
    // Only non-root states get an estimate; the root keeps expanded false.
    if (start!=null) {
      expanded=true;
      computeCost();
    }
  }

  @Override
  public void computeCost() { //root state has no estimate
    if (previous!=null) {
      parentDate=((TravelState)previous).date;
      int gap=TicketHelper.daysBetween(date,parentDate);
      // Estimate is days left × average day value × accuracy multiplier, and zero when no days
      // remain. Example: 10 days × 5.0 × 1.2 = 60.
      setEstimate((gap<=0)?0:gap*AppSettings.cache.averageDayValue()*PriceMultipliers.MULTIPLIERS[AppSettings.accuracy]);
    } else
      setEstimate(0);
  }

  @Override
  public void expand(ArrayList<Node> children) {
    children.clear();
    if ((previous==null) || isComplete()) return;
    // Once past parentDate, a return trip gets one closing "X" child at parentDate with no added
    // cost; a one-way trip stops here.
    if (date.after(parentDate)) {
      if (!oneWay)
        addChild(children,parentDate,parentDate,"X",-0.0);
      return;
    }
    ArrayList<PriceRecord> list=AppSettings.cache.validTickets;
    for (int i=0;i<list.size();i++) {
      PriceRecord pv=list.get(i);
      Calendar d3=TicketHelper.computeRuleEndDate(date,pv);
      double price=pv.amount;
      Calendar d2=(Calendar)date.clone();
      // Next start is date plus the ticket's months, then its days. Example: M2 from 1 March gives
      // 3 April.
      d2.add(Calendar.MONTH,pv.months);
      d2.add(Calendar.DATE,pv.days);
      Ticket pi=TicketHelper.findTicketOn(d2,AppSettings.cache);
      if (pi!=null)
        d2=(pi.flagged && !pi.archived)?(Calendar)pi.date.clone():(Calendar)pi.updated.clone();
      // One-way trips drop tickets whose end date passes parentDate.
      if (!(oneWay && (d3.after(parentDate))))
        addChild(children,d2,d3,pv.code,price);
    }
  }
}
