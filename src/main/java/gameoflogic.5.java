import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONObject;

public class gameoflogic extends PApplet {
  PFont nFont, eFont;

  Config config;

  final int BLACK = color(0);
  final int LTGRAY = color(247);
  final int WHITE = color(255);

  JSONObject translations;

  /**
   * Collects subformulas in post-order, so every formula follows its parts. Sentence letters are
   * never added. Predicate, relation and identity atoms and quantifications are added whole,
   * without descending into their children.
   */
  public void subformulas(Formula f, List<Formula> sf) {
    if (          f.op == opSentence) {return;}
    if (          f.op == opPredicate || f.op == opRelation
        || f.op == opIdentity || f.isQuantification()) {}
    else {
      for (Formula g : f.subformulas) {
        subformulas(g, sf);
      }
    }
    sf.add(f);
  }

  abstract class Problem {
    String id;
    String requires[];
    String label;
    String infos[];
    Problem(String id, String[] requires, String label, String[] infos) {
      this.id = id; this.requires = requires; this.label = label; this.infos = infos;
    }
    public abstract State run(State old);
  }

  class ProblemInfo extends Problem {
    ProblemInfo(String id, String[] requires, String label, String[] infos) {
      super(id, requires, label, infos);
    }

    public State run(State old) {
      State s = old;
      if (infos.length < 2) {return s;}
      for (int i = infos.length - 1; i != 0; --i) {
        // The chain is built back to front, so the returned state shows infos[1] and each click
        // moves on toward the last entry. infos[0] is passed to every page, and fewer than two
        // entries leave `old` unchanged.
        s = new Info(s, infos[0], infos[i]) {
          public State click(float x, float y) {
            State s = super.click(x, y);
            // The problem counts as solved only when a click hands back `old`, that is, when the
            // reader has gone past the last page.
            if (s == old) {config.setSolved(id);}
            return s;
          }
        }; //chained infos
      } //for i
      return s;
    } //run
  }

  public String formatFormulaSet(Formula[] f) {
    if (f.length == 0) {return "";}
    String s = "{" + formatFormula(f[0]);
    for (int i = 1; i != f.length; ++i) {
      s += ", " + formatFormula(f[i]);
    }
    return s + "}";
  }

  public String formatProof(Formula[] premises, Formula target) {
    String s = formatFormulaSet(premises);
    s += '⊦' + formatFormula(target);
    return s;
  }

  public String formatImplication(Formula[] premises, Formula target) {
    String s = formatFormulaSet(premises);
    s += '⊧' + formatFormula(target);
    return s;
  }

  class State {
    List<Button> buttons = new ArrayList<Button>();
    public void paint() {for (Button b : buttons) {b.paint();}} //paint
    public Button find(float x, float y) {
      for (Button b : buttons) {
        if (b.inside(x,y)) {return b;}
      }
      return null;
    } //find
    public void drag(float x, float y) {}
    public State click(float x, float y) {return this;}
    public State key(char code) {return this;}
    public State feedback(int input) {return this;}
  }

  final static Operator opIndConst   = new Operator('a');
  final static Operator opIdentity   = new Operator('=');
  final static Operator opPredicate  = new Operator('P');
  final static Operator opRelation   = new Operator('R');
  final static Operator opSentence   = new Operator('p');

  class ProblemSet extends State {
    State old;
    Map<Button, Problem> problems;
    ProblemSet(State old, Problem[][] infos) {
      this.old = old;
      buttons.add(buttonHub);
      problems = new HashMap<Button, Problem>();
      float x = 0, y = 0;
      for (int i = 0; i != infos.length; ++i) {
        double w = -0.5;
        for (int j = 0; j != infos[i].length; ++j) {
          // Estimated row width: each button is max(2, 0.5*ceil(2*textWidth+1.5)), rounded to half
          // units, plus a 0.5 gap. For a text width of 3 that is 0.5*ceil(7.5) = 4. Starting at
          // -0.5 drops the trailing gap.
          w += max(2, 0.5f * ceil(2 * myTextWidth(filterFormula(infos[i][j].label)) + 1.5f)) + 0.5f;
        }
        // Wrap when a group would pass 32 units, unless it already starts the row. An empty group
        // always starts a new row, which is why the problem tables use `{}` as a line break.
        if (x != 0 && x + w > 32 || infos[i].length == 0) {x = 0; ++y;}
        for (int j = 0; j != infos[i].length; ++j) {
          // The width must match the formula in the estimate above, or the wrapping decision and
          // the laid-out row disagree.
          Button b = new Button(infos[i][j].label, x, 2.5f * y, max(2, 0.5f * ceil(2 * myTextWidth(filterFormula(infos[i][j].label)) + 1.5f)), 2);
          buttons.add(b);
          problems.put(b, infos[i][j]);
          x += b.w + 0.5f;
        }
        // One extra unit separates groups on the same row.
        if (infos[i].length != 0) ++x;
      }
      select(null);
    }

