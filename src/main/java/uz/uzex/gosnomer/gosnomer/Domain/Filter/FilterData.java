/*
 * Holds the region list and a flat district list, and filters districts by region id on request;
 * both lists start empty, and the setters replace them with the caller's own lists.
 */
package uz.uzex.gosnomer.gosnomer.Domain.Filter;

import java.util.ArrayList;
import java.util.List;

public class FilterData {
    private List<Region> regions;
    private List<District> districts;

    public FilterData() {
        List<Category> categories = new ArrayList<>();
        regions = new ArrayList<>();
        districts = new ArrayList<>();
        List<CategoryItem> items = new ArrayList<>();
    }

    public List<Region> getRegions() {
        return regions;
    }

    /**
     * Builds a new list of the districts whose regionId matches, in stored order; returns an empty
     * list when none match.
     */
    public List<District> getDistrictsByRegion(int regionId) {
        List<District> districts = new ArrayList<>();

        for (District district : this.districts) {
            if (district.getRegionId() == regionId) {
                districts.add(district);
            }
        }

        return districts;
    }

    public void setDistricts(List<District> districts) {
        this.districts = districts;
    }


    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }


}
