/*
 * Tests natural-deduction proofs driven by clicks. start builds a Proof directly through show,
 * adds each premise as an assertion and sets curline to -1. line(n) turns a line number into a
 * logical y, and apply selects a line, clicks a rule button and then clicks the lines the rule
 * takes next. assertLast checks the number of lines and the formula, rule label and formatted
 * dependencies of the last one. One test runs a proof from the hub instead.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 24: natural-deduction proofs. */
class ProofTest extends SketchTest {
  /**
   * Shared by the helpers below; set by start or by running a proof problem.
   */
  gameoflogic.Proof proof;

  /** A proof as ProblemProof starts it: the premises preloaded, nothing selected. */
  void start(boolean propositional, String target, String... premises) throws Exception {
    p = Player.start(dir);
    gameoflogic.Formula[] f = new gameoflogic.Formula[premises.length];
    for (int i = 0; i != f.length; i++)
      f[i] = new gameoflogic.Formula(premises[i]);
    proof = p.show(() -> {
      gameoflogic.Proof x = p.g.new Proof(p.state(), "", propositional, f, new gameoflogic.Formula(target), 0, "", "");
      for (gameoflogic.Formula premise : f)
        x.addAssertion(premise);
      x.setCurline(-1);
      return x;
    });
  }

  void line(int n) throws Exception {
    p.click(10, 2.5f + n - 1 - proof.offset);
  }

  /** A click beside the lines and buttons disarms the rule and clears the selection. */
  void clear() throws Exception {
    p.click(10, 16.5f);
  }

  /** Selects line n, then applies the rule, then clicks the lines that it takes next. */
  void apply(String rule, int n, int... then) throws Exception {
    line(n);
    p.click(rule);
    for (int m : then)
      line(m);
  }

  void assertLast(int size, String formula, String rule, String deps) {
    assertEquals(size, proof.lines.size());
    gameoflogic.Proof.Line l = proof.lines.get(size - 1);
    assertEquals(formula, l.f.toString());
    assertEquals(rule, l.rule);
    assertEquals(deps, l.formatDeps());
  }

  @Test
  void aProofExerciseIsSolvedByClicking() throws Exception {
    p = Player.start(dir, "proof_assert", "proof_propositional_intro", "lang_propositional_formula_bracket_operators");
    p.hub();
    p.planet(4);
    proof = (gameoflogic.Proof) p.run("proof_cond_elim");
    assertEquals(2, proof.lines.size());
    apply("$>$B", 1, 2);
    assertLast(3, "p1", "$>$B", "{1,2}");
    p.click("Fertig");
    assertEquals("Richtig", messageTitle());
    assertTrue(p.g.config.isSolved("proof_cond_elim"));
  }

  @Test
  void thePropositionalRulesAndTheirRefusals() throws Exception {
    start(true, "p0", "&p0p1", ">p0p1", "vp0p1", "-p1", "--p0", ">p0&p1-p1");
    apply("$&$B", 1);
    // Clicking B keeps the second conjunct, p1.
    p.click("B");
    assertLast(7, "p1", "$&$B", "{1}");
    apply("$&$B", 2); // no conjunction: the rule is not offered
    assertSame(proof, p.state());
    apply("$&$E", 2, 7);
    assertLast(8, "&>p0p1p1", "$&$E", "{1,2}");
    apply("$>$B", 2, 4); // line 4 is not the antecedent
    assertEquals(8, proof.lines.size());
    // A refused rule can stay armed with lines selected, so it is cleared before the next rule.
    clear();
    apply("$v$B", 3, 4);
    assertLast(9, "p0", "$v$B", "{3,4}");
    apply("$>$B", 2, 9);
    assertLast(10, "p1", "$>$B", "{2,3,4}");
    apply("$>$E", 9, 10);
    assertLast(11, ">p0p1", "$>$E", "{2,3,4}");
    apply("$-$B", 5);
    assertLast(12, "p0", "$-$B", "{5}");
    // -p1 has a single negation, so $-$B adds nothing.
    apply("$-$B", 4);
    assertEquals(12, proof.lines.size());
    apply("$-$E", 6);
    assertLast(13, "-p0", "$-$E", "{6}");
    apply("$-$E", 2);
    assertEquals(13, proof.lines.size());

    apply("$v$E", 12);
    assertInstanceOf(gameoflogic.Proof.MyFormulaEditor.class, p.state());
    p.click("Fertig"); // the formula itself is no disjunction with it
    assertInstanceOf(gameoflogic.Proof.MyFormulaEditor.class, p.state());
    p.click("$v$");
    p.click("C");
    p.click("Fertig");
    assertLast(14, "vp0p2", "$v$E", "{5}");

    p.click("A");
    p.click("D");
    p.click("Fertig");
    assertLast(15, "p3", "A", "{15}");

    // After the info button and zurück, clicking a rule shows that rule's Info page instead of
    // applying it.
    p.click("\u2139");
    p.click("zur\u00fcck");
    p.click("$&$B");
    assertEquals("Konjunktion beseitigen", ((gameoflogic.Info) p.state()).title);
  }

