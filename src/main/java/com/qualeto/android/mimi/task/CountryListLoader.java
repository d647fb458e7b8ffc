/*
 * Loads the bundled country list from a raw JSON resource and keeps its hot and full lists. It
 * then sorts the full list and builds a section index over it. call runs loadCountries, and
 * onResult hands the sorted full list to the onCountriesLoaded hook. The getters return null until
 * a load has completed.
 */
package com.qualeto.android.mimi.task;

import android.content.Context;
import android.util.SparseArray;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.authenticator.Country;
import com.qualeto.android.mimi.network.domain.CountriesResp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class CountryListLoader extends BackgroundTask{
	private List<Country> hotCountries;
	private List<Country> allCountries;
	private SparseArray<String> sectionIndex;
	
	protected CountryListLoader(Context context){
		super(context);
	}
	
	@Override
	public Object call() throws Exception {
		return loadCountries();
	}

	@Override
	protected void onResult(Object result) {
		onCountriesLoaded((List<Country>) result);
	}
	
	public List<Country> loadCountries() throws IOException {
		InputStream in = null;
		try{
			in = getContext().getResources().openRawResource(R.raw.countries);
			CountriesResp countriesResp = AppModels.getInstance().getJsonMapper()
					.fromJson(org.apache.commons.io.IOUtils.toString(in), CountriesResp.class);
			hotCountries = countriesResp.getHotCountries();
			allCountries = countriesResp.getAllCountries();
		}finally{
			org.apache.commons.io.IOUtils.closeQuietly(in);
		}
		
		// Key -1 maps to "#"; every other key is the position where a new first letter begins in
		// the sorted list.
		sectionIndex = new SparseArray<String>();
		sectionIndex.put(-1, "#");
		
		// Sorts the parsed list in place, so getAllCountries also returns it sorted.
		Collections.sort(allCountries);
		String previousSection = null;
		String section;
		int count = allCountries.size();
		for (int i = 0; i < count; ++i) {
			Country country = allCountries.get(i);
			// Identifiers must be non-empty. For example, if the sorted identifiers are Albania,
			// Algeria, Brazil, the index gains 0 to A and 2 to B.
			section = country.getIdentifier().substring(0, 1).toUpperCase();
			if (!org.apache.commons.lang.StringUtils.equals(previousSection, section)) {
				previousSection = section;
				sectionIndex.put(i, section);
			}
		}
		return allCountries;
	}

	protected void onCountriesLoaded(List<Country> countryList){
		
	}

	public List<Country> getHotCountries() {
		return hotCountries;
	}

	public List<Country> getAllCountries() {
		return allCountries;
	}

	public SparseArray<String> getSectionIndex() {
		return sectionIndex;
	}
}
