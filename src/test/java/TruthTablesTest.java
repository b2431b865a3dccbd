/*
 * Fills truth tables with typed w and f keys and checks how answers are judged. A correct table
 * solves the problem. A wrong value is refused at once at difficulty 0 but only reported by Fertig
 * at difficulty 3. The logical status is accepted only when right.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Jobs 20 and 21: truth tables and the logical status by truth table. */
class TruthTablesTest extends SketchTest {

  /**
   * Sends each character of keys in order as a separate key press.
   */
  void type(String keys) throws Exception {
    for (char c : keys.toCharArray())
      p.type(c);
  }

  @Test
  void aTableFilledWithTheRightValuesIsSolvedThroughDone() throws Exception {
    p = Player.start(dir, "sem_truth_table");
    p.hub();
    gameoflogic.ProblemSet set = p.planet(1);
    gameoflogic.TruthTableTest t = (gameoflogic.TruthTableTest) p.run("sem_truth_table_and");
    assertEquals(4, t.t.numLines);
    // Four values for four lines, with only the first one true.
    type("wfff");
    p.click("Fertig");
    assertEquals("Alles richtig", messageTitle());
    assertTrue(p.g.config.isSolved("sem_truth_table_and"));
    p.click("zum Men\u00fc");
    assertSame(set, p.state());
  }

  @Test
  void aWrongValueIsRefusedAtALowDifficultyAndReportedByDoneAtAHighOne() throws Exception {
    p = Player.start(dir);
    gameoflogic.TruthTableTest low = p.show(() -> p.g.new TruthTableTest(p.state(), new gameoflogic.Formula(">p0p1"), 0, "", ""));
    type("f");
    assertEquals('-', low.status[0]);
    assertEquals(0, low.curline);
    type("w");
    assertEquals('w', low.status[0]);
    assertEquals(1, low.curline);

    gameoflogic.TruthTableTest high = p.show(() -> p.g.new TruthTableTest(p.state(), new gameoflogic.Formula(">p0p1"), 3, "", ""));
    type("ffww");
    assertArrayEquals("ffww".toCharArray(), high.status);
    p.click("Fertig");
    assertEquals("Nicht ganz richtig", messageTitle());
    // The report counts one wrong line.
    assertTrue(((gameoflogic.Message) p.state()).info.contains(" 1 "));
    p.click("Korrektur");
    assertSame(high, p.state());
    // Korrektur resets only the wrong first line to '-' and keeps the rest.
    assertArrayEquals("-fww".toCharArray(), high.status);
  }

  @Test
  void theLogicalStatusIsAcceptedOnlyWhenItIsRight() throws Exception {
    p = Player.start(dir, "log_prop_truth_table0");
    p.hub();
    p.planet(2);
    gameoflogic.State t = p.run("log_prop_truth_table1");
    // The column holds both w and f, so only kontingent is right.
    type("wwwf");
    for (String wrong : new String[] { "tautologisch", "kontradiktorisch" }) {
      p.click(wrong);
      p.click("Fertig");
      assertEquals("Nicht ganz richtig", messageTitle());
      p.click("zur Aufgabe");
      assertSame(t, p.state());
    }
    p.click("kontingent");
    p.click("Fertig");
    assertEquals("Alles richtig", messageTitle());
    assertTrue(p.g.config.isSolved("log_prop_truth_table1"));
  }
}
