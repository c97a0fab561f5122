/*
 * Asks the user to pick one sort criterion for a provider from a single-choice list, with a
 * checkbox to keep that criterion for all. newInstance passes the allowed sort ids, a preselected
 * row and the provider id as arguments. onCreateDialog turns the ids into labels, and the tapped
 * row is kept in selectedIndex, which onSaveInstanceState and onCreate carry across recreation.
 * Apply logs the choice to Flurry, stores or clears the "sort_all" preference, sets the sort in
 * ProviderRegistry and returns the row to the target fragment through onActivityResult. Cancel
 * does nothing.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import net.search.engine2.R;
import pr.adcda.bilbaora.providers.ProviderRegistry;
import pr.adcda.bilbaora.utils.ThemeUtils;

/**
 * A checkbox simple dialog displayer that asks the user for a sort criteria.
 */
public final class SortDialogFragment extends DialogFragment {
    /**
     * The criteria selected by user. This is saved in saveInstanceState to resume state.
     */
    int selectedIndex;

    /**
     * Save variable in bundle before being saved.
     * @param bundle Interesting stuff is going to go in there.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // The current row position, not the sort id, is saved; onCreate reads it back under the
        // same key.
        bundle.putInt("sel_index_in_list", selectedIndex);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Retrieve variable in bundle if existing.
     * @param bundle Interesting stuff is going to go in there.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Only a bundle holding the key overwrites selectedIndex; a fresh creation leaves it at 0
        // until onCreateDialog sets it.
        if (bundle != null && bundle.containsKey("sel_index_in_list")) {
            selectedIndex = bundle.getInt("sel_index_in_list");
        }
    }

    /**
     * Create new instance of this fragment.
     * @param sorts Array of available sort IDs among all IDs (will be translated).
     * @param selectedIdx Sort criteria index to be selected by default (if saved).
     * @param providerId Provider ID of provider we're sorting.
     * @return The new instance.
     */
    public static SortDialogFragment newInstance(int[] sorts, int selectedIdx, int providerId) {
        // The three argument keys written here are the ones onCreateDialog reads. The caller must
        // also set a target fragment, since apply reports to it.
        SortDialogFragment dialog = new SortDialogFragment();
        Bundle args = new Bundle();
        args.putIntArray("sorts", sorts);
        args.putInt("selectedIndex", selectedIdx);
        args.putInt("providerIdOfFragment", providerId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order of this array defines the sort ids: an id is an index into it, so each value
        // in "sorts" must be from 0 to 10.
        final String[] sortsAll = {
                this.getString(R.string.sort_criteria_best),
                this.getString(R.string.sort_criteria_seeders),
                this.getString(R.string.sort_criteria_peers),
                this.getString(R.string.sort_criteria_speed),
                this.getString(R.string.sort_criteria_latest),
                this.getString(R.string.sort_criteria_oldest),
                this.getString(R.string.sort_criteria_sizeA),
                this.getString(R.string.sort_criteria_sizeD),
                this.getString(R.string.sort_criteria_rating),
                this.getString(R.string.leechers),
                this.getString(R.string.name)
        };
        final int[] sortIds = getArguments().getIntArray("sorts");
        final String[] sortNames = new String[sortIds.length];
        // Translates each passed id to its label; for example, sorts {1, 4} gives the rows seeders
        // then latest, and row 1 later maps back to id 4.
        for (int i = 0; i < sortNames.length; i++)
            sortNames[i] = sortsAll[sortIds[i]] +
                    "                                                                                                                                                                                             ";

        // This is a position in sorts, not a sort ID. It falls back to the first row when absent.
        // A recreated dialog keeps the row restored in onCreate.
        int selIdx = savedInstanceState != null ? selectedIndex : getArguments().getInt("selectedIndex", 0);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity()));
        View checkboxView =
                getActivity().getLayoutInflater().inflate(R.layout.simple_dialog_with_checkbox, null);
        final CheckBox useSame = checkboxView.findViewById(R.id.checkbox);
        CompoundButtonCompat.setButtonTintList(useSame, ColorStateList.valueOf(ThemeUtils.getAccentColor(this.getActivity())));

