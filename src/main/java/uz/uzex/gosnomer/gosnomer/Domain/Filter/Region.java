/*
 * A region with an id, a display name and its own district list; equals and hashCode use only the
 * id, so two Regions with the same id match in sets and maps whatever their names.
 */
package uz.uzex.gosnomer.gosnomer.Domain.Filter;

import java.util.ArrayList;
import java.util.List;

public class Region {


  private int id;
  private String name;

  public List<District> getDistricts() {
    return districts;
  }

  public void setDistricts(List<District> districts) {
    this.districts = districts;
  }

  /**
   * Starts as an empty list; setDistricts stores the given list itself.
   */
  private List<District> districts = new ArrayList<>();

  public void setName(String name) {
    this.name = name;
  }

  public void setId(int id) {

    this.id = id;
  }

  public int getId() {

    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Region region = (Region) o;
    return id == region.id;
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public String toString() {
    return name;
  }

}
