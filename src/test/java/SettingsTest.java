/*
 * Checks that marks picked on the settings screen change how formulas are written, survive a
 * restart, are kept on cancel, and can add a problem to a planet.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 4: the settings screen. */
class SettingsTest extends SketchTest {

  /**
   * Formats a prefix formula inside p.call with the current marks, so "&p0p1" reads "A∧B" by
   * default.
   */
  String written(String formula) throws Exception {
    return p.call(() -> p.g.formatFormula(new gameoflogic.Formula(formula)));
  }

  boolean hasProblem(gameoflogic.ProblemSet set, String id) {
    return set.problems.values().stream().anyMatch(q -> q.id.equals(id));
  }

  @Test
  void aSavedMarkChangesHowFormulasAreWrittenAndStaysAfterARestart() throws Exception {
    p = Player.start(dir);
    assertEquals("A\u2227B", written("&p0p1"));
    gameoflogic.State title = p.state();
    p.click("Einstellungen");
    p.click("&");
    p.click("pqrst");
    p.click("Speichern");
    // Saving returns to the screen that was shown before the settings opened.
    assertSame(title, p.state());
    assertEquals("p&q", written("&p0p1"));
    p.stop();

    // A new start in the same folder reads the saved marks back.
    p = Player.start(dir);
    assertEquals("p&q", written("&p0p1"));
  }

  @Test
  void abortKeepsTheSavedMarks() throws Exception {
    p = Player.start(dir);
    p.click("Einstellungen");
    p.click("\u22a4/\u22a5");
    p.click("Abbrechen");
    // Cancelling discarded the picked mark, so true is still written w.
    assertEquals("w", p.g.config.get(gameoflogic.opTrue));
    p.click("Einstellungen");
    assertTrue(p.button("w/f").mark);
    assertFalse(p.button("\u22a4/\u22a5").mark);
  }

  @Test
  void enablingXorAddsItsInterpretationProblem() throws Exception {
    p = Player.start(dir, "lang_propositional_syntax");
    p.hub();
    assertFalse(hasProblem(p.planet(1), "sem_propositional_interpretation_xor"));
    p.stop();

    // A fresh subfolder, so this start sees no config stored by the first one.
    p = Player.start(Files.createDirectory(dir.resolve("xor")), "lang_propositional_syntax");
    p.click("Einstellungen");
    p.click(17.25f, 11);
    p.click("Speichern");
    p.hub();
    assertTrue(hasProblem(p.planet(1), "sem_propositional_interpretation_xor"));
  }
}