  @Test
  void thePredicateRulesAndTheirRefusals() throws Exception {
    start(false, "P0a0", "Ax0P0x0", "Ex0P0x0", "Ax0>P0x0R0a1a1", "Ax0>P0x0P1x0", "=a0a1");
    apply("$A$B", 1);
    p.click("a");
    assertLast(6, "P0a0", "$A$B(a/x)", "{1}");
    apply("$A$B", 2);
    assertSame(proof, p.state());
    apply("$A$E", 6);
    p.click("OK");
    assertLast(7, "Ax0P0x0", "$A$E(x/a)", "{1}");
    apply("$A$B", 3);
    p.click("a");
    apply("$A$B", 4);
    p.click("a");
    assertLast(9, ">P0a0P1a0", "$A$B(a/x)", "{4}");
    apply("$E$B", 2, 9); // the constant stands in the consequent
    assertEquals(9, proof.lines.size());
    clear();
    apply("$E$B", 2, 8);
    assertLast(10, "R0a1a1", "\u2203B", "{2,3}");
    // The two OK clicks confirm the choices that $E$E asks for, and the result is Ex0P0x0 on {1}.
    apply("$E$E", 6);
    p.click("OK");
    p.click("OK");
    assertLast(11, "Ex0P0x0", "$E$E", "{1}");
    apply("$=$B", 5, 6);
    p.click("OK");
    assertLast(12, "P0a1", "$=$B", "{1,5}");
    apply("$=$B", 5, 10); // no a in that line
    assertSame(proof, p.state());
    assertEquals(12, proof.lines.size());
    clear();
    // $=$E takes no line; the constant b gives =a1a1, which has no dependencies.
    p.click("$=$E");
    p.click("b");
    assertLast(13, "=a1a1", "$=$E", "{}");

    // a constant that stands in the line's own assumptions cannot be generalised
    p.click("A");
    p.click("$B0b0$");
    p.click("OK");
    p.click("Fertig");
    assertLast(14, "P0a0", "A", "{14}");
    apply("$A$E", 14);
    assertSame(proof, p.state());
    assertEquals(14, proof.lines.size());
  }

  @Test
  void doneRejectsATargetThatRestsOnAnAssumption() throws Exception {
    start(true, "p1", ">p0p1");
    p.click("A");
    p.click("A");
    p.click("Fertig");
    apply("$>$B", 1, 2);
    assertLast(3, "p1", "$>$B", "{1,2}");
    p.click("Fertig");
    assertEquals("Nicht richtig", messageTitle());
  }

  @Test
  void draggingDownShowsEarlierLines() throws Exception {
    // Fifteen premises do not fit, so the proof starts with offset 1, one line scrolled up.
    start(true, "p0", "p0", "p1", "p2", "p3", "p4", "p0", "p1", "p2", "p3", "p4", "p0", "p1", "p2", "p3", "p4");
    assertEquals(1, proof.offset);
    // Dragging down by 1.5 brings back the earlier line, so the offset is 0.
    p.drag(10, 5, 10, 6.5f);
    assertEquals(0, proof.offset);
  }

  @Test
  void undoRemovesTheLastLine() throws Exception {
    start(true, "p0", "&p0p1");
    apply("$&$B", 1);
    p.click("A");
    assertEquals(2, proof.lines.size());
    p.click("\u232b");
    assertEquals(1, proof.lines.size());
  }
}
