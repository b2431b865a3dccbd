import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class gameoflogic extends PApplet {
  Config config;
  JSONObject translations;
  SoundFile soundWin;
  SoundFile soundAchieve;
  SoundFile soundFail;

  /**
   * Each input method returns the state to show next; returning this keeps the current one.
   */
  class State {
    List<Button> buttons = new ArrayList<Button>();
    public void paint() {
      for (Button b: buttons)
        b.paint();
    }
    /**
     * Returns the first button in list order that contains the point, or null when none does.
     */
    public Button find(float x, float y) {
      for (Button b: buttons)
        if (b.inside(x,y))
          return b;
      return null;
    }
    public void drag(float x, float y) {}
    public State click(float x, float y) { return this; }
    public State key(char c) { return this; }
    public State feedback(int c) { return this; }
  }

  /**
   * The characters match the prefix symbols in the formula strings below, such as '+' in "+p0p1".
   * opSentence's 'p' marks sentence letters.
   */
  static final Operator opSentence = new Operator('p');
  static final Operator opIF = new Operator('<');
  static final Operator opXOR = new Operator('+');
  static final Operator opNAND = new Operator('^');
  static final Operator opNOR = new Operator('_');

  /**
   * id is the key passed to config.setSolved and named in other problems' requires arrays, so
   * renaming one breaks those links. Problems built with "" are never marked solved through
   * Progress.set.
   */
  abstract class Problem {
    String id;
    String[] requires;
    String label;
    String[] infos;
    Problem(String id, String[] requires, String label, String[] infos) {
      this.id = id;
      this.requires = requires;
      this.label = label;
      this.infos = infos;
    }
    public abstract State run(State old);
  }

  class ProblemInfo extends Problem {
    ProblemInfo(String id, String[] requires, String label, String[] infos) {
      super(id, requires, label, infos);
    }
    public State run(State old) {
      // Pages are built from the last text back to infos[1], so the returned state shows infos[1]
      // and the last page's old is the caller's state. With three entries, infos[1] comes before
      // infos[2]. With fewer than two entries, old is returned unchanged and nothing is marked
      // solved.
      State s = old;
      // chain one Info page per text, the first entry is shared by all pages
      if (infos.length >= 2)
        for (int i = infos.length - 1; i != 0; i--) {
          s = new Info(s, infos[0], infos[i]) {
            public State click(float x, float y) {
              State s = super.click(x,y);
              // Leaving any page toward its old marks the problem solved, so the mark does not
              // wait for the last page.
              if (s == this.old) {
                config.setSolved(ProblemInfo.this.id);
              }
              return s;
            }
          };
        }
      return s;
    }
  }

  static class Range {
    String name;
    int min, max, value;
    Range(String name, int min, int max, int value) {
      this.name = name;
      this.min = min;
      this.max = max;
      this.value = value;
    }
  }

  class ProblemTruthTable extends Problem {
    Formula f;
    int difficulty;
    String lesson;
    ProblemTruthTable(String id, String[] depends, String label, String[] infos, Formula f, int difficulty, String lesson) {
      // Without infos, the description falls back to formatFormula(f, true).
      super(id, depends, label, infos.length != 0 ? infos : new String[] { formatFormula(f, true) });
      this.f = f;
      this.difficulty = difficulty;
      this.lesson = lesson;
    }
    public State run(State old) {
      return new TruthTableTest(old, f, difficulty, id, lesson);
    }
  }

  class ProblemTruthTableRandom extends Problem {
    /**
     * Index order matters: run reads [0] as difficulty, [1] as operators and [2] as sentence
     * letters. The ranges live on the problem, so chosen values carry over to the next run.
     */
    Range[] ranges = {
      new Range("Schwierigkeit", 1, 6, 5),
      new Range("Operatoren", 1, 12, 6),
      new Range("Satzbuchstaben", 1, 4, 3),
    };
    ProblemTruthTableRandom() {
      super("", new String[] { "sem_truth_table_complex" }, "Z",
            new String[] {"Zufällige Formel mit Wahrheitswerttabelle lösen"});
    }
    public State run(State old) {
      return new ParamSelect(old, ranges) {
        public State click(float x, float y) {
          State s = super.click(x,y);
          // When the base click would go back to the previous state, a test is pushed on top of it
          // instead, so confirming the parameters starts the test.
          if (s == this.old) {
            // Operators are raised to at least letters minus one; for example, 4 letters with 1
            // operator asks for 3. Joining n letters with binary connectives takes n-1 of them.
            return new TruthTableTest(this.old, make(true, true, ranges[2].value, max(ranges[2].value - 1, ranges[1].value)), ranges[0].value, "", "");
          }
          return s;
        }
      };
    }
  }

  class ProblemTruthTableSelect extends Problem {
    FormulaEditorTruthTable fe;
    ProblemTruthTableSelect() {
      super("", new String[] { "sem_truth_table_complex" }, "W",
            new String[] {"Formel für Wahrheitswerttabelle wählen (maximaler Schwierigkeitsgrad)"});
      // One editor is kept for the lifetime of the problem, and its old stays null until run
      // rebinds it.
      fe = new FormulaEditorTruthTable(null);
    }
    public State run(State old) {
      // Rebinding before returning makes the editor go back to the caller of this run.
      fe.old = old;
      return fe;
    }
  }

  class ProblemInterpretation extends Problem {
    boolean propositional;
    int difficulty;
    Formula[] formulas;
    ProblemInterpretation(String id, String[] depends, String label, String[] infos, boolean propositional, int difficulty, String[] formulas) {
      super(id, depends, label, infos);
      this.propositional = propositional;
      this.formulas = new Formula[formulas.length];
      // Formulas are parsed once here and shared by every run.
      this.difficulty = difficulty;
      for (int i = 0; i != formulas.length; i++)
        this.formulas[i] = new Formula(formulas[i]);
    }
    public State run(State old) {
      Interpretation interp;
      if (propositional) {
        // The TreeSet keeps each letter index once, so the interpretation size is the count of
        // distinct letters, e.g. 2 for "-p0" and "-p1".
        Set<Integer> s = new TreeSet<Integer>();
        for (Formula f: formulas) {
          f.allTerminals(opSentence, s);
        }
        interp = randomInterpretation(s.size());
      } else {
        interp = randomInterpretation(6, 8, 12);
      }
      List<Formula> f = new ArrayList<Formula>();
      // Each run hands the test a fresh list, but the Formula objects in it are the shared ones.
      for (Formula x: formulas)
        f.add(x);
      return new InterpretationTest(old, id, interp, f, difficulty);
    }
  }

  class ProblemInterpretationRandom extends Problem {
    Range[] ranges = {
      new Range("Schwierigkeit", 1, 4, 4),
      new Range("Operatoren", 1, 8, 3),
      new Range("Formeln", 1, 8, 8)
    };
    boolean propositional;
    ProblemInterpretationRandom(String id, String[] depends, boolean propositional) {
      super(id, depends, "Z", new String[] {"Zufällige Interpretation"});
      this.propositional = propositional;
    }
    public State run(State old) {
      return new ParamSelect(old, ranges) {
        public State click(float x, float y) {
          State s = super.click(x,y);
          if (s == this.old) {
            Interpretation interp = ProblemInterpretationRandom.this.propositional ? randomInterpretation(5) : randomInterpretation(6, 8, 12);
            RandomFormula r = new RandomFormula(5, ProblemInterpretationRandom.this.propositional, true);
            List<Formula> f = new ArrayList<Formula>();
            // This generates ranges[2].value formulas, each with ranges[1].value operators.
            for (int k = 0; k != ranges[2].value; k++)
              f.add(r.generate(ranges[1].value));
            return new InterpretationTest(this.old, ProblemInterpretationRandom.this.id, interp, f, ranges[0].value);
          }
          return s;
        }
      };
    }
  }

  class ProblemModelRandom extends Problem {
    Range[] ranges = {
      new Range("Schwierigkeit", 1, 4, 3),
      new Range("Operatoren", 1, 8, 6),
    };
    boolean propositional;
    ProblemModelRandom(String id, String[] depends, boolean propositional) {
      super(id, depends, "Z", new String[] {"Zufälliges Modell/Gegenmodell"});
      this.propositional = propositional;
    }
    public State run(State old) {
      return new ParamSelect(old, ranges) {
        public State click(float x, float y) {
          State s = super.click(x,y);
          if (s == this.old) {
            Interpretation interp = ProblemModelRandom.this.propositional ? randomInterpretation(5) : randomInterpretation(6, 8, 12);
            RandomFormula r = new RandomFormula(5, ProblemModelRandom.this.propositional, true);
            List<Formula> f = new ArrayList<Formula>();
            // Only one formula is generated, and f is filled by subformulas from it.
            subformulas(r.generate(ranges[1].value), f);
            return new Model(this.old, ProblemModelRandom.this.id, interp, f, ranges[0].value);
          }
          return s;
        }
      };
    }
  }

  public Problem[] makeProblemsInterpretationOptional() {
    List<Problem> p = new ArrayList<Problem>();
    // Each optional operator adds a problem only when config enables it. The random problem at the
    // end is always added.
    if (config.getUse(opXOR))
      p.add(new ProblemInterpretation("sem_propositional_interpretation_xor", new String[] { "sem_propositional_interpretation" },
                                      "$+$", new String[] {"Interpretation der Antivalenz"}, true, 0, new String[] { "+p0p1", "+p1p0", "+p0p0", "+p1p1" }));
    if (config.getUse(opIF))
      p.add(new ProblemInterpretation("sem_propositional_interpretation_if", new String[] { "sem_propositional_interpretation" },
                                      "$<$", new String[] {"Interpretation der Reflektion"}, true, 0, new String[] { "<p0p1", "<p1p0", "<p0p0", "<p1p1" }));
    if (config.getUse(opNAND))
      p.add(new ProblemInterpretation("sem_propositional_interpretation_nand", new String[] { "sem_propositional_interpretation" },
                                      "$^$", new String[] {"Interpretation des Schefferschen Strichs"}, true, 0, new String[] { "^p0p1", "^p1p0", "^p0p0", "^p1p1" }));
    if (config.getUse(opNOR))
      p.add(new ProblemInterpretation("sem_propositional_interpretation_nor", new String[] { "sem_propositional_interpretation" },
                                      "$_$", new String[] {"Interpretation des Peirceschen Zeichens"}, true, 0, new String[] { "_p0p1", "_p1p0", "_p0p0", "_p1p1" }));
    p.add(new ProblemInterpretationRandom("", new String[] { "sem_propositional_interpretation_complex" }, true));
    // Copies into an array of exact size, keeping list order.
    Problem[] r = new Problem[p.size()];
    for (int i = 0; i != r.length; i++)
      r[i] = p.get(i);
    return r;
  }

  public Problem[] makeProblemsTruthTableSemanticsOptional() {
    List<Problem> p = new ArrayList<Problem>();
    if (config.getUse(opXOR))
      p.add(new ProblemTruthTable("sem_truth_table_xor", new String[] { "sem_truth_table" },
                                  "$+$", new String[] {"Wahrheitswerttabelle für Antivalenz"}, new Formula("+p0p1"), 0, ""));
    if (config.getUse(opIF))
      p.add(new ProblemTruthTable("sem_truth_table_if", new String[] { "sem_truth_table" },
                                  "$<$", new String[] {"Wahrheitswerttabelle für Reflexion"}, new Formula("<p0p1"), 0, ""));
    if (config.getUse(opNAND))
      p.add(new ProblemTruthTable("sem_truth_table_nand", new String[] { "sem_truth_table" },
                                  "$^$", new String[] {"Wahrheitswerttabelle für Schefferschen Strich"}, new Formula("^p0p1"), 0, ""));
    if (config.getUse(opNOR))
      p.add(new ProblemTruthTable("sem_truth_table_nor", new String[] { "sem_truth_table" },
                                  "$_$", new String[] {"Wahrheitswerttabelle für Peirceschen Pfeil"}, new Formula("_p0p1"), 0, ""));
    Problem[] r = new Problem[p.size()];
    for (int i = 0; i != r.length; i++)
      r[i] = p.get(i);
    return r;
  }

  /**
   * Every requires entry must match an id defined somewhere. The complex truth-table problems form
   * a chain from complex2 up to sem_truth_table_complex, which the random and select problems
   * require.
   */
  public Problem[][] makeProblemsSemanticsLProp() {
    return new Problem[][]{
      makeProblemsTranslation(true),
      {
      },
      new Problem[]{
        new ProblemInfo("sem_propositional_interpretation", new String[]{"lang_propositional_syntax"},
                        "Interpretation", toArray(translations.getJSONArray("sem_propositional_interpretation"))),
        new ProblemInterpretation("sem_propositional_interpretation_neg", new String[] { "sem_propositional_interpretation" },
                                  "$-$", new String[] {"Interpretation der Negation"}, true, 0, new String[] { "-p0", "-p1" }),
        new ProblemInterpretation("sem_propositional_interpretation_and", new String[] { "sem_propositional_interpretation" },
                                  "$&$", new String[] {"Interpretation der Konjunktion"}, true, 0, new String[] { "&p0p1", "&p1p0", "&p0p0", "&p1p1" }),
        new ProblemInterpretation("sem_propositional_interpretation_or", new String[] { "sem_propositional_interpretation" },
                                  "$v$", new String[] {"Interpretation der Disjunktion"}, true, 0, new String[] { "vp0p1", "vp1p0", "vp0p0", "vp1p1" }),
        new ProblemInterpretation("sem_propositional_interpretation_cond", new String[] { "sem_propositional_interpretation" },
                                  "$>$", new String[] {"Interpretation der Implikation"}, true, 0, new String[] { ">p0p1", ">p1p0", ">p0p0", ">p1p1" }),
        new ProblemInterpretation("sem_propositional_interpretation_iff", new String[] { "sem_propositional_interpretation" },
                                  "$#$", new String[] {"Interpretation des Bikonditional"}, true, 0, new String[] { "#p0p1", "#p1p0", "#p0p0", "#p1p1" }),
        new ProblemInterpretation("sem_propositional_interpretation_complex", new String[] { "sem_propositional_interpretation_neg", "sem_propositional_interpretation_and", "sem_propositional_interpretation_or", "sem_propositional_interpretation_cond", "sem_propositional_interpretation_iff" },
                                  "()", new String[] {"Geschachtelte Formeln", "Geschachtelte Formeln werden in der Reihenfolge ausgewertet, wie sie im Formeleditor gebaut werden, d.h. Teilformeln werden zuerst ausgewertet."}, true, 2, new String[] { "vp1p2", "-vp1p2", "#p3p1", ">p0#p3p1", "&-vp1p2>p0#p3p1" })
      },
      makeProblemsInterpretationOptional(),
      {
      },
      new Problem[]{
        new ProblemInfo("sem_models", new String[]{"sem_propositional_interpretation_complex"}, "Modelle", toArray(translations.getJSONArray("sem_models"))),
        new ProblemModelRandom("", new String[]{"sem_models"}, true)
      },
      {
      },
      {
        new ProblemInfo("sem_truth_table", new String[] { "sem_propositional_interpretation_complex" },
                        "Tabellen", toArray(translations.getJSONArray("sem_truth_table"))),
        new ProblemTruthTable("sem_truth_table_neg", new String[] { "sem_truth_table" },
                              "$-$", new String[] {"Wahrheitswerttabelle für Negation"}, new Formula("-p0"), 0, ""),
        new ProblemTruthTable("sem_truth_table_and", new String[] { "sem_truth_table" },
                              "$&$", new String[] {"Wahrheitswerttabelle für Konjunktion"}, new Formula("&p0p1"), 0, ""),
        new ProblemTruthTable("sem_truth_table_or", new String[] { "sem_truth_table" },
                              "$v$", new String[] {"Wahrheitswerttabelle für Disjunktion"}, new Formula("vp0p1"), 0, ""),
        new ProblemTruthTable("sem_truth_table_cond", new String[] { "sem_truth_table" },
                              "$>$", new String[] {"Wahrheitswerttabelle für Implikation"}, new Formula(">p0p1"), 0, ""),
        new ProblemTruthTable("sem_truth_table_iff", new String[] { "sem_truth_table" },
                              "$#$", new String[] {"Wahrheitswerttabelle für Bikonditional"}, new Formula("#p0p1"), 0, ""),
      },
      makeProblemsTruthTableSemanticsOptional(),
      {
        new ProblemTruthTable("sem_truth_table_complex2", new String[] { "sem_truth_table_neg", "sem_truth_table_and", "sem_truth_table_or", "sem_truth_table_cond", "sem_truth_table_iff" },
                              "(1)", toArray(translations.getJSONArray("sem_truth_table_complex2")), new Formula("&-p0p1"), 2, ""),
        new ProblemTruthTable("sem_truth_table_complex3", new String[] { "sem_truth_table_complex2" },
                              "(2)", toArray(translations.getJSONArray("sem_truth_table_complex3")), new Formula("&p0>p0p1"), 3, ""),
        new ProblemTruthTable("sem_truth_table_complex4", new String[] { "sem_truth_table_complex3" },
                              "(3)", toArray(translations.getJSONArray("sem_truth_table_complex4")), new Formula("&p0>p1--p0"), 4, ""),
        new ProblemTruthTable("sem_truth_table_complex5", new String[] { "sem_truth_table_complex4" },
                              "(4)", toArray(translations.getJSONArray("sem_truth_table_complex5")), new Formula("&->p0p1vp1--p0"), 5, ""),
        new ProblemTruthTable("sem_truth_table_complex6", new String[] { "sem_truth_table_complex5" },
                              "(5)", toArray(translations.getJSONArray("sem_truth_table_complex6")), new Formula("&&p0p1p2"), 6, ""),
        new ProblemTruthTable("sem_truth_table_complex", new String[] { "sem_truth_table_complex6" },
                              "(6)", toArray(translations.getJSONArray("sem_truth_table_complex")), new Formula("&-vp1p0>p0#p2p1"), 6, ""),
        new ProblemTruthTableRandom(),
        new ProblemTruthTableSelect(),
      },
    };
  }

  public Problem[][] makeProblemsSemanticsLPred() {
    return new Problem[][]{
      makeProblemsTranslation(false),
      {
      },
      new Problem[]{
        new ProblemInfo("sem_predicate_interpretation", new String[] { "lang_predicate_syntax", "sem_propositional_interpretation" },
                        "Interpretation", toArray(translations.getJSONArray("sem_predicate_interpretation"))),
        new ProblemInterpretation("sem_predicate_interpretation_identity", new String[] { "sem_predicate_interpretation" },
                                  "$=$", new String[] {"Interpretation der Identität"}, false, 0, new String[] { "=a0a1", "=a1a2", "=a2a3", "=a3a4", "=a0a0" }),
        new ProblemInterpretation("sem_predicate_interpretation_preciate", new String[] { "sem_predicate_interpretation" },
                                  "$B0b0$", new String[] {"Interpretation von Prädikaten"}, false, 0, new String[] { "P0a1", "P1a0", "P2a0", "P0a3", "P2a4", "P1a2" }),
        new ProblemInterpretation("sem_predicate_interpretation_relation", new String[] { "sem_predicate_interpretation" },
                                  "$C0b0b1$", new String[] {"Interpretation von Relationen"}, false, 0, new String[] { "R0a1a0", "R1a0a2", "R2a0a0", "R0a0a1", "R2a4a2", "R1a2a3" }),
        new ProblemInterpretation("sem_predicate_interpretation_forall", new String[] { "sem_predicate_interpretation" },
                                  "$A$", new String[] {"Interpretation des Allquantors"}, false, 0, new String[] { "Ax0P0x0", "Ax1P0x1", "Ax0P1x0", "Ax0P2x0", "Ax0Ax1R0x0x1" }),
        new ProblemInterpretation("sem_predicate_interpretation_exists", new String[] { "sem_predicate_interpretation" },
                                  "$E$", new String[] {"Interpretation des Existenzquantors"}, false, 0, new String[] { "Ex0P0x0", "Ex1P0x1", "Ex0P1x0", "Ex0P2x0" }),
        new ProblemInterpretationRandom("", new String[] { "sem_predicate_interpretation" }, false)
      },
    };
  }

  // inside-out shuffle of 0..n-1
  public int[] randomPermutation(int n) {
    // Inside-out shuffle: j is uniform in 0..i, the value at j moves to slot i, and i takes slot
    // j. When j == i, the first store reads the default 0 and the second overwrites it. For n = 3
    // with j = 0, 0, 1 this gives [0], then [1,0], then [1,2,0]. n = 0 returns an empty array.
    int[] p = new int[n];
    for (int i = 0; i != n; i++) {
      // random(i + 1) lies in [0, i+1), so truncation yields 0..i inclusive.
      int j = PApplet.parseInt(random(i + 1));
      p[i] = p[j];
      p[j] = i;
    }
    return p;
  }

  static class MultipleChoiceTest {
    String question;
    String[] correct, incorrect;
    MultipleChoiceTest(String question, String[] correct, String[] incorrect) {
      this.question = question;
      this.correct = correct;
      this.incorrect = incorrect;
    }
    /**
     * Only an exact match against correct counts; incorrect is never consulted, and x must be
     * non-null.
     */
    public boolean okay(String x) {
      for (int i = 0; i != correct.length; i++)
        if (x.equals(correct[i]))
          return true;
      return false;
    }
  }

  class Progress {
    String id;
    boolean[] done;
    int cur;
    boolean checking;
    /**
     * n must be at least 1, because next() takes the remainder by done.length.
     */
    Progress(String id, int n) {
      this.id = id;
      done = new boolean[n];
      for (int i = 0; i != n; i++)
        done[i] = false;
      cur = 0;
    }
    public int numCorrect() {
      int n = 0;
      for (boolean b: done)
        if (b) n++;
      return n;
    }
    public void set(boolean correct) {
      // A wrong answer clears the entry even if it was set earlier.
      done[cur] = correct;
      if (!correct)
        soundFail.play();
      else if (numCorrect() == done.length) {
        soundWin.play();
        if (!id.equals(""))
          config.setSolved(id);
      } else
        soundAchieve.play();
      // checking stays true until next() is called.
      checking = true;
    }
    /**
     * Moves to the next unfinished entry after cur, wrapping around. If every other entry is done,
     * it stops back at cur. Example: done = [T,F,T] with cur 1 visits 2 (done), then 0 (done),
     * then 1, so cur stays 1.
     */
    public void next() {
      int i = cur;
      do {
        i = (i + 1) % done.length;
      } while (i != cur && done[i]);
      cur = i;
      checking = false;
    }
  }
}
