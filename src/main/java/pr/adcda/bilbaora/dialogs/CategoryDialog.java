/*
 * Lets the user pick one category for a provider's results and optionally keep it for all
 * providers. newInstance packs the offered category ids, the preselected row and the provider id
 * into arguments. onCreateDialog maps the ids to labels and shows a single-choice list under a
 * checkbox. On Apply it writes the shared preference, updates the provider's session in the
 * registry and reports the chosen row to the target fragment. selectedIndex survives recreation
 * through onSaveInstanceState and onCreate.
 */
package pr.adcda.bilbaora.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import net.search.engine2.R;
import pr.adcda.bilbaora.providers.ProviderRegistry;
import pr.adcda.bilbaora.utils.ThemeUtils;

/**
 * A checkbox simple dialog displayer that asks the user for a category, the twin of
 * SortDialogFragment.
 */
public final class CategoryDialog extends DialogFragment {
    /**
     * The row selected by user. This is saved in saveInstanceState to resume state.
     */
    int selectedIndex;

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Stores the row the user last tapped, which onCreateDialog prefers over the argument
        // after recreation.
        bundle.putInt("sel_index_in_list", selectedIndex);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The key is absent on a fresh start, which leaves selectedIndex at 0 until onCreateDialog
        // sets it from the arguments.
        if (bundle != null && bundle.containsKey("sel_index_in_list")) {
            selectedIndex = bundle.getInt("sel_index_in_list");
        }
    }

    /**
     * Create new instance of this fragment.
     * @param categories Array of available category IDs among all IDs (will be translated).
     * @param selectedIdx Category index to be selected by default (if saved).
     * @param providerId Provider ID of provider we're filtering.
     * @return The new instance.
     */
    public static CategoryDialog newInstance(int[] categories, int selectedIdx, int providerId) {
        CategoryDialog dialog = new CategoryDialog();
        Bundle args = new Bundle();
        args.putIntArray("categories", categories);
        args.putInt("selectedIndex", selectedIdx);
        args.putInt("providerIdOfFragment", providerId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Category ID n is shown as categoriesAll[n].
        final String[] categoriesAll = {
                this.getString(R.string.category_all),
                this.getString(R.string.category_audio),
                this.getString(R.string.category_video),
                this.getString(R.string.category_ebooks),
                this.getString(R.string.category_images),
                this.getString(R.string.category_mobile),
                this.getString(R.string.category_games),
                this.getString(R.string.category_applications)
        };
        // Each offered id must be between 0 and 7 to index the label table; ids [0, 2] give rows
        // labelled by category_all and category_video.
        final int[] categoryIds = getArguments().getIntArray("categories");
        final String[] categoryNames = new String[categoryIds.length];
        for (int i = 0; i < categoryNames.length; i++)
            categoryNames[i] = categoriesAll[categoryIds[i]];

        // After recreation the saved row wins; otherwise the argument is used, with a default of
        // 0. The value is a row index into categoryIds, not a category id.
        int selIdx = savedInstanceState != null ? selectedIndex : getArguments().getInt("selectedIndex", 0);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity()));
        View checkboxView =
                getActivity().getLayoutInflater().inflate(R.layout.simple_dialog_with_checkbox, null);
        final CheckBox useSame = checkboxView.findViewById(R.id.checkbox);
        // Tints the checkbox, and below each row's check mark, with the theme's accent color.
        CompoundButtonCompat.setButtonTintList(useSame, ColorStateList.valueOf(ThemeUtils.getAccentColor(this.getActivity())));

        useSame.setVisibility(View.VISIBLE);
        // -1 means no shared category is stored.
        useSame.setChecked(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("cat_all", -1) >= 0);
        useSame.setText(R.string.use_selected_category_for_all_if_possible);
        ListView listDialog = checkboxView.findViewById(R.id.list_dialog);
        // The adapter is subclassed only to tint each row's check mark as it is drawn; the text
        // and layout come from the stock single-choice row.
        listDialog.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, categoryNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                CheckedTextView textView = view.findViewById(android.R.id.text1);
                textView.setCheckMarkTintList(ColorStateList.valueOf(ThemeUtils.getAccentColor(CategoryDialog.this.getActivity())));
                return view;
            }
        });
        listDialog.setItemsCanFocus(true);
        listDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Also copied into selectedIndex, so pressing Apply without a tap uses the preselected
        // row.
        listDialog.setItemChecked(selIdx, true);
        selectedIndex = selIdx;
        listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // position is the row, which Apply later maps to an id through categoryIds.
                selectedIndex = position;
            }
        });

        final ProviderRegistry registry = ProviderRegistry.getInstance(getContext());
        // The provider must be in the registry's list, since its name is read here for the title.
        builder.setTitle("(" + registry.getProvider(getArguments().getInt("providerIdOfFragment")).name + ") "
                        + this.getContext().getString(R.string.category))
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        // Maps the row to an id: with categoryIds [0, 2, 5] and row 2 selected,
                        // categoryId is 5.
                        final int categoryId = categoryIds[selectedIndex];
                        // When checked, the id is stored for reuse by every provider; when
                        // unchecked, -1 is stored, which turns the checkbox off next time. commit
                        // writes synchronously before the session and target are updated.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                .putInt("cat_all", useSame.isChecked() ? categoryId : -1).commit();

                        // Passing -1 for sort leaves the session's sort id unchanged.
                        registry.setCategoryAndSort(getArguments().getInt("providerIdOfFragment"), categoryId, -1);

                        Intent returningIntent = new Intent();
                        returningIntent.putExtra("catIdx", selectedIndex);
                        // Delivers the row, not the id, under catIdx with result code 10, so the
                        // caller must have set a target fragment.
                        CategoryDialog.this.getTargetFragment().onActivityResult(getTargetRequestCode(), 10, returningIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setView(checkboxView);
        return builder.create();
    }
}
