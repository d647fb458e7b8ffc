/*
 * Lets the user pick a country from a pinned-header list and returns it to the caller as the
 * country extra with RESULT_OK. onCreate wires the list, a quick-selection index bar and a layout
 * listener, then starts a CountryListLoader. The loader's success callback fills the hot
 * countries, the full searchable list and a section indexer, and hands them to the list adapter
 * and the bar. A search action, usable once the countries have loaded, inflates a second list from
 * a ViewStub on first use and filters it by name prefix as the query changes. A tap in either list
 * ends the activity with that country; a load failure shows a toast and finishes with no result.
 */
package com.qualeto.android.mimi.ui.activities.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.task.CountryListLoader;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.entities.authenticator.Country;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.apdaters.onboarding.RegionPinnedListAdapter;
import com.qualeto.android.mimi.ui.apdaters.onboarding.RegionListAdapter;
import com.qualeto.android.mimi.ui.widgets.MimiSearchView;
import com.qualeto.android.mimi.ui.widgets.QuickSelectionBar;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;

import java.util.ArrayList;
import java.util.List;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class RegionSelectionActivity extends BaseMimiActivity {
	
	private CountryListLoader regionLoader ;
	private PinnedHeaderListView regionList;
	private QuickSelectionBar quickSelectionBar;
	private List<Country> hotCountries;
	private List<Country> searchableCountries;
	/**
	 * Its keys, read by index in onItemSelected, are used as item counts into the list; the same
	 * array feeds the adapter and the quick-selection bar.
	 */
	private SparseArray<String> indexer ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_selection);
        initViews();
		quickSelectionBar.setOnItemSelectedListener(new QuickSelectionBar.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Position 0 goes straight to the top of the list.
                if(position == 0){
                    regionList.setSelection(0);
                }else {
                    // offset past the leading country block and one header row per section
                    int count =  indexer.keyAt(position);
                    // Worked example: with five hot countries, bar position 3 and a key of 40 at
                    // index 3, the list scrolls to 40 + 5 + 3 = 48.
                    regionList.setSelection(count + hotCountries.size()+position);
                }

            }
        });
		regionList.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int section, int position, long id) {
				Intent intent= new Intent();
				// The country comes from the row's tag under R.id.country_tag, so the adapter must
				// set that tag on each row; section header taps go to onSectionClick, which does
				// nothing.
				intent.putExtra("country", (Country) view.getTag(R.id.country_tag));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		regionList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			// hide the quick selection bar while the list shrinks (e.g. keyboard shown)
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// An unchanged bottom edge leaves the bar's visibility as it is.
				if (bottom > oldBottom) {
					AppUtils.setVisibilityIfChanged(quickSelectionBar, View.VISIBLE);
				} else if (bottom < oldBottom) {
					AppUtils.setVisibilityIfChanged(quickSelectionBar, View.INVISIBLE);	
				} 
			}
		});
        // The loader fills hotCountries, searchableCountries and indexer; until it succeeds all
        // three are null.
        getRegionLoader().execute();
	}
	
	private void initViews() {
        regionList = (PinnedHeaderListView) findViewById(R.id.region_list);
        quickSelectionBar = (QuickSelectionBar) findViewById(R.id.quick_selection_bar);
    }
	
	private void initSearchList(){
		// The stub can be inflated only once, since inflating removes it from the layout;
		// onItemSelected therefore calls this only while searchResultList is still null.
		searchResultList = (ListView) ((ViewStub)findViewById(R.id.stub)).inflate();
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent= new Intent();
				// Same result as a tap in the pinned list, so the caller gets one kind of answer
				// from either list.
				intent.putExtra("country", (Country) view.getTag(R.id.country_tag));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		searchAdapter = new RegionListAdapter(this);
		searchResultList.setAdapter(searchAdapter);
	}
	
	public CountryListLoader getRegionLoader() {
		if (regionLoader == null) {
			regionLoader = new CountryListLoader(this) {
				@Override
				protected void onCountriesLoaded(java.util.List<Country> countries) {
					// The fields are read from the loader's getters; the countries argument itself
					// is not used.
					hotCountries = getHotCountries();
					searchableCountries = getAllCountries();
					indexer = getSectionIndex();
					regionList.setAdapter(
							new RegionPinnedListAdapter(
									RegionSelectionActivity.this,
									hotCountries,
									searchableCountries,
									indexer));
					quickSelectionBar.setIndexer(indexer);
				}
				
				@Override
				protected void onFailure(Exception e) {
					// Finishing without setResult ends the activity with RESULT_CANCELED, so the
					// caller gets no country.
					ToastHelper.showResText(RegionSelectionActivity.this, R.string.toast_read_countries_data_error, Toast.LENGTH_SHORT);
					finish();
				}
			};
		}
		return regionLoader;
	}

    private RegionListAdapter searchAdapter;
    private ListView searchResultList;
    private MimiSearchView.SearchListener searchListener = new MimiSearchView.SearchListener() {

        @Override
        public void onSearch(String query) {
        }

        @Override
        public void onQueryChanged(String query) {
            // Before the countries load, or before the search list is inflated, queries are
            // ignored.
            if (searchableCountries == null || searchAdapter == null) {
                return;
            }
            List<Country> searchResult = new ArrayList<Country>();
            for (Country item : searchableCountries) {
                // The prefix match is case-sensitive; an empty query matches every country, so
                // clearing the box lists them all again.
                if (item.getName().startsWith(query)) {
                    searchResult.add(item);
                }
            }
            searchAdapter.setCountries(searchResult);
        }

        @Override
        public void onHide() {
            // Hiding only makes the list invisible; it stays inflated for the next search.
            AppUtils.setVisibilityIfChanged(searchResultList, View.INVISIBLE);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setSearchAction(getString(R.string.search_region), searchListener);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(ActionMenuItem item) {
        if ("menuSearch".equals(item.getKey())) {
            // Searching is ignored until the loader has succeeded, since the full list is needed
            // to fill the adapter.
            if (searchableCountries != null) {
                if (searchResultList == null) {
                    initSearchList();
                }
                AppUtils.setVisibilityIfChanged(searchResultList, View.VISIBLE);
                // Each time search opens, the adapter is reset to the full list rather than the
                // last filtered result.
                searchAdapter.setCountries(searchableCountries);
            }
        }
    }

    @Override
	protected void onDestroy() {
		if(regionLoader != null) {
			// The loader is created in onCreate; cancelling it here ties its work to this
			// activity's lifetime.
			regionLoader.cancel();
		}
		super.onDestroy();
	};

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, RegionSelectionActivity.class);
        // The picked country comes back to the caller's onActivityResult under request code 6 as
        // the country extra.
        activity.startActivityForResult(intent, 6);
    }

	
}
