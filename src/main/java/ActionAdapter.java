/*
 * Abstract ActionListener base; subclasses must implement actionPerformed to handle events.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

abstract class ActionAdapter implements ActionListener {

  public ActionAdapter() {
  }

  abstract public void actionPerformed(ActionEvent e);

}
