/*
 * Drives the running sketch through each kind of exercise a player meets: multiple-choice quizzes,
 * the formula editor, truth-value entry under an interpretation, model choice and truth trees.
 * Most tests start a Player whose progress file lists the ids that unlock the problem under test.
 * They then open the hub, open a planet's problem set with planet(i) and run one problem, found by
 * id or by a predicate on the Problem. The helpers read the exercise's own data, such as its
 * correct options, formulas and interpretation, so the right input is worked out rather than
 * written into the test. Some tests build a state directly with show and never pass through the
 * hub.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import processing.data.JSONArray;

/** Jobs 10-15, 17-19, 22 and 23: the exercises that the problem sets run. */
class ExercisesTest extends SketchTest {

  /** Marks the right options of the current question, or a wrong one, and checks the answer. */
  boolean answer(gameoflogic.MultipleChoice mc, boolean right) throws Exception {
    // The index is saved before any click, because answering and then clicking Weiter can move the
    // quiz on; the done flag is read back at this saved index.
    int cur = mc.p.cur;
    gameoflogic.MultipleChoiceTest t = mc.tests[cur];
    // A right answer clicks every correct option of the question; a wrong one clicks only the
    // first incorrect option.
    if (right)
      for (String c : t.correct)
        p.click(c);
    else
      p.click(t.incorrect[0]);
    // Weiter submits the marked options.
    p.click("Weiter");
    return mc.p.done[cur];
  }

  @Test
  void vocabularyQuiz() throws Exception {
    // The ids written as solved unlock the quizzes run below, on planet 0 and later on planet 5.
    p = Player.start(dir, "lang_formal", "lang_propositional_signs");
    p.hub();
    p.planet(0);
    gameoflogic.MultipleChoice mc = (gameoflogic.MultipleChoice) p.run("lang_propositional_signs");
    assertTrue(answer(mc, true));
    // The first Weiter after an answer moves on to the second question, which is then answered
    // wrongly.
    p.click("Weiter");
    assertFalse(answer(mc, false));
    // Menü and then Hub lead back to the hub, so that another planet can be opened.
    p.click("Men\u00fc");
    p.click("Hub");
    p.planet(5);
    assertTrue(answer((gameoflogic.MultipleChoice) p.run("lang_predicate_signs"), true));
  }

  @Test
  void formulaEditorTasks() throws Exception {
    p = Player.start(dir, "lang_propositional_signs", "lang_predicate_signs", "lang_propositional_syntax");
    p.hub();
    p.planet(0);
    gameoflogic.Syntax s = (gameoflogic.Syntax) p.run("lang_propositional_syntax");
    // Task 0 is answered with the negation button and the letter B.
    p.click("$-$");
    p.click("B");
    p.click("Fertig");
    assertTrue(s.p.done[0]);
    // This Fertig leaves the result of task 0 and opens task 1.
    p.click("Fertig");
    p.click("A"); // the task is A and B
    p.click("Fertig");
    assertFalse(s.p.done[1]);
    // Two more Fertig clicks bring a message titled Achtung; Abbruch closes it without going on.
    p.click("Fertig");
    p.click("Fertig");
    assertEquals("Achtung", messageTitle());
    p.click("Abbruch");

    p.click("Hub");
    p.planet(5);
    s = (gameoflogic.Syntax) p.run("lang_predicate_syntax");
    // Task 0 of the predicate editor is built from the $B0b0$ button, then c, G and OK.
    p.click("$B0b0$");
    p.click("c");
    p.click("G");
    p.click("OK");
    p.click("Fertig");
    assertTrue(s.p.done[0]);
    // Tasks 1 to 3 are each answered with the same input and their results are not checked; the
    // loop only brings the editor to task 4.
    for (int i = 1; i != 4; i++) {
      p.click("Fertig");
      p.click("$B0b0$");
      p.click("OK");
      p.click("Fertig");
    }
    p.click("Fertig");
    // Task 4 asks for Ax0P0x0, so the atom is entered first and the $Ac0$ button is applied after
    // it.
    assertEquals("Ax0P0x0", s.tasks[s.p.cur].solutions[0].toString());
    p.click("$B0b0$");
    p.click("OK");
    p.click("$Ac0$");
    p.click("OK");
    p.click("Fertig");
    assertTrue(s.p.done[4]);
  }

