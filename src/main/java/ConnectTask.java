/**
 * Loads the animation's resources on a new thread, then passes the animation to the canvas.
 */
public final class ConnectTask implements Runnable
{
  private PetAnimation animation;
  private PetCanvas canvas;

  public ConnectTask(final PetAnimation animation, final PetCanvas canvas) {
    this.animation = animation;
    this.canvas = canvas;
  }

  public final void start() {
    (new Thread(this)).start();
  }

  public final void run() {
    // If loadResources throws, finishAnimation is never called and the error is swallowed.
    try {
      this.animation.loadResources();
      this.canvas.finishAnimation(this.animation);
    }
    catch (Exception ex) {}
  }
}
