/*
 * Stand-in for Carbon's ExpandableRecyclerView (Carbon is not served by any registry). Written from
 * this app's callers only: a RecyclerView whose adapter shows groups that a tap expands or
 * collapses to show their children.
 */
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

import carbon.R;

public class ExpandableRecyclerView extends RecyclerView {

    public ExpandableRecyclerView(Context context, AttributeSet attrs) {
        // Unlike Carbon's ExpandableRecyclerView, this stub ignores the XML attributes that only
        // Carbon defines.
        super(context, attrs);
    }

    public abstract static class Adapter<CVH extends ViewHolder, GVH extends ViewHolder, C, G>
            extends RecyclerView.Adapter<ViewHolder> {
        private static final int TYPE_GROUP = Integer.MIN_VALUE;
        private final Set<Integer> expanded = new HashSet<>();

        public Adapter() {
        }

        protected abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

        protected abstract GVH onCreateGroupViewHolder(ViewGroup parent);

        public abstract C getChildItem(int group, int position);

        public abstract int getChildItemCount(int group);

        public abstract int getChildItemViewType(int group, int position);

        public abstract G getGroupItem(int group);

        public abstract int getGroupItemCount();

        public void onBindChildViewHolder(CVH holder, int group, int position) {
        }

        /**
         * Tapping the group's header expands or collapses it.
         */
        public void onBindGroupViewHolder(GVH holder, final int group) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expanded.contains(group)) collapse(group);
                    else expand(group);
                }
            });
        }

        public void expand(int group) {
            if (expanded.add(group)) {
                notifyItemRangeInserted(flatPosition(group) + 1, getChildItemCount(group));
            }
        }

        public void collapse(int group) {
            if (expanded.remove(group)) {
                notifyItemRangeRemoved(flatPosition(group) + 1, getChildItemCount(group));
            }
        }

        private int flatPosition(int group) {
            int position = 0;
            for (int g = 0; g < group; g++) {
                position += 1 + (expanded.contains(g) ? getChildItemCount(g) : 0);
            }
            return position;
        }

        /**
         * {group, child} of a flat position; child is -1 for the group's header.
         */
        private int[] locate(int position) {
            for (int g = 0; g < getGroupItemCount(); g++) {
                if (position == 0) return new int[]{g, -1};
                position--;
                int children = expanded.contains(g) ? getChildItemCount(g) : 0;
                if (position < children) return new int[]{g, position};
                position -= children;
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getItemCount() {
            return flatPosition(getGroupItemCount());
        }

        @Override
        public int getItemViewType(int position) {
            int[] at = locate(position);
            return at[1] < 0 ? TYPE_GROUP : getChildItemViewType(at[0], at[1]);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == TYPE_GROUP ? onCreateGroupViewHolder(parent) : onCreateChildViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int[] at = locate(position);
            if (at[1] < 0) onBindGroupViewHolder((GVH) holder, at[0]);
            else onBindChildViewHolder((CVH) holder, at[0], at[1]);
        }
    }

    public static class SimpleGroupViewHolder extends ViewHolder {
        private final android.widget.TextView text;

        public SimpleGroupViewHolder(Context context) {
            super(LayoutInflater.from(context).inflate(R.layout.carbon_expandablerecyclerview_group, null));
            itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            text = itemView.findViewById(R.id.carbon_groupText);
        }

        public void setText(String text) {
            this.text.setText(text);
        }
    }
}