  /**
   * Counts recursively every node of the formula tree whose op is not opSentence, the node itself
   * included.
   */
  int operators(gameoflogic.Formula f) {
    int n = f.op == gameoflogic.opSentence ? 0 : 1;
    for (gameoflogic.Formula g : f.subformulas)
      n += operators(g);
    return n;
  }

  @Test
  void aRandomFormulaHasTheChosenNumberOfOperators() throws Exception {
    p = Player.start(dir, "lang_propositional_syntax");
    p.hub();
    p.planet(0);
    // Only the random syntax problem with brackets set is chosen, since the predicate alone
    // selects it from the set.
    gameoflogic.State select = p.run(q -> q instanceof gameoflogic.ProblemSyntaxRandom && ((gameoflogic.ProblemSyntaxRandom) q).brackets);
    // Three clicks on the second button of the selection screen must yield a task whose first
    // solution has five operators.
    for (int i = 0; i != 3; i++)
      p.click(select.buttons.get(1));
    p.click("Fertig");
    assertEquals(5, operators(((gameoflogic.Syntax) p.state()).tasks[0].solutions[0]));
  }

  @Test
  void theWffQuizOffersTheFilesFormulasAsWrong() throws Exception {
    p = Player.start(dir, "lang_propositional_syntax");
    p.hub();
    p.planet(0);
    gameoflogic.MultipleChoice mc = (gameoflogic.MultipleChoice) p.run("lang_propositional_wff");
    // Sets make the comparison ignore order and any option offered by more than one question.
    Set<String> offered = new HashSet<String>(), wrong = new HashSet<String>();
    for (gameoflogic.MultipleChoiceTest t : mc.tests)
      offered.addAll(List.of(t.incorrect));
    // Each formula of the file is wrapped in $ signs and passed through filterFormula, so it is
    // written the same way as the offered options.
    JSONArray a = p.g.loadJSONObject("problems_wff.json").getJSONArray("propositional");
    for (int i = 0; i != a.size(); i++)
      wrong.add(p.g.filterFormula("$" + a.getString(i) + "$"));
    // Equality means each formula of the file is offered as wrong and no other wrong option is
    // offered.
    assertEquals(wrong, offered);
    assertTrue(answer(mc, true));
  }

  @Test
  void mainOperatorAndFormulaTypeQuizzes() throws Exception {
    p = Player.start(dir, "lang_propositional_syntax", "lang_propositional_formula_operators");
    p.hub();
    p.planet(0);
    assertTrue(answer((gameoflogic.MultipleChoice) p.run("lang_propositional_formula_operators"), true));
    p.click("Men\u00fc");
    assertTrue(answer((gameoflogic.MultipleChoice) p.run("lang_propositional_formula_types"), true));
  }

  /**
   * The truth value of formula i under the test's own interpretation, which is the answer that
   * line expects.
   */
  boolean value(gameoflogic.InterpretationTest t, int i) {
    return t.interp.evaluate(t.formulas.get(i));
  }

  /**
   * Answers every line from curline to the end by keyboard, w for true and f for false.
   */
  void fillByKeys(gameoflogic.InterpretationTest t) throws Exception {
    for (int i = t.curline; i != t.formulas.size(); i++)
      p.type(value(t, i) ? 'w' : 'f');
  }

  @Test
  void interpretations() throws Exception {
    p = Player.start(dir, "lang_propositional_syntax", "sem_propositional_interpretation", "lang_predicate_syntax", "sem_predicate_interpretation");
    p.hub();
    p.planet(1);
    gameoflogic.InterpretationTest t = (gameoflogic.InterpretationTest) p.run("sem_propositional_interpretation_and");
    // The wrong value is clicked first, so status[0] becomes '-', and the right value is clicked
    // after it.
    p.click(value(t, 0) ? "f" : "w");
    assertEquals('-', t.status[0]);
    p.click(value(t, 0) ? "w" : "f");
    // The keys t and 0 are accepted as well as w and f.
    p.type(value(t, 1) ? 't' : '0');
    // Two lines are answered, so curline 3 afterwards shows that the hint answered one more line.
    p.click("Tipp");
    assertEquals(3, t.curline);
    fillByKeys(t);
    p.click("Fertig");
    assertEquals("Alles richtig", messageTitle());
    assertTrue(p.g.config.isSolved("sem_propositional_interpretation_and"));
    p.click("zum Men\u00fc");

    // p0 is the only true letter, so the first formula p0 is true and the second, -p0, is false;
    // typing f twice gets the first line wrong and the second right.
    gameoflogic.InterpretationTest free = p.show(() -> {
      gameoflogic.Interpretation i = p.g.new Interpretation();
      i.truths = new TreeSet<Integer>(List.of(0));
      return p.g.new InterpretationTest(p.state(), "", i, List.of(new gameoflogic.Formula("p0"), new gameoflogic.Formula("-p0")), 3);
    });
    p.type('f');
    p.type('f');
    p.click("Fertig");
    assertEquals("Nicht ganz richtig", messageTitle());
    p.click("Korrektur");
    // After Korrektur the status shows '-' for the wrong line and the typed f for the right one.
    assertEquals("-f", new String(free.status));
    p.click("Fertig");
    p.click("zum Men\u00fc");

    p.click("Hub");
    // Planet 6 holds the predicate interpretation problems, which are also answered from evaluate.
    p.planet(6);
    t = (gameoflogic.InterpretationTest) p.run("sem_predicate_interpretation_forall");
    fillByKeys(t);
    p.click("Fertig");
    assertEquals("Alles richtig", messageTitle());
  }

