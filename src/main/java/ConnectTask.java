/**
 * Loads the connector's resources on a new thread, then passes the connector to the listener.
 */
public final class ConnectTask implements Runnable
{
  private PetAnimation connector;
  private PetCanvas listener;

  public ConnectTask(final PetAnimation connector, final PetCanvas listener) {
    this.connector = null;
    this.listener = null;
    this.connector = connector;
    this.listener = listener;
  }

  public final void start() {
    (new Thread(this)).start();
  }

  public final void run() {
    // If loadResources throws, finishAnimation is never called and the error is swallowed.
    try {
      this.connector.loadResources();
      this.listener.finishAnimation(this.connector);
    }
    catch (Exception ex) {}
  }
}