    Button buttonHub = new Button("Hub", 27.5f, 15, 4.5f, 2);

    Button selected = null;

    public void select(Button b) {
      if (selected != null) {selected.mark = false;}
      selected = b;
      if (selected != null) {selected.mark = true;}
    }

    public void paint() {
      if (selected != null) {
        fill(BLACK); textFont(nFont);
        textAlign(LEFT | BASELINE);
        myText(problems.get(selected).infos[0], 0, 16);
      }
      for (Map.Entry<Button, Problem> e : problems.entrySet()) {
        Button b = e.getKey();
        Problem p = e.getValue();
        // Enabled and done flags are recomputed on every paint, so they reflect solves made inside
        // a problem as soon as it returns.
        b.enabled = true;
        for (String s : p.requires) {
          b.enabled &= config.isSolved(s);
        }
        b.done = config.isSolved(p.id);
      }
      super.paint();
    }

    public State click(float x, float y) {
      Button b = find(x, y);
      if (b == buttonHub) {return old;}
      else if (b != null && b == selected) {
        // The first click on a button only selects it. A second click on the selected button runs
        // the problem, and non-info problems get their info pages shown in front via makeInfos.
        return problems.get(selected) instanceof ProblemInfo ? problems.get(selected).run(this) : makeInfos(problems.get(selected).run(this), problems.get(selected).infos);
      }
      else {select(b); redraw(); return this;}
    }
  }

  class Hub extends State {
    State old;

    class Planet extends Button {
      String baseLabel;
      String info;
      Problem[][] problems;

      Planet(float x, float y, String label, String info, Problem[][] problems) {
        super(label, x, y, 6, 5.5f);
        this.baseLabel = label; this.info = info; this.problems = problems;
        update();
      }

      public void update() {
        int solved = 0, total = 0;
        for (int i = 0; i != problems.length; ++i) {
          for (int j = 0; j != problems[i].length; ++j) {
            // Problems with an empty id, such as the random drills, count neither toward the
            // percentage nor in the dependency graph.
            if (! problems[i][j].id.equals("")) {
              ++total;
              if (config.isSolved(problems[i][j].id)) {
                ++solved;
              }
            }
          }
        }
        // max(1, total) avoids division by zero for a planet with no counted problems. Integer
        // division truncates, so 2 of 3 shows 66%.
        label = baseLabel + "\n" + 100 * solved / max(1, total) + "%";
      }
    }

    Planet curPlanet;
    boolean update = false;

    Hub(State old) {
      this.old = old;
      buttons.add(new Planet( 0,  3, "ℒᴀʟ\nSyntax"      , "Syntax der formalen Aussagenlogik"              , makeProblemsLProp()));
      buttons.add(new Planet(6.5f, 3, "ℒᴀʟ\nSemantik"    , "Semantik der formalen Aussagenlogik"            , makeProblemsSemanticsLProp()));
      buttons.add(new Planet(13,  3, "Eigenschaften\nBeziehungen",
                                                                 "Logische Eigenschaften und Beziehungen"      , makeProblemsTruthTable()));
      buttons.add(new Planet(19.5f, 3, "ℒᴀʟ\nTableaux"   , "Tableaux für Aussagenlogik"                     , makeProblemsTruthTreePropositional()));
      buttons.add(new Planet(26,  3, "ℒᴀʟ\nKNS"          , "Kalkül natürlichen Schließens für Aussagenlogik", makeProblemsProof(true)));
      buttons.add(new Planet( 0,  9, "ℒᴘʟ₁\nSyntax"     , "Syntax der formalen Prädikatenlogik"            , makeProblemsLPred()));
      buttons.add(new Planet(6.5f, 9, "ℒᴘʟ₁\nSemantik"   , "Semantik der formalen Prädikatenlogik"          , makeProblemsSemanticsLPred()));
      buttons.add(new Planet(19.5f, 9, "ℒᴘʟ₁\nTableaux"  , "Tableaux für Prädikatenlogik"                    , makeProblemsTruthTreePredicate()));
      buttons.add(new Planet(26,  9, "ℒᴘʟ₁\nKNS"         , "Kalkül natürlichen Schließens für Prädikatenlogik",
                             makeProblemsProof(false)));
      setCurPlanet(null);
    }

