/*
 * Feeds the carbon ExpandableRecyclerView from a list of Category groups, sizing groups and
 * children from that list on each call. Child rows are inflated from row_drawer and show names
 * from getChildItem. A tap looks up the same CategoryItem, writes its name onto the row's group
 * header and passes the item to the listener. Every group header gets one fixed title whenever it
 * binds, which replaces any name a tap put there.
 */
package uz.uzex.gosnomer.gosnomer.Domain.Filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.ExpandableRecyclerView;
import carbon.widget.TextView;

import java.util.List;

import uz.uzex.gosnomer.gosnomer.R;

/**
 * Two-level list for categories: each Category is a group and its CategoryItems are the children.
 * Items and listener are given to the constructor.
 */
public class ExpandableCatAdapter extends ExpandableRecyclerView.Adapter<ExpandableCatAdapter.ChildViewHolder, ExpandableRecyclerView.SimpleGroupViewHolder, String, Category> {

  private List<Category> items;
  ExpandableRecyclerView.SimpleGroupViewHolder groupHolder;

  public class ChildViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    public ChildViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.text);

    }
  }

  public interface CategoryItemListener {
    void onItemSelected(CategoryItem selection);
  }

  private CategoryItemListener listener;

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

    // Copies groupPosition into a final local so the anonymous click listener can capture it.
    final int position = groupPosition;

    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Same lookup as getChildItem, but keeps the CategoryItem object so it can be handed to
        // the listener.
        CategoryItem selected = items.get(position).getItems().get(childPosition);
        // The chosen name goes on the row's own group header, childPosition + 1 rows above it,
        // while that header is on screen.
        RecyclerView.ViewHolder header = ((RecyclerView) v.getParent()).findViewHolderForAdapterPosition(holder.getAdapterPosition() - childPosition - 1);
        if (header != null) ((ExpandableRecyclerView.SimpleGroupViewHolder) header).setText(selected.getName());
        // Runs even when the header was off screen and kept its old text.
        listener.onItemSelected(selected);
      }
    });
  }

  public ExpandableCatAdapter(List<Category> items, CategoryItemListener listener) {
    // Stores the list itself, not a copy, so group and child counts follow later edits to it once
    // the view rebinds.
    this.items = items;
    this.listener = listener;
  }

  @Override
  public String getChildItem(int groupPosition, int childPosition) {
    return items.get(groupPosition).getItems().get(childPosition).getName();
  }

  @Override
  public int getChildItemCount(int groupPosition) {
    return items.get(groupPosition).getItems().size();
  }

  @Override
  public int getChildItemViewType(int groupPosition, int childPosition) {
    // One child view type for every row, so all children share the row_drawer holder.
    return 1;
  }

  @Override
  public Category getGroupItem(int groupPosition) {
    return items.get(groupPosition);
  }

  @Override
  public int getGroupItemCount() {
    // One group per Category; getChildItemCount and getChildItem index the same list by
    // groupPosition.
    return items.size();
  }

  @Override
  public void onBindGroupViewHolder(ExpandableRecyclerView.SimpleGroupViewHolder holder, int flatPosition) {
    super.onBindGroupViewHolder(holder, flatPosition);

    groupHolder = holder;

    // Set on every bind, so a name written by a child tap is lost whenever the header rebinds, for
    // instance after scrolling off screen and back.
    groupHolder.setText("Товары");

  }
}
