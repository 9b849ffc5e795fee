/*
 * A named group of CategoryItem entries; equals and hashCode use only the id, and toString returns
 * the name for display.
 */
package uz.uzex.gosnomer.gosnomer.Domain.Filter;

import java.util.ArrayList;
import java.util.List;

public class Category {
  private String name;

  public List<CategoryItem> getItems() {
    return items;
  }

  /**
   * Starts as an empty list; getItems returns this list itself.
   */
  private List<CategoryItem> items = new ArrayList<>();

  private int id;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Category category = (Category) o;
    return id == category.id;
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public String toString(){
    return name;
  }

}