    /**
     * Writes a Graphviz digraph with one cluster per planet and an edge from each required id to
     * the problem needing it.
     */
    public void saveDependencies() {
      List<String> deps = new ArrayList<String>();
      deps.add("strict digraph {");
      deps.add("  rankdir=\"LR\"");
      deps.add("  ranksep=\"2.5 equally\"");
      int curcolor = 0;
      // There is one colour per planet in button order. Nine planets use all nine entries, so an
      // added planet needs another colour here.
      int[] colors = {8, 3, 9, 6, 4, 1, 7, 5, 2};
      for (Button b : buttons) {
        if (!(b instanceof Planet)) {continue;}
        Planet pl = (Planet)b;
        deps.add("  subgraph cluster_" + curcolor + " {");
        for (Problem[] ps : pl.problems) {
          for (Problem p : ps) {
            if (p.id.equals("")) {continue;}
            deps.add("    " + p.id + " [shape=box, style=filled, fillcolor=\"/pastel19/" + colors[curcolor] + "\"]");
            for (String s : p.requires) {
              deps.add("    " + s + " -> " + p.id);
            }
          }
        }
        deps.add("  }");
        ++curcolor;
      }
      deps.add("}");
      saveStrings("dependencies.dot", deps.toArray(new String[0]));
    }

    public void setCurPlanet(Planet p) {
      if (curPlanet != null) {curPlanet.mark = false;}
      curPlanet = p;
      if (curPlanet != null) {curPlanet.mark = true;}
    }

    public void paint() {
      for (Button b : buttons) {
        if (!(b instanceof Planet)) {continue;}
        Planet pl = (Planet)b;
        // A planet is enabled if at least one of its problems has all requirements solved. A
        // problem with no requirements always enables it.
        pl.enabled = false;
        for (Problem[] ps : pl.problems) {
          for (Problem p : ps) {
            boolean all = true;
            for (String s : p.requires) {
              all &= config.isSolved(s);
            }
            pl.enabled |= all;
          }
        }
      }
      fill(BLACK);
      textAlign(LEFT | BASELINE);
      // The scale(2) is undone by scale(0.5), so only the heading is drawn at double size.
      textFont(eFont); scale(2);
      myText("Hub", 0, 0);
      scale(0.5f);
      textFont(nFont);
      if (curPlanet != null) {
        myText(curPlanet.info, 0, 16);
      }
      // The flag is set when a planet is entered, so its percentage is refreshed on the first
      // paint after returning.
      if (update) {curPlanet.update(); update = false;}
      super.paint();
    }

    public State click(float x, float y) {
      Button b = find(x, y);
      if (b != null && b == curPlanet) {update = true; return new ProblemSet(this, curPlanet.problems);}
      else {setCurPlanet((Planet)b); redraw(); return this;}
    }
  }

  public Formula make(boolean propositional, boolean exotic, int sentences, int operators) {
    RandomFormula r = new RandomFormula(numMarks(propositional ? opSentence : opIndConst), propositional, exotic);
    Formula f;
    Set<Integer> s;
    // Regenerates until the formula uses exactly `sentences` distinct marks. If that count cannot
    // be reached with `operators` operators, this never returns.
    do {
      f = r.generate(operators);
      s = new TreeSet<Integer>();
      f.allTerminals(propositional ? opSentence : opIndConst, s);
    } while (s.size() != sentences);
    return f;
  }

  static class Range {
    String name;
    int min, max, value;
    Range(String name, int min, int max, int value) {
      this.name = name; this.min = min; this.max = max; this.value = value;
    }
  }

  class ParamSelect extends State {
    State old;
    Range[] ranges;
    Button buttonDone = new Button("Fertig", 12.5f, 12.5f, 7, 2);
    ParamSelect(State old, Range[] ranges) {
      this.old = old;
      this.ranges = ranges;
      buttons.add(buttonDone);
      for (int i = 0; i != ranges.length; ++i) {
        // Button order matters to click(): index 0 is "Fertig", and range i has "-" at 2*i+1 and
        // "+" at 2*i+2. Rows stack upward 1.5 units apart.
        buttons.add(new Button("-", 19, 11 - 1.5f * i, 1, 1));
        buttons.add(new Button("+", 21, 11 - 1.5f * i, 1, 1));
      }
    }

    public void paint() {
      // The previous state is drawn underneath and dimmed by a translucent white overlay, so the
      // dialog appears on top of it.
      old.paint();
      noStroke();
      fill(WHITE, 191);
      rect(0, 0, 32, 17);
      fill(LTGRAY);
      rect(9.5f, 12 - 1.5f * ranges.length, 13, 3 + 1.5f * ranges.length, 1);
      fill(BLACK); textFont(nFont);
      textAlign(RIGHT | CENTER);
      for (int i = 0; i != ranges.length; ++i) {
        myText(ranges[i].name + ":", 18.5f, 11 - 1.5f * i);
      }
      textAlign(CENTER);
      for (int i = 0; i != ranges.length; ++i) {
        myText("" + ranges[i].value, 20.5f, 11 - 1.5f * i);
      }
      super.paint();
    }

