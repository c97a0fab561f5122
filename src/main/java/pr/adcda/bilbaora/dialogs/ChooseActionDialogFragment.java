/*
 * Shows a list dialog of actions for one search result and reports which row was tapped.
 * newInstance stores the result in the arguments, and onCreateDialog reads it back, titles the
 * dialog with its title and picks one of two label arrays depending on whether it has a torrent
 * link. The inner ChoiceAdapter draws each label with an accent-tinted icon chosen by row
 * position. A tap sends the row index and the result to the target fragment, if one is set. The
 * host activity is kept as listener in onAttach only when it implements ChooseActionListener.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.search.engine2.R;
import pr.adcda.bilbaora.logging.DebugLog;
import pr.adcda.bilbaora.models.SearchItem;
import pr.adcda.bilbaora.listeners.ChooseActionListener;
import pr.adcda.bilbaora.utils.ThemeUtils;

/**
 * The choosing dialog fragment, listing the actions available on a result
 */
public final class ChooseActionDialogFragment extends DialogFragment {
    /**
     * The choice dialog listener
     */
    private ChooseActionListener listener;

    /**
     * Sets the choice listener on which we will call functions once user has chosen
     * @param activity Activity is expected to implement ChooseActionListener
     * interface, which is the interested target for callbacks
     */
    @Override
    public final void onAttach(Activity activity) {
        // Keeps the host activity as listener when it implements ChooseActionListener; otherwise
        // the cast fails and listener stays null, which the click handler checks before using it.
        super.onAttach(activity);
        try {
            this.listener = (ChooseActionListener) activity;
        } catch (ClassCastException e) {
            // the listener is optional
        }
    }

    /**
     * Creates a Choose action dialog fragment
     * @param obj The item that was selected (SearchItem)
     * @return The new dialog fragment
     */
    public static ChooseActionDialogFragment newInstance(SearchItem obj) {
        // Stores the result as a Serializable under "object", the same key onCreateDialog reads
        // back, so the item is available again when the fragment is recreated from its arguments.
        ChooseActionDialogFragment dialogFragmentChoose = new ChooseActionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("object", obj);
        dialogFragmentChoose.setArguments(args);
        return dialogFragmentChoose;
    }

    /**
     * Creates a dialog with the actions
     * @return The built dialog
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // retrieve object to act on
        final SearchItem object = (SearchItem) getArguments().getSerializable("object");
        // build choice dialog
        AlertDialog.Builder builder;
        // Builds with the dialog theme that ThemeUtils picks for this activity.
        builder = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity()));

        String strTitle = object.title;
        builder.setTitle(strTitle);
        // Only a non-null, non-empty torrent link selects choices_with_torrent_link; a null link
        // or an empty string falls back to R.array.choices.
        int resId = (object.torrentLink != null && object.torrentLink.length() > 0)  // torrent link provided as well?
                ? R.array.choices_with_torrent_link
                : R.array.choices;
        String[] choices = getResources().getStringArray(resId);
        // The adapter's row positions equal the indices of choices, so the index handed to onClick
        // is also the row that getView styled.
        builder.setAdapter(new ChoiceAdapter(getActivity(), 0, choices),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent returningIntent = new Intent();
                        returningIntent.putExtra("object", object);
                        if(getTargetFragment() != null) {
                            // Request code 7 is fixed here; the tapped row index travels as the
                            // result code and the result as the "object" extra, so the target has
                            // to map indices to actions using the same choice array.
                            getTargetFragment().onActivityResult(7, which, returningIntent);
                        }
                        if(listener != null) {
                            // The tapped index is logged only when an activity listener was
                            // attached.
                            DebugLog.log(""+which);
                            switch (which) {
                                case 0:
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    break;
                                case 3:
                                    break;
                                case 4:
                                    break;
                            }
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Adapter that looks like a string adapter but with images nevertheless
     */
    final class ChoiceAdapter extends ArrayAdapter<String> {
        /**
         * The labels for each cell
         */
        String[] labels;

        /**
         * Creates a choice adapter
         * @param context The context to use (probably the real activity)
         * @param cellLayout The cell layout (ignored)
         * @param labels The labels for each cell
         */
        public ChoiceAdapter(Context context, int cellLayout, String[] labels) {
            // getView below inflates its own cell and never calls super.getView, so the 0 resource
            // given here, like the cellLayout parameter, is not used to draw rows.
            super(context, 0, labels);
            this.labels = labels;
        }

        @Override
        public final int getCount() {
            // The row count is the length of the labels array, the same array handed to super.
            return labels.length;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh row and ignores convertView, so no reused row carries a
            // previous position's icon or bold typeface.
            View rowView = inflater.inflate(R.layout.choose_action_dialog_cell, null);
            TextView choiceName = rowView.findViewById(R.id.tvChooseDialog);
            choiceName.setText(labels[position]);
            // Icons go by position: 0 is a bold download entry, 1 and 3 get the share icon, 2 and
            // 4 the copy icon, and any position past 4 keeps plain text with no icon. Each icon
            // sits at the start of the text with 6 pixels of padding.
            switch (position) {
                case 0:
                    choiceName.setTypeface(null, Typeface.BOLD);
                    Drawable playDrawable = getResources().getDrawable(
                            R.drawable.ic_action_file_file_download);
                    // SRC_ATOP keeps the icon's shape while painting its visible pixels in the
                    // accent color.
                    playDrawable.setColorFilter(ThemeUtils.getAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
                    choiceName.setCompoundDrawablesWithIntrinsicBounds(playDrawable, null, null, null);
                    choiceName.setCompoundDrawablePadding(6);
                    break;
                case 1:
                    Drawable shareDrawable = getResources().getDrawable(R.drawable.ic_action_social_share);
                    shareDrawable.setColorFilter(ThemeUtils.getAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
                    choiceName.setCompoundDrawablesWithIntrinsicBounds(shareDrawable, null, null, null);
                    choiceName.setCompoundDrawablePadding(6);
                    break;
                case 2:
                    Drawable copyDrawable = getResources().getDrawable(R.drawable.ic_action_content_content_copy);
                    copyDrawable.setColorFilter(ThemeUtils.getAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
                    choiceName.setCompoundDrawablesWithIntrinsicBounds(copyDrawable, null, null, null);
                    choiceName.setCompoundDrawablePadding(6);
                    break;
                case 3:
                    Drawable shareDrawable2 = getResources().getDrawable(R.drawable.ic_action_social_share);
                    shareDrawable2.setColorFilter(ThemeUtils.getAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
                    choiceName.setCompoundDrawablesWithIntrinsicBounds(shareDrawable2, null, null, null);
                    choiceName.setCompoundDrawablePadding(6);
                    break;
                case 4:
                    Drawable copyDrawable2 = getResources().getDrawable(R.drawable.ic_action_content_content_copy);
                    copyDrawable2.setColorFilter(ThemeUtils.getAccentColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
                    choiceName.setCompoundDrawablesWithIntrinsicBounds(copyDrawable2, null, null, null);
                    choiceName.setCompoundDrawablePadding(6);
                    break;
            }

            return rowView;
        }
    }
}
