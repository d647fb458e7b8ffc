package com.qualeto.android.mimi.network.domain;

import com.qualeto.android.mimi.models.entities.authenticator.Country;

import java.util.List;

/**
 * Field names are snake_case, unlike the camelCase getters, so renaming a getter leaves the fields
 * as they are.
 */
public class CountriesResp {
    private List<Country> hot_countries;
    private List<Country> all_countries;

    public List<Country> getHotCountries() {
        return hot_countries;
    }

    public List<Country> getAllCountries() {
        return all_countries;
    }
}