    public State click(float x, float y) {
      if (buttonDone.inside(x, y)) {return old;}
      for (int i = 0; i != ranges.length; ++i) {
        if (buttons.get(2*i+1).inside(x, y)) {
          // Values stay clamped to [min, max]. Clicks beyond either bound are ignored.
          if (ranges[i].value > ranges[i].min) {--ranges[i].value;}
        }
        if (buttons.get(2*i+2).inside(x, y)) {
          if (ranges[i].value < ranges[i].max) {++ranges[i].value;}
        }
      }
      redraw();
      return this;
    }
  }

  public Problem[][] makeProblemsLProp() {
    // Each inner array is one group laid out by ProblemSet, and `{}` forces a new row. Every id in
    // a `requires` list must match some problem's id, or that problem stays disabled. Formula
    // strings put the operator before its operands.
    return new Problem[][] {
      //Info
      {new ProblemInfo("lang_formal", new String[] {
         },
         "Formale Logik", toArray(translations.getJSONArray("lang_formal"))),
      },
      {},
      {new ProblemLanguageMarks("lang_propositional_signs", new String[] {
           "lang_formal"},
         "Vokabular", true, toArray(translations.getJSONArray("lang_propositional_signs"))),
      },
      {},
      {new ProblemSyntaxIntro("lang_propositional_syntax", new String[] {
           "lang_propositional_signs",
         },
         "Syntax", toArray(translations.getJSONArray("lang_propositional_syntax")),
         true, new String[] {"-p1", "&p0p1", "-vp0p1", ">p0-p1", "#p2p2", "&vp0p1p2", ">p0#p1p2"}, true),
       new ProblemSyntaxRandom(new String[] {
           "lang_propositional_syntax",
         }, "Zufall", true, true),
       new ProblemWFF("lang_propositional_wff", new String[] {
           "lang_propositional_syntax"},
         "WFF erkennen", new String[]{"Wohlgeformte Formeln identifizieren"}, true),
       new ProblemFormulaOperators("lang_propositional_formula_operators", new String[] {
           "lang_propositional_syntax"},
         "Hauptoperator", toArray(translations.getJSONArray("lang_propositional_formula_operators")), true, true),
       new ProblemFormulaType("lang_propositional_formula_types", new String[] {
           "lang_propositional_formula_operators"},
         "Formeltyp", toArray(translations.getJSONArray("lang_propositional_formula_types")), true, true),
      },
      {},
      //Klammern
      {new ProblemSyntaxIntro("lang_propositional_brackets", new String[] {
           "lang_propositional_syntax",
         },
         "Klammern", toArray(translations.getJSONArray("lang_propositional_brackets")),
         true, new String[] {"&p0p1", "&-p0p1", "vvp0p1p2", ">vp1p2&p2p3"}, false),
       new ProblemSyntaxRandom(new String[] {
           "lang_propositional_brackets",
         }, "Zufall", true, false),
       new ProblemFormulaOperators("lang_propositional_formula_bracket_operators", new String[] {
            "lang_propositional_brackets", "lang_propositional_formula_operators",
          },
          "Hauptoperator", new String[] {"Bestimme Hauptoperator"}, true, false),
      },
      };
  }

  public Problem[][] makeProblemsLPred() {
    return new Problem[][] {
      //Syntax
      {new ProblemLanguageMarks("lang_predicate_signs", new String[] {
           "lang_propositional_signs"},
         "Vokabular", false, toArray(translations.getJSONArray("lang_predicate_signs"))),
      },
      {},
      {new ProblemSyntaxIntro("lang_predicate_syntax", new String[] {
           "lang_predicate_signs", "lang_propositional_syntax",
         },
         "Syntax", toArray(translations.getJSONArray("lang_predicate_syntax")), false, new String[] {"P1a2", "R2a1a4", "-=a1a2", ">P2a1-R1a0a0", "Ax0P0x0", "Ex0Ax1R0x0x1", "Ax0>P0x0Ex1=x0x1"}, true),
       new ProblemSyntaxRandom(new String[] {
           "lang_predicate_syntax",
         }, "Zufall", false, true),
       new ProblemWFF("lang_predicate_wff", new String[] {
           "lang_predicate_syntax"},
         "WFF erkennen", new String[]{"Wohlgeformte Formeln identifizieren"}, false),
       new ProblemFormulaOperators("lang_predicate_formula_operators", new String[] {
           "lang_predicate_syntax", "lang_propositional_formula_operators"},
         "Hauptoperator", new String[]{"Hauptoperator"}, false, true),
       new ProblemFormulaType("lang_predicate_formula_types", new String[] {
           "lang_propositional_formula_types", "lang_predicate_formula_operators"},
         "Formeltyp", toArray(translations.getJSONArray("lang_predicate_formula_types")), false, true),
      },
      };
  }
}
