/*
 * Lists regions as expandable groups, with each region's districts as children, so the user can
 * pick one district. Child rows are inflated from row_drawer and show district names from
 * getChildItem. A tap fetches the same District, writes its name onto its region's header if that
 * header is on screen, and reports it to the fragment, which must implement
 * DistrictSelectListener. Every header is styled and given a fixed prompt each time it binds,
 * which replaces any chosen name.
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

import java.util.List;

import uz.uzex.gosnomer.gosnomer.R;

public class ExpandableFruitAdapter extends ExpandableRecyclerView.Adapter<ExpandableFruitAdapter.ChildViewHolder, ExpandableRecyclerView.SimpleGroupViewHolder, String, Region> {

  private List<Region> regions;
  ExpandableRecyclerView.SimpleGroupViewHolder groupHolder;

  public class ChildViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    public ChildViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.text);

      // Placeholder listener; onBindChildViewHolder replaces it on each bind.
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
      });
    }
  }

  public interface DistrictSelectListener {
    void onDistrictSelected(District district);
  }

  private DistrictSelectListener listener;

  @Override
  protected ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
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


    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // groupPosition is effectively final, so the anonymous class may read the parameter
        // directly.
        District selected = regions.get(groupPosition).getDistricts().get(childPosition);
        // The chosen district goes on the row's own region header, childPosition + 1 rows above
        // it, while that header is on screen.
        RecyclerView.ViewHolder header = ((RecyclerView) v.getParent()).findViewHolderForAdapterPosition(holder.getAdapterPosition() - childPosition - 1);
        if (header != null) ((ExpandableRecyclerView.SimpleGroupViewHolder) header).setText(selected.getName());
        // Reported even when the header was not found and kept its prompt.
        listener.onDistrictSelected(selected);
      }
    });
  }

  public ExpandableFruitAdapter(List<Region> regions, DialogFragment fragment) {
    // Throws ClassCastException unless the fragment implements DistrictSelectListener.
    this.listener = (DistrictSelectListener) fragment;
    // The list is kept as given, so districts are read from each Region at bind time.
    this.regions = regions;
  }

  @Override
  public String getChildItem(int groupPosition, int childPosition) {
    return regions.get(groupPosition).getDistricts().get(childPosition).getName();
  }

  @Override
  public int getChildItemCount(int groupPosition) {
    // Each region's own district list sets its child count; an empty list gives a header with no
    // children.
    return regions.get(groupPosition).getDistricts().size();
  }

  @Override
  public int getChildItemViewType(int groupPosition, int childPosition) {
    return 1;
  }

  @Override
  public Region getGroupItem(int groupPosition) {
    return regions.get(groupPosition);
  }

  @Override
  public int getGroupItemCount() {
    // One group per Region in the list.
    return regions.size();
  }

  @Override
  public void onBindGroupViewHolder(ExpandableRecyclerView.SimpleGroupViewHolder holder, int flatPosition) {
    super.onBindGroupViewHolder(holder, flatPosition);

    // Remembers the last bound header; the click path finds headers by position instead.
    groupHolder = holder;

    groupHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
    // Same prompt on every header and on every bind.
    groupHolder.setText("Выберите район");
    TextView text = groupHolder.itemView.findViewById(R.id.carbon_groupText);
    text.setTextColor(Color.parseColor("#42B8B5"));

  }
}
