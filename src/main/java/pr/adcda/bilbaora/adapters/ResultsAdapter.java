/*
 * Binds a list of search results to a RecyclerView, one text row per entry, and drives endless
 * loading. The caller owns the items list. After appending the next page, the caller must set
 * loading back to false, or no further request is made.
 */
package pr.adcda.bilbaora.adapters;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.search.engine2.R;

import pr.adcda.bilbaora.models.SearchItem;

/**
 * One row per result showing its title; a null entry is the loading row. Showing the last row
 * while not loading sets loading and asks endReachedListener for more.
 */
public final class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.Holder> {

    public interface OnEndReachedListener {
        void onEndReached();
    }

    public View.OnClickListener clickListener;
    public OnEndReachedListener endReachedListener;
    public boolean loading;
    /**
     * Holds the caller's list itself, not a copy, so changes show once the caller notifies the
     * adapter.
     */
    private final ArrayList<SearchItem> items;
    private final LayoutInflater inflater;

    public ResultsAdapter(ArrayList<SearchItem> items, Activity activity, FragmentManager manager,
                          RecyclerView recyclerView) {
        this.items = items;
        this.inflater = activity.getLayoutInflater();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View view) {
            super(view);
            text = (TextView) view;
            // Tags the row with its holder, so code given only the clicked view, such as
            // clickListener, can get the holder back through getTag.
            view.setTag(this);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SearchItem item = items.get(position);
        holder.text.setText(item == null ? inflater.getContext().getString(R.string.loading) : item.title);
        holder.itemView.setOnClickListener(clickListener);
        // For a list of 20, binding position 19 fires the listener. The flag stops repeat calls
        // when that row rebinds during scrolling.
        if (position == items.size() - 1 && !loading && endReachedListener != null) {
            loading = true;
            endReachedListener.onEndReached();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
