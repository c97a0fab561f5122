/*
 * Shows one query's results as swipeable tabs, one per provider in registry order. Each tab is a
 * SearchResultsFragment built for that provider id and the query passed in the intent extra. The
 * provider list is read from the shared registry, so the tab count and titles follow whatever it
 * holds when the screen is created.
 */
package pr.adcda.bilbaora.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.ArrayList;

import net.search.engine2.R;

import pr.adcda.bilbaora.models.ProviderInfo;
import pr.adcda.bilbaora.providers.ProviderRegistry;
import pr.adcda.bilbaora.results.SearchResultsFragment;

/**
 * The results of one query: a tab per provider, each page a SearchResultsFragment.
 */
public final class SearchResultsActivity2 extends AppCompatActivity {
    public TabLayout tabLayout;
    /**
     * The toast a results page shows when a saved sort or category is not available.
     */
    public Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        // MainActivity sets this after a successful search, and it also becomes the screen title.
        final String query = getIntent().getStringExtra("query");
        setTitle(query);
        final ArrayList<ProviderInfo> providers = ProviderRegistry.getInstance(this).getProviders();
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // position indexes the providers list directly, so the list's order must stay
                // fixed while the pager lives.
                return SearchResultsFragment.newInstance(providers.get(position).id, query);
            }

            @Override
            public int getCount() {
                return providers.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return providers.get(position).name;
            }
        });
        tabLayout = findViewById(R.id.tabLayout);
        // Tab labels come from getPageTitle, which returns the provider names.
        tabLayout.setupWithViewPager(viewPager);
    }
}