  @Test
  void aRandomInterpretationWithTheChosenNumberOfFormulas() throws Exception {
    p = Player.start(dir, "lang_propositional_syntax", "sem_propositional_interpretation_complex");
    p.hub();
    p.planet(1);
    gameoflogic.State select = p.run(q -> q instanceof gameoflogic.ProblemInterpretationRandom);
    // Two clicks on the sixth button of the selection screen must yield six formulas.
    p.click(select.buttons.get(5));
    p.click(select.buttons.get(5));
    p.click("Fertig");
    gameoflogic.InterpretationTest t = (gameoflogic.InterpretationTest) p.state();
    assertEquals(6, t.formulas.size());
    fillByKeys(t);
    p.click("Fertig");
    assertEquals("Alles richtig", messageTitle());
  }

  @Test
  void aWrongModelChoiceNamesTheRightOne() throws Exception {
    p = Player.start(dir);
    // With p0 true, the only formula -p0 is false, so the interpretation is a countermodel and
    // typing f is the right value.
    p.show(() -> {
      gameoflogic.Interpretation i = p.g.new Interpretation();
      i.truths = new TreeSet<Integer>(List.of(0));
      return p.g.new Model(p.state(), "", i, new ArrayList<gameoflogic.Formula>(List.of(new gameoflogic.Formula("-p0"))), 0);
    });
    p.type('f');
    // Choosing Modell is wrong here; the message names the right choice, and after zur Aufgabe
    // Gegenmodell is accepted.
    p.click("Modell");
    p.click("Fertig");
    assertEquals("Die Interpretation ist ein Gegenmodell", ((gameoflogic.Message) p.state()).info);
    p.click("zur Aufgabe");
    p.click("Gegenmodell");
    p.click("Fertig");
    assertEquals("Alles richtig", messageTitle());
  }

  @Test
  void propositionalTableaux() throws Exception {
    p = Player.start(dir, "truth_tree_intro");
    p.hub();
    p.planet(3);
    gameoflogic.TruthTree t = (gameoflogic.TruthTree) p.run("truth_tree_close");
    p.click(16, 0.5f);
    // The step count stays 0, so a refused rule adds nothing.
    p.click("K"); // a disjunction: only D is offered
    assertEquals(0, t.step);
    p.click(16, 0.5f);
    p.click("D");
    assertEquals(2, t.root.children.size());
    // The undo key removes both branches that D added.
    p.click("\u232b");
    assertTrue(t.root.children.isEmpty());
    p.click(16, 0.5f);
    p.click("D");
    // The following clicks at x 24 pick formulas below the root; after the last two, the node
    // three levels down the second branch must have closed set.
    p.click(24, 1.5f);
    p.click("K");
    p.click(24, 3.5f);
    p.click(24, 2.5f);
    assertNotNull(t.root.children.get(1).children.get(0).children.get(0).closed);
    p.click("Fertig");
    assertEquals("Alles richtig", messageTitle());
    assertTrue(p.g.config.isSolved("truth_tree_close"));

    // A tree built directly with the conjunction &p0p1 as its only formula: D is chosen on it, and
    // finishing then brings the message titled Inkorrekt.
    t = p.show(() -> p.g.new TruthTree(p.state(), true, new gameoflogic.Formula[] { new gameoflogic.Formula("&p0p1") }, 2, "", ""));
    p.click(16, 0.5f);
    p.click("D");
    p.click("Fertig");
    assertEquals("Inkorrekt", messageTitle());
  }

