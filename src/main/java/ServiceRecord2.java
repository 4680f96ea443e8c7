/**
 * A peer's name, address and id with two flags, plus per-player stats that start at zero until
 * setStats is called.
 */
public final class ServiceRecord2
{
  public String name;
  public String address;
  public int id;
  public boolean connected;
  public boolean discoverable;
  public int score;
  public int kills;
  public int deaths;
  public int health;
  public int ammo;

  public ServiceRecord2(final String name, final String address, final int id, final boolean connected, final boolean discoverable) {
    this.connected = false;
    this.discoverable = false;
    this.score = 0;
    this.kills = 0;
    this.deaths = 0;
    this.health = 0;
    this.ammo = 0;
    this.name = name;
    this.address = address;
    this.id = id;
    this.connected = connected;
    this.discoverable = discoverable;
  }
  
  /**
   * The parameter order starts with health, which is not the field order.
   */
  public final void setStats(final int health, final int score, final int kills, final int deaths, final int ammo) {
    this.score = score;
    this.kills = kills;
    this.deaths = deaths;
    this.health = health;
    this.ammo = ammo;
  }
}
