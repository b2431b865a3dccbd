/*
 * Checks the rules the exercises rest on, mostly without clicks: writing prefix formulas back with
 * and without brackets, substitution, the truth table of each operator, quantifiers and identity
 * over a universe, Progress, and each tableau rule. One sketch is started in a temporary folder
 * for the whole class and stopped after the last test. Anything that touches the sketch runs on
 * its animation thread through p.call.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on: formulas, evaluation, progress and the tableau rules. */
class RulesTest {
  @TempDir
  static Path dir;
  /**
   * Static, so that one sketch serves every test in the class.
   */
  static Player p;

  @BeforeAll
  static void start() throws Exception {
    p = Player.start(dir);
  }

  @AfterAll
  static void stop() throws Exception {
    p.stop();
  }

  static gameoflogic.Formula f(String s) {
    return new gameoflogic.Formula(s);
  }

  @Test
  void formulasAreParsedAndWrittenWithAndWithoutBrackets() throws Exception {
    for (String s : new String[] { "Ax0>P0x0Ex1R0x0x1", "-=a0a1", "ix0P1x0", "<+p0p1^p2_p3p4" })
      assertEquals(s, f(s).toString());
    // In R2a1a4 value is the predicate's number 2, and get(1) is the second argument, a4.
    gameoflogic.Formula r = f("R2a1a4");
    assertEquals(2, r.value);
    assertEquals("a4", r.get(1).toString());
    // Each entry holds the minimal and the fully bracketed form: p0 to p2 are written A to C, a1
    // as b and P0 as F; && groups to the left, and & binds tighter than #.
    Map<String, String[]> written = new HashMap<String, String[]>();
    written.put("&vp0p1p2", new String[] { "(A\u2228B)\u2227C", "((A\u2228B)\u2227C)" });
    written.put("&&p0p1p2", new String[] { "A\u2227B\u2227C", "((A\u2227B)\u2227C)" });
    written.put(">p0>p1p2", new String[] { "A\u2192(B\u2192C)", "(A\u2192(B\u2192C))" });
    written.put("#&p0p1-p2", new String[] { "A\u2227B\u2194\u00acC", "((A\u2227B)\u2194\u00acC)" });
    written.put("Ax0>P0x0=x0a1", new String[] { "\u2200x(Fx\u2192x=b)", "\u2200x(Fx\u2192(x=b))" });
    for (Map.Entry<String, String[]> e : written.entrySet()) {
      assertEquals(e.getValue()[0], p.call(() -> p.g.formatFormula(f(e.getKey()), false)), e.getKey());
      assertEquals(e.getValue()[1], p.call(() -> p.g.formatFormula(f(e.getKey()), true)), e.getKey());
    }
  }

  @Test
  void aSubstitutionPutsTheWholeReplacementInPlace() {
    assertEquals("P0ix1P1x1", new gameoflogic.Formula(f("P0x0"), f("x0"), f("ix1P1x1")).toString());
    assertEquals("&p2p1", new gameoflogic.Formula(f("&P0x0p1"), f("P0x0"), f("p2")).toString());
  }

  @Test
  void everyOperatorIsEvaluatedByItsTable() throws Exception {
    gameoflogic.Interpretation i = p.g.new Interpretation();
    // Only p0 is true, so each table is read on the argument pairs listed in args.
    i.truths = new TreeSet<Integer>(Set.of(0));
    // the four lines: p0 p0, p0 p1, p1 p0, p1 p1, where p0 is true and p1 false
    String[] ops = { "&", "v", ">", "<", "#", "+", "^", "_" };
    // Each string gives one operator's value on the four lines in order: > on p0p1 is F, true to
    // false, and T elsewhere.
    String[] tables = { "TFFF", "TTTF", "TFTT", "TTFT", "TFFT", "FTTF", "FTTT", "FFFT" };
    String[] args = { "p0p0", "p0p1", "p1p0", "p1p1" };
    for (int o = 0; o != ops.length; o++)
      for (int l = 0; l != 4; l++)
        assertEquals(tables[o].charAt(l) == 'T', i.evaluate(f(ops[o] + args[l])), ops[o] + args[l]);
    assertFalse(i.evaluate(f("-p0")));
    assertTrue(i.evaluate(f("-p1")));
  }

