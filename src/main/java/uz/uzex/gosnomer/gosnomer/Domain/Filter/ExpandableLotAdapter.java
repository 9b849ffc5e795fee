/*
 * Shows receipt records in collapsible groups: one group with every record and one group per
 * region code. The constructor builds the map once through fillGroups. getGroupItemCount,
 * getChildItemCount and getChildItem then read that map, using the group position as the map key.
 * Each child row shows lot number, end date, formatted start and current prices, region code and
 * formatted number text, and a tap opens FullLotActivity for that lot using the Context given to
 * the constructor. Headers share fixed colours and get a label chosen from the group index.
 */
package uz.uzex.gosnomer.gosnomer.Domain.Filter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.ExpandableRecyclerView;
import carbon.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import uz.uzex.gosnomer.gosnomer.Activities.FullLotActivity;
import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.AmountFormatter;
import uz.uzex.gosnomer.gosnomer.Service.PlateFormatter;
import uz.uzex.gosnomer.gosnomer.Service.RegionCodes;
import uz.uzex.gosnomer.gosnomer.model.ReceiptRecord;

/**
 * Groups receipt records by getRegionId(): key 0 holds the full list, keys 1..14 hold matching
 * records.
 */
public class ExpandableLotAdapter extends ExpandableRecyclerView.Adapter<ExpandableLotAdapter.ChildViewHolder, ExpandableRecyclerView.SimpleGroupViewHolder, ReceiptRecord, List<ReceiptRecord>> {

  /**
   * Keys run from 0 to 14 and group positions are used directly as keys, so the keys must stay
   * contiguous from 0.
   */
  private Map<Integer, List<ReceiptRecord>> groups;

  /**
   * Used to build and start the FullLotActivity intent on child taps.
   */
  private Context context;

  public ExpandableLotAdapter(List<ReceiptRecord> records, Fragment fragment, Context context) {
    super();
    new HashSet<>();
    groups = new HashMap<>();

    this.context = context;

    // The regional lists are new lists built here, while group 0 is the caller's list itself, so
    // later edits to that list reach only group 0.
    fillGroups(records);
  }

  // Group 0 holds every record; groups 1..14 hold the records of each region.
  private void fillGroups(List<ReceiptRecord> records) {

    // Scans every record once per region code, 14 passes in all; a record whose region id is
    // outside 1..14 lands only in group 0. For region ids 3, 3 and 7, group 3 gets two records,
    // group 7 gets one, the other twelve stay empty, and group 0 holds all three.
    for (int i = 1; i <= 14; i++){
      List<ReceiptRecord> group = new ArrayList<>();

      for (ReceiptRecord nextRecord : records){

        if (nextRecord.getRegionId() == i){
          group.add(nextRecord);
        }
      }

      // Empty regions still get a key, so the map ends with 15 entries.
      groups.put(i, group);

      groups.put(0, records);

    }
  }

