/*
 * Shows a two-row menu for a saved item and forwards the choice to the host activity. The item
 * goes in through newInstance's arguments under "item". onAttach requires the activity to
 * implement ItemActionListener, and onCreateDialog maps row 0 to a search-again call with the
 * item's id and row 1 to a delete call with its query.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import net.search.engine2.R;
import pr.adcda.bilbaora.items.ItemInfo;
import pr.adcda.bilbaora.utils.ThemeUtils;

/**
 * Menu of actions available on an item
 */
public final class ItemActionDialogFragment extends DialogFragment {
    public interface ItemActionListener {
        void onSearchAgainRequested(int target);
        void onDeleteRequested(String target);
    }

    ItemActionListener listener;

    /**
     * Sets the item action listener on which we will call functions once user has chosen
     * @param activity Activity is expected to implement ItemActionListener
     * interface, which is the interested target for callbacks
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a
            // ClassCastException naming the activity, rather than later at a click.
            this.listener = (ItemActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement listener");
        }
    }

    public static ItemActionDialogFragment newInstance(ItemInfo item) {
        Bundle b = new Bundle();
        // The key "item" must match the one onCreateDialog reads back.
        b.putSerializable("item", item);
        ItemActionDialogFragment fragment = new ItemActionDialogFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // retrieve item to act on
        final ItemInfo item = (ItemInfo) getArguments().getSerializable("item");

        // build choice dialog
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity()));

        // Row order here must stay aligned with the case numbers in clickDelegate.
        String[] choices = new String[] {
                getString(R.string.search_again),
                getString(R.string.delete)
        };

        DialogInterface.OnClickListener clickDelegate = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Search again is keyed by the item's int id, while delete is keyed by its
                        // query string.
                        listener.onSearchAgainRequested(item.id);
                        break;
                    case 1:
                        listener.onDeleteRequested(item.query);
                        break;
                }
            }
        };

        builder.setItems(choices, clickDelegate);
        return builder.create();
    }
}
