import javax.microedition.lcdui.*;
public final class RescueLevel extends Canvas {
  public RescueLevel(RescueGameCanvas c, MobilePet m, GameContext r, int w, int h) {}
  public void loadResources() {} public void purgeResources() {} public void prepare(int r) {} public void start(int r) {} public void resume() {}
  protected void paint(Graphics g) {}
}
