/*
 * Checks the title screen: its four buttons, Credits as an Info page that Weiter leaves for the
 * same title object, and quitting by button or by Escape, which the Game in Player records as a
 * null state.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Jobs 1-3: start, quit and credits. */
class ProgramTest extends SketchTest {

  @Test
  void startOpensTheTitleScreen() throws Exception {
    p = Player.start(dir);
    assertInstanceOf(gameoflogic.Title.class, p.state());
    for (String label : new String[] { "Start", "Einstellungen", "Credits", "Beenden" })
      p.button(label);
  }

  @Test
  void creditsShowAPageAndNextReturnsToTheTitle() throws Exception {
    p = Player.start(dir);
    gameoflogic.State title = p.state();
    p.click("Credits");
    assertInstanceOf(gameoflogic.Info.class, p.state());
    p.click("Weiter");
    assertSame(title, p.state());
  }

  @Test
  void theQuitButtonAndEscapeQuitFromTheTitle() throws Exception {
    p = Player.start(dir);
    p.click("Beenden");
    assertTrue(p.g.quitHanded);
    p.g.quitHanded = false;
    // Key code 27 is Escape.
    p.type((char) 27);
    assertTrue(p.g.quitHanded);
    // Processing's own quitting on Escape is turned off; the title does it.
    assertFalse(p.g.exitCalled);
  }
}
