/*
 * A named child entry of a Category; toString returns its name.
 */
package uz.uzex.gosnomer.gosnomer.Domain.Filter;

public class CategoryItem {
  private String name;

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