  @Test
  void predicateTableaux() throws Exception {
    p = Player.start(dir, "lang_predicate_formula_types", "truth_tree_intro");
    p.hub();
    p.planet(7);
    gameoflogic.TruthTree t = (gameoflogic.TruthTree) p.run("truth_tree_tut_quant");
    p.click(16, 0.5f);
    // A is refused on the root, so the step stays 0; NA on the root and NE on the line below it
    // leave -R0a0a0 two levels down.
    p.click("A");
    assertEquals(0, t.step);
    p.click(16, 0.5f);
    p.click("NA");
    p.click(16, 1.5f);
    p.click("NE");
    assertEquals("-R0a0a0", t.root.children.get(0).children.get(0).formula.toString());
    p.click("Fertig");
    assertEquals("Alles richtig", messageTitle());
  }

  @Test
  void rulesOnPredicateLiteralsAreRefused() throws Exception {
    p = Player.start(dir);
    // P0a0 and -R0a0a1 are both literals, so neither DN nor K may add anything; Fertig still leads
    // to a Message.
    gameoflogic.TruthTree t = p.show(() -> p.g.new TruthTree(p.state(), false,
        new gameoflogic.Formula[] { new gameoflogic.Formula("P0a0"), new gameoflogic.Formula("-R0a0a1") }, 2, "", ""));
    p.click(16, 0.5f);
    p.click("DN");
    p.click(16, 1.5f);
    p.click("K");
    assertEquals(0, t.step);
    assertTrue(t.root.children.get(0).children.isEmpty());
    p.click("Fertig");
    assertInstanceOf(gameoflogic.Message.class, p.state());
  }

  String label(gameoflogic.Hub hub, int planet, String id) {
    // Searches every row of the planet's problems; an id that is not there fails the test with
    // that id as its message.
    for (gameoflogic.Problem[] row : ((gameoflogic.Hub.Planet) hub.buttons.get(planet)).problems)
      for (gameoflogic.Problem q : row)
        if (q.id.equals(id))
          return q.label;
    throw new AssertionError(id);
  }

  @Test
  void equivalenceGroupsGoOnFromTheImplicationLetters() throws Exception {
    p = Player.start(dir);
    gameoflogic.Hub hub = p.hub();
    // Planet 3's first implication problem is B1 and its first equivalence problem C1, while
    // planet 7 has A1 and B1, so in each set the equivalence letter follows the implication
    // letter.
    assertEquals("B1", label(hub, 3, "truth_tree_propositional_implication_hs"));
    assertEquals("C1", label(hub, 3, "truth_tree_propositional_equivalence_dn"));
    assertEquals("A1", label(hub, 7, "truth_tree_predicate_implication_inst"));
    assertEquals("B1", label(hub, 7, "truth_tree_predicate_equivalence_qn1"));
  }

  List<String> branch(gameoflogic.TruthTree t) {
    List<String> r = new ArrayList<String>();
    // Follows the first child from the root at each level, so the list is the leftmost branch,
    // root included.
    for (gameoflogic.TruthTree.Node n = t.root; n != null; n = n.children.isEmpty() ? null : n.children.get(0))
      r.add(n.formula.toString());
    return r;
  }

  @Test
  void quantifierRulesUseTheConstantsThatAreThere() throws Exception {
    p = Player.start(dir);
    gameoflogic.TruthTree t = p.show(() -> {
      gameoflogic.Formula[] f = new gameoflogic.Formula[5];
      // The premises use the constants a0, a1 and a3, so a2 is the gap in their numbers.
      String[] s = { "P0a0", "P0a1", "P0a3", "Ex0P1x0", "Ax0P2x0" };
      for (int i = 0; i != f.length; i++)
        f[i] = new gameoflogic.Formula(s[i]);
      return p.g.new TruthTree(p.state(), false, f, 0, "", "");
    });
    p.click(16, 4.5f);
    p.click("A");
    assertEquals(List.of("P2a0", "P2a1", "P2a3"), branch(t).subList(5, 8));
    // E on Ex0P1x0 introduces the new constant a2, the lowest number not in use, so the branch
    // ends with P1a2.
    p.click(16, 3.5f);
    p.click("E");
    assertEquals(List.of("P2a0", "P2a1", "P2a3", "P1a2"), branch(t).subList(5, 9));
  }
}
