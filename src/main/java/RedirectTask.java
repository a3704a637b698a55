import java.util.TimerTask;

final class RedirectTask
  extends TimerTask
{
  private final SwipeHintCanvas owner;
  
  RedirectTask(SwipeHintCanvas owner)
  {
    this.owner = owner;
  }
  
  /**
   * Runs on the timer thread; it only switches screens when the hint is still the current one.
   */
  public final void run()
  {
    SwipeHintCanvas hint = this.owner;
    // return to the previous screen if the hint is still showing
    if (hint.card.display.getCurrent() == hint) {
      hint.card.display.setCurrent(hint.listener);
    }
  }
}
