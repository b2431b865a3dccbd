import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class gameoflogic extends PApplet {
  PFont nFont;
  final int BLACK = color(0);
  final int LTGRAY = color(247);
  final int BLUE = color(207, 207, 255);

  /**
   * Base screen state. click, key and feedback return the state to show next; returning this stays
   * on the current screen.
   */
  class State {
    List<Button> buttons = new ArrayList<Button>();
    public void paint() { for (Button b : buttons) b.paint(); };
    public Button find(float x, float y) {
      for (Button b : buttons) if (b.inside(x, y)) return b;
      return null;
    }
    public void drag (float x, float y) {};
    public State click(float x, float y) { return this; };
    public State key(char code) { return this; }
    public State feedback(int x) { return this; }
  };

  static final class Operator {
    char transition;
    Operator(char transition) {
      this.transition = transition;
      // Each instance registers itself in operatorLookup under its transition character as it is
      // constructed.
      operatorLookup.put(transition, this);
    }
  }

  static final Operator opIndConst = new Operator('a'), opIndVar = new Operator('x'),
    opIdentity = new Operator('='), opPredicate = new Operator('P'),
    opRelation = new Operator('R'), opSentence = new Operator('p'),
    opNOT = new Operator('-'), opAND = new Operator('&'), opOR = new Operator('v'),
    opIFTHEN = new Operator('>'), opIFF = new Operator('#'),
    opFORALL = new Operator('A'), opEXISTS = new Operator('E');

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

    /**
     * Builds the screen for this problem; old is the state to go back to when it finishes.
     */
    public abstract State run(State old);
  }

  static class MultipleChoiceTest {
    String question;
    String[] correct;
    String[] incorrect;

    MultipleChoiceTest(String question, String[] correct, String[] incorrect) {
      this.question = question;
      this.correct = correct;
      this.incorrect = incorrect;
    }

    /**
     * Matches by string equality. A label that appears in both correct and incorrect is graded as
     * correct.
     */
    public boolean okay(String x) {
      for (int i=0; i!=correct.length; i++) {
        if (x.equals(correct[i])) return true;
      }
      return false;
    }
  }

  class MultipleChoice extends State {
    State old;
    MultipleChoiceTest[] tests;
    Progress p;
    Button doneButton = new Button("Menü", 27.5f, 0, 4.5f, 2), nextButton =
      new Button("Weiter", 27.5f, 2.5f, 4.5f, 2);
    boolean multiple = false;

    MultipleChoice(State old, String id, MultipleChoiceTest[] tests) {
      this.old = old;
      this.tests = tests;
      p = new Progress(id, tests.length);
      // If any test has more than one correct answer, options toggle independently; otherwise one
      // click selects a single option.
      for (MultipleChoiceTest t : tests) multiple |= t.correct.length>1;
      buttons.add(doneButton);
      buttons.add(nextButton);
      setCur(0);
    }

    public void setCur(int cur) {
      while (buttons.size()>2) buttons.remove(buttons.size()-1);
      String[] options = new String[tests[cur].correct.length+tests[cur].incorrect.length];
      for (int i=0; i!=tests[cur].correct.length; i++) options[i] = tests[cur].correct[i];
      for (int i=0; i!=tests[cur].incorrect.length; i++)
        options[tests[cur].correct.length+i] = tests[cur].incorrect[i];
      // The option's row comes from the permutation: p[i]=0 puts it at y=15, p[i]=1 at y=12.5, and
      // so on downward.
      int[] p = randomPermutation(options.length);
      for (int i=0; i!=options.length; i++)
        buttons.add(new Button(options[i], 0, 15-2.5f*p[i], 27, 2));
    }

    public void paint() {
      fill(LTGRAY);
      rect(0, 0, 27, 0.5f);
      fill(BLUE);
      // Progress bar width: with 3 of 6 correct, 27*3/6 = 13.5.
      rect(0, 0, 27.0f*p.numCorrect()/p.done.length, 0.5f);
      fill(BLACK);
      textFont(nFont);
      textAlign(LEFT);
      textWriter(tests[p.cur].question, 27, 1);
      if (p.checking)
        for (int i=2; i!=buttons.size(); i++)
          myText(buttons.get(i).mark==tests[p.cur].okay(buttons.get(i).label)?"✓":"✗",
            buttons.get(i).x+buttons.get(i).w+0.5f, buttons.get(i).y+0.5f);
      textAlign(CENTER);
      if (multiple) myText("(mehrere Antworten können richtig sein)", 13.5f, 4);
      super.paint();
    }

    public State click(float x, float y) {
      Button b = find(x, y);
      if (b==doneButton) return old;
      else if (b==nextButton&&!p.checking) {
        boolean correct = true;
        for (int i=2; i!=buttons.size(); i++) {
          // A test passes only if every option's mark equals whether it is correct, so leaving a
          // wrong option unmarked counts as right.
          boolean check = buttons.get(i).mark==tests[p.cur].okay(buttons.get(i).label);
          correct&=check;
        }
        p.set(correct);
      } else if (b==nextButton&&p.checking) {
        p.next();
        // Returning to old when the new current test is already done ends the quiz.
        if (p.done[p.cur]) return old;
        setCur(p.cur);
      } else if (b!=null&&!p.checking) {
        if (!multiple) {
          // Single-choice mode: clear every other option so only one stays marked.
          for (int i=2; i!=buttons.size(); i++) buttons.get(i).mark = false;
          b.mark = true;
        } else {
          b.mark = !b.mark;
        }
      }
      redraw();
      return this;
    }
  }

  public static List<String> toList(String[] a) {
    List<String> l = new ArrayList<String>();
    for (String s : a) l.add(s);
    return l;
  }

  public static String[] toArray(List<String> l) {
    String[] a = new String[l.size()];
    int n = 0;
    for (String s : l) a[n++] = s;
    return a;
  }

  public MultipleChoiceTest makeTest(String question, String[] correct,
    String[] maybeCorrect, String[] incorrect, String[] maybeIncorrect, List<String> confusers) {
    List<String> nc = toList(correct), ni = toList(incorrect);
    for (String s : maybeCorrect) if (random(2)<1) nc.add(s);
    for (String s : maybeIncorrect) if (random(2)<1) ni.add(s);
    // Pads the wrong answers with distinct confusers until there are at least 5 options. If
    // confusers lacks enough unused entries, this never ends; an empty list fails on get(0).
    while (nc.size()+ni.size()<5) {
      String pick = confusers.get(parseInt(random(confusers.size())));
      boolean found = false;
      // A confuser is rejected if it matches any maybeCorrect entry, even one not picked above, so
      // a possibly-right answer is never shown as wrong.
      for (String s : correct) found |= s.equals(pick);
      for (String s : maybeCorrect) found |= s.equals(pick);
      for (String s : ni) found |= s.equals(pick);
      if (!found) ni.add(pick);
    }
    return new MultipleChoiceTest(question, toArray(nc), toArray(ni));
  }

  class ProblemLanguageMarks extends Problem {
    boolean propositional;

    ProblemLanguageMarks(String id, String[] depends, String label,
      boolean propositional, String[] infos) {
      super(id, depends, label, infos);
      this.propositional = propositional;
    }

    public List<String[]> listLetters(Operator op, String type) {
      List<String[]> r = new ArrayList<String[]>();
      for (int i=0; i!=numMarks(op); i++) r.add(new String[]{formatMark(op, i), type});
      return r;
    }

    public MultipleChoiceTest makeAugmentedTest(String question, boolean logical,
      String[] correct, String[] incorrect, List<String> confusers) {
      List<String> nc = new ArrayList<String>(), ni = new ArrayList<String>();
      (logical?nc:ni).add("logisches Zeichen");
      return makeTest(question, correct, toArray(nc), incorrect, toArray(ni), confusers);
    }

    public State run(State old) {
      List<String[]> lsigns = new ArrayList<String[]>();
      lsigns.add(new String[]{formatMark(opNOT, 0), "Negationszeichen"});
      lsigns.add(new String[]{formatMark(opAND, 0), "Konjunktionszeichen"});
      lsigns.add(new String[]{formatMark(opOR, 0), "Disjunktionszeichen"});
      lsigns.add(new String[]{formatMark(opIFTHEN, 0), "Implikationszeichen"});
      lsigns.add(new String[]{formatMark(opIFF, 0), "Bikonditionalzeichen"});
      List<String[]> qsigns = new ArrayList<String[]>();
      qsigns.add(new String[]{formatMark(opFORALL, 0), "Allquantor"});
      qsigns.add(new String[]{formatMark(opEXISTS, 0), "Existenzquantor"});
      qsigns.add(new String[]{formatMark(opIdentity, 0), "Identitätszeichen"});
      List<String> confusers = new ArrayList<String>();
      for (String s : new String[]{"Satzzeichen", "Satzbuchstabe", "Hilfszeichen",
        "Individuenkonstante", "Individuenvariable", "Relation", "kein Zeichen",
        "Triadisches Zeichen", "Happelsche Funktion", "Tautologiezeichen",
        "Kontradiktionszeichen", "Widderzeichen", "Kontraktionszeichen"}) confusers.add(s);
      for (String[] s : lsigns) confusers.add(s[1]);
      for (String[] s : qsigns) confusers.add(s[1]);
      String conf = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+*/%$§;,?<>";
      List<String> confusingSigns = new ArrayList<String>();
      for (int i=0; i!=conf.length(); i++) {
        Operator[] ops = new Operator[]{opSentence, opIndConst, opIndVar, opPredicate, opRelation};
        boolean found = false;
        for (Operator op : ops) for (int j=0; j!=numMarks(op); j++)
          found |= formatMark(op, j).equals(""+conf.charAt(j));
        if (!found) confusingSigns.add(""+conf.charAt(i));
      }
      List<MultipleChoiceTest> t = new ArrayList<MultipleChoiceTest>();
      if (propositional) {
        int[] p = randomPermutation(numMarks(opSentence));
        // At most two sentence letters are asked, fewer if the language has fewer.
        for (int k=0; k!=min(2, p.length); k++)
          t.add(makeAugmentedTest("Was ist das Zeichen '"+
            formatMark(opSentence, p[k])+"' innerhalb der Sprache \u2112\u1d00\u029f?", false,
            new String[]{"Satzbuchstabe"}, new String[]{}, confusers));
        for (String[] s : lsigns)
          t.add(makeAugmentedTest("Was ist das Zeichen '"+s[0]+
            "' innerhalb der Sprache \u2112\u1d00\u029f?", true, new String[]{s[1]}, new String[]{}, confusers));
        t.add(makeAugmentedTest("Was ist das Zeichen '"+
          (random(2)<1?"(":")")+"' innerhalb der Sprache \u2112\u1d00\u029f?",
          false, new String[]{"Hilfszeichen"}, new String[]{}, confusers));
        // Individual constants, variables, predicates, relations and quantifier signs are not
        // signs of the propositional language, so the answer is "kein Zeichen".
        t.add(makeTest("Was ist das Zeichen '"+formatMark(opIndConst,
          parseInt(random(numMarks(opIndConst))))+"' innerhalb der Sprache \u2112\u1d00\u029f?",
          new String[]{"kein Zeichen"}, new String[]{},
          new String[]{}, new String[]{}, confusers));
        t.add(makeTest("Was ist das Zeichen '"+formatMark(opIndVar,
          parseInt(random(numMarks(opIndVar))))+"' innerhalb der Sprache \u2112\u1d00\u029f?",
          new String[]{"kein Zeichen"}, new String[]{},
          new String[]{}, new String[]{}, confusers));
        t.add(makeTest("Was ist das Zeichen '"+formatMark(opPredicate, parseInt(random(numMarks(opPredicate))))+
          "' innerhalb der Sprache \u2112\u1d00\u029f?", new String[]{"kein Zeichen"}, new String[]{},
          new String[]{}, new String[]{}, confusers));
        t.add(makeTest("Was ist das Zeichen '"+formatMark(opRelation, parseInt(random(numMarks(opRelation))))+
          "' innerhalb der Sprache \u2112\u1d00\u029f?", new String[]{"kein Zeichen"}, new String[]{},
          new String[]{}, new String[]{}, confusers));
        t.add(makeTest("Was ist das Zeichen '"+qsigns.get(parseInt(random(qsigns.size())))[0]+
          "' innerhalb der Sprache \u2112\u1d00\u029f?", new String[]{"kein Zeichen"}, new String[]{},
          new String[]{}, new String[]{}, confusers));
      } else { // predicate
        // A sentence letter is not a sign here; "Satzbuchstabe" is always offered as the wrong
        // answer.
        t.add(makeTest("Was ist das Zeichen '"+formatMark(opSentence,
          parseInt(random(numMarks(opSentence))))+"' innerhalb der Sprache \u2112\u1d18\u029f\u2081?",
          new String[]{"kein Zeichen"}, new String[]{}, new String[]{"Satzbuchstabe"},
          new String[]{}, confusers));
        int[] p = randomPermutation(numMarks(opIndConst));
        for (int k=0; k!=min(2, p.length); k++)
          t.add(makeAugmentedTest("Was ist das Zeichen '"+formatMark(opIndConst, p[k])+
            "' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", false,
            new String[]{"Individuenkonstante"}, new String[]{"Individuenvariable"}, confusers));
        t.add(makeAugmentedTest("Was ist das Zeichen '"+formatMark(opIndVar,
          parseInt(random(numMarks(opIndVar))))+"' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", false,
          new String[]{"Individuenvariable"}, new String[]{"Individuenkonstante"}, confusers));
        t.add(makeAugmentedTest("Was ist das Zeichen '"+formatMark(opPredicate,
          parseInt(random(numMarks(opPredicate))))+"' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", false,
          new String[]{"Prädikat"}, new String[]{"Relation"}, confusers));
        t.add(makeAugmentedTest("Was ist das Zeichen '"+formatMark(opRelation,
          parseInt(random(numMarks(opRelation))))+"' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", false,
          new String[]{"Relation"}, new String[]{"Prädikat"}, confusers));
        p = randomPermutation(lsigns.size());
        for (int k=0; k!=min(2, p.length); k++)
          t.add(makeTest("Was ist das Zeichen '"+lsigns.get(p[k])[0]+
            "' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", new String[]{lsigns.get(p[k])[1]},
            new String[]{}, new String[]{}, new String[]{}, confusers));
        for (String[] s : qsigns)
          t.add(makeAugmentedTest("Was ist das Zeichen '"+s[0]+
            "' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", true, new String[]{s[1]}, new String[]{}, confusers));
      }
      // Shuffles the test order so the kinds of question are mixed.
      int[] p = randomPermutation(t.size());
      MultipleChoiceTest[] tests = new MultipleChoiceTest[t.size()];
      for (int k=0; k!=t.size(); k++) tests[k] = t.get(p[k]);
      return new MultipleChoice(old, id, tests);
    }
  }

  class ProblemWFF extends Problem {
    boolean propositional;

    ProblemWFF(String id, String[] depends, String label,
      String[] infos, boolean propositional) {
      super(id, depends, label, infos);
      this.propositional = propositional;
    }

    public State run(State old) {
      JSONObject o = loadJSONObject("problems_wff.json");
      JSONArray incorrect = o.getJSONArray(propositional?"propositional":"predicate");
      List<MultipleChoiceTest> tests = new ArrayList<MultipleChoiceTest>();
      // Wrong formulas from the file are used in shuffled order, each one exactly once. The number
      // of tests depends on the array size. An empty array gives no tests, and the MultipleChoice
      // constructor then fails at setCur(0).
      int[] p = randomPermutation(incorrect.size());
      RandomFormula r = new RandomFormula(5, propositional, false);
      for (int n=p.length; n>0; ) {
        // 1+random(1.5)+random(1.5) lies in [1,4), so this yields 1 to 3 wrong formulas, capped by
        // how many remain.
        int wrongCount = min(n, parseInt(1+random(1.5f)+random(1.5f)));
        String[] cor = new String[5-wrongCount], inc = new String[wrongCount];
        // Fills the rest of the 5 options with distinct generated formulas; repeats are redrawn,
        // so the loop runs until enough distinct ones appear.
        for (int m=0; m<5-wrongCount; ) {
          // The generator argument is 0, 1 or 2, by the same truncation.
          String s = formatFormula(r.generate(parseInt(random(1.5f)+random(1.5f))),
            true);
          boolean found = false;
          for (int j=0; j!=m; j++) found |= cor[j].equals(s);
          if (!found) cor[m++] = s;
        }
        for (int j=0; j!=wrongCount; j++)
          inc[j] = filterFormula("$"+incorrect.getString(p[--n])+"$");
        tests.add(new MultipleChoiceTest("Welche Formeln sind wohlgeformt?", cor, inc));
      }
      MultipleChoiceTest[] t = new MultipleChoiceTest[tests.size()];
      for (int i=0; i!=t.length; i++) t[i] = tests.get(i);
      return new MultipleChoice(old, id, t);
    }
  }
}