  @Override
  protected ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_number, parent, false);
    return new ChildViewHolder(view);
  }

  @Override
  protected ExpandableRecyclerView.SimpleGroupViewHolder onCreateGroupViewHolder(ViewGroup parent) {
    return new ExpandableRecyclerView.SimpleGroupViewHolder(parent.getContext());
  }

  @Override
  public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, int childPosition) {
    super.onBindChildViewHolder(holder, groupPosition, childPosition);

    ReceiptRecord record = getChildItem(groupPosition, childPosition);

    // Same lookup as record, so both names refer to the same ReceiptRecord.
    ReceiptRecord item = getChildItem(groupPosition, childPosition);

    holder.numberView.setText(record.getLotId());
    // The bidSum view receives the record's formatted end date.
    holder.bidSumView.setText(record.getFormattedEndDate());
    holder.startPriceView.setText(record.getStartPrice());
    holder.nowPriceView.setText(record.getCurrentPrice());

    // Overwrites the raw start price set above with AmountFormatter's formatted text.
    android.widget.TextView startPriceView = holder.startPriceView;
    String startPrice = AmountFormatter.formatAmount(record.getStartPrice());
    AmountFormatter.identity(startPrice);
    startPriceView.setText(startPrice);

    // A fixed no-bid label replaces the price when the current price is "0", empty, the text
    // "null", or the same text as the start price. For example, start "500000" with current
    // "500000" shows the label, while current "550000" shows the formatted amount.
    if (item.getCurrentPrice().equals("0") || item.getCurrentPrice().equals("") || item.getCurrentPrice().equals("null") ||
        item.getCurrentPrice().equals(item.getStartPrice())){
      holder.nowPriceView.setText("Не подана");
    } else {
      android.widget.TextView nowPriceView = holder.nowPriceView;
      String nowPrice = AmountFormatter.formatAmount(item.getCurrentPrice());
      AmountFormatter.identity(nowPrice);
      nowPriceView.setText(nowPrice);
    }

    // Region code text comes from RegionCodes, using the numeric region id; the number text comes
    // from PlateFormatter, using the whole record.
    holder.regionView.setText(RegionCodes.formatRegionCode(record.getRegionId()));
    holder.mainNumberView.setText(PlateFormatter.formatPlate(record));

    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Each tap builds a fresh intent from the lot id captured at bind time.
        Intent intent = FullLotActivity.newIntent(context, record.getLotId());
        context.startActivity(intent);

      }
    });
  }

  @Override
  public ReceiptRecord getChildItem(int groupPosition, int childPosition) {
    return groups.get(groupPosition).get(childPosition);
  }

  @Override
  public int getChildItemCount(int groupPosition) {
    return groups.get(groupPosition).size();
  }

  @Override
  public int getChildItemViewType(int groupPosition, int childPosition) {
    // One child layout, list_item_number, for every row.
    return 1;
  }

  @Override
  public List<ReceiptRecord> getGroupItem(int groupPosition) {
    return groups.get(groupPosition);
  }

  @Override
  public int getGroupItemCount() {
    // Returns 15: key 0 plus keys 1..14 from fillGroups.
    return groups.size();
  }

  ExpandableRecyclerView.SimpleGroupViewHolder groupHolder;
  @Override
  public void onBindGroupViewHolder(ExpandableRecyclerView.SimpleGroupViewHolder holder, int flatPosition) {
    super.onBindGroupViewHolder(holder, flatPosition);

    groupHolder = holder;
    // Every header gets the same colours; only the label differs by group.
    groupHolder.itemView.setBackgroundColor(Color.parseColor("#42B8B5"));
    TextView text = groupHolder.itemView.findViewById(R.id.carbon_groupText);
    text.setTextColor(Color.parseColor("#000000"));

    // The adapter hands over the group's index here, not its flat row, so expanded children don't
    // shift it.
    groupHolder.setText(flatPosition == 0 ? "Все" : String.valueOf(RegionCodes.regionName(flatPosition)));
  }

  /**
   * Caches the six text views of list_item_number so that binding does not search the view tree
   * each time.
   */
  public class ChildViewHolder extends RecyclerView.ViewHolder {

    private android.widget.TextView numberView;
    private android.widget.TextView bidSumView;
    private android.widget.TextView startPriceView;
    private android.widget.TextView nowPriceView;
    private android.widget.TextView regionView;
    private android.widget.TextView mainNumberView;

    public ChildViewHolder(View itemView) {
      super(itemView);
      numberView = itemView.findViewById(R.id.lot_numberMain);
      bidSumView = itemView.findViewById(R.id.bid_sum);
      startPriceView = itemView.findViewById(R.id.lot_start_price);
      nowPriceView = itemView.findViewById(R.id.lot_now_price);
      regionView = itemView.findViewById(R.id.region_number);
      mainNumberView = itemView.findViewById(R.id.main_number);
    }
  }

}
