/**
 * An item of the Logistics shop: its name, description and cost, whether it can be bought again
 * and used up, whether it can be armed, and the points it adds to each stat when used. The stats
 * start at zero until setStats is called.
 */
public final class ShopItem
{
  public String name;
  public String description;
  public int cost;
  public boolean multiple;
  public boolean usable;
  public int rank;
  public int strength;
  public int leadership;
  public int readiness;
  public int morale;

  public ShopItem(final String name, final String description, final int cost, final boolean multiple, final boolean usable) {
    this.name = name;
    this.description = description;
    this.cost = cost;
    this.multiple = multiple;
    this.usable = usable;
  }
  
  /**
   * The parameter order starts with readiness, which is not the field order.
   */
  public final void setStats(final int readiness, final int rank, final int strength, final int leadership, final int morale) {
    this.rank = rank;
    this.strength = strength;
    this.leadership = leadership;
    this.readiness = readiness;
    this.morale = morale;
  }
}
