/*
 * Checks that a fixed translation task is solved by building its formula in the editor, and that
 * generating random translation problems leaves the shared connector table unchanged.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 16: translations of German sentences into formulas. */
class TranslationTest extends SketchTest {

  @Test
  void aFixedTranslationTaskIsSolvedInTheEditor() throws Exception {
    p = Player.start(dir, "sem_propositional_translation");
    p.hub();
    p.planet(1);
    // Running the problem returns its Syntax screen, and the first task's text ends with the
    // sentence to translate.
    gameoflogic.Syntax s = (gameoflogic.Syntax) p.run("sem_propositional_translation_sentences");
    assertTrue(s.tasks[0].task.endsWith("'Adam ist alt und Bettina lacht.'"));
    p.click("A");
    p.click("$&$");
    p.click("B");
    p.click("Fertig");
    assertTrue(s.p.checking);
    assertTrue(s.p.done[0]);
  }

  @Test
  void randomTranslationsLeaveTheConnectorsAsTheyWere() throws Exception {
    p = Player.start(dir, "sem_propositional_translation", "sem_predicate_translation");
    Map<gameoflogic.Operator, String> before = new HashMap<gameoflogic.Operator, String>();
    // deepToString snapshots each entry's nested arrays by value, so any in-place change shows up
    // in the later comparison.
    for (Map.Entry<gameoflogic.Operator, String[][]> e : gameoflogic.connectors.entrySet())
      before.put(e.getKey(), java.util.Arrays.deepToString(e.getValue()));
    p.call(() -> {
      // A fixed seed makes the generated problems the same on every run.
      p.g.randomSeed(1);
      for (boolean propositional : new boolean[] { true, false })
        for (int i = 0; i != 20; i++)
          p.g.new ProblemTranslationRandom(new String[0], "Z", new String[] { "" }, propositional).run(p.state());
      return null;
    });
    for (Map.Entry<gameoflogic.Operator, String[][]> e : gameoflogic.connectors.entrySet())
      assertEquals(before.get(e.getKey()), java.util.Arrays.deepToString(e.getValue()));
  }
}
