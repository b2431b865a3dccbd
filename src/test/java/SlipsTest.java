import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Jobs 8, 19, 22 and 23: the slips that gave wrong results, and the dependency export. */
class SlipsTest extends SketchTest {

  @Test
  void aWrongModelChoiceNamesTheRightOne() throws Exception {
    p = Player.start(dir);
    p.show(() -> {
      gameoflogic.Interpretation i = p.g.new Interpretation();
      i.truths = new TreeSet<Integer>(List.of(0));
      return p.g.new Model(p.state(), "", i, new ArrayList<gameoflogic.Formula>(List.of(new gameoflogic.Formula("-p0"))), 0);
    });
    p.type('f');
    p.click("Modell");
    p.click("Fertig");
    assertEquals("Die Interpretation ist ein Gegenmodell", ((gameoflogic.Message) p.state()).info);
    p.click("zur Aufgabe");
    p.click("Gegenmodell");
    p.click("Fertig");
    assertEquals("Alles richtig", messageTitle());
  }

  String label(gameoflogic.Hub hub, int planet, String id) {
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
    assertEquals("B1", label(hub, 3, "truth_tree_propositional_implication_hs"));
    assertEquals("C1", label(hub, 3, "truth_tree_propositional_equivalence_dn"));
    assertEquals("A1", label(hub, 7, "truth_tree_predicate_implication_inst"));
    assertEquals("B1", label(hub, 7, "truth_tree_predicate_equivalence_qn1"));
  }

  List<String> branch(gameoflogic.TruthTree t) {
    List<String> r = new ArrayList<String>();
    for (gameoflogic.TruthTree.Node n = t.root; n != null; n = n.children.isEmpty() ? null : n.children.get(0))
      r.add(n.formula.toString());
    return r;
  }

  @Test
  void quantifierRulesUseTheConstantsThatAreThere() throws Exception {
    p = Player.start(dir);
    gameoflogic.TruthTree t = p.show(() -> {
      gameoflogic.Formula[] f = new gameoflogic.Formula[5];
      String[] s = { "P0a0", "P0a1", "P0a3", "Ex0P1x0", "Ax0P2x0" };
      for (int i = 0; i != f.length; i++)
        f[i] = new gameoflogic.Formula(s[i]);
      return p.g.new TruthTree(p.state(), false, f, 0, "", "");
    });
    p.click(16, 4.5f);
    p.click("A");
    assertEquals(List.of("P2a0", "P2a1", "P2a3"), branch(t).subList(5, 8));
    p.click(16, 3.5f);
    p.click("E");
    assertEquals(List.of("P2a0", "P2a1", "P2a3", "P1a2"), branch(t).subList(5, 9));
  }

  @Test
  void openingTheHubWritesTheProblemGraph() throws Exception {
    p = Player.start(dir);
    p.hub();
    String dot = Files.readString(dir.resolve("dependencies.dot"));
    assertTrue(dot.startsWith("strict digraph {"));
    assertTrue(dot.contains("    lang_formal -> lang_propositional_signs\n"));
  }
}
