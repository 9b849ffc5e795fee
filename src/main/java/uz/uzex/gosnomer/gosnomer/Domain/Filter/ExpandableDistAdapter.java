/*
 * Presents a single expandable group whose children are the regions held in a FilterData, so the
 * user can pick one region. Child rows are inflated from row_drawer and show region names. A tap
 * reports the Region to the fragment passed in, which must implement RegionSelectListener, and
 * then puts the region's name on the header. Header colours and the prompt text are reapplied each
 * time the header binds.
 */
package uz.uzex.gosnomer.gosnomer.Domain.Filter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.ExpandableRecyclerView;
import carbon.widget.TextView;

import uz.uzex.gosnomer.gosnomer.R;

public class ExpandableDistAdapter extends ExpandableRecyclerView.Adapter<ExpandableDistAdapter.ChildViewHolder, ExpandableRecyclerView.SimpleGroupViewHolder, String, FilterData> {

  private FilterData filterData;
  /**
   * Remembered on bind so a child tap can relabel it; with one group this is that group's header.
   */
  ExpandableRecyclerView.SimpleGroupViewHolder groupHolder;

  public class ChildViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    public ChildViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.text);

    }
  }

  // Interface for listening selection events
  public interface RegionSelectListener {
    void onRegionSelected(Region region);
  }

  private RegionSelectListener listener;

  @Override
  protected ChildViewHolder onCreateChildViewHolder(ViewGroup parent,  int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drawer, parent, false);
    return new ChildViewHolder(view);
  }

  @Override
  protected ExpandableRecyclerView.SimpleGroupViewHolder onCreateGroupViewHolder(ViewGroup parent) {
    return new ExpandableRecyclerView.SimpleGroupViewHolder(parent.getContext());
  }

  @Override
  public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, final int childPosition) {
    super.onBindChildViewHolder(holder, groupPosition, childPosition);

    holder.titleView.setText(getChildItem(groupPosition, childPosition));

    // Child clicks index filterData.getRegions() directly, matching getChildItem, because there is
    // only one group.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Region selected = filterData.getRegions().get(childPosition);
        listener.onRegionSelected(selected);
        // Relabels through groupHolder rather than a position lookup, since the single header is
        // the one last bound.
        groupHolder.setText(selected.getName());
      }
    });
  }

  // Set the data
  public ExpandableDistAdapter(FilterData filterData, DialogFragment fragment) {
    // Throws ClassCastException unless the fragment implements RegionSelectListener.
    this.listener = (RegionSelectListener) fragment;
    this.filterData = filterData;
  }

  @Override
  public String getChildItem(int groupPosition, int childPosition) {
    // groupPosition is ignored: getGroupItemCount is fixed at 1, so it is always 0.
    return filterData.getRegions().get(childPosition).getName();
  }

  @Override
  public int getChildItemCount(int groupPosition) {
    return filterData.getRegions().size();
  }

  @Override
  public int getChildItemViewType(int groupPosition, int childPosition) {
    return 1;
  }

  @Override
  public FilterData getGroupItem(int groupPosition) {
    // The group item is the FilterData itself, whatever the position.
    return filterData;
  }

  @Override
  public int getGroupItemCount() {
    return 1;
  }

  @Override
  public void onBindGroupViewHolder(ExpandableRecyclerView.SimpleGroupViewHolder holder, int flatPosition) {
    super.onBindGroupViewHolder(holder, flatPosition);

    groupHolder = holder;


    // Colours and the prompt are reapplied on every bind, so a region name set by a tap is
    // replaced whenever the header rebinds.
    groupHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
    // Looks up the carbon group header's own text view by its library id so its colour can be set.
    TextView text = groupHolder.itemView.findViewById(R.id.carbon_groupText);
    text.setTextColor(Color.parseColor("#42B8B5"));
    groupHolder.setText("Выберите область");

  }
}
