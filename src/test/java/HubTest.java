/*
 * Checks the hub and the problem sets as a player meets them: nine planets, buttons that open only
 * on a second click, problems that run only once their required ids are solved, progress saved to
 * the .gameoflogic file in the sketch folder and reread on restart, and the dependencies.dot graph
 * written when the hub opens.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Jobs 5-9: progress, the hub, the problem sets, the problem graph and the info pages. */
class HubTest extends SketchTest {

  @Test
  void theHubShowsNinePlanetsAndASecondClickOpensAProblemSet() throws Exception {
    p = Player.start(dir);
    gameoflogic.Hub hub = p.hub();
    assertEquals(9, hub.buttons.stream().filter(b -> b instanceof gameoflogic.Hub.Planet).count());
    gameoflogic.Button syntax = hub.buttons.get(0);
    // The first click only marks the button and leaves the hub in place.
    p.click(syntax);
    assertSame(hub, p.state());
    assertTrue(syntax.mark);
    p.click(syntax);
    assertInstanceOf(gameoflogic.ProblemSet.class, p.state());
    p.click("Hub");
    assertSame(hub, p.state());
  }

  @Test
  void aProblemRunsOnlyOnceItsRequirementIsSolved() throws Exception {
    p = Player.start(dir);
    p.hub();
    gameoflogic.ProblemSet set = p.planet(0);
    // Nothing is solved, so the run is refused and the problem set stays the current state.
    p.run("lang_propositional_signs");
    assertSame(set, p.state());
    p.stop();

    // A fresh subfolder gives the second sketch its own progress file, in which only lang_formal
    // is solved.
    p = Player.start(Files.createDirectory(dir.resolve("solved")), "lang_formal");
    p.hub();
    p.planet(0);
    assertInstanceOf(gameoflogic.MultipleChoice.class, p.run("lang_propositional_signs"));
  }

  @Test
  void anInfoProblemIsSolvedAfterItsLastPageAndTheMarkIsKept() throws Exception {
    p = Player.start(dir);
    gameoflogic.Hub hub = p.hub();
    gameoflogic.ProblemSet set = p.planet(0);
    assertInstanceOf(gameoflogic.Info.class, p.run("lang_formal"));
    p.click("Weiter");
    assertInstanceOf(gameoflogic.Info.class, p.state());
    assertFalse(p.g.config.isSolved("lang_formal"));
    p.click("Weiter");
    assertSame(set, p.state());
    assertTrue(p.g.config.isSolved("lang_formal"));
    // The solved id must be written to the progress file at once, not only at exit.
    assertTrue(Files.readString(dir.resolve(".gameoflogic")).contains("\"lang_formal\""));
    p.click("Hub");
    assertSame(hub, p.state());
    String label = hub.buttons.get(0).label;
    // A planet's label ends with its percentage, which must no longer be 0 once a problem is
    // solved.
    assertFalse(label.endsWith("\n0%"), label);
    p.stop();

    // A restart in the same folder reads the progress file back, so the solved id and the label
    // come back.
    p = Player.start(dir);
    assertTrue(p.g.config.isSolved("lang_formal"));
    assertEquals(label, p.hub().buttons.get(0).label);
  }

  @Test
  void everyRequirementIsTheIdOfAProblem() throws Exception {
    p = Player.start(dir);
    Set<String> ids = new HashSet<String>(), required = new HashSet<String>();
    for (gameoflogic.Button b : p.hub().buttons)
      for (gameoflogic.Problem[] row : ((gameoflogic.Hub.Planet) b).problems)
        for (gameoflogic.Problem q : row) {
          ids.add(q.id);
          for (String r : q.requires)
            required.add(r);
        }
    // Removing every known id leaves exactly the requirements that name no problem.
    required.removeAll(ids);
    assertEquals(Set.of(), required);
  }

  @Test
  void openingTheHubWritesTheProblemGraph() throws Exception {
    p = Player.start(dir);
    p.hub();
    String dot = Files.readString(dir.resolve("dependencies.dot"));
    assertTrue(dot.startsWith("strict digraph {"));
    // Each edge is written on its own line, indented four spaces.
    assertTrue(dot.contains("    lang_formal -> lang_propositional_signs\n"));
  }
}
