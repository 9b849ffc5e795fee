/*
 * A district with an id, the id of the region it belongs to, and a display name; toString returns
 * the name so list widgets show it.
 */
package uz.uzex.gosnomer.gosnomer.Domain.Filter;

public class District {


  private int id;
  private int regionId;
  private String name;

  public int getId() {
    return id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setId(int id) {

    this.id = id;
  }

  public int getRegionId() {
    return regionId;
  }

  public void setRegionId(int regionId) {
    this.regionId = regionId;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