        useSame.setVisibility(View.VISIBLE);
        // The checkbox starts checked only when a sort_all id of 0 or more is stored; a missing
        // key or -1 leaves it unchecked.
        int savedSortId = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("sort_all", -1);
        if (savedSortId >= 0) {
            useSame.setChecked(true);
        } else {
            useSame.setChecked(false);
        }
        useSame.setText(R.string.use_selected_order_for_all_if_possible);
        ListView listDialog = checkboxView.findViewById(R.id.list_dialog);
        listDialog.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, sortNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                CheckedTextView textView = view.findViewById(android.R.id.text1);
                // Check marks are tinted with the accent color: directly from Lollipop on, by
                // wrapping and tinting the drawable from Jelly Bean up to Lollipop, and not at all
                // below Jelly Bean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    textView.setCheckMarkTintList(ColorStateList.valueOf(ThemeUtils.getAccentColor(SortDialogFragment.this.getActivity())));
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Drawable drawable = DrawableCompat.wrap(textView.getCheckMarkDrawable());
                    DrawableCompat.setTint(drawable, ThemeUtils.getAccentColor(SortDialogFragment.this.getActivity()));
                    textView.setCheckMarkDrawable(drawable);
                }

                return view;
            }
        });
        listDialog.setItemsCanFocus(true);
        listDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The checked row and selectedIndex both start from selIdx, so pressing apply without
        // tapping a row uses the preselected (or restored) sort.
        listDialog.setItemChecked(selIdx, true);
        selectedIndex = selIdx;
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Tapping a row only records its position; nothing is stored until apply is
                // pressed, and cancel discards it.
                selectedIndex = position;
            }
        });

        final ProviderRegistry registry = ProviderRegistry.getInstance(getContext());
        // The title puts the provider name in parentheses before the label, looked up from the id
        // passed to newInstance.
        builder.setTitle("(" + registry.getProvider(getArguments().getInt("providerIdOfFragment")).name + ") "
                        + this.getContext().getString(R.string.sort_by))
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        // selectedIndex is a row position, so it is mapped back through sortIds to
                        // get the real sort id.
                        final int sortId = sortIds[selectedIndex];
                        final String sortIdLog = "" + sortId;
                        final String isConcSortOrCatLog = "" + useSame.isChecked();

                        // Log sort params in Flurry
                        try {
                            // Analytics logging sits in its own try, so a failure there is printed
                            // and the apply continues.
                            Map<String, String> sortParams = new HashMap<>();
                            sortParams.put("sort_id", sortIdLog);
                            sortParams.put("is_concurrent_sort_or_cat", isConcSortOrCatLog);
                            FlurryAgent.logEvent("SORT_CHANGE", sortParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // When checked, the chosen id is stored as sort_all for reuse; when
                        // unchecked, -1 is written, which the next dialog reads as unchecked.
                        // commit writes synchronously before the result is sent.
                        if (useSame.isChecked()) {
                            PreferenceManager.getDefaultSharedPreferences(getContext())
                                    .edit().putInt("sort_all", sortId).commit();
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(getContext())
                                    .edit().putInt("sort_all", -1).commit();
                        }

                        // The provider's sort is set to sortId, with -1 given as the category
                        // argument.
                        registry.setCategoryAndSort(getArguments().getInt("providerIdOfFragment"), -1, sortId);

                        Intent returningIntent = new Intent();
                        // The target receives the row position under "sortIdx", with its own
                        // request code and result code 10.
                        returningIntent.putExtra("sortIdx", selectedIndex);
                        SortDialogFragment.this.getTargetFragment().onActivityResult(getTargetRequestCode(), 10, returningIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setView(checkboxView);
        AlertDialog dialog = builder.create();


        return dialog;
    }
}