  @Test
  void quantifiersAndIdentityAreEvaluatedOverTheUniverse() throws Exception {
    gameoflogic.Interpretation i = p.g.new Interpretation();
    // Constants map a0 to index 0, a1 to 2 and a2 to 0; P0 holds for 0 and 1, and R0 holds for the
    // pairs (0,1), (1,2) and (2,0).
    i.universe = new String[] { "1", "2", "3" };
    i.individuals = new HashMap<Integer, Integer>(Map.of(0, 0, 1, 2, 2, 0));
    i.predicates = new HashMap<Integer, Set<Integer>>(Map.of(0, new TreeSet<Integer>(Set.of(0, 1))));
    Set<gameoflogic.IntPair> r = new TreeSet<gameoflogic.IntPair>();
    for (int x = 0; x != 3; x++)
      r.add(p.g.new IntPair(x, (x + 1) % 3));
    i.relations = new HashMap<Integer, Set<gameoflogic.IntPair>>(Map.of(0, r));
    // =a0a2 is true because both constants map to 0; Ex0R0x0x0 is false because no pair of R0
    // links an element to itself; P0a1 is false because a1 maps to 2.
    String[] truths = { "P0a0", "Ex0-P0x0", "Ax0Ex1R0x0x1", "=a0a2", "Ex0=x0a1", "Ax0Ex1R0x1x0" };
    String[] falsities = { "P0a1", "Ax0P0x0", "Ex0R0x0x0", "=a0a1", "Ex0Ax1R0x0x1", "Ex0-Ex1=x0x1" };
    for (String s : truths)
      assertTrue(i.evaluate(f(s)), s);
    for (String s : falsities)
      assertFalse(i.evaluate(f(s)), s);
  }

  @Test
  void progressMovesToTheNextOpenTaskAndIsSolvedWhenAllAreRight() throws Exception {
    // Three tasks: task 0 right, next goes to 1; task 1 wrong, next goes to 2; task 2 right, next
    // returns to 1, the only task not yet right.
    gameoflogic.Progress pr = p.call(() -> p.g.new Progress("rules_progress", 3));
    List<Integer> visited = p.call(() -> {
      List<Integer> v = new ArrayList<Integer>();
      pr.set(true);
      pr.next();
      v.add(pr.cur);
      pr.set(false);
      pr.next();
      v.add(pr.cur);
      pr.set(true);
      pr.next();
      v.add(pr.cur);
      return v;
    });
    assertEquals(List.of(1, 2, 1), visited);
    assertEquals(2, pr.numCorrect());
    assertFalse(p.g.config.isSolved("rules_progress"));
    // Setting the last open task right marks the id solved.
    p.call(() -> {
      pr.set(true);
      return null;
    });
    assertTrue(p.g.config.isSolved("rules_progress"));
  }

  /** The branches that the rule adds below a lone formula, as strings. */
  static List<List<String>> expand(String formula, String rule) throws Exception {
    return p.call(() -> {
      gameoflogic.TruthTree t = p.g.new TruthTree(null, false, new gameoflogic.Formula[] { f(formula) }, 2, "", "");
      List<List<String>> r = new ArrayList<List<String>>();
      if (!t.root.execute(1, rule))
        return null;
      for (gameoflogic.TruthTree.Node c : t.root.children) {
        List<String> b = new ArrayList<String>();
        // Follows the first child down from each child of the root, so each list is one branch.
        for (gameoflogic.TruthTree.Node n = c; n != null; n = n.children.isEmpty() ? null : n.children.get(0))
          b.add(n.formula.toString());
        r.add(b);
      }
      return r;
    });
  }

  @Test
  void everyTableauRuleAddsItsBranches() throws Exception {
    // Each row gives a formula, a rule and the branches as List.toString; E and NA bring in a1
    // because a0 is already in use.
    String[][] rules = {
      { "&p0p1", "K", "[[p0, p1]]" }, { "-&p0p1", "NK", "[[-p0], [-p1]]" },
      { "vp0p1", "D", "[[p0], [p1]]" }, { "-vp0p1", "ND", "[[-p0, -p1]]" },
      { ">p0p1", "I", "[[-p0], [p1]]" }, { "->p0p1", "NI", "[[p0, -p1]]" },
      { "<p0p1", "C", "[[p0], [-p1]]" }, { "-<p0p1", "NC", "[[-p0, p1]]" },
      { "#p0p1", "B", "[[p0, p1], [-p0, -p1]]" }, { "-#p0p1", "NB", "[[p0, -p1], [-p0, p1]]" },
      { "+p0p1", "X", "[[p0, -p1], [-p0, p1]]" }, { "-+p0p1", "NX", "[[p0, p1], [-p0, -p1]]" },
      { "_p0p1", "W", "[[-p0, -p1]]" }, { "-_p0p1", "NW", "[[p0], [p1]]" },
      { "--p0", "DN", "[[p0]]" },
      { "Ax0P0x0", "A", "[[P0a0]]" }, { "-Ex0P0x0", "NE", "[[-P0a0]]" },
      { "Ex0R0x0a0", "E", "[[R0a1a0]]" }, { "-Ax0R0a0x0", "NA", "[[-R0a0a1]]" },
    };
    for (String[] r : rules)
      assertEquals(r[2], String.valueOf(expand(r[0], r[1])), r[1]);
    // DN on a conjunction is refused, so no branches are added.
    assertNull(expand("&p0p1", "DN"));
  }
}
